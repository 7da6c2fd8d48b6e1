package net.welrato.widget.list.recycleview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * RecyclerView adapter over a list of T. Subclasses create their holders and bind each row in
 * onBindNormalItemView. The boolean of the list edits says whether to notify at once.
 */
public abstract class _BaseRecycleViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<T> mDataList = new ArrayList<T>();

    public _BaseRecycleViewAdapter(Context context) {
    }

    public abstract void onBindNormalItemView(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindNormalItemView(holder, position);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public T getItem(int position) {
        return (position >= 0 && position < mDataList.size()) ? mDataList.get(position) : null;
    }

    public T getData(int position) {
        return getItem(position);
    }

    public int getDataCount() {
        return mDataList.size();
    }

    /** The adapter's own list: sorting it in place reorders the rows at the next notify. */
    public ArrayList<T> getDataList() {
        return mDataList;
    }

    public void add(T item, boolean notify) {
        mDataList.add(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> items, boolean notify) {
        mDataList.addAll(items);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clear(boolean notify) {
        mDataList.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void remove(int position, boolean notify) {
        mDataList.remove(position);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void remove(T item, boolean notify) {
        mDataList.remove(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public static class RecycleViewHeader extends RecyclerView.ViewHolder {
        public RecycleViewHeader(View itemView) {
            super(itemView);
        }
    }

    public static class BaseRecycleViewItem extends RecyclerView.ViewHolder {
        public BaseRecycleViewItem(View itemView) {
            super(itemView);
        }
    }
}
