/*
 * Callbacks that the cache scan and clear tasks invoke from their AsyncTask UI-thread hooks: scan
 * start, progress, result, and clean start and finish.
 */
package net.welrato.cjroic.k.h.cache;

import java.util.List;

public abstract class CacheListener {
    public void onCleanStarted() {
    }

    public abstract void onCleanFinished(long totalSize);

    public abstract void onScanFinished(List<Object> mRunningApps, long totalSize);

    public abstract void onScanProgress(int progress, int length);

    public abstract void onScanStarted();
}
