package net.welrato.cjroic.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import app.log.Logger;

import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.display.ImageProcessManager;
import net.welrato.cjroic.display.image.ImageStruct;
import net.welrato.cjroic.fragment.remote_consultation.service.RemoteConsultationService;

/**
 * Screen capture for the remote consultation. It asks for the MediaProjection permission, then
 * mirrors the screen into an ImageReader and hands each frame, cut into tiles by
 * ImageProcessManager, to a FrameListener on its own thread.
 */
public class ScreenCaptureManager {
    /**
     * The page asks through MainActivity, which forwards 1600 to the page; the consultation screen
     * asks for itself with 1601.
     */
    private static final int REQUEST_FROM_PAGE = 1600;
    private static final int REQUEST_FROM_ACTIVITY = 1601;

    public interface FrameListener {
        void onFrame(ImageStruct image);
    }

    private static ScreenCaptureManager mInstance;

    private Activity mActivity;
    private int mResultCode;
    private Intent mResultData;
    private MediaProjection mProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private HandlerThread mThread;

    public static ScreenCaptureManager getInstance() {
        if (mInstance == null)
            mInstance = new ScreenCaptureManager();
        return mInstance;
    }

    public void startWithHandler(Handler handler) {
        requestPermission(MyApplication.getMainActivity(), handler, REQUEST_FROM_PAGE);
    }

    public void startWithActivity(Activity activity, Handler handler) {
        requestPermission(activity, handler, REQUEST_FROM_ACTIVITY);
    }

    /**
     * The handler is the asking screen's: the consultation's status texts go to it.
     */
    private void requestPermission(Activity activity, Handler handler, int requestCode) {
        mActivity = activity;
        mResultData = null;
        RemoteConsultationService.setHandler(handler);

        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    /**
     * The permission screen's answer. A refusal ends the consultation.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.logError("screen capture refused: " + resultCode);
            RemoteConsultationService.stopConsultation();
            return;
        }
        mResultCode = resultCode;
        mResultData = data;
        RemoteConsultationService.onCaptureAllowed();
    }

    public boolean isAllowed() {
        return mResultData != null;
    }

    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * Starts mirroring. On API 29+ the caller must already be a foreground service of the
     * mediaProjection type. One permission answer serves one start.
     */
    public boolean start(Context context, final FrameListener listener) {
        if (mResultData == null)
            return false;

        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mProjection = manager.getMediaProjection(mResultCode, mResultData);
        mResultData = null;
        if (mProjection == null)
            return false;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ImageProcessManager.SCREEN_WIDTH = metrics.widthPixels;
        ImageProcessManager.SCREEN_HEIGHT = metrics.heightPixels;

        mThread = new HandlerThread("ScreenCapture");
        mThread.start();
        Handler handler = new Handler(mThread.getLooper());

        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Ended by the system or from the status bar.
                RemoteConsultationService.stopConsultation();
            }
        }, handler);

        mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Frames that come while the previous one is still being sent are skipped:
                // acquireLatestImage keeps only the newest.
                Image image = reader.acquireLatestImage();
                if (image == null)
                    return;

                Image.Plane plane = image.getPlanes()[0];
                ImageStruct struct = ImageProcessManager.getInstance(mActivity)
                        .buildImageStruct(plane.getBuffer(), plane.getPixelStride(), plane.getRowStride());
                image.close();

                listener.onFrame(struct);
            }
        }, handler);

        mVirtualDisplay = mProjection.createVirtualDisplay("RemoteConsultation", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, handler);
        return true;
    }

    public void stop() {
        mResultData = null;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mProjection != null) {
            // Cleared first: stop() calls onStop above, which comes back here.
            MediaProjection projection = mProjection;
            mProjection = null;
            projection.stop();
        }
        if (mThread != null) {
            // The reader is closed on the capture thread, after a frame that is read there.
            final ImageReader reader = mImageReader;
            new Handler(mThread.getLooper()).post(() -> {
                if (reader != null)
                    reader.close();
            });
            mImageReader = null;
            mThread.quitSafely();
            mThread = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
