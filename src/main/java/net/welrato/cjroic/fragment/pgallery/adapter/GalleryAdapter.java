package net.welrato.cjroic.fragment.pgallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.TreeMap;

import app.typography.TypefaceUtil;
import app.typography.TypefaceUtil.FontType;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_PhotoViewer;
import net.welrato.cjroic.photomove.storage.MediaFile;

/**
 * Grid of the gallery. An empty bucket lists the albums of the map (cover, name, count); a bucket
 * name lists that album's photos. A long press on a photo starts or ends multi-select, in which a
 * tap selects or deselects a photo.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    public interface ItemListener {
        // Called when a long press starts or ends multi-select, not from cancelMultiSelectMode.
        void onMultiSelectChanged(int position);
        void onItemClick(int position);
    }

    private Context mContext;
    private String mBucket;
    private TreeMap<String, ArrayList<MediaFile>> mMap;
    private ArrayList<String> mBucketNames;
    private TextView tv_count;
    private int mThumbSize;
    private RequestManager mGlide;
    private ItemListener mListener;
    private boolean mMultiSelectMode;
    private ArrayList<MediaFile> mSelected = new ArrayList<>();

    public GalleryAdapter(Context context, String bucket, TreeMap<String, ArrayList<MediaFile>> map, TextView tvCount, int span, RequestManager glide, ItemListener listener) {
        mContext = context;
        mBucket = bucket;
        mMap = map;
        mBucketNames = new ArrayList<>(map.keySet());
        tv_count = tvCount;
        // Thumbnails are decoded at about the cell size of the span.
        mThumbSize = context.getResources().getDisplayMetrics().widthPixels / Math.max(span, 1);
        mGlide = glide;
        mListener = listener;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        ImageView iv_check;
        LinearLayout layout_album;
        TextView tv_album_name;
        TextView tv_album_count;

        GalleryViewHolder(View view) {
            super(view);
            iv_thumb = (ImageView) view.findViewById(R.id.iv_thumb);
            iv_check = (ImageView) view.findViewById(R.id.iv_check);
            layout_album = (LinearLayout) view.findViewById(R.id.layout_album);
            tv_album_name = (TextView) view.findViewById(R.id.tv_album_name);
            tv_album_count = (TextView) view.findViewById(R.id.tv_album_count);
            view.setOnClickListener(v -> onClick(getAdapterPosition()));
            view.setOnLongClickListener(v -> onLongClick(getAdapterPosition()));
        }
    }

    private boolean isAlbumList() {
        return mBucket == null || mBucket.length() == 0;
    }

    private ArrayList<MediaFile> getPhotos() {
        ArrayList<MediaFile> photos = mMap.get(mBucket);
        return photos != null ? photos : new ArrayList<MediaFile>();
    }

    private void onClick(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (mMultiSelectMode) {
            MediaFile file = getPhotos().get(position);
            if (!mSelected.remove(file)) {
                mSelected.add(file);
            }
            updateCount();
            notifyItemChanged(position);
        } else if (mListener != null) {
            mListener.onItemClick(position);
        }
    }

    private boolean onLongClick(int position) {
        // Albums are opened, not selected.
        if (position == RecyclerView.NO_POSITION || isAlbumList()) {
            return false;
        }
        mMultiSelectMode = !mMultiSelectMode;
        mSelected.clear();
        if (mMultiSelectMode) {
            mSelected.add(getPhotos().get(position));
        }
        updateCount();
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onMultiSelectChanged(position);
        }
        return true;
    }

    private void updateCount() {
        tv_count.setText(mSelected.isEmpty() ? "선택된 항목 없음" : mSelected.size() + "개 선택됨");
    }

    // The album key at the position; inside an album, the album itself.
    public String getBucketName(int position) {
        return isAlbumList() ? mBucketNames.get(position) : mBucket;
    }

    /**
     * Restore mode hands the viewer the album's files; otherwise the album name, which the viewer
     * looks up in the media store. The result comes back to the activity under request 1000.
     */
    public void openPhotoViewer(Activity activity, boolean restoreMode, int position) {
        Intent intent = new Intent(activity, Activity_PhotoViewer.class);
        intent.putExtra("type", restoreMode);
        if (restoreMode) {
            intent.putExtra("data", getPhotos());
        } else {
            intent.putExtra("data", mBucket);
        }
        intent.putExtra("index", position);
        activity.startActivityForResult(intent, 1000);
    }

    public ArrayList<MediaFile> getMultiSelected() {
        return new ArrayList<>(mSelected);
    }

    public void cancelMultiSelectMode() {
        mMultiSelectMode = false;
        mSelected.clear();
        updateCount();
        notifyDataSetChanged();
    }

    public boolean IsMultiSelectMode() {
        return mMultiSelectMode;
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_list_pgallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        MediaFile cover;
        if (isAlbumList()) {
            String name = mBucketNames.get(position);
            ArrayList<MediaFile> files = mMap.get(name);
            cover = files.get(0);
            holder.layout_album.setVisibility(View.VISIBLE);
            holder.tv_album_name.setText(name);
            holder.tv_album_count.setText(String.valueOf(files.size()));
            TypefaceUtil.applyFont(holder.tv_album_name, FontType.CONTENTS, 13);
            TypefaceUtil.applyFont(holder.tv_album_count, FontType.NUMBER, 13);
            holder.iv_check.setVisibility(View.GONE);
        } else {
            cover = getPhotos().get(position);
            holder.layout_album.setVisibility(View.GONE);
            holder.iv_check.setVisibility(mSelected.contains(cover) ? View.VISIBLE : View.GONE);
        }
        holder.iv_thumb.setAlpha(holder.iv_check.getVisibility() == View.VISIBLE ? 0.5f : 1.0f);
        mGlide.load(cover.getUri()).override(mThumbSize, mThumbSize).centerCrop().into(holder.iv_thumb);
    }

    @Override
    public int getItemCount() {
        return isAlbumList() ? mBucketNames.size() : getPhotos().size();
    }
}
