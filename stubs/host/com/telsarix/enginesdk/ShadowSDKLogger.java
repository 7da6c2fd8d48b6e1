// Stand-in for the engine library "EngineManager" (native, not in the project): the file logger
// behind SDKLogger. Each entry is one line "MM-dd HH:mm:ss.SSS pid tid TAG: text".
package com.telsarix.enginesdk;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SDKLogger.class)
public class ShadowSDKLogger {
    private static final int LOG_TRUNC = 512;
    private static String normalPath;
    private static String debugPath;

    @Implementation
    protected static synchronized int native_initialize(String path) {
        normalPath = path;
        return write(path, "SDKLogger", "log started", true);
    }

    @Implementation
    protected static synchronized int native_logNormal(String tag, String content) {
        return normalPath == null ? -17 : write(normalPath, tag, content, true);
    }

    @Implementation
    protected static synchronized int native_logDebug(String tag, String content) {
        return debugPath == null ? 0 : write(debugPath, tag, content, true);
    }

    @Implementation
    protected static synchronized int native_logInstant(String path, String tag, String content, int option) {
        return write(path, tag, content, option != LOG_TRUNC);
    }

    @Implementation
    protected static synchronized int native_setDebugLog(String path) {
        debugPath = path;
        return 0;
    }

    @Implementation
    protected static synchronized int native_release() {
        normalPath = null;
        debugPath = null;
        return 0;
    }

    private static int write(String path, String tag, String content, boolean append) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(path, append)) {
            writer.write(time + " " + android.os.Process.myPid() + " " + android.os.Process.myTid() + " " + tag + ": " + content + "\n");
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
