/*
 * Binds a list of Bookmark items into RecyclerView rows that show a favicon, a title and a URL,
 * and forwards row taps to one listener. The constructor keeps the caller's list object itself, so
 * getItemCount and onBindViewHolder read whatever it holds at that moment. onCreateViewHolder
 * inflates a row, and its holder registers the tap handler once. onBindViewHolder then fills that
 * row for each position it is reused for.
 */
package net.welrato.cjroic.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;

import app.typography.TypefaceUtil;
import app.typography.TypefaceUtil.FontType;
import net.welrato.cjroic.R;
import net.welrato.cjroic.adblock.model.Bookmark;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

    private ArrayList<Bookmark> mList;
    private Context mContext;
    /**
     * Static, so it is shared by every adapter instance: the last listener set on any adapter
     * receives taps from the rows of all of them.
     */
    private static OnItemClickListener mClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public BookmarkAdapter(Context _context, ArrayList<Bookmark> _list) {
        this.mContext = _context;
        this.mList = _list;
    }

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        ImageView faviconView;
        TextView titleView;
        TextView urlView;

        BookmarkViewHolder(View _view) {
            super(_view);
            faviconView = (ImageView) _view.findViewById(R.id.favicon);
            titleView = (TextView) _view.findViewById(R.id.titleText);
            urlView = (TextView) _view.findViewById(R.id.urlText);
            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind time, because
                    // holders are reused for other items. NO_POSITION means the row is no longer
                    // tied to an item, and such taps are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && mClickListener != null) mClickListener.onItemClick(view, position);
                }
            });
        }
    }

    @NonNull
    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params are resolved against it.
        View view = layoutInflater.inflate(R.layout.item_book_mark, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
        // Runs on every bind, so a reused holder gets the font again; both text views use size 16.
        TypefaceUtil.applyFont(holder.titleView, FontType.CONTENTS, 16);
        TypefaceUtil.applyFont(holder.urlView, FontType.CONTENTS, 16);

        Bookmark bookmarkItem = mList.get(position);
        // img_www is the placeholder and the error image before into() binds the request to the favicon view.
        RequestBuilder<Drawable> requestBuilder = Glide.with(mContext).load(bookmarkItem.getFaviconUrl());
        requestBuilder = requestBuilder.placeholder(R.drawable.img_www);
        requestBuilder = requestBuilder.error(R.drawable.img_www);
        requestBuilder.into(holder.faviconView);
        holder.titleView.setText(bookmarkItem.getTitle());
        holder.urlView.setText(bookmarkItem.getUrl());
    }

    public void setOnItemClickListener(OnItemClickListener _listener) {
        BookmarkAdapter.mClickListener = _listener;
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }
}
