package net.welrato.cjroic.apps.scan;

import net.welrato.cjroic.apps.model.AppCacheInfo;
import net.welrato.cjroic.apps.model.AppStatistics;

/**
 * onScanStarted and onScanCompleted run on the UI thread. onAppScanned can arrive on the worker
 * thread or a binder callback thread.
 */
public abstract class AppScanListener {
    public void onScanStarted() {
    }

    public abstract void onAppScanned(AppCacheInfo appInfo);

    public void onProgress(int current, int total){

    }

    public abstract void onScanCompleted(AppStatistics statistics);
}
