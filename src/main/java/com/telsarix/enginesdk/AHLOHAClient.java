/*
 * Sends error, crash and exception reports through native code once initialize has succeeded. The
 * send methods check the static enabled and initialized flags, build an AHLOHAReport, filter some
 * IDs in send, and hand the rest to a PendingTaskRunner as a ReportTask. ReportTask's execute
 * performs the native send, and done passes the result code to an optional TaskObserver. Separate
 * helpers create or look up marker files named by error code in a working directory.
 */
package com.telsarix.enginesdk;

import java.io.File;

public class AHLOHAClient {
    private static final String TAG = "AHLOHAClient";

    /**
     * Set only when native init returns 0 and cleared by destroy; initialize and destroy both hold
     * the class lock.
     */
    private static boolean initialized = false;
    /**
     * Starts true and is set false only by initialize when options turn error reports off; nothing
     * in this class sets it back, so from then on every public send method returns -18.
     */
    private static boolean enabled = true;

    /**
     * Callback passed to PendingTaskRunner: execute does the native send and returns its code,
     * which done then receives.
     */
    static class ReportTask implements PendingTaskRunner.TaskCallback {

        AHLOHAReport report;

        TaskObserver observer;

        ReportTask(AHLOHAReport report, TaskObserver observer) {
            this.report = report;
            this.observer = observer;
        }

        @Override
        public int execute() {
            return AHLOHAClient.native_sendErrorReport(report);
        }

        @Override
        public void done(int code) {
            // An observer gets every code, including 0; with no observer only non-zero codes are
            // logged. The report reference is dropped either way.
            if(observer != null)
                observer.done(code);
            else {
                if(code != 0)
                    SDKLogger.normalLog(TAG, "Fail to send error report. ret = " + code);
            }

            report = null;
        }
    }

    /**
     * Creates an empty file named errCode, then "_category" and "_value" when those are non-empty;
     * for example errCode 5, category "net" and empty value give "5_net". Returns false if the
     * directory can't be made, if createNewFile reports the file already exists, or if anything
     * throws.
     */
    static boolean createErrCodeFile(String workingDir, int errCode, String category, String value) {
        try {
            File directory = new File(workingDir);
            if (!directory.exists()) {
                if (!directory.mkdirs())
                    return false;
            }

            String fileName = workingDir + File.separator + String.valueOf(errCode) +
                    ((SDKUtils.isEmptyString(category)) ? "" : ("_" + category)) +
                    ((SDKUtils.isEmptyString(value)) ? "" : ("_" + value));

            File file = new File(fileName);
            return file.createNewFile();
        }
        catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        return false;
    }

    /**
     * Native teardown runs only when initialized, but the flag is cleared in every case, so
     * calling this twice is harmless.
     */
    static synchronized void destroy() {
        if(initialized) {
            native_ahlohaclientDestroy();
        }

        initialized = false;
    }

    /**
     * Uses the same name pattern as createErrCodeFile and looks for an exact name match in the
     * directory listing. Returns false if the directory is missing, if the listing is null, or on
     * any exception.
     */
    static boolean existsErrCodeFile(String workingDir, int errCode, String category, String value) {
        try {
            File directory = new File(workingDir);
            if(!directory.exists())
                return false;

            String fileName = String.valueOf(errCode)
                    + ((SDKUtils.isEmptyString(category)) ? "" : ("_" + category))
                    + ((SDKUtils.isEmptyString(value)) ? "" : ("_" + value));

            File[] file = directory.listFiles();
            if(file != null) {
                for (File f : file) {
                    if (f.getName().equals(fileName)) {
                        return true;
                    }
                }
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * The options check runs first, so disabled reporting returns -18 even if the client is
     * already initialized. A second init returns -16. Otherwise the native result is returned, and
     * only 0 marks the client initialized. When OptionElement.INSTANCE is null, the options check
     * is skipped.
     */
    static synchronized int initialize(String workingDir) {
        OptionElement optionElement = OptionElement.INSTANCE;
        if(optionElement != null && optionElement.getUseErrorReport() == false) {
            SDKLogger.normalLog(TAG, "Error Report disabled");
            enabled = false;
            return -18;
        }

        if(initialized) {
            SDKLogger.debugLog(TAG, "AHLOHA already initialized");
            return -16;
        }

        int ret =  native_ahlohaclientInit(workingDir);
        if(ret == 0) {
            SDKLogger.debugLog(TAG, "AHLOHA initialize success");
            initialized = true;
        }

        return ret;
    }

    private static native int native_ahlohaclientDestroy();
    private static native int native_ahlohaclientInit(String dir);
    private static native int native_sendErrorReport(Object report);

    /**
     * Drops certain reports before they are queued and returns 0 as if they were sent. ERROR
     * reports with any of the listed IDs are dropped, and so are EXCEPTION reports with ID 1;
     * CRASH reports pass through unfiltered. For example, sendError(m, f, 2) returns 0 and queues
     * nothing. Any other report becomes a ReportTask, and the runner's result is returned.
     */
    private static int send(AHLOHAReport report, TaskObserver observer) {
        int errId = 0;
        if(report.getFaultType() == AHLOHAReport.FaultType.ERROR) {
            errId = report.getErrID();
            if(errId == -3
                    || errId == 2
                    || errId == 1
                    || errId == -4
                    || errId == -100
                    || errId == -102
                    || errId == -1031
                    || errId == -1001
                    || errId == 3) {

                SDKLogger.debugLog(TAG, "Error ID (" + errId + ") is ignored");
                return 0;
            }
        }
        else if(report.getFaultType() == AHLOHAReport.FaultType.EXCEPTION) {
            errId = report.getErrID();
            if(errId == 1) {
                SDKLogger.debugLog(TAG, "Error ID (" + errId + ") is ignored");
                return 0;
            }
        }

        return (new PendingTaskRunner()).runTask(null, new ReportTask(report, observer), null);
    }

    static int sendAHLOHAReport(AHLOHAReport report) {
        return send(report, null);
    }

    static int sendCrash(int moduleID, int funcID, int errID, String errMsg) {
        return sendCrash(moduleID,funcID,errID,errMsg,null);
    }

    /**
     * Builder failures are caught here along with the not-initialized exception, for example a
     * negative moduleID or funcID; the failure is logged and -1 is returned. errMsg is appended to
     * the report's metadata message.
     */
    public static int sendCrash(int moduleID, int funcID, int errID, String errMsg, TaskObserver observer) {
        if(!enabled) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int ret = -1;
        try
        {
            if(!initialized)
                throw new IllegalStateException("AHLOHAClient not initialized");

            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            builder.setFaultType(AHLOHAReport.FaultType.CRASH);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errID);
            builder.setErrMsg(errMsg);

            ret = send(builder.build(), observer);
        }
        catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "fail to send error report for crash" + e.toString());
        }
        return ret;
    }

    static int sendError(int moduleID, int funcID, int errID) {
        return sendError(moduleID,funcID,errID,null);
    }

    /**
     * Same flow as sendCrash, but with fault type ERROR and no message. The ID filter in send
     * applies.
     */
    public static int sendError(int moduleID, int funcID, int errID, TaskObserver observer) {
        if(!enabled) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int ret = -1;
        try
        {
            if(!initialized)
                throw new IllegalStateException("AHLOHAClient not initialized");

            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            builder.setFaultType(AHLOHAReport.FaultType.ERROR);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errID);

            ret = send(builder.build(), observer);
        }
        catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "fail to send error report for error" + e.toString());
        }
        return ret;
    }

    static int sendException(int moduleID, int funcID, Throwable e) {
        return sendException(moduleID,funcID,e,null);
    }

    public static int sendException(int moduleID, int funcID, Throwable e, TaskObserver observer) {
        if(!enabled) {
            SDKLogger.debugLog(TAG, "Error Log report disabled.");
            return -18;
        }

        int ret = -1;
        try
        {
            if(!initialized)
                throw new IllegalStateException("AHLOHAClient not initialized");

            AHLOHAReport.Builder builder = new AHLOHAReport.Builder();
            // The report carries the code that ExceptionCodes maps from the throwable, not the
            // throwable itself, so the ID-1 filter in send applies to that mapped code.
            int errId = ExceptionCodes.getExceptionCode(e);
            builder.setFaultType(AHLOHAReport.FaultType.EXCEPTION);
            builder.setModuleID(moduleID);
            builder.setFuncID(funcID);
            builder.setErrID(errId);

            ret = send(builder.build(), observer);
        }
        catch(Throwable e1)
        {
            SDKLogger.normalLog(TAG, "fail to send error report for exception" + e1.toString());
        }
        return ret;
    }
}
