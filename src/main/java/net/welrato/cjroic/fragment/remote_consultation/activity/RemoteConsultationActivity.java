/*
 * Runs the remote consultation screen. Before a session it shows a two-page tutorial pager and a
 * code entry field. When a session is running, or the screen was opened from a push, it switches
 * to a connected layout with a force-end button. onResume calls updateConnectionState every time
 * to pick the layout. Confirming the consent dialog posts the 4-character code to the consultation
 * server; on a "1" result, startProjection starts screen capture and the consultation service. The
 * static mActivity and mFinishHandler let status messages from the capture side reopen or close
 * the screen.
 */
package net.welrato.cjroic.fragment.remote_consultation.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;

import app.permission.PermissionGateActivity;
import app.ui.dialog.MessageDialogs;
import app.json.JsonUtils;
import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.screencapture.ScreenCaptureManager;
import net.welrato.cjroic.fragment.remote_consultation.service.RemoteConsultationService;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.util.DisplayUtils;

import java.util.ArrayList;

public class RemoteConsultationActivity extends PermissionGateActivity {
	private final boolean bIsTEST = false;

	/**
	 * Set in onCreate to the newest instance. Dialog code and mFinishHandler act on it, so once
	 * the handler has started a new instance, later messages finish that newer one.
	 */
	public static Activity mActivity;

	@CustomAnnontationInterface.FindView
	private LinearLayout layoutBefore, layoutConnect, layoutLollipop;
	@CustomAnnontationInterface.FindView
	private EditText editCertificationNum;
	@CustomAnnontationInterface.FindView
	private Button btnOk, btnFinish;
	@CustomAnnontationInterface.FindView
	private ImageView imgTop;
	@CustomAnnontationInterface.FindView
	private RadioGroup layout_progress;
	@CustomAnnontationInterface.FindView
	private ViewPager viewpager;

	private TutorialPagerAdapter mPagerAdapter;
	private ScreenCaptureManager mImageProjectionManager;

	/**
	 * Its length sets the page count, the indicator count and the offscreen page limit.
	 */
	final int[] tutorialImages = new int[] {
		R.drawable.img_mobile_remote_1, R.drawable.img_mobile_remote_2
	};
	/**
	 * Non-null while the overlay permission dialog is shown, which stops each resume from stacking
	 * another one. The finish handler cancels it before closing.
	 */
	private Dialog dlgOverlayPermission = null;

	/**
	 * Runs on every resume, so button listeners are set again each time. The connected branch is
	 * taken for a push launch or when the service reports a connection. It returns early, so the
	 * before-connection setup below never runs in that case.
	 */
	private void updateConnectionState() {
		layoutLollipop.setVisibility(View.GONE);

		Intent intent = getIntent();

		if (intent != null) {
			boolean fromPUSH = bFromPush;
			if (fromPUSH || RemoteConsultationService.isConnected(this)) {

				layoutBefore.setVisibility(View.GONE);
				layoutConnect.setVisibility(View.VISIBLE);

				// Overlay permission is a runtime setting only from API 23, so older devices get
				// no dialog.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!Settings.canDrawOverlays(this)) {
						if (dlgOverlayPermission != null) {
							// A dialog is already up, so the connected image and the finish button
							// listener are not set on this resume.
							return;
						}else{
							DialogUtils.showDialog(this, R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
								@Override
								public void onViewDestroyed(final Dialog dialog, String type) {
									dlgOverlayPermission = null;
								}

								@Override
								public void onViewCreated(final Dialog dialog, String type) {
									dlgOverlayPermission = dialog;
									// The dialog cannot be dismissed by touching outside it or
									// pressing back, so the user must press one of its two
									// buttons.
									dialog.setCanceledOnTouchOutside(false);
									dialog.setCancelable(false);

									final PermissionListView mPermissionListView = new PermissionListView(mActivity.getApplicationContext(), false, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION);
									TextView tvGrantDesc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
									Button btnLeft = (Button) dialog.findViewById(R.id.btn_left);
									Button btnRight = (Button) dialog.findViewById(R.id.btn_right);
									TypefaceUtil.applyFont(tvGrantDesc, TypefaceUtil.FontType.CONTENTS, 14);
									TypefaceUtil.applyFont(btnLeft, TypefaceUtil.FontType.CONTENTS, 14);
									TypefaceUtil.applyFont(btnRight, TypefaceUtil.FontType.CONTENTS, 14);

									final LinearLayout frame = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

									btnLeft.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
										}
									});
									btnRight.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Opens the system overlay page for this package.
											// Request code 1510 is matched in onActivityResult,
											// which tells the service.
											Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
											intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
											startActivityForResult(intent, 1510);
											dialog.cancel();
										}
									});
									frame.addView(mPermissionListView);
								}
							});
						}
					}
				}

				imgTop.setImageResource(R.drawable.img_mobile_remote_ing_cj);

				btnFinish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						MessageDialogs.createMessageDialog(mActivity, "진행중인 원격 상담을 강제로 종료하시겠습니까?").setPositiveButton("확인", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								RemoteConsultationService.stopConsultation();
								// Clears the stored push flag under the same key that onCreate
								// reads from the intent extra.
								PrefsUtils.putValue(getApplicationContext(), "REMOTE_CONSULTATION_PUSH", Boolean.FALSE);
								dialog.cancel();
								finish();
							}
						}).setNegativeButton("취소", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
					}
				});

				// Opening from a push goes straight to the force-end confirmation, once.
				if (fromPUSH && !bPushConfirmShown) {
					// The flag is set before performClick, so later resumes of this instance do
					// not raise the prompt again.
					bPushConfirmShown = true;
					btnFinish.performClick();
				}

				return;
			}
		}

		layoutBefore.setVisibility(View.VISIBLE);
		layoutConnect.setVisibility(View.GONE);

		imgTop.setImageResource(R.drawable.img_mobile_remote_certifi_cj);

		// Shows a consent dialog first; the code is read only when its connect button is pressed.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showDialog(mActivity, R.layout.dialog_permission_frame, "CONSUMER_ALERT", new DialogUtils.DialogListener() {
					@Override
					public void onViewDestroyed(final Dialog dialog, String type) {
					}

					@Override
					public void onViewCreated(final Dialog dialog, String type) {
						dialog.setCanceledOnTouchOutside(true);
						dialog.setCancelable(true);

						final TextView tvContent = new TextView(mActivity);
						final LinearLayout frame = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);
						frame.addView(tvContent);

						TextView tvGrantDesc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
						Button btnLeft = (Button) dialog.findViewById(R.id.btn_left);
						Button btnRight = (Button) dialog.findViewById(R.id.btn_right);
						
						TypefaceUtil.applyFont(tvGrantDesc, TypefaceUtil.FontType.CONTENTS, 14);
						TypefaceUtil.applyFont(tvContent, TypefaceUtil.FontType.CONTENTS, 14);
						TypefaceUtil.applyFont(btnLeft, TypefaceUtil.FontType.CONTENTS, 14);
						TypefaceUtil.applyFont(btnRight, TypefaceUtil.FontType.CONTENTS, 14);

						tvGrantDesc.setText("원격 상담 연결");
						tvContent.setText("상담원과 원격 상담을 위하여 연결합니다.\r\n고객님의 개인정보 자료는 안전하게 보호됩니다.\r\n\r\n" + "연결을 원하시면 아래 버튼을 눌러주세요.");

						btnLeft.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});

						// Only the right button is shown, relabelled as the connect action.
						btnLeft.setVisibility(View.GONE);
						btnRight.setText("연결하기");
						btnRight.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog closes before validation, so an empty or wrong-length
								// code shows a toast and the user must press OK again.
								dialog.cancel();
								final String pwd = editCertificationNum.getText().toString();

								if (TextMeasureUtils.isEmpty(pwd)) {
									Toast.makeText(mActivity, "인증번호를 입력해주세요", Toast.LENGTH_SHORT).show();
								} else {

									// Only the length is checked. "123" or "12345" show the check
									// toast, while "1234" goes on to the request.
									if (pwd.length() != 4) {
										Toast.makeText(mActivity, "인증번호를 확인해주세요.", Toast.LENGTH_SHORT).show();
										return;
									}

									ParamBuilder builder = new ParamBuilder();
									builder.add("verify_no", pwd);
									builder.add("device_typ", "1");

									String url = "https://consult.example/pages/RSMentor/rsmentor_client.aspx";
									Logger.logError("url: " + url);
									builder.logParams();

									RequestTask request = new RequestTask("POST", url, builder.getQuery(), new RequestTask.ResultListener() {
										@Override
										public void onComplete(boolean success, int statusCode, String result) {
											// res[0] is the status and res[1] the payload. On "1"
											// the payload is read as JSON for user_id, ip and
											// port. Any other status is only logged and the user
											// sees nothing.
											String[] res = ResponseParser.parseStringResponse(success, RemoteConsultationActivity.this, result, true, "");
											if (res[0].equals("1")) {
												Logger.logError("성공aaaa" + res[1]);
												String id = JsonUtils.getJsonString(res[1], "user_id");
												String ip = JsonUtils.getJsonString(res[1], "ip");
												String port = JsonUtils.getJsonString(res[1], "port");
												startProjection(id, ip, port);
											} else {
												Logger.logError("실패zzzz" + res[1]);
											}
										}
									});
									request.execute();
								}
							}
						});

					}
				});
			}
		});

	}

	/**
	 * Does nothing below API 21. Otherwise it clears the code field, starts capture with this
	 * activity and mFinishHandler, and then starts the service with the values the server
	 * returned.
	 */
	private void startProjection(String id, String ip, String port) {
		if (Build.VERSION.SDK_INT >= 21) {
			editCertificationNum.setText("");
			mImageProjectionManager = ScreenCaptureManager.getInstance();
			mImageProjectionManager.startWithActivity(mActivity, mFinishHandler);

			RemoteConsultationService.startConsultation(id, ip, port);
		}
	}

	/**
	 * The "index" argument holds a drawable id rather than a page position. It is loaded through
	 * Glide as an ARGB_8888 bitmap.
	 */
	public static class CertTutorialFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.item_pager_cert_tutorial, container, false);

			ImageView ivImg = (ImageView) view.findViewById(R.id.iv_img);

			RequestBuilder<Bitmap> request = Glide.with(getActivity()).asBitmap().load(getArguments().getInt("index"));
			request = request.format(DecodeFormat.PREFER_ARGB_8888);
			request = request.encodeFormat(Bitmap.CompressFormat.PNG).encodeQuality(100);
			request.into(ivImg);

			return view;
		}
	}

	/**
	 * getItem builds a new fragment for each position and passes tutorialImages[position] as its
	 * argument.
	 */
	public class TutorialPagerAdapter extends FragmentPagerAdapter {

		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tutorialImages.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new CertTutorialFragment();
			Bundle args = new Bundle();
			args.putInt("index", tutorialImages[position]);
			fragment.setArguments(args);
			return fragment;
		}
	}

	/**
	 * true means no reopen is pending. The first connecting message sets it to false and starts a
	 * fresh instance. Repeated status messages then start nothing more until the end message sets
	 * it back.
	 */
	private boolean finishHandlerChecked = true;

	// Receives the connection status text (message 3010) and reopens or closes this screen
	private Handler mFinishHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// obj is cast to String and switched on, so a null or non-String obj throws.
			if (msg.what == 3010) {
				final String msgTxt = (String) msg.obj;


				switch (msgTxt) {
				// The overlay dialog on the current instance is cancelled only if a reopen had
				// happened. Then the current instance is finished, and the break reaches finish()
				// below, which closes this handler's own instance as well.
				case "원격을 종료합니다.":
					if (!finishHandlerChecked) {
						finishHandlerChecked = true;
						RemoteConsultationActivity current = (RemoteConsultationActivity) mActivity;
						Logger.logError("서비스 종료121212: " + current.dlgOverlayPermission);
						if (current.dlgOverlayPermission != null) {
							current.dlgOverlayPermission.cancel();
						}
					}
					mActivity.finish();
					break;
				// Falls through, so all three connecting texts are handled the same way.
				case "다른 상담원과 연결하고 있습니다.":

				case "원격 상담을 연결하고 있습니다.":
				case "원격 상담 중...":
					// Starts a new instance, then the break reaches finish(), which closes this
					// one. While the flag is false, further connecting messages return without
					// action.
					if (finishHandlerChecked) {
						finishHandlerChecked = false;
						Logger.logError("서비스 연결12121212");
						startActivity(new Intent(RemoteConsultationActivity.this, RemoteConsultationActivity.class));

					}else{
						return false;
					}
					break;
				default:
					// Any other status text is ignored.
					return false;
				}


				finish();
			}

			return false;
		}
	});
	/**
	 * Set in onCreate from the intent extra. When true, updateConnectionState shows the connected
	 * layout without asking the service.
	 */
	private boolean bFromPush = false;
	/**
	 * Limits the push-triggered force-end prompt to one time per instance.
	 */
	private boolean bPushConfirmShown = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int sdkInt = Build.VERSION.SDK_INT;
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logError("requesttCode: " + requestCode);
		switch (requestCode) {
		case 1510:

			Logger.logError("overlay permission request: ");

			if (Build.VERSION.SDK_INT >= 21) {
				// Tells the service to act on whatever choice the user made on the overlay
				// settings page.
				RemoteConsultationService.onOverlayPermissionResult();
			}
			break;

		case 1601:
			if (sdkInt >= 21) {
				// Code 1601 goes to the capture manager. The mImageProjectionManager field is
				// assigned only in startProjection.
				mImageProjectionManager.onActivityResult(resultCode, data);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		View view = View.inflate(this, R.layout.layout_fragment_remote_consultation, null);
		setContentView(view);
		init(this, true, false);

		TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);

		// Assigned before any listener or dialog callback can read it.
		mActivity = this;
		if (getIntent() != null) {
			String key = "REMOTE_CONSULTATION_PUSH";
			if (getIntent().getBooleanExtra(key, false)) {
				bFromPush = true;
			}
		}

		mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(mPagerAdapter);
		viewpager.setClipToPadding(false);
		// With two pages, a limit of 2 keeps every tutorial page alive.
		viewpager.setOffscreenPageLimit(tutorialImages.length);

		mPagerAdapter.notifyDataSetChanged();

		final ArrayList<Integer> radioIds = new ArrayList<Integer>();

		// Builds one indicator per page with a spacer between neighbours, so two images give
		// indicator, space, indicator.
		for (int i = 0; i < tutorialImages.length; i++) {
			final RadioButton rb = new RadioButton(this);
			rb.setBackgroundResource(R.drawable.xml_tutorial_indicate);
			rb.setButtonDrawable(android.R.color.transparent);
			int size = DisplayUtils.dpToPx(this, 15);
			rb.setLayoutParams(new ViewGroup.LayoutParams(size, size));

			final int position = i;
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewpager.setCurrentItem(position);
				}
			});
			layout_progress.addView(rb);
			if (i < tutorialImages.length - 1) {
				Space space = new Space(this);
				space.setLayoutParams(new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
				layout_progress.addView(space);
			}

			// The id is read after addView because RadioGroup gives a generated id to a child
			// added without one. Before that, getId returns NO_ID.
			radioIds.add(rb.getId());
		}

		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the checked indicator in step with swipes. radioIds has one entry per
				// page, so any page position is a valid index.
				layout_progress.check(radioIds.get(position));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
		// The first page starts out selected.
		layout_progress.check(radioIds.get(0));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs again after returning from the overlay settings page, so the layout reflects the
		// new state.
		updateConnectionState();
	}
}
