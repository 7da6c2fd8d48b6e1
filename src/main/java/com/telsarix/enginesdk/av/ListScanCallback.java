package com.telsarix.enginesdk.av;

/**
 * Results of a list scan, called on the main thread.
 */
public interface ListScanCallback {
    void onCancel(int ret, ListScanElement element, ListScanResult result);

    void onComplete(int ret, ListScanElement element, ListScanResult result);

    void onScanError(int ret, ListScanElement element);

    void onUpdateProgress(int progress, int completedCount, int totalCount);
}
