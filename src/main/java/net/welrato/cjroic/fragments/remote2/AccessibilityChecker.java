/*
 * Checks whether a given accessibility service is enabled. The constructor stores a Context in a
 * static field, and the static isAccessibilityServiceEnabled reads it. An instance must therefore
 * be created before the check is called.
 */
package net.welrato.cjroic.fragments.remote2;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import net.welrato.cjroic.R;
import app.log.Logger;

public class AccessibilityChecker {
    /**
     * Static and shared by every instance, so the most recent constructor call decides which
     * Context the static check uses.
     */
    private static Context mContext = null;
    public AccessibilityChecker(Context context) {
        mContext = context;
    }

    /**
     * Compares the resource-defined service id with the id of each enabled generic-feedback
     * service, and returns true on the first exact match. An empty list gives false.
     */
    public static boolean isAccessibilityServiceEnabled() {
        final String string = mContext.getString(R.string.accessibility_service_id);
        AccessibilityManager manager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices  = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for(int i=0; i < enabledServices.size(); i++) {
            AccessibilityServiceInfo info = enabledServices.get(i);
            Logger.logError("string:::: "+string);
            Logger.logError("info.getId(): "+info.getId());
            if (string.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }
}
