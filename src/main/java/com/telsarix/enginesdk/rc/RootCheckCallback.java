package com.telsarix.enginesdk.rc;

/**
 * Results of RootChecker.startCheck, called on the main thread.
 */
public interface RootCheckCallback {
    void onCheck(int ret, RootCheckElement element, RootCheckInfo info);

    void onStop();
}
