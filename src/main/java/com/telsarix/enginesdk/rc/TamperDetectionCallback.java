package com.telsarix.enginesdk.rc;

/**
 * Result of a tamper-detection token request or verification.
 */
public interface TamperDetectionCallback {
    void onGet(int ret, String token);
}
