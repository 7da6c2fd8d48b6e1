package net.welrato.widget.list.simplelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A short list drawn straight into a LinearLayout: one inflated row per element, handed to
 * setItemlayout to fill, and an empty view shown while there are no rows.
 */
public abstract class SimpleList {
    private final Context mContext;
    private final LinearLayout mContainer;
    private final ArrayList<View> mRows = new ArrayList<View>();
    private View mEmptyView;

    public static class ItemObject<T> {
        public T data;
        public View view;
    }

    public SimpleList(Context ctx, LinearLayout container) {
        mContext = ctx;
        mContainer = container;
    }

    /** Fills one row after it is inflated. */
    public abstract <T> void setItemlayout(ItemObject<T> o);

    /** Inflates the empty view into the list once and returns its root. */
    public View setEmptyView(int layoutRes) {
        if (mEmptyView == null) {
            mEmptyView = LayoutInflater.from(mContext).inflate(layoutRes, mContainer, false);
            mContainer.addView(mEmptyView);
        }
        return mEmptyView;
    }

    public void setListData(ArrayList<?> data, int itemLayoutRes) {
        removeAll();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (Object element : data) {
            ItemObject<Object> item = new ItemObject<Object>();
            item.data = element;
            item.view = inflater.inflate(itemLayoutRes, mContainer, false);
            mContainer.addView(item.view);
            mRows.add(item.view);
            setItemlayout(item);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public void updateList(ArrayList<?> data, int itemLayoutRes) {
        setListData(data, itemLayoutRes);
    }

    public void removeAll() {
        for (View row : mRows) {
            mContainer.removeView(row);
        }
        mRows.clear();
    }
}
