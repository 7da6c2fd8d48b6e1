/*
 * Writes readable scan results to log files through SDKLogger.instantLog, one call per output
 * line. A single process-wide instance is created by initialize and read back by getInstance,
 * which returns null until initialize has run. Antivirus list and single-file results go to
 * logPath under TAG, and threat-app results go to mdtiLogPath under TAG_MDTI. Both paths are final
 * and set once, so the writer methods share no mutable state.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.SDKLogger;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.mdti.ThreatAppInfo;

public class ScanResultLogger {
    /**
     * volatile makes the double-checked locking in initialize work, so other threads never see a
     * partly built instance.
     */
    private volatile static ScanResultLogger INSTANCE = null;

    private final String logPath;
    private final String mdtiLogPath;
    private static final String TAG = "AV SCAN RESULT";
    private static final String TAG_MDTI = "MDTI SCAN RESULT";

    private ScanResultLogger(String logPath, String mdtiLogPath) {
        this.logPath = logPath;
        this.mdtiLogPath = mdtiLogPath;
    }

    public static ScanResultLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Only logPath is validated, and it is checked on every call, so an empty path throws even
     * after setup. Once an instance exists, later calls keep the first paths and ignore new ones.
     */
    public static void initialize(String logPath, String mdtiLogPath) {
        if (SDKUtils.isEmptyString(logPath)) {
            throw new IllegalArgumentException("logPath cannot be empty.");
        }

        if (INSTANCE == null) {
            synchronized (ScanResultLogger.class) {
                // The second check under the lock stops two racing threads from each creating an
                // instance.
                if (INSTANCE == null) {
                    INSTANCE = new ScanResultLogger(logPath, mdtiLogPath);
                }
            }
        }
    }

    protected void writeListScanResult(int ret, ListScanResult result) {
        SDKLogger.instantLog(logPath, TAG, "============== LIST SCAN RESULT ==============", true);
        SDKLogger.instantLog(logPath, TAG, "scan result: " + ret, true);
        SDKLogger.instantLog(logPath, TAG, "total count: " + result.getTotalCount(), true);
        SDKLogger.instantLog(logPath, TAG, "completed count: " + result.getCompletedCount(), true);
        SDKLogger.instantLog(logPath, TAG, "detected count: " + result.getDetectedCount(), true);

        // Branches on the reported count, not the list, so a zero count skips the list entirely.
        if (result.getDetectedCount() == 0) {
            SDKLogger.instantLog(logPath, TAG, "no malware is detected.", true);
        }
        else {
            for (MalwareInfo malwareInfo : result.getDetectedList()) {
                SDKLogger.instantLog(logPath, TAG, "--------------------", true);
                SDKLogger.instantLog(logPath, TAG, malwareInfo.toString(), true);
            }
        }
    }

    protected void writeMdtiScanResult(int ret, ListScanResult result) {
        SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"============== LIST SCAN RESULT ==============",true);
        SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"scan result: " + ret,true);
        SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"total count: " + result.getTotalCount(),true);
        SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"completed count: " + result.getCompletedCount(),true);

        // Keys on the threat-app count; detected malware counts are not written to this log.
        if (result.getThreatAppCnt() ==0) {
            SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"no threadt app is detected.",true);
        }
        else {
            SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"============== MDTI SCAN RESULT ==============",true);
            SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"mdti detect count: " + result.getThreatAppCnt(),true);
            SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"mdti report count: " + result.getThreatAppReportCnt(),true);
            // Zero-based position, so the third entry is logged as "idx: 2".
            int idx = 0;
            for(ThreatAppInfo threatAppInfo : result.getThreatAppInfoList()) {
                SDKLogger.instantLog(mdtiLogPath,TAG_MDTI,"idx: " + idx + ", " + threatAppInfo.toString(),true);
                idx++;
            }
        }
    }

    public void writeSingleScanResult(int ret, SingleScanElement element, MalwareInfo malwareInfo) {
        SDKLogger.instantLog(logPath, TAG, "============== FILE SCAN RESULT ==============", true);
        SDKLogger.instantLog(logPath, TAG, "scan result: " + ret, true);
        // The target path is written only for clean results; a detection logs just malwareInfo's
        // text.
        if (malwareInfo == null) {
            SDKLogger.instantLog(logPath, TAG, "scan file path: " + element.getTargetPath(), true);
        }
        SDKLogger.instantLog(logPath, TAG, malwareInfo == null ? "no malware is detected." : malwareInfo.toString(), true);
    }
}
