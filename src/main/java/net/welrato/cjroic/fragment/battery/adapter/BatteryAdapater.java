/*
 * Adapts a list of RunningAppInfo to RecyclerView rows showing icon, name, service start date and
 * each app's percentage share of a total time supplied by the host. Tapping a row opens the system
 * application details screen for that package and shows a help toast. That toast is kept in the
 * public mToast field so the host can cancel it. The percentage denominator is set at construction
 * and replaced through setCPUUsageTime when the host recounts.
 */
package net.welrato.cjroic.fragment.battery.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.typography.TypefaceUtil;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.battery.model.RunningAppInfo;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.widget.list.recycleview._BaseRecycleViewAdapter;

public class BatteryAdapater<T> extends _BaseRecycleViewAdapter<T> {

	private Context mContext;
	private PackageManager mPM;

	private int mType;

	private View mEmptyLayout;

	private long mTotalSize;
	/**
	 * Denominator for the row percentages: the summed total time of the listed apps.
	 */
	private long mCPUUsageTime;

	public Toast mToast;

	public BatteryAdapater(Context ctx, long totalTime, LinearLayout emptyLayout) {
		super(ctx);

		mContext = ctx;
		mPM = mContext.getPackageManager();

		mEmptyLayout = emptyLayout;
		mCPUUsageTime = totalTime;
	}

	public void setCPUUsageTime(long totalTime){
		this.mCPUUsageTime = totalTime;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowLayout) {
		// Every row inflates the same item layout; rowLayout is only passed on to the holder's
		// constructor.
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_battery, viewGroup, false);
		return new ListItemViewHolder(itemView, rowLayout);
	}

	@Override
	public void onBindNormalItemView(RecyclerView.ViewHolder rawHolder, int rawPosition) {

		// Positions at or past the data count are left unbound.
		if(rawPosition >= getDataCount()) return;

		ListItemViewHolder holder = (ListItemViewHolder) rawHolder;
		RunningAppInfo data = (RunningAppInfo)getItem(rawPosition);

		if(holder != null && data != null){
			holder.iv_icon.setImageDrawable(data.getApplicationIcon(mPM));
			holder.tv_name.setText(data.getApplicationName());

			holder.btn_info.setVisibility(View.VISIBLE);

			String date = data.getServiceStartDate();
			// The default label stays when the app has no time or its share is 0.1 or below.
			String usage = "0.1% 미만";
			// Multiplied by 100 so the division yields a percentage. A totalTime of 30 against 200
			// gives 3000 / 200 = 15.0, shown as "15.0%". A totalTime of 1 against 2000 gives 0.05,
			// so the default label stays.
			long time = data.getTotalTime() * 100;
			if(time > 0L && data.getTotalTime() > 0L){
				float ratio = ( (float)time / mCPUUsageTime );
				if(ratio > 0.1f) usage = String.format("%.1f", ratio) + "%";
			}

			// The listener is set again on every bind, so a recycled row acts on the item it
			// currently shows.
			holder.layout_frame.setOnClickListener((v)->
			{
				showStopWarning(data, v);
			});
			holder.tv_desc1.setText(date);
			holder.tv_desc2.setText(usage);
		}
	}

	public class ListHeaderViewHolder extends _BaseRecycleViewAdapter.RecycleViewHeader {

		public ListHeaderViewHolder(View v, int headerId) {
			super(v);
		}
	}

	public class ListItemViewHolder extends _BaseRecycleViewAdapter.BaseRecycleViewItem {

		@CustomAnnontationInterface.FindView
		LinearLayout layout_item;

		@CustomAnnontationInterface.FindView
		LinearLayout layout_frame;

		@CustomAnnontationInterface.FindView
		ImageView iv_icon;
		@CustomAnnontationInterface.FindView(textsize = 14)
		TextView tv_name;
		@CustomAnnontationInterface.FindView(textsize = 14)
		TextView btn_info;
		@CustomAnnontationInterface.FindView
		LinearLayout layout_inframe;
		@CustomAnnontationInterface.FindView
		TextView tv_desc1;
		@CustomAnnontationInterface.FindView
		TextView tv_desc2;
		@CustomAnnontationInterface.FindView
		LinearLayout btn_menu;

		public ListItemViewHolder(View v, int headerId) {
			super(v);

			ViewGroup viewGroup = ((ViewGroup) v);
			// Applies the content font at size 11 to the row's children before the annotation
			// binder receives this holder and its view.
			TypefaceUtil.applyToChildren(viewGroup, TypefaceUtil.FontType.CONTENTS, 11,View.class);

			new CustomAnnontation(mContext, this, v);
		}
	}

	private int mRemovedIndex;
	private String mRemovedName;
	/**
	 * Removes the row at mRemovedIndex only when name equals mRemovedName; name must be non-null
	 * or equals throws.
	 */
	public void setRemovedComplete(String name){
		if(name.equals(mRemovedName)){
			remove(mRemovedIndex, true);
		}
	}

	private void showStopWarning(RunningAppInfo data, View v){

		String packName = data.getPackageName();

		// An empty package name opens nothing and shows no toast.
		if(TextMeasureUtils.isNotEmpty(packName)){

			// open the system app details screen so the user can force-stop the app
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");

			// FLAG_ACTIVITY_NEW_TASK lets startActivity be called from any Context, not only an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setData(Uri.parse("package:" + packName));
			mContext.startActivity(intent);

			SpannableStringBuilder ssb = new SpannableStringBuilder("백그라운드에서 실행되는 앱을 중단하려면 강제 중지 버튼을 눌러주세요.\n\n앱을 종료하면 알림 수신이 불가하나 언제든지 해당 앱을 누르면 다시 실행할 수 있습니다.");
			// highlight "강제 중지"
			ssb.setSpan(
					new ForegroundColorSpan(ResourcesCompat.getColor(mContext.getResources(), R.color.main_red, null)),
					22, 27,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Kept so the host activity can cancel the toast in onResume.
			mToast = CustomToast.makeSpannableHelpToast(mContext, ssb);
		}


	}

}
