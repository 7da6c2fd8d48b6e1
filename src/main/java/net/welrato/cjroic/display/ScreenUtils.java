package net.welrato.cjroic.display;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {


    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimen, so the height then
        // stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean hasNavigationBar(Activity activity) {
        boolean hasNavigationBar = false;
        DisplayMetrics dm = new DisplayMetrics();
        DisplayMetrics windowDM = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        activity.getWindowManager().getDefaultDisplay().getMetrics(windowDM);
        int realDeviceHeight = dm.heightPixels;
        int deviceHeight = windowDM.heightPixels;

        // Real metrics include system bars and getMetrics does not. Example: real 2400, window
        // 2274, bar 126 gives 2400 <= 2400, so true.
        if (realDeviceHeight > deviceHeight
                && realDeviceHeight <= deviceHeight + (getNavigationBarHeight(activity))) {
            hasNavigationBar = true;
        }

        return hasNavigationBar;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        // Like the status bar lookup, this gives 0 when the dimen is absent.
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }


        return result;
    }
}
