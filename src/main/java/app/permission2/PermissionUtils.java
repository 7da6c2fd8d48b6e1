/*
 * Finds which of the given runtime permissions are not yet granted and asks the system for them
 * from an Activity, using request code PERMISSION_REQUEST. Below API 23 (M), both methods treat
 * every permission as granted.
 */
package app.permission2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * The code that handles the permission result should match on this value.
     */
    public static final int PERMISSION_REQUEST = 101;

    public static String[] getDeniedPermissions(Context ctx, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Null here, rather than an empty array, means no runtime check applies at this API
            // level.
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (String p : permissions) {
            int r = ContextCompat.checkSelfPermission(ctx, p);
            if (r != PackageManager.PERMISSION_GRANTED)
                list.add(p);
        }
        // Empty when every permission is granted or when none were passed.
        return list.toArray(new String[list.size()]);
    }

    public static boolean requestPermissions(Context ctx, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] denied = getDeniedPermissions(ctx, permissions);

        if (denied != null && denied.length > 0) {
            // The cast requires ctx to be an Activity, otherwise a ClassCastException is thrown;
            // the outcome arrives later through that Activity's permission result callback.
            ActivityCompat.requestPermissions((Activity) ctx, denied, PERMISSION_REQUEST);
            // False means a request is now pending, not that it was refused.
            return false;
        }
        return true;
    }
}
