// Stand-in for the engine library "EngineManager" (native, not in the project): the error report
// channel behind AHLOHAClient. Reports are queued as files "<time>_<code>.rpt" in the directory
// given at init, holding the packed code and message the engine library would send.
package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AHLOHAClient.class)
public class ShadowAHLOHAClient {
    private static File queueDir;
    private static int sequence;

    @Implementation
    protected static synchronized int native_ahlohaclientInit(String dir) {
        File directory = new File(dir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return -1;
        }
        queueDir = directory;
        return 0;
    }

    @Implementation
    protected static synchronized int native_ahlohaclientDestroy() {
        queueDir = null;
        return 0;
    }

    @Implementation
    protected static synchronized int native_sendErrorReport(Object report) {
        if (queueDir == null || !(report instanceof AHLOHAReport)) {
            return -1;
        }
        AHLOHAReport ahlohaReport = (AHLOHAReport) report;
        String name = System.currentTimeMillis() + "-" + (sequence++) + "_" + Integer.toHexString(ahlohaReport.getErrCode()) + ".rpt";
        try (FileWriter writer = new FileWriter(new File(queueDir, name))) {
            writer.write("code=0x" + Integer.toHexString(ahlohaReport.getErrCode()) + "\nmessage=" + ahlohaReport.getErrMsg() + "\n");
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
