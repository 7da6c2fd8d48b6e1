/*
 * Holds one app found by a scan: its package name, display label and app-tray slot key. The icon
 * is not stored; it is fetched from a PackageManager each time it is asked for.
 */
package net.welrato.cjroic.apps.model2;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppEntry implements Serializable {
    private String mPackageName;
    private String mApplicationName;
    private String mSavedLocalKey;//APP_TRAY_에 등록되어있으면 "APP_TRAY_" + 해당인덱스값, 아니면 ""

    public AppEntry(String packageName, String applicationName, String savedLocalKey) {
        this.mPackageName = packageName;
        this.mApplicationName = applicationName;
        this.mSavedLocalKey = savedLocalKey;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    /**
     * Returns null when the package is no longer installed, so callers must handle a missing icon.
     */
    public Drawable loadIcon(PackageManager packageManager) {
        try {
            return packageManager.getApplicationIcon(mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSavedLocalKey() {
        return mSavedLocalKey;
    }

    public void setSavedLocalKey(String savedLocalKey) {
        mSavedLocalKey = savedLocalKey;
    }

}
