package com.telsarix.enginesdk.av;

/**
 * Result of a single scan. The MalwareInfo is null when nothing was detected.
 */
public interface SingleScanCallback {
    void onComplete(int ret, SingleScanElement element, MalwareInfo malwareInfo);

    void onScanError(int ret, SingleScanElement element);
}
