package com.telsarix.enginesdk.av;

/**
 * Lets the owner of a list scan follow its task: prepare before the scan, done after it.
 */
public interface ListScanTaskObserver {
    void prepare();

    void send(ListScanResult result);

    void done(int ret);
}
