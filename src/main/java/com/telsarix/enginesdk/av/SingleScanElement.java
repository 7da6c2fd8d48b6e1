package com.telsarix.enginesdk.av;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.telsarix.enginesdk.AntiVirus;
import com.telsarix.enginesdk.scoped_storage.StorageAccessManager;

/**
 * A single scan request for one file, given by path (TARGET_PATH). A path that is the APK of an
 * installed application carries that application's package name and counts as installed.
 */
public class SingleScanElement extends ScanElement {
    String target;
    String pkgName;
    boolean isInstalled;
    int fd = -1;

    SingleScanElement() {
    }

    public String getTargetPath() {
        return targetType == AntiVirus.TARGET_TYPE.TARGET_PATH ? target : null;
    }

    public Uri getTargetUri() {
        return targetType == AntiVirus.TARGET_TYPE.TARGET_URI ? Uri.parse(target) : null;
    }

    public String getPackageName() {
        return pkgName;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    /**
     * Opens the target URI for the engine. The descriptor belongs to the engine from then on.
     */
    public boolean openFd() {
        StorageAccessManager manager = StorageAccessManager.getInstance();
        if (manager == null || getTargetUri() == null) {
            return false;
        }
        fd = manager.openFile(getTargetUri());
        return fd >= 0;
    }

    @Override
    public String toString() {
        return super.toString() + ", target: " + target + ", pkgName: " + pkgName + ", installed: " + isInstalled;
    }

    public static class Builder {
        private final SingleScanElement element = new SingleScanElement();

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            element.context = context.getApplicationContext();
        }

        public Builder setScanScope(int scanScope) {
            if (scanScope != AntiVirus.SCAN_SCOPE.MALWARE_ONLY && scanScope != AntiVirus.SCAN_SCOPE.ALL) {
                throw new IllegalArgumentException("Invalid scan scope: " + scanScope);
            }
            element.scanScope = scanScope;
            return this;
        }

        public Builder setCloudScanType(int cloudScanType) {
            if (cloudScanType < AntiVirus.CLOUD_SCAN_TYPE.NONE || cloudScanType > AntiVirus.CLOUD_SCAN_TYPE.WIFI_OR_CELLULAR_NETWORK) {
                throw new IllegalArgumentException("Invalid cloud scan type: " + cloudScanType);
            }
            element.cloudScanType = cloudScanType;
            return this;
        }

        public Builder setTargetPath(String path) {
            if (path == null || path.length() == 0) {
                throw new IllegalArgumentException("Target path cannot be empty.");
            }
            element.target = path;
            element.targetType = AntiVirus.TARGET_TYPE.TARGET_PATH;
            element.pkgName = null;
            element.isInstalled = false;

            PackageManager pm = element.context.getPackageManager();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                if (path.equals(info.sourceDir) || path.equals(info.publicSourceDir)) {
                    element.pkgName = info.packageName;
                    element.isInstalled = true;
                    return this;
                }
            }
            PackageInfo archive = pm.getPackageArchiveInfo(path, 0);
            if (archive != null) {
                element.pkgName = archive.packageName;
            }
            return this;
        }

        public SingleScanElement build() {
            if (element.targetType == AntiVirus.TARGET_TYPE.TARGET_NONE) {
                throw new IllegalArgumentException("Target path is not set.");
            }
            return element;
        }
    }
}
