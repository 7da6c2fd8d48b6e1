/*
 * Feeds a ViewPager one zoomable photo page for each path in the list it is given. Each page is
 * inflated from a layout and shows a loading overlay while Glide decodes the image as a bitmap,
 * bounded to 1600x1600 and fit-centered. When the bitmap arrives, the overlay is hidden and zoom
 * is set to 1. The path list is shared with the caller and can shrink through removeImagePath.
 * Because getItemPosition returns POSITION_NONE for every page, calling notifyDataSetChanged after
 * a removal makes the pager rebuild its pages instead of keeping stale ones.
 */
package net.welrato.cjroic.fragment.pgallery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.pgallery.view.TouchImageView;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, so changes made outside or through removeImagePath
     * change getCount directly.
     */
    private ArrayList<String> _imagePaths;

    public PhotoPagerAdapter(Context context, ArrayList<String> imagePaths) {
        this._imagePaths = imagePaths;
        this.mContext = context;
    }


    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the root views returned by instantiateItem, so the cast requires the
        // inflated layout root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }



    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false because the view is added to the pager explicitly further down.
        View containerView = LayoutInflater.from(mContext).inflate(R.layout.item_pager_photoviewer, container, false);

        TouchImageView imgDisplay = (TouchImageView) containerView.findViewById(R.id.iv_image);
        final LinearLayout loadingLayout = containerView.findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.VISIBLE);

        RequestBuilder<Bitmap> mThumbnailRequest = Glide.with(mContext)
                .asBitmap()
                .load(_imagePaths.get(position));


        // Limits the decode size to 1600x1600 pixels so large photos are not decoded at full
        // resolution, and fitCenter keeps the aspect ratio within that bound.
        mThumbnailRequest = mThumbnailRequest.override(1600,1600);
        mThumbnailRequest = mThumbnailRequest.fitCenter();
        mThumbnailRequest.into(new BitmapImageViewTarget(imgDisplay) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
                // The overlay is hidden in the success callback, once the bitmap is set on the
                // view.
                loadingLayout.setVisibility(View.GONE);
                imgDisplay.setImageBitmap(resource);
                imgDisplay.setZoom(1.0F);

            }
        });
        ((ViewPager) container).addView(containerView);
        return containerView;
    }

    public void removeImagePath(int index){
        // Changes only the backing list, so an out-of-range index throws from ArrayList. The pager
        // sees the change only after the adapter is notified.
        this._imagePaths.remove(index);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so the pager destroys and re-instantiates pages
        // instead of reusing positions that may have shifted after a removal.
        return POSITION_NONE;
    }
}
