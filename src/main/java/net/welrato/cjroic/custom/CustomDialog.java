/*
 * Builds a title-less dialog whose whole content is one layout inflated from a resource id. The
 * dialog is shown in a window of a chosen type, over a transparent, translucent background. The
 * constructor does all the setup in a fixed order: window feature, font load, inflation, window
 * type, format and background, then the content view and the cancelable flag.
 */
package net.welrato.cjroic.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.typography.TypefaceUtil;
import net.welrato.cjroic.R;

public class CustomDialog extends Dialog {

    protected View mView;

    public CustomDialog(Context context, int resourceId, int windowFlag, boolean bCancelable, DialogResultCallback dialogResultCallback) {
        super(context);

        // The title feature must be requested before setContentView below, since window features
        // can't be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context ctx = context.getApplicationContext();
        ctx.setTheme(R.style.AppTheme);

        TypefaceUtil.loadFont(context, TypefaceUtil.FontType.CONTENTS, "NanumBarunGothic.ttf");

        // Inflated with no parent, then handed to setContentView as-is and kept in mView for
        // subclasses.
        mView = getLayoutInflater().inflate(resourceId, null, false);


        // From Android O on, the legacy system window types are not allowed for app overlays, so
        // zero, negative values and those legacy types all become TYPE_APPLICATION_OVERLAY. For
        // example, windowFlag 0 or TYPE_PHONE yields TYPE_APPLICATION_OVERLAY, while any other
        // positive type is used unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (windowFlag < 1 ||
                    windowFlag == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    || windowFlag == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
                    || windowFlag == WindowManager.LayoutParams.TYPE_PHONE
                    || windowFlag == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                    || windowFlag == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                windowFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            getWindow().setType(windowFlag);
        } else {
            // Before O, a non-positive windowFlag falls back to TYPE_SYSTEM_ALERT and any other
            // value is passed through.
            if (windowFlag <= 0)
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            else
                getWindow().setType(windowFlag);
        }
        // A translucent pixel format plus a transparent window background lets only the inflated
        // layout's own drawing show, with no default dialog frame.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(mView);

        // When bCancelable is false this stops outside touches from closing the dialog, but
        // onBackPressed calls cancel() directly, so back still closes it.
        setCancelable(bCancelable);
    }

    /**
     * Gives subclasses the view inflated in the constructor, so they can find child views and
     * attach listeners.
     */
    protected View getContentView() {
        return mView;
    }

    @Override
    public void onBackPressed() {
        cancel();
        super.onBackPressed();
    }

    /**
     * Result callback type taken by the constructor; onResult carries a success flag and a value
     * of any type the caller chooses.
     */
    public interface DialogResultCallback {
        <T> void onResult(boolean bResult, T object);
    }
}
