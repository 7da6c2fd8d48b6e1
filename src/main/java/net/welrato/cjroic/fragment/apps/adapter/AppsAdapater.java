/*
 * Binds each app storage entry into a list row with its icon, name, a storage summary and a
 * percentage of a total size, and makes the row open the system app details screen. The owning
 * fragment supplies the total through setTotalSize and the display mode through setSort. It is
 * also asked before any launch, so nothing opens while it reports it is running. Rows use
 * ListItemViewHolder, whose views are filled from annotations when it is created. The setters do
 * not refresh the list, so their changes appear only when rows are next bound.
 */
package net.welrato.cjroic.fragment.apps.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.typography.TypefaceUtil;
import app.util.TextMeasureUtils;
import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.apps.AppsFragment;
import net.welrato.cjroic.storage.model.AppStorageInfo;
import net.welrato.cjroic.util.DisplayUtils;
import net.welrato.widget.list.recycleview._BaseRecycleViewAdapter;

public class AppsAdapater<T> extends _BaseRecycleViewAdapter<T> {

    private Context mContext;
    private PackageManager mPM;
    private AppsFragment mParent;
    /**
     * Denominator for the percentage; while it is zero or negative, every row computes 0% and
     * hides the label.
     */
    private long mTotalSize;
    /**
     * Sort mode: 0 shows the percentage text, and any other value keeps the label's space but
     * hides it.
     */
    private int mSORT;

    public AppsAdapater(Context context, AppsFragment parent, long _totalSize, LinearLayout layout_filter) {
        super(context);
        mParent = parent;
        mTotalSize = _totalSize;
        mContext = context;
        mPM = context.getPackageManager();
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder viewHolder, int position) {
        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;

        // Items are cast to AppStorageInfo whatever T is, so the list must hold only
        // AppStorageInfo objects.
        final AppStorageInfo appitem = (AppStorageInfo) getItem(position);

        if (holder != null) {

            if (appitem != null) {

                holder.iv_icon.setImageDrawable(appitem.getAppIcon(mPM));
                holder.tv_name.setText(appitem.getApplicationName());

                holder.tv_percent.setVisibility(View.VISIBLE);

                String hogsValue = "없음";
                if (appitem.getTraffic() > 0) {
                    hogsValue = Formatter.formatShortFileSize(mContext, appitem.getTraffic());
                }

                long emptySpace;
                String msg;

                // The storage figure depends on the platform level. From Android O it adds app
                // size and getTraffic and lists cache separately. Before O it adds app size and
                // cache and lists traffic as internet usage, or the placeholder text when traffic
                // is zero.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    emptySpace = appitem.getAppSize() + appitem.getTraffic();
                    msg = "저장공간 사용량 : " + Formatter.formatShortFileSize(mContext, emptySpace)
                            + "\n캐시 사용량 : " + Formatter.formatShortFileSize(mContext, appitem.getCacheSize());
                } else {
                    emptySpace = appitem.getAppSize() + appitem.getCacheSize();
                    msg = "저장공간 사용량 : " + Formatter.formatShortFileSize(mContext, emptySpace)
                            + "\n인터넷 사용량 : " + hogsValue;
                }
                long perCent = 0;
                if (mTotalSize > 0) {
                    // Computed in float, then rounded. For example, 500 MB used of a 10,000 MB
                    // total gives 500 * 100 / 10000 = 5.0, shown as "5%".
                    perCent = Math.round(emptySpace * 100.0f / mTotalSize);
                }

                // perCent is a whole number, so this branch runs whenever the rounded share is at
                // least 1. Anything under 0.5% rounds to 0 and goes to the else branch.
                if (perCent > 0.09f) {

                    if (mSORT == 0) {
                        holder.tv_percent.setText(perCent + "%");
                        holder.tv_percent.setVisibility(View.VISIBLE);
                    } else {
                        holder.tv_percent.setVisibility(View.INVISIBLE);
                    }

                    // shrink the name once laid out so it leaves room for the percent label
                    holder.layout_inframe.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            int centWidth = DisplayUtils.dpToPx(mContext, 40);

                            // Example at a density where 40 dp is 120 px: a 300 px name in a 380
                            // px frame overflows because 380 < 420, so the name is set to 180 px.
                            // The shrink is skipped when the result would not exceed 120 px.
                            if (holder.layout_inframe.getWidth() < (holder.tv_name.getWidth() + centWidth)) {
                                int adjustWidth = holder.tv_name.getWidth() - centWidth;
                                if (adjustWidth > centWidth) {
                                    holder.tv_name.setWidth(adjustWidth);
                                }
                            } else {
                                holder.tv_name.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            }

                        }
                    }, 100);


                } else {
                    // Rows are recycled, so any fixed width left by an earlier bind is cleared
                    // before the name is laid out without a percent label.
                    holder.tv_name.setMinWidth(0);
                    holder.tv_name.setMaxWidth(Integer.MAX_VALUE);
                    holder.tv_name.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.tv_name.requestLayout();
                    holder.tv_percent.setVisibility(View.GONE);
                }

                holder.btn_info.setVisibility(View.VISIBLE);
                holder.layout_frame.setOnClickListener(v -> openAppDetails(appitem, v));
                holder.tv_desc.setText(msg);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_apps, parent, false);
        return new ListItemViewHolder(view, viewType);
    }

    public class ListHeaderViewHolder extends _BaseRecycleViewAdapter.RecycleViewHeader {
        public ListHeaderViewHolder(View view, int viewType) {
            super(view);
        }
    }

    public class ListItemViewHolder extends _BaseRecycleViewAdapter.BaseRecycleViewItem {

        @CustomAnnontationInterface.FindView
        LinearLayout layout_item;
        @CustomAnnontationInterface.FindView
        LinearLayout layout_frame;
        @CustomAnnontationInterface.FindView
        LinearLayout layout_inframe;

        @CustomAnnontationInterface.FindView
        LinearLayout btn_menu;
        @CustomAnnontationInterface.FindView
        ImageView btn_info;

        @CustomAnnontationInterface.FindView
        ImageView iv_icon;
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView tv_name;
        @CustomAnnontationInterface.FindView
        TextView tv_desc;
        @CustomAnnontationInterface.FindView
        TextView tv_percent;

        public ListItemViewHolder(View view, int viewType) {
            super(view);

            // The font goes onto every child first. tv_percent is resized only after
            // CustomAnnontation has processed the annotated fields, since nothing else in this
            // class assigns that field.
            TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 11, View.class);

            new CustomAnnontation(mContext, this, view);

            TypefaceUtil.setTextSize2(tv_percent, 10);

        }
    }

    private void openAppDetails(AppStorageInfo appitem, View v) {
        // While the parent reports it is running, a tap only shows a wait toast.
        if (mParent.isRunning()) {
            CustomToast.showLayoutToast(mContext, Gravity.CENTER, "불러오는 중입니다.\n잠시 후 다시 시도하세요.");
        } else {
            if (TextMeasureUtils.isNotEmpty(appitem.getPackageName())) {

                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                // NEW_TASK lets the activity start from whatever Context the adapter was given,
                // which need not be an Activity, and the settings screen is kept out of recents.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setData(Uri.parse("package:" + appitem.getPackageName()));

                // The parent records which item was opened before control leaves for the settings
                // screen.
                mParent.setSelectedAppListItem(appitem);
                mContext.startActivity(intent);
            }
        }

    }

    public void setSort(int SORT) {
        mSORT = SORT;
    }

    public void setTotalSize(long _totalSize) {
        mTotalSize = _totalSize;
    }

}
