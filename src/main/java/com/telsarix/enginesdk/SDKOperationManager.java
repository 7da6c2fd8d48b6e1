/*
 * Process-wide holder of an operation bitmask, kept in memory and mirrored to a file in the engine
 * working directory as the Base64 encoding of its decimal text. initialize prefers a value already
 * in that file over the one passed in, so a stored setting survives restarts. enableFlag and
 * disableFlag change the mask and rewrite the file. All access to the mask is synchronized on the
 * class object.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

class SDKOperationManager {
    private static final String TAG = "SDKOperationManager";

    /**
     * Single-bit values meant to be combined with OR; for example PUA_SCAN | CLOUD_SCAN is 9.
     */
    protected static class OPERATION_FLAG {
        protected static final int PUA_SCAN = 1;
        protected static final int SPECIFIED_PATH_SCAN = 2;
        protected static final int R_SCAN = 4;
        protected static final int CLOUD_SCAN = 8;
        protected static final int RC_DETECT_REMOTE = 16;
        protected static final int RC_DETECT_TAMPER = 32;
        protected static final int RC_REMOTE_ONLY = 64;
        protected static final int MDTI = 128;
        protected static final int MDTI_ONLY = 256;
    }

    private int operationFlag;

    private static SDKOperationManager INSTANCE = new SDKOperationManager();

    protected static SDKOperationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the stored mask, or the current in-memory mask when the file is absent or cannot be
     * read or parsed; a file with no line gives 0.
     */
    private int readFlagFile(Context context) {

        BufferedReader br = null;
        int ret = 0;

        try {
            // The flag is stored Base64-encoded in the working directory
            File file = new File(SDKContext.getWorkingDirectory(context) + File.separator + "alac2");

            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String operationFlag = br.readLine();

                if (operationFlag != null) {
                    byte[] decodedBytes = Base64.decode(operationFlag.trim(), Base64.NO_WRAP);
                    // For example, the decoded text "9" parses to 9 and is logged as 0x00000009.
                    ret = Integer.parseInt(new String(decodedBytes));
                    SDKLogger.normalLog(TAG, "read operation flag from alac. flag: " + String.format("0x%08x", ret));
                }
            } else {
                ret = operationFlag;
            }
        } catch (Exception e) {
            SDKLogger.normalLog(TAG, "Exception occurred( " + e.getMessage() + " )");
            ret = operationFlag;
        } finally {
            SDKUtils.close(br);
        }

        return ret;
    }

    /**
     * FileWriter replaces any earlier content. Failures are only logged, so the file can lag
     * behind the in-memory mask.
     */
    private void writeFlagFile(Context context, int flag) {

        BufferedWriter bw = null;

        try {
            SDKLogger.normalLog(TAG, "write operation flag on alac. flag: " + String.format("0x%08x", flag));
            File file = new File(SDKContext.getWorkingDirectory(context) + File.separator + "alac2");
            bw = new BufferedWriter(new FileWriter(file));
            String decodedString = Base64.encodeToString(String.valueOf(flag).getBytes(), Base64.NO_WRAP);
            bw.write(decodedString);
        } catch (Exception e) {
            SDKLogger.normalLog(TAG, "Exception occurred( " + e.getMessage() + " )");
        } finally {
            SDKUtils.close(bw);
        }
    }

    void disableFlag(Context context, int flag) {
        synchronized (SDKOperationManager.class) {
            // Clears the given bits; for example, mask 0x0D with flag 4 becomes 0x09, and the file
            // is rewritten.
            operationFlag = operationFlag & ~flag;
            SDKLogger.normalLog(TAG, "disable operation flag: " + String.format("0x%08x", flag));
            writeFlagFile(context, operationFlag);
        }
    }

    void enableFlag(Context context, int flag) {
        synchronized (SDKOperationManager.class) {
            SDKLogger.normalLog(TAG, "enable operation flag: " + String.format("0x%08x", flag));
            // Sets the given bits; for example, mask 0x09 with flag 4 becomes 0x0D.
            operationFlag = operationFlag | flag;
            writeFlagFile(context, operationFlag);
        }
    }

    protected boolean isFlagEnabled(int flag) {
        synchronized (SDKOperationManager.class) {
            // True when any bit of the mask is set, so a mask of two flags passes if either one is
            // enabled.
            return (flag & operationFlag) > 0;
        }
    }

    protected void initialize(Context context, int operationFlag) {

        synchronized (SDKOperationManager.class) {

            File file = new File(SDKContext.getWorkingDirectory(context) + File.separator + "alac2");

            // An existing file overrides the argument; otherwise the argument is written out so
            // that later runs read it back.
            if (file.exists()) {
                this.operationFlag = readFlagFile(context);
            } else {
                this.operationFlag = operationFlag;
                writeFlagFile(context, operationFlag);
            }
        }
    }
}
