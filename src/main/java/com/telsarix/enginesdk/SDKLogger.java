/*
 * Java side of a native logging library that is loaded when the class is first used: input checks
 * and folder creation happen here, and the writing happens in native code. At most one normal log
 * and one debug log are bound at a time through static paths. initialize must bind the normal log
 * before setDebugLog, and release unbinds both. instantLog and makeLogcatDump write to any path
 * given to them without binding it.
 */
package com.telsarix.enginesdk;

import java.io.File;

public class SDKLogger {
    /**
     * Non-null only after native_initialize has returned 0; setDebugLog uses it as the initialized
     * marker.
     */
    private static String NORMAL_LOG_PATH = null;
    private static String DEBUG_LOG_PATH = null;

    /**
     * Option values passed to native_logInstant, chosen by the append argument.
     */
    private static final int LOG_TRUNC = 512;
    private static final int LOG_APPEND = 1024;
    /**
     * Limit on tag length plus content length; a longer message returns -20 without calling native
     * code.
     */
    private static final int MAX_LOG_SIZE = 4000;

    static {
        System.loadLibrary("EngineManager");
    }

    public static int debugLog(String tag, String content) {

        // Null or empty arguments return -15 before native code is reached.
        if (tag == null || content == null || SDKUtils.isEmptyString(tag) || SDKUtils.isEmptyString(content)) {
            return -15;
        }

        if (tag.length() + content.length() > MAX_LOG_SIZE) {
            return -20;
        }

        return native_logDebug(tag, content);
    }

    /**
     * Creates the parent folder, then binds the path once: a repeat call with the same path
     * returns 2, a different path returns -16, and the path is recorded only when the native
     * result is 0.
     */
    protected synchronized static int initialize(String path) {

        if (path == null) {
            throw new IllegalArgumentException("Log file path cannot be null.");
        }

        File logfile = new File(path);
        // A relative path resolves against the process working directory; a missing parent is
        // created with mkdirs.
        File folder = logfile.getAbsoluteFile().getParentFile();

        if (folder.exists()) {
            if (!folder.isDirectory()) {
                throw new IllegalArgumentException("Can not make folder in log file(Exist a file of folder name).");
            }
        } else {
            boolean success = folder.mkdirs();
            if (!success) {
                throw new IllegalArgumentException("Can not make folder in log file(Invalid log path).");
            }
        }

        if (SDKLogger.NORMAL_LOG_PATH != null) {
            return path.equals(SDKLogger.NORMAL_LOG_PATH) ? 2 : -16;
        } else {
            int ret = native_initialize(path);
            if (ret == 0) {
                SDKLogger.NORMAL_LOG_PATH = path;
            }

            return ret;
        }
    }

    public static int instantLog(String path, String tag, String message, boolean append) {

        if (path == null || tag == null || message == null || SDKUtils.isEmptyString(tag) || SDKUtils.isEmptyString(message)) {
            return -15;
        }

        if (tag.length() + message.length() > MAX_LOG_SIZE) {
            return -20;
        }

        File logfile = new File(path);
        File folder = logfile.getAbsoluteFile().getParentFile();

        int option = (append ? LOG_APPEND : LOG_TRUNC);

        // Unlike initialize, folder problems here return -15 instead of throwing.
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                return -15;
            }
        } else {
            boolean success = folder.mkdirs();
            if (!success) {
                return -15;
            }
        }
        return native_logInstant(path, tag, message, option);
    }

    static int makeLogcatDump(String path) {

        if (path == null) {
            return -15;
        }

        File logfile = new File(path);
        File folder = logfile.getAbsoluteFile().getParentFile();

        if (folder.exists()) {
            if (!folder.isDirectory()) {
                return -15;
            }
        } else {
            boolean success = folder.mkdirs();
            if (!success) {
                return -15;
            }
        }

        try {
            // -d dumps the current buffer and exits, -f writes the dump to the path, and
            // threadtime adds the date, time and thread ids; waitFor blocks until logcat ends.
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime", "-d", "-f", path});
            logcat.waitFor();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure while starting or waiting for logcat returns -1.
            return -1;
        }
        return 0;
    }

    /**
     * Native entry points implemented in the library loaded by the static block.
     */
    private static native int native_initialize(String path);

    private static native int native_logDebug(String tag, String content);

    private static native int native_logInstant(String path, String tag, String content, int option);

    private static native int native_logNormal(String tag, String content);

    private static native int native_release();

    private static native int native_setDebugLog(String path);

    public static int normalLog(String tag, String content) {

        if (tag == null || content == null || SDKUtils.isEmptyString(tag) || SDKUtils.isEmptyString(content)) {
            return -15;
        }

        if (tag.length() + content.length() > MAX_LOG_SIZE) {
            return -20;
        }

        return native_logNormal(tag, content);
    }

    /**
     * The paths are cleared only when native release reports 0; otherwise both stay bound.
     */
    protected synchronized static int release() {
        int ret = native_release();

        if (ret == 0) {
            SDKLogger.NORMAL_LOG_PATH = null;
            SDKLogger.DEBUG_LOG_PATH = null;
        }
        return ret;
    }

    /**
     * Requires a bound normal log and a different path; like initialize, it binds only once and
     * returns 2 for the same path or -16 for another.
     */
    protected synchronized static int setDebugLog(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Log file path cannot be null.");
        }

        if (SDKLogger.NORMAL_LOG_PATH == null) {
            throw new IllegalStateException("Not initialized state.");
        }

        if (path.equals(SDKLogger.NORMAL_LOG_PATH)) {
            throw new IllegalArgumentException("Input log file path is equal a normal log file path.");
        }

        File logfile = new File(path);
        File folder = logfile.getAbsoluteFile().getParentFile();

        if (folder.exists()) {
            if (!folder.isDirectory()) {
                throw new IllegalArgumentException("Can not make folder in log file(Exist a file of folder name).");
            }
        } else {
            boolean success = folder.mkdirs();
            if (!success) {
                throw new IllegalArgumentException("Can not make folder in log file(Invalid log path).");
            }
        }

        if (SDKLogger.DEBUG_LOG_PATH == null) {
            int ret = native_setDebugLog(path);
            if (ret == 0) {
                SDKLogger.DEBUG_LOG_PATH = path;
            }
            return ret;
        } else {
            return path.equals(SDKLogger.DEBUG_LOG_PATH) ? 2 : -16;
        }
    }
}
