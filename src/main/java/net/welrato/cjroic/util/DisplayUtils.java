/*
 * Reads screen sizes and converts density-independent pixels. getRealDisplaySize starts from the
 * display metrics and replaces them with the full panel size when the older raw-size methods or
 * getRealSize can be reached by reflection. getDisplaySize asks the activity's window manager
 * instead.
 */
package net.welrato.cjroic.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class DisplayUtils {

    // dp -> px
    public static int dpToPx(Context context, int dp) {
        // The scaled float is truncated, so 10 dp at density 2.625 gives 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // 해상도
    public static Point getRealDisplaySize(Context context) {
        int deviceOSVersion = Build.VERSION.SDK_INT;
        Point size = new Point();
        int realWidth = 0;
        int realHeight = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        realWidth = displayMetrics.widthPixels;
        realHeight = displayMetrics.heightPixels;

        // Each reflective call sits in its own try block, so a failure keeps the metrics values
        // read above.
        if (deviceOSVersion >= 14 && deviceOSVersion < 17) {
            //하위 버전일 경우(Android 4.2 미만)
            try {
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (deviceOSVersion >= 17) {
            //신규 버전일 경우(Android 4.2 이상)
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception ignored) {
            }
        }

        size.x = realWidth;
        size.y = realHeight;
        return size;
    }

    // 크기 해상도
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size;
    }

}
