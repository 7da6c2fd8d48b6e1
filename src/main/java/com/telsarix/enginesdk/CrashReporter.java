package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;

/**
 * Sends the SUarez crash dumps that Updater writes into the dump directory, through the error
 * report channel, and removes each dump that was sent.
 */
class CrashReporter {
    private static final String TAG = "CrashReporter";

    private final String dumpDir;
    private final Context context;

    CrashReporter(String dumpDir, Context context) {
        this.dumpDir = dumpDir;
        this.context = context;
    }

    /**
     * A dump is named "<crash type>_<device id>_<request time>" (Updater.makeCrashFile). Returns 0
     * when every dump was sent, -1 when there was none to send, or the last failing send's code.
     */
    int submitCrashReport() {
        File[] dumps = new File(dumpDir).listFiles();
        if (dumps == null || dumps.length == 0) {
            return -1;
        }
        int result = 0;
        for (File dump : dumps) {
            String[] parts = dump.getName().split("_");
            int crashType;
            try {
                crashType = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                SDKUtils.delete(dump);
                continue;
            }
            int ret = AHLOHAClient.sendCrash((crashType >> 16) & 0xFF, 0, crashType & 0xFFFF, dump.getName());
            if (ret == 0) {
                SDKUtils.delete(dump);
            } else {
                SDKLogger.normalLog(TAG, "crash report not sent: " + ret);
                result = ret;
            }
        }
        return result;
    }
}
