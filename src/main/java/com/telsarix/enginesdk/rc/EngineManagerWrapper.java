package com.telsarix.enginesdk.rc;

import android.os.Build;

import com.telsarix.enginesdk.RootChecker;

import java.util.TreeMap;

/**
 * Bridge to the root-check and tamper-detection part of the engine library "EngineManager".
 */
public class EngineManagerWrapper {
    static {
        System.loadLibrary("EngineManager");
    }

    public EngineManagerWrapper(RootChecker rootChecker) {
    }

    public static String getCurrentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public native int loadEngine(String enginePath, String packageCodePath);

    public native int unloadEngine();

    public native int getVersionAll(TreeMap<String, String> versions);

    public native int check(RootCheckElement element, RootCheckInfo info);

    public native int getInitData(TamperDetectionElement element, StringBuffer initData);

    public native int getVerifyData(String serverInitData, StringBuffer verifyData);

    public native int getVerifyResult(String stamper, StringBuffer stampedToken);

    public native int getToken(TamperDetectionElement element, StringBuffer token);

    public native int verifyToken(TamperDetectionElement element, String token);

    public native int setHsResult(int result);

    public native int tdsCancel();

    public native int setDebugOption();
}
