package com.telsarix.enginesdk.up;

import android.os.Build;

import com.telsarix.enginesdk.Updater;

import java.util.TreeMap;

/**
 * Bridge to the updater part of the engine library "EngineManager": licence checks,
 * authentication and updates.
 */
public class EngineManagerWrapper {
    static {
        System.loadLibrary("EngineManager");
    }

    public EngineManagerWrapper(Updater updater) {
    }

    EngineManagerWrapper(UpdateAsyncTask task) {
    }

    public static String getCurrentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public native int loadUpdater(String updaterPath);

    public native int unloadUpdater();

    public native int initUpdater(String telsarixPath, int sdkVersion);

    public native int checkLicenseValidity(String license, String packageName);

    public native int checkAddOnLicensesValidity(String[] licenses, String packageName);

    public native int getAddOnOperationFlag(String license);

    public native int getOperationFlag();

    public native int getProductCode();

    public native int getVersionAll(TreeMap<String, String> versions);

    public native int setDebugOption();

    public native int startAuthentication(AuthElement element, AuthResult result);

    public native int cancelSuarez();

    public native int startUpdate(UpdateElement element, UpdateResult result);

    public native int getUpdateInfo(CallbackInfo info);
}
