package com.telsarix.enginesdk.up;

/**
 * Progress and result of Updater.update, called on the main thread.
 */
public interface UpdateCallback {
    void onUpdateProgress(int progress, int step, int currentDownCount, int totalDownCount, int currentCopyCount, int totalCopyCount);

    void onCancel(int ret, UpdateResult result);

    void onComplete(int ret, UpdateResult result);

    void onError(int ret, UpdateResult result);
}
