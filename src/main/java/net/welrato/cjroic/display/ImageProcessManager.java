package net.welrato.cjroic.display;

import android.app.Activity;
import android.widget.LinearLayout;

import java.nio.ByteBuffer;

import net.welrato.cjroic.display.image.ImageStruct;

public class ImageProcessManager {
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    private static ImageProcessManager mImageProcessManager;
    private static String tag = "ImageProcessManager";
    private Activity mActivity;
    private LinearLayout mLayoutImage;
    private ImageStruct mImageStruct;
    private boolean shouldSet = true;

    public ImageProcessManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Only the activity from the first call is kept. Later arguments are ignored once the instance
     * exists.
     */
    public static ImageProcessManager getInstance(Activity activity) {
        if (mImageProcessManager == null)
            mImageProcessManager = new ImageProcessManager(activity);
        return mImageProcessManager;
    }

    /**
     * SCREEN_HEIGHT must be set before this is called. The width passed is only logged, because
     * ImageStruct derives its width from the strides.
     */
    public ImageStruct buildImageStruct(ByteBuffer buffer, int pixelStride, int rowStride) {
        // 4 is the compress rate
        mImageStruct = new ImageStruct(4, SCREEN_WIDTH, SCREEN_HEIGHT, rowStride, pixelStride, buffer, true);
        shouldSet = false;
        return mImageStruct;
    }


 


}
