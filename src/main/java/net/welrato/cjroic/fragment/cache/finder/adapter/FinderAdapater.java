/*
 * Binds FileItem entries into rows of a RecyclerView list for a FileFinderDialog, showing each
 * file's path, formatted size, name, type icon and checked state. onCreateViewHolder inflates the
 * row layout and builds a ListItemViewHolder, whose constructor applies fonts and hands its view
 * fields to CustomAnnontation; onBindNormalItemView then fills those fields from the item at that
 * position. The checked state lives on the FileItem itself. Clicking the checkbox flips that state
 * and reports the item to the parent dialog. Tapping the row opens a one-entry popup menu whose
 * entry passes the file to FileUtils.openFile.
 */
package net.welrato.cjroic.fragment.cache.finder.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.typography.TypefaceUtil;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.file.finder.FileFinderDialog;
import net.welrato.cjroic.k.h.j.file.FileItem;
import net.welrato.cjroic.k.h.j.file.FileUtils;
import net.welrato.widget.list.recycleview._BaseRecycleViewAdapter;

/**
 * T is passed only to the base adapter. Items are cast to FileItem when bound, so every item given
 * to this adapter must be a FileItem.
 */
public class FinderAdapater<T> extends _BaseRecycleViewAdapter<T> {

    private Context mContext;

    /**
     * This dialog is told through onItemChecked each time a row's checkbox is clicked.
     */
    private FileFinderDialog<?> mParent;

    public FinderAdapater(Context context, FileFinderDialog<?> parent) {
        super(context);
        this.mContext = context;
        mParent=parent;
    }

    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder viewholder, int position) {

        // The cast relies on the holder coming from onCreateViewHolder below, which builds only
        // ListItemViewHolder.
        final ListItemViewHolder holder = (ListItemViewHolder) viewholder;
        // 위치에 따라 가져오는 데이터를 다르게 한다
        final FileItem item = (FileItem) getItem(position);


        // null이 아닌 경우에만 화면에 보여준다
        if (holder != null && item != null) {

            holder.tv_path.setText(item.getFilePath());
            holder.tv_size.setText(Formatter.formatFileSize(mContext,item.getFileSize()));

            holder.tv_name.setText(item.getFileName());
            holder.iv_type.setBackgroundResource(item.getIconRes());

            // Checked items show their name in sub_red and unchecked ones in text_light_sub. The
            // listeners below are set again on every bind because a recycled holder is reused for
            // another item, and each listener captures the item it was bound with.
            holder.check.setChecked(item.mIsChecked);
            holder.tv_name.setTextColor(item.mIsChecked?ResourcesCompat.getColor(mContext.getResources(), R.color.sub_red,null):ResourcesCompat.getColor(mContext.getResources(), R.color.text_light_sub,null));

            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped on the item before the parent is told, so onItemChecked
                    // sees the new value. The name color only changes on the next bind.
                    item.mIsChecked=!item.mIsChecked;
                    mParent.onItemChecked(item);
                }
            });
            holder.layout_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on each tap and anchored to the tapped row.
                    final PopupMenu popup = new PopupMenu(mContext, view);
                    popup.getMenu().add(0, 0, 0, "열기");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item2) {
                            FileUtils.openFile(mContext,item.getAbsolutePath(),item.getFileName());
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. viewType is passed
        // on, but the holder ignores it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_finder, parent, false);
        return new ListItemViewHolder(view, viewType);
    }

    ////////////////// ViewHolder Implemetation /////////////////////////


    public class ListHeaderViewHolder extends RecycleViewHeader {
        public ListHeaderViewHolder(View view, int viewType) {
            super(view);
        }
    }


    public class ListItemViewHolder extends BaseRecycleViewItem {

        /**
         * These annotated fields are never assigned in this class. The constructor hands the
         * holder and its view to CustomAnnontation, and the bind code relies on the fields being
         * set by then.
         */
        @CustomAnnontationInterface.FindView TextView tv_path;
        @CustomAnnontationInterface.FindView TextView tv_size;

        @CustomAnnontationInterface.FindView ImageView iv_type;

        @CustomAnnontationInterface.FindView TextView tv_name;
        @CustomAnnontationInterface.FindView LinearLayout layout_frame;
        @CustomAnnontationInterface.FindView CheckBox check;

        boolean mIsChecked;

        public ListItemViewHolder(View view, int viewType) {
            super(view);

            // Applies the CONTENTS font at size 10 to the row's children before the fields are
            // looked up.
            TypefaceUtil.applyToChildren((ViewGroup)view, TypefaceUtil.FontType.CONTENTS, 10, View.class);
            // Uses the adapter's mContext, so a holder can only be created through an adapter
            // instance.
            new CustomAnnontation(mContext, this, view);
        }
    }

}
