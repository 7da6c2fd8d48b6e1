/*
 * Shows an end-of-session dialog as soon as the activity is created. It reuses the permission
 * dialog layout with a customer center image, a title and one confirm button. Pressing that button
 * closes the dialog and finishes the activity.
 */
package net.welrato.cjroic.fragment.remote_consultation.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.typography.TypefaceUtil;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.DialogUtils;

public class RemoteFinishActivity extends Activity {

	private Context mContext;

	private void showFinishDialog() {
		DialogUtils.showDialog(mContext, R.layout.dialog_permission_frame, "FINISH_ALERT", new DialogUtils.DialogListener() {
			@Override
			public void onViewDestroyed(final Dialog dialog, String type) {
			}

			@Override
			public void onViewCreated(final Dialog dialog, String type) {
				dialog.setCanceledOnTouchOutside(false);
				// The dialog ignores back and outside touches, so the confirm button is the only
				// way to leave.
				dialog.setCancelable(false);

				final ImageView imgView = new ImageView(mContext);
				imgView.setImageResource(R.drawable.img_customer_center_cj);
				final LinearLayout frame = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);
				frame.addView(imgView);

				final TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_grant_desc);
				final Button btnLeft = (Button) dialog.findViewById(R.id.btn_left);
				final Button btnRight = (Button) dialog.findViewById(R.id.btn_right);

				TypefaceUtil.applyFont(tvTitle, TypefaceUtil.FontType.CONTENTS, 14);
				TypefaceUtil.applyFont(btnLeft, TypefaceUtil.FontType.CONTENTS, 14);
				TypefaceUtil.applyFont(btnRight, TypefaceUtil.FontType.CONTENTS, 14);

				tvTitle.setText("모바일 원격 상담 종료");

				btnLeft.setText("확인");
				btnLeft.setBackgroundResource(R.drawable.xml_btn_default_darkgrey);
				btnLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.cancel();
						finish();
					}
				});

				// Hiding the right button leaves the left one as the only action.
				btnRight.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		showFinishDialog();
	}
}
