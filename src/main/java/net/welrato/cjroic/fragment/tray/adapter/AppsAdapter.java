/*
 * Binds a list of AppEntry items into rows with an icon, a name and a checkbox, and lets a tap on
 * a row add the app to, or remove it from, the AppTrayFragment that owns the adapter. The parent
 * holds the selection and limits it to APP_MAX saved apps. Each bind reads the row's checked state
 * from the entry's saved local key. After each toggle, the stored APP_TRAY_0 to APP_TRAY_4
 * preference values are written to the log.
 */
package net.welrato.cjroic.fragment.tray.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface.FindView;
import net.welrato.cjroic.R;
import net.welrato.cjroic.apptray.AppTrayFragment;
import net.welrato.cjroic.apps.model2.AppEntry;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.widget.list.recycleview._BaseRecycleViewAdapter;

public class AppsAdapter<T> extends _BaseRecycleViewAdapter<T> {

    private PackageManager mPM;
    private Context mContext;
    private AppTrayFragment mParent;
    private long mTotalSize;

    public AppsAdapter(Context context, AppTrayFragment parent) {
        super(context);
        mParent = parent;
        mContext = context;
        mPM = context.getPackageManager();
    }

    public class ListItemViewHolder extends _BaseRecycleViewAdapter.BaseRecycleViewItem {

        @FindView LinearLayout layout_item;

        @FindView LinearLayout layout_info;

        @FindView ImageView iv_icon;
        @FindView(textsize = 14) TextView tv_name;
        @FindView TextView tv_desc;

        @FindView CheckBox check;

        public ListItemViewHolder(View itemView, int type) {
            super(itemView);
            TypefaceUtil.applyToChildren((ViewGroup) itemView, TypefaceUtil.FontType.CONTENTS, 11, View.class);
            new CustomAnnontation(mContext, this, itemView);
        }
    }

    public class ListHeaderViewHolder extends RecycleViewHeader {

        public ListHeaderViewHolder(View headerItemView, int headerType) {
            super(headerItemView);
        }
    }

    /**
     * A checked box means the app is saved, so the tap removes it. The box is cleared and the
     * entry's key emptied only when the parent reports success; otherwise the row stays checked.
     */
    private void toggleAppSelection(ListItemViewHolder holder, AppEntry checkApp, View v) {
        if (holder.check.isChecked()) {
            if (mParent.removeApp(checkApp.getApplicationName())) {
                checkApp.setSavedLocalKey("");
                holder.check.setChecked(false);
            }
            Logger.logError("check: " + mParent.getSavedAppNames().size());
        } else {
            // Because the test is >=, the add is refused once the count equals APP_MAX: a toast is
            // shown and nothing changes.
            if (mParent.getSavedAppNames().size() >= mParent.APP_MAX) {
                CustomToast.showLayoutToast(mContext, Gravity.CENTER, "더 이상 앱을 담을 수 없습니다.");
                return;
            }
            // The box is set directly here, but a later rebind takes its state from the entry's
            // saved local key instead.
            mParent.addApp(checkApp);
            holder.check.setChecked(true);
        }

        // Logs the five preference slots APP_TRAY_0 through APP_TRAY_4, whatever APP_MAX is.
        for (int i = 0; i < 5; i++) {
            Logger.logError("SPUTIL: " + i + " : " + PrefsUtils.getString2(mContext, "APP_TRAY_" + i));
        }
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {

        ListItemViewHolder ih = (ListItemViewHolder) holder;

        // Items must be AppEntry objects. The cast runs before the null check, so any other type
        // throws ClassCastException.
        AppEntry checkApp = (AppEntry) getItem(position);

        if (ih == null || checkApp == null) {
            return;
        }

        ih.iv_icon.setImageDrawable(checkApp.loadIcon(mPM));
        ih.tv_name.setText(checkApp.getApplicationName());

        // The checkbox ignores touches, so only the row listener set below changes the selection.
        ih.check.setClickable(false);

        // Both branches set the box, because a recycled holder keeps the previous row's state.
        if (TextMeasureUtils.isNotEmpty(checkApp.getSavedLocalKey())) {
            ih.check.setChecked(true);
        } else {
            ih.check.setChecked(false);
        }

        // The listener is replaced on each bind so that it captures this position's entry and
        // holder.
        ih.layout_item.setOnClickListener(v -> toggleAppSelection(ih, checkApp, v));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Every view type inflates the same layout and gets a ListItemViewHolder.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_apps_tray, parent, false);
        viewHolder = new ListItemViewHolder(itemView, viewType);
        return viewHolder;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }
}
