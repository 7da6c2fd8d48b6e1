package com.telsarix.enginesdk.av;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.telsarix.enginesdk.AntiVirus;

import java.util.TreeMap;

/**
 * Bridge to the anti-virus part of the engine library "EngineManager". Results are returned as
 * int codes (negative on error) and written into the objects passed in.
 */
public class EngineManagerWrapper {
    static {
        System.loadLibrary("EngineManager");
    }

    public EngineManagerWrapper(AntiVirus antiVirus) {
    }

    EngineManagerWrapper(ListScanAsyncTask task) {
    }

    /**
     * The ABI whose engine library the app loads: the device's preferred one.
     */
    public static String getCurrentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    public native int loadEngine(String enginePath);

    public native int unloadEngine();

    public native int getVersionAll(TreeMap<String, String> versions);

    public native int scanFile(SingleScanElement element, MalwareInfo malwareInfo);

    native int scanList(ListScanElement element, ListScanResult result);

    native int getScanStatus(ListScanResult result);

    public native int cancelScanList();

    public native int getReadyFileCountToSend();

    public native int sendFiles(Context context, Handler handler);

    public native int setAllowFileSending(SendingFileProperties properties);

    public native int stopSendingFiles();

    public native int setDebugOption();
}
