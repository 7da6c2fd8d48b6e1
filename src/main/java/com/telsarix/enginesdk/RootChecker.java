/*
 * Wraps a native check engine, loaded from librcengine.so, behind one shared instance. setContext
 * builds that instance, verifies the packaged engine files and calls load(), which starts the
 * engine, records its file versions and runs one synchronous check. Each public call first
 * requires the instance to exist and be runnable, registers a command with SDKCommandManager for
 * the length of the call, and reports failures through AHLOHAClient. startCheck hands a
 * CheckRunnable, or a RepeatCheckRunnable that reschedules itself, to a PendingTaskRunner, and the
 * task's done() delivers the outcome to the caller's callback. Token calls go through AuthRunnable
 * the same way, while the server exchange must run getClientInitData, getVerifyData and
 * getVerifyResult in that order, tracked by mServerTamperState.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telsarix.enginesdk.SDKCommandManager.CommandInfo;
import com.telsarix.enginesdk.exception.PatchRequiredException;
import com.telsarix.enginesdk.rc.EngineManagerWrapper;
import com.telsarix.enginesdk.rc.HookingCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;
import com.telsarix.enginesdk.rc.RootCheckSetting;
import com.telsarix.enginesdk.rc.TamperDetectionCallback;
import com.telsarix.enginesdk.rc.TamperDetectionElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Instances are created only by setContext, which stores the one it makes in ROOTCHECKER_CONTEXT.
 * The load and unload lifecycle is driven through SDKContext's state calls (setState, revertState,
 * isRunnable, isLoadable, isLocked).
 */
public class RootChecker extends SDKContext {
    /**
     * Subdirectory name appended to the command-log and debug-log directories for this module; see
     * getCommandHistoryPath and getDebugLogPath.
     */
    static final String MODULE_DIR = "rc";
    /**
     * Subdirectory under the command-log directory for native command history, returned by
     * getCommandHistoryNativePath.
     */
    static final String NATIVE_MODULE_DIR = "rcn";
    /**
     * Name the packaged library is given in the constructor's file map. It also forms ENGINE_PATH
     * and is the key read from EngineRegistry's version map by getEngineVersion.
     */
    static final String LIB_NAME = "librcengine.so";
    /**
     * Rule file listed in the constructor's file map; its name is the key under which
     * getSignatureVersion reads the rule version.
     */
    static final String RULE_FILE2_NAME = "rootchecker2.rcd";
    static final String PACKED_LIB_NAME = "librcengine";     // install path: telsarix/engine/{arch}/
    /**
     * Empty, so getExclusionsFromReports gives no directories to exclude.
     */
    static final String[] REPORT_EXCLUSION_DIRS = new String[]{};
    // UNIT: second
    public static final int INTERVAL_MAX = 600;
    /**
     * Seconds, like INTERVAL_MAX above; RepeatCheckRunnable.done turns the element's interval into
     * milliseconds by multiplying by 1000.
     */
    public static final int INTERVAL_MIN = 5;
    /**
     * Milliseconds an engine check may run before CheckRunnable reports error -275; the check
     * itself keeps running.
     */
    private static final int RC_RUNNABLE_TIMEOUT = 10000;
    /**
     * OPTION_ values are distinct single bits (OPTION_NONE is zero), so they combine with OR.
     * load() builds its first check with OPTION_INIT | OPTION_CALLSTACK, which is 0x10000010.
     */
    public static final int OPTION_NONE = 0x00;
    public static final int OPTION_FILE = 0x01;
    public static final int OPTION_SYSTEM = 0x02;
    public static final int OPTION_PROCESS = 0x04;
    public static final int OPTION_APPLICATION = 0x08;
    public static final int OPTION_CALLSTACK = 0x10;
    public static final int OPTION_PROPERTY = 0x20;
    public static final int OPTION_MOUNT = 0x40;
    public static final int OPTION_VM = 0x80;
    public static final int OPTION_DEBUGGER = 0x100;
    static final int OPTION_SYM_LINK = 0x400;
    static final int OPTION_FUNCTION = 0x800;
    static final int OPTION_MEMORY_MAP = 0x200;
    public static final int OPTION_HOOKING = 0x8000;
    static final int OPTION_FILTER_OS = 0x1000;
    static final int OPTION_FILTER_PROPERTY = 0x2000;
    public static final int OPTION_ROOTING = 0x4000;
    public static final int OPTION_REMOTE = 0x10000;
    /**
     * Set only on the synchronous check that load() runs right after the engine starts.
     */
    protected static final int OPTION_INIT = 0x10000000;
    public static final String DEFAULT_SCOPE_PROP = "default-scope";
    public static final String DETECT_SELF_DEBUGGER_PROP = "detect-selfdebugger";
    /**
     * Log tag for every message in this class, and also the module name returned by getModuleName.
     */
    private static final String TAG = "RC";
    // UNIT: millisecond
    private static final int ROOTING_CHECK_MIN_INTERVAL = 60000;
    /**
     * Shared engine handle, created by the constructor and cleared by destroy(). It is volatile so
     * the tasks run by PendingTaskRunner read the current value.
     */
    private static volatile EngineManagerWrapper ENGINE_MANAGER;
    /**
     * Full path of the installed library, passed to loadEngine together with the app's package
     * code path.
     */
    private final String ENGINE_PATH;
    /**
     * Singleton read by getInstance and by the runnables. It is volatile so that the
     * double-checked locking in setContext publishes a fully built object. destroy(), a failed
     * load in setContext and unload() of an already unloaded engine set it back to null.
     */
    private static volatile RootChecker ROOTCHECKER_CONTEXT;
    /**
     * Feature flags are read from here: flags 16 and 64 decide whether check scopes are stripped,
     * and flag 32 gates the two token calls.
     */
    private static SDKOperationManager operationManager = SDKOperationManager.getInstance();
    /**
     * The active repeat check, if any. startCheck replaces it only after stopping the previous
     * one, and stopCheck stops it and clears it, so at most one repeat loop is referenced.
     */
    private RepeatCheckRunnable repeatRunnable = null;
    /**
     * Runner shared by startCheck's tasks; the token calls create a new runner for each call
     * instead.
     */
    private PendingTaskRunner pendingTaskThread;
    private SDKCommandManager commandManager;
    private MMSVManager mmsvManager;
    private TdsManager tdsManager;
    /**
     * Step of the server exchange: 0 before it starts or after getVerifyResult, 1 after a
     * successful getClientInitData, and 2 after a successful getVerifyData. Each step checks the
     * value that the previous step sets.
     */
    private int mServerTamperState = 0;

    /**
     * Scope bits carried by RootCheckElement, tested with & and added or removed by startCheck,
     * startCheckSync and CheckRunnable.
     */
    public static class CHECK_SCOPE {
        public static final int ROOTING = 0x01;
        protected static final int HOOKING_RULE = 0x02;
        protected static final int HOOKING_EXPANSION = 0x04;
        /**
         * Both hooking bits, 0x02 | 0x04, so removeCheckScope(HOOKING) clears both at once.
         */
        public static final int HOOKING = 0x06;
        public static final int VM = 0x08;
        public static final int DEBUGGER = 0x10;
        public static final int REMOTE = 0x20;

        /**
         * 0x06 | 0x01 = 0x07.
         */
        public static final int DEFAULT = (HOOKING | ROOTING);
    }

    public @interface CheckScope{}

    /**
     * Each reason bit has the same value as the matching OPTION_ constant: FILE 0x0001 matches
     * OPTION_FILE, MMAP 0x0200 matches OPTION_MEMORY_MAP, FILTER_PROPERTY 0x2000 matches
     * OPTION_FILTER_PROPERTY, and so on.
     */
    public static class REASON {
        // bitwise OR operation
        public static final int NONE = 0x0000;
        public static final int FILE = 0x0001;
        public static final int PROCESS = 0x0004;
        public static final int APP = 0x0008;
        public static final int CALLSTACK = 0x0010;
        public static final int PROPERTY = 0x0020;
        public static final int MOUNT = 0x0040;
        public static final int MMAP = 0x0200;
        public static final int SYMLINK = 0x0400;
        public static final int FUNCTION = 0x0800;
        public static final int FILTER_OS = 0x1000;
        public static final int FILTER_PROPERTY = 0x2000;
    }

    /**
     * Distinct single bits, so several detections can be held in one int.
     */
    public static class DETECTED_TYPE {
        public static final int DETECTED_ROOTING = 0x01;
        public static final int DETECTED_HOOKING = 0x02;
        public static final int DETECTED_VM = 0x04;
        public static final int DETECTED_DEBUGGER = 0x08;
        public static final int DETECTED_REMOTE = 0x10;
    }

    /**
     * Each path helper appends this module's subdirectory to the directory SDKContext gives for
     * the context. The instance overrides further down call them with getBaseContext().
     */
    protected static String getCommandHistoryNativePath(Context context) {
        return SDKContext.getCommnandLogDirectory(context) + File.separator + NATIVE_MODULE_DIR;
    }

    protected static String getCommandHistoryPath(Context context) {
        return SDKContext.getCommnandLogDirectory(context) + File.separator + MODULE_DIR;
    }

    protected static String getDebugLogPath(Context context) {
        return SDKContext.getDebugLogDirectory(context) + File.separator + MODULE_DIR;
    }

    protected static String[] getExclusionsFromReports() {
        return REPORT_EXCLUSION_DIRS;
    }

    /**
     * Runs only from setContext. The state is 65792 while the files are staged and 257 once all
     * members are built; the engine itself is loaded later, by load().
     */
    private RootChecker(Context context) throws IOException, JSONException {
        super(context);
        setState(65792);
        String osType = EngineManagerWrapper.getCurrentABI();
        String sep = File.separator;
        String engineSubPath = "telsarix/engine/" + sep;
        // Keys are paths inside the packaged engine folder and values are target names. The
        // ABI-specific library maps to LIB_NAME, and the rule file maps to null.
        HashMap<String, String> srcFiles = new HashMap<String, String>();
        srcFiles.put(engineSubPath + osType + sep + PACKED_LIB_NAME, LIB_NAME);
        srcFiles.put(engineSubPath + RULE_FILE2_NAME, null);
        initialize(srcFiles);
        // Assigned after initialize() returns. Because the field is static, this replaces any
        // wrapper left by an earlier instance.
        ENGINE_MANAGER = new EngineManagerWrapper(this);
        ENGINE_PATH = LOCAL_WORKING_DIR + LIB_NAME;
        pendingTaskThread = new PendingTaskRunner();
        commandManager = new SDKCommandManager(this);
        mmsvManager = MMSVManager.getInstance();
        tdsManager = TdsManager.getInstance();
        setState(257);
    }

    /**
     * The outer null test skips the lock once an instance exists, and the inner test stops two
     * threads from both building one. The command registered here is deleted in finally on every
     * path. If file verification fails, destroy() clears both statics before the
     * IntegrityException is thrown. If load() returns a negative value (-300 for a failed engine
     * load), the singleton is cleared and InstantiationException is thrown. A
     * PatchRequiredException from load() passes through.
     */
    static void setContext(Context context) throws SDKVerify.IntegrityException, PatchRequiredException, IOException, InstantiationException, JSONException {
        if (ROOTCHECKER_CONTEXT == null) {
            synchronized (RootChecker.class) {
                if (ROOTCHECKER_CONTEXT == null) {
                    String cmdHisDir = getCommandHistoryPath(context);
                    CommandInfo cmd = SDKCommandManager.createCommand(0, cmdHisDir);
                    try {
                        ROOTCHECKER_CONTEXT = new RootChecker(context);
                        if (!new SDKVerify().verifyFiles(SDKVerify.GET_RC_ENGINE_FILES)) {
                            RootChecker.getInstance().destroy();
                            throw new SDKVerify.IntegrityException("rcengine/rootchecker.rcd integrity check has failed");
                        }
                        int ret = ROOTCHECKER_CONTEXT.load();
                        if (ret < 0) {
                            ROOTCHECKER_CONTEXT = null;
                            throw new InstantiationException("Failed to load RootChecker.");
                        }
                    } finally {
                        SDKCommandManager.deleteCommand(cmd);
                    }
                }
            }
        }
    }

    /**
     * Copies the volatile field once, so the test and the call see the same wrapper. Does nothing
     * when no wrapper exists.
     */
    void cancelTDS() {
        EngineManagerWrapper engineManager = ENGINE_MANAGER;
        if (engineManager != null) {
            engineManager.tdsCancel();
        }
    }

    /**
     * The engine takes an int here: true is passed as 1 and false as 0.
     */
    void setHsResult(boolean result) {
        int nResult = (result == true) ? 1 : 0;
        ENGINE_MANAGER.setHsResult(nResult);
    }

    protected int setDebugOption() {
        return ENGINE_MANAGER.setDebugOption();
    }

    /**
     * Returns null before setContext succeeds, and again after destroy() or unload() clears the
     * singleton.
     */
    static RootChecker getInstance() {
        return ROOTCHECKER_CONTEXT;
    }

    /**
     * Precondition for the engine calls in this class. Throws IllegalStateException if no
     * singleton exists, if SDKContext reports the context locked, or if it is not runnable; the
     * message shows the state in hex.
     */
    private void checkEngineState() {
        if (ROOTCHECKER_CONTEXT == null) {
            throw new IllegalStateException("RootChecker was not initialized.");
        }
        if (isLocked() != false || !isRunnable()) {
            throw new IllegalStateException("RootChecker Context is not runnable. state: " + Integer.toHexString(getState()));
        }
    }

    /**
     * Runs a check on the calling thread and fills result directly, so the element's interval must
     * be 0. Returns -1 after any Exception, reported with sendException; otherwise returns the
     * engine's code, and a nonzero code is reported with sendError. The command registered for id
     * 14 is removed on every path.
     */
    protected int startCheckSync(RootCheckElement element, RootCheckInfo result) {
        CommandInfo checkCommandSynchronous;
        String cmdStr = "synchronized check start.";
        if (element == null) {
            throw new IllegalArgumentException("Invalid RootCheckElement");
        }
        if (element.getInterval() != 0) {
            throw new IllegalArgumentException("Interval must be 0 for synchronized check.");
        }
        checkCommandSynchronous = commandManager.newCommand(14);
        SDKLogger.normalLog(TAG, cmdStr);
        // With flag 16 off and flag 64 on, the rooting and hooking scopes are removed from the
        // caller's element object, so the change stays in that object after the call.
        if (operationManager.isFlagEnabled(16) == false && operationManager.isFlagEnabled(64) == true) {
            element.removeCheckScope(CHECK_SCOPE.ROOTING);
            element.removeCheckScope(CHECK_SCOPE.HOOKING);
        }
        // Stays true only if a Throwable that is not an Exception escapes the inner try; finally
        // then reports -1 before that Throwable propagates.
        boolean error = true;
        try {
            int ret;
            try {
                checkEngineState();
                checkSupportedAPILevel();
                ret = ENGINE_MANAGER.check(element, result);
            } catch (Exception e) {
                e.printStackTrace();
                SDKLogger.normalLog(TAG, "check error. " + e.toString());
                AHLOHAClient.sendException(2, 14, e);
                // Cleared before returning so that finally sends no second report after
                // sendException.
                error = false;
                return -1;
            }
            error = false;
            if (ret != 0) {
                AHLOHAClient.sendError(2, 14, ret);
            }
            return ret;
        } finally {
            if (error) {
                AHLOHAClient.sendError(2, 14, -1);
            }
            commandManager.removeCommand(checkCommandSynchronous);
        }
    }

    /**
     * Stores the callback through RootCheckSetting; needs no instance and no engine state.
     */
    public static void setHookingCheckCallback(HookingCheckCallback callback) {
        RootCheckSetting.setCallback(callback);
    }

    /**
     * Queues token generation (AuthRunnable in mode 1) on a runner made for this call, and returns
     * 0 once it is queued; the token arrives later through callback.onGet. Returns 3 without
     * logging or registering commands when TdsManager is unavailable. Returns -1 if queuing fails
     * or an Exception is thrown. Throws if flag 32 is off, if the callback is null, or if the
     * engine is not runnable.
     */
    public int getAuthToken(TamperDetectionCallback callback) {
        PendingTaskRunner localThread = new PendingTaskRunner();
        CommandInfo virtualCmd = null;
        int apiError = 0;
        SDKCommandLog cmdLog = null;
        if(!operationManager.isFlagEnabled(32))
            throw new UnsupportedOperationException("TDS");

        if(callback == null)
            throw new IllegalArgumentException("Invalid TamperDetectionCallback");
        checkEngineState();
        checkSupportedAPILevel();

        if (!tdsManager.isAvailable()) {
            return 3;
        }

        cmdLog = new SDKCommandLog(2, false, 40);
        cmdLog.printStart();
        virtualCmd = commandManager.newCommand(42);
        CommandInfo tdsCmd = commandManager.newCommandWithType(40, 2);
        SDKLogger.normalLog(TAG, "start getting auth token");
        int resultToken = -1;
        boolean completed = false;
        // set once the exception has been reported, so no error report follows for it
        boolean exceptionSent = false;
        try {
            resultToken = localThread.addTask(null, new AuthRunnable(getBaseContext(), tdsCmd, callback, 1), null);
            // Only a return of 1 from addTask counts as success. It is mapped to 0 for the caller;
            // any other value makes apiError -1.
            if(resultToken == 1) {
                resultToken = 0;
                SDKLogger.normalLog(TAG, "getting...");
            }
            else {
                SDKLogger.normalLog(TAG, "auth token generation failed. ret: " + resultToken);
                apiError = -1;
            }
            completed = true;
            return apiError;
        }
        catch (Exception e) {
            e.printStackTrace();
            SDKLogger.normalLog(TAG, "auth token generation error. " + e.toString());
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, virtualCmd.commandID, e);
            exceptionSent = true;
            return -1;
        }
        catch (Throwable e) {
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, virtualCmd.commandID, e);
            exceptionSent = true;
            throw e;
        }
        finally {
            // doneCode is apiError after a normal return and the last resultToken after a throw.
            // Example: addTask returns 1, so doneCode is 0 and tdsCmd stays registered for
            // AuthRunnable.done to delete. If addTask returns 0, doneCode is -1, the error is
            // reported and tdsCmd is removed here. After an exception cmdLog is null, so printDone
            // is skipped because printThrowable already recorded the outcome.
            int doneCode = completed ? apiError : resultToken;
            if(!exceptionSent && doneCode != 0) AHLOHAClient.sendError(2, virtualCmd.commandID, doneCode);
            if(doneCode != 0) commandManager.removeCommand(tdsCmd);
            commandManager.removeCommand(virtualCmd);
            if(cmdLog != null) cmdLog.printDone(doneCode);
        }
    }

    /**
     * Same flow as getAuthToken, but with AuthRunnable in mode 2 carrying client_token, log id 41
     * and commands 45 and (41, 2). The verification result comes back through callback.onGet. Both
     * arguments must be non-null.
     */
    public int verifyAuthToken(String client_token, TamperDetectionCallback callback) {
        PendingTaskRunner localThread = new PendingTaskRunner();
        CommandInfo virtualCmd = null;
        int apiError = 0;
        SDKCommandLog cmdLog = null;
        if(!operationManager.isFlagEnabled(32))
            throw new UnsupportedOperationException("TDS");

        if(client_token == null || callback == null)
            throw new IllegalArgumentException("Invalid parameter");

        checkEngineState();
        checkSupportedAPILevel();

        if (!tdsManager.isAvailable()) {
            return 3;
        }

        cmdLog = new SDKCommandLog(2, false, 41);
        cmdLog.printStart();
        virtualCmd = commandManager.newCommand(45);
        CommandInfo tdsCmd = commandManager.newCommandWithType(41, 2);
        SDKLogger.normalLog(TAG, "start verification of auth token");
        int resultToken = -1;
        boolean completed = false;
        // set once the exception has been reported, so no error report follows for it
        boolean exceptionSent = false;
        try {
            resultToken = localThread.addTask(null, new AuthRunnable(getBaseContext(), tdsCmd, client_token, callback, 2), null);
            if(resultToken == 1) {
                resultToken = 0;
                SDKLogger.normalLog(TAG, "verifying...");
            }
            else {
                SDKLogger.normalLog(TAG, "auth token verification failed. ret: " + resultToken);
                apiError = -1;
            }
            completed = true;
            return apiError;
        } catch (Exception e) {
            e.printStackTrace();
            SDKLogger.normalLog(TAG, "auth token verification error. " + e.toString());
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, virtualCmd.commandID, e);
            exceptionSent = true;
            return -1;
        } catch (Throwable e) {
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, virtualCmd.commandID, e);
            exceptionSent = true;
            throw e;
        } finally {
            int doneCode = completed ? apiError : resultToken;
            if(!exceptionSent && doneCode != 0) AHLOHAClient.sendError(2, virtualCmd.commandID, doneCode);
            if(doneCode != 0) commandManager.removeCommand(tdsCmd);
            commandManager.removeCommand(virtualCmd);
            if(cmdLog != null) cmdLog.printDone(doneCode);
        }
    }

    /**
     * Starts a one-time check when the element's interval is 0, and a repeating check otherwise.
     * Returns 0 once the task is queued, or -1 on failure; results reach the callback later
     * through CheckRunnable.done. The per-type command (type 8 or 9) is kept after a successful
     * start, because CheckRunnable.done or RepeatCheckRunnable.stop deletes it. It is removed here
     * only when the start fails.
     */
    public int startCheck(RootCheckElement element, RootCheckCallback callback) {
        CommandInfo repeatVirtualCommand = null;
        CommandInfo singleVirtualCommand = null;
        CommandInfo checkVirtualCommand = null;
        boolean isOneTimeCheck = true;
        String logMsg;
        SDKCommandLog cmdLog = null;
        if (element == null) {
            throw new IllegalArgumentException("Invalid RootCheckElement");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Invalid RootCheckCallback");
        }
        checkEngineState();
        checkSupportedAPILevel();

        // With flag 16 off, flag 64 strips the rooting, hooking, VM and debugger scopes from the
        // caller's element. Without flag 64, a REMOTE scope is refused with
        // UnsupportedOperationException. Stripping can leave a scope of 0, which CheckRunnable
        // completes with result 0 without calling the engine.
        if (operationManager.isFlagEnabled(16) == false) {
            if (operationManager.isFlagEnabled(64)) {
                element.removeCheckScope(CHECK_SCOPE.ROOTING);
                element.removeCheckScope(CHECK_SCOPE.HOOKING);
                element.removeCheckScope(CHECK_SCOPE.VM);
                element.removeCheckScope(CHECK_SCOPE.DEBUGGER);
            } else if ((element.getCheckScopes() & CHECK_SCOPE.REMOTE) != 0) {
                throw new UnsupportedOperationException("REMOTE");
            }
        }

        if (element.getInterval() == 0) {
            isOneTimeCheck = true;
            cmdLog = new SDKCommandLog(2, false, 8);
            cmdLog.printStart();
            checkVirtualCommand = commandManager.newCommand(30);
            singleVirtualCommand = commandManager.newCommandWithType(8, 2);
            logMsg = "one-time check start.";
        } else {
            isOneTimeCheck = false;
            cmdLog = new SDKCommandLog(2, false, 9);
            cmdLog.printStart();
            checkVirtualCommand = commandManager.newCommand(33);
            repeatVirtualCommand = commandManager.newCommandWithType(9, 2);
            logMsg = "repeat check start.";
        }
        SDKLogger.normalLog(TAG, logMsg);
        int apiError = 0;
        int ret = -1;
        boolean completed = false;
        // set once the exception has been reported, so no error report follows for it
        boolean exceptionSent = false;
        try {
            if (element.getInterval() == 0) {
                ret = pendingTaskThread.addTask(null, new CheckRunnable(element, callback, singleVirtualCommand), null);
            } else {
                // Stops any earlier repeat loop without writing a stop log, so that repeatRunnable
                // only ever points at the newest loop. This also runs checkEngineState again.
                stopCheck(false);
                repeatRunnable = new RepeatCheckRunnable(element, callback, repeatVirtualCommand);
                ret = pendingTaskThread.addTask(null, repeatRunnable, null);
            }

            if (ret == 1) {
                ret = 0;
                SDKLogger.normalLog(TAG, "checking...");
            } else {
                SDKLogger.normalLog(TAG, "checking failed. ret: " + ret);
                apiError = -1;
            }
            completed = true;
            return apiError;

        } catch (Exception e) {
            e.printStackTrace();
            SDKLogger.normalLog(TAG, "check error. " + e.toString());
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, checkVirtualCommand.commandID, e);
            exceptionSent = true;
            return -1;
        } catch (Throwable e) {
            cmdLog.printThrowable(e);
            cmdLog = null;
            AHLOHAClient.sendException(2, checkVirtualCommand.commandID, e);
            exceptionSent = true;
            throw e;
        } finally {
            // Same bookkeeping as in getAuthToken. A doneCode of 0 leaves the per-type command to
            // the task; any other value is reported (unless an exception was already sent) and
            // that command is removed.
            int doneCode = completed ? apiError : ret;
            if(!exceptionSent && doneCode != 0) AHLOHAClient.sendError(2, checkVirtualCommand.commandID, doneCode);

            if(doneCode != 0) {
                if (!isOneTimeCheck) commandManager.removeCommand(repeatVirtualCommand);
                else commandManager.removeCommand(singleVirtualCommand);
            }

            commandManager.removeCommand(checkVirtualCommand);
            if(cmdLog != null) cmdLog.printDone(doneCode);
        }
    }

    public void stopCheck() {
        stopCheck(true);
    }

    /**
     * True is the public stop, which writes a command log; startCheck passes false to end an
     * earlier loop quietly. Any Throwable, including the IllegalStateException from
     * checkEngineState, is reported with id 10 and rethrown. A new command 10 is registered and
     * handed to RepeatCheckRunnable.stop, which deletes it.
     */
    void stopCheck(boolean shouldRespond) {
        SDKCommandLog log = null;

        if (shouldRespond) {
            log = new SDKCommandLog(2, false, 0xA);
            log.printStart();
        }

        try {
            checkEngineState();
            RepeatCheckRunnable runnable = this.repeatRunnable;
            if (runnable != null) {
                CommandInfo repeatStop = commandManager.newCommand(10);
                SDKLogger.normalLog(TAG, "send a stop check command.");
                runnable.stop(repeatStop);
                this.repeatRunnable = null;
            } else {
                SDKLogger.normalLog(TAG, "Already check stopped.");
            }

            if (shouldRespond)
                log.printDone(0);
        }
        catch (Throwable e) { //Ah-Loha - Exception
            AHLOHAClient.sendException(2, 10, e);
            if (shouldRespond) log.printThrowable(e);
            throw e;
        }
    }

    /**
     * Reads the version map that setEngineInfo stored in EngineRegistry under the same key 2.
     * Returns null when the map has no LIB_NAME entry. Errors are logged and rethrown, and command
     * 7 is removed in finally.
     */
    public String getEngineVersion() {
        String engineVersion = null;
        CommandInfo cmd = commandManager.newCommand(7);
        SDKLogger.normalLog(TAG, "getEngineVersion start.");
        try {
            checkEngineState();
            Map<String, String> versions = EngineRegistry.getEngineVersMap(2);
            engineVersion = versions.get(LIB_NAME);
            SDKLogger.normalLog(TAG, "getEngineVersion done, result: " + engineVersion);
            return engineVersion;
        }
        catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "getEngineVersion error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * Same lookup as getEngineVersion, keyed by RULE_FILE2_NAME.
     */
    public String getSignatureVersion() {
        String version = null;
        CommandInfo cmd = commandManager.newCommand(6);
        SDKLogger.normalLog(TAG, "getSignatureVersion start.");
        try {
            checkEngineState();
            Map<String, String> versions = EngineRegistry.getEngineVersMap(2);
            version = versions.get(RULE_FILE2_NAME);
            SDKLogger.normalLog(TAG, "getSignatureVersion done, result: " + version);
            return version;
        } catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "getSignatureVersion error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * Passes the build counter that EngineRegistry holds for key 2 to MMSVManager and returns the
     * highest level it gives. Errors are logged and rethrown.
     */
    @Override
    public int getMaxSupportedAPILevel() {
        int maxLevel;
        CommandInfo cmd = commandManager.newCommand(4);
        SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
        try {
            checkEngineState();
            int buildCounter = EngineRegistry.getBuildCounter(2);
            maxLevel = mmsvManager.getSupportedMaxAPILevel(1, buildCounter);
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, result: " + maxLevel);
            return maxLevel;
        } catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * Mirror of getMaxSupportedAPILevel, using command 3 and getSupportedMinAPILevel.
     */
    @Override
    public int getMinSupportedAPILevel() {
        int minLevel;
        CommandInfo cmd = commandManager.newCommand(3);
        SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
        try {
            checkEngineState();
            int buildCounter = EngineRegistry.getBuildCounter(2);
            minLevel = mmsvManager.getSupportedMinAPILevel(1, buildCounter);
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + minLevel);
            return minLevel;
        } catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * Returns the map EngineRegistry gives for key 2, as it is; no new map is built here.
     */
    @Override
    public Map<String, String> getVersionAll() {
        Map<String, String> fileVersions;
        CommandInfo cmd = commandManager.newCommand(5);
        try
        {
            checkEngineState();
            fileVersions = EngineRegistry.getEngineVersMap(2);
            return fileVersions;
        }
        catch (Throwable e)
        {
            SDKLogger.normalLog(TAG, "getVersionAll error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * True when EngineRegistry reports the engine outdated. The command log records -400 for true
     * and 0 for false. After an exception, log is set to null so that only printThrowable is
     * written.
     */
    @Override
    public boolean isEnginePatchable() {
        SDKCommandLog log = new SDKCommandLog(2, false, 20);
        log.printStart();
        boolean result = false;
        CommandInfo virtualCmd = commandManager.newCommand(20);
        SDKLogger.normalLog(TAG, "isEnginePatchable start.");
        try {
            checkEngineState();
            result = EngineRegistry.isEngineOutdated(2);
            SDKLogger.normalLog(TAG, "isEnginePatchable done, " + result);
            return result;
        } catch(Throwable e)
        {
            SDKLogger.normalLog(TAG, "isEnginePatchable error. " + e.toString());
            log.printThrowable(e);
            log = null;
            throw e;
        }
        finally
        {
            commandManager.removeCommand(virtualCmd);
            if(log != null)
            {
                if(result)
                {
                    log.printDone(-400);
                }
                else
                {
                    log.printDone(0);
                }
            }
        }
    }

    /**
     * Asks the engine for all file versions into a TreeMap, so the entries are sorted by name,
     * then stores them with MMSVManager's latest build counter. A negative engine result is only
     * logged and leaves the registry as it was. load() calls this right after the engine starts,
     * which fills the map that the version getters read.
     */
    @Override
    protected void setEngineInfo() {
        TreeMap<String, String> vMap = new TreeMap<String, String>();
        CommandInfo cmd = commandManager.newCommand(21);
        SDKLogger.normalLog(TAG, "setEngineInfo start.");
        try
        {
            checkEngineState();
            int ret = ENGINE_MANAGER.getVersionAll(vMap);
            if (ret < 0)
            {
                SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ret);
            }
            else {
                EngineRegistry.setEngineVersMap(2, vMap, mmsvManager.getLatestBuildCounter(1));

                SDKLogger.normalLog(TAG, "setEngineInfo done.");
            }

        }
        catch (Throwable e)
        {
            SDKLogger.normalLog(TAG, "setEngineInfo error. " + e.toString());
            throw e;
        }
        finally
        {
            commandManager.removeCommand(cmd);
        }
    }

    /**
     * First step of the server exchange. The buffer must be non-null and empty, and the engine
     * writes the init data into it. A result of 0 sets mServerTamperState to 1 from any earlier
     * value. Argument errors are thrown inside the try, so they are also reported through
     * sendException. apiError records that the exception was already sent, so finally sends no
     * second report; a nonzero engine result is reported once with sendError.
     */
    public int getClientInitData(StringBuffer sbInitData) {
        CommandInfo virtualCmd = null;
        int apiErrorID = -1;
        int outerCmdID = 11;
        boolean apiError = false;
        virtualCmd = commandManager.newCommand(outerCmdID);
        SDKLogger.normalLog(TAG, "getClientInitData start.");
        try {
            checkEngineState();
            if(sbInitData == null || sbInitData.length() != 0) {
                throw new IllegalArgumentException("Invalid output StringBuffer");
            }
            TamperDetectionElement.Builder builder = new TamperDetectionElement.Builder(getBaseContext());
            TamperDetectionElement element = builder.build();
            int ret = ENGINE_MANAGER.getInitData(element, sbInitData);
            apiErrorID = ret;

            if (ret == 0)
                mServerTamperState = 1;

            SDKLogger.normalLog(TAG, "getClientInitData ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getClientInitData error. " + e.toString());
            AHLOHAClient.sendException(2, outerCmdID, e);
            apiError = true;
            throw e;
        } finally {
            if(!apiError && apiErrorID != 0)
                AHLOHAClient.sendError(2, outerCmdID, apiErrorID);
            commandManager.removeCommand(virtualCmd);
        }
    }

    /**
     * Second step; requires state 1 from getClientInitData, otherwise it throws
     * IllegalStateException. On 0 the state becomes 2. On any other result it stays 1, so this
     * step can be called again with new server data.
     */
    public int getVerifyData(String serverInitData, StringBuffer sbVerifyData) {
        CommandInfo virtualCmd = null;
        int apiErrorID = -1;
        int outerCmdID = 12;
        boolean apiError = false;
        virtualCmd = commandManager.newCommand(outerCmdID);
        SDKLogger.normalLog(TAG, "getVerifyData start.");
        try {
            checkEngineState();
            if(serverInitData == null) {
                throw new IllegalArgumentException("Invalid server init data");
            }
            if(sbVerifyData == null || sbVerifyData.length() != 0) {
                throw new IllegalArgumentException("Invalid verifydata StringBuffer");
            }
            if (mServerTamperState != 1) {
                throw new IllegalStateException("Client data not initialized");
            }

            int ret = ENGINE_MANAGER.getVerifyData(serverInitData, sbVerifyData);
            apiErrorID = ret;

            if (ret == 0)
                mServerTamperState = 2;

            SDKLogger.normalLog(TAG, "getVerifyData ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getVerifyData error. " + e.toString());
            AHLOHAClient.sendException(2, outerCmdID, e);
            apiError = true;
            throw e;
        } finally {
            if(!apiError && apiErrorID != 0)
                AHLOHAClient.sendError(2, outerCmdID, apiErrorID);
            commandManager.removeCommand(virtualCmd);
        }
    }

    /**
     * Last step; requires state 2. After the engine call the state goes back to 0 whatever the
     * call returns, so after a failed result the exchange restarts from getClientInitData. If the
     * engine call throws, the reset is skipped and the state stays 2.
     */
    public int getVerifyResult(String stamper, StringBuffer sbStampedToken) {
        CommandInfo virtualCmd = null;
        int apiErrorID = -1;
        int outerCmdID = 13;
        boolean apiError = false;
        virtualCmd = commandManager.newCommand(outerCmdID);
        SDKLogger.normalLog(TAG, "getVerifyResult start.");
        try {
            checkEngineState();
            if(stamper == null) {
                throw new IllegalArgumentException("Invalid server token");
            }
            if(sbStampedToken == null || sbStampedToken.length() != 0) {
                throw new IllegalArgumentException("Invalid stamped token StringBuffer");
            }
            if (mServerTamperState != 2) {
                throw new IllegalStateException("Not verified by Server");
            }

            int ret = ENGINE_MANAGER.getVerifyResult(stamper, sbStampedToken);
            apiErrorID = ret;

            mServerTamperState = 0;

            SDKLogger.normalLog(TAG, "getVerifyResult ret: " + ret);
            return ret;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "getVerifyResult error. " + e.toString());
            AHLOHAClient.sendException(2, outerCmdID, e);
            apiError = true;
            throw e;
        } finally {
            if(!apiError && apiErrorID != 0)
                AHLOHAClient.sendError(2, outerCmdID, apiErrorID);
            commandManager.removeCommand(virtualCmd);
        }
    }

    /**
     * Instance forms of the static path helpers, bound to the base context.
     */
    @Override
    protected String getCommandHistoryNativePath() {
        return getCommandHistoryNativePath(getBaseContext());
    }

    @Override
    protected String getCommandHistoryPath() {
        return getCommandHistoryPath(getBaseContext());
    }

    @Override
    protected String getModuleName() {
        return TAG;
    }

    /**
     * Returns 0 at once if already runnable, and throws IllegalStateException if there is no
     * singleton or it is not loadable. The state is 66048 while loadEngine runs. A negative result
     * calls destroy() and restores the earlier state; -401 then throws PatchRequiredException and
     * any other value returns -300. On success the state becomes 513, versions are recorded and
     * one synchronous check runs; its result is only logged, and load still returns 0.
     */
    @Override
    protected int load() throws PatchRequiredException {
        // Fallback for revertState if a throw comes before getState() is read below.
        int prevState = getDefaultState();
        CommandInfo virtualCmd = commandManager.newCommand(1);
        SDKLogger.normalLog(TAG, "load start.");
        SDKCommandLog log = null;
        int ret = 0;
        try {
            if (ROOTCHECKER_CONTEXT == null) {
                throw new IllegalStateException("RootChecker Context was not initialized.");
            } else if (isRunnable()) {
                SDKLogger.normalLog(TAG, "already loaded.");
                return 0;
            } else if (!isLoadable()) {
                throw new IllegalStateException("RootChecker is not loadable.");
            }
            prevState = getState();
            int state = 66048;
            setState(state);
            int loadRet = ENGINE_MANAGER.loadEngine(ENGINE_PATH, getBaseContext().getPackageCodePath());

            if (loadRet < 0) {
                destroy();
                revertState(prevState);
                if (loadRet == -401) {
                    throw new PatchRequiredException("RootChecker Engine Patch required.");
                }
                ret = -300;
            } else {
                setState(513);
                setEngineInfo();

                log = new SDKCommandLog(2, false, 14);
                log.printStart();

                // OPTION_INIT | OPTION_CALLSTACK is 0x10000000 | 0x10 = 0x10000010. startCheckSync
                // runs checkEngineState, so this check depends on the 513 state set above.
                RootCheckElement element = new RootCheckElement.Builder(getBaseContext()).setOptions(OPTION_INIT | OPTION_CALLSTACK).build();
                RootCheckInfo result = new RootCheckInfo();
                int checkRet = ROOTCHECKER_CONTEXT.startCheckSync(element, result);
                SDKLogger.normalLog(TAG, "hooking result check, result: " + checkRet + " ruleID = " + result.getRuleID());
                log.printDone(checkRet);
            }
            SDKLogger.normalLog(TAG, "load done, result: " + ret);
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "load error. " + e.toString());
            if (log != null) {
                log.printThrowable(e);
            }
            // Also catches the PatchRequiredException thrown above, so revertState runs again with
            // the same prevState before it propagates.
            revertState(prevState);
            throw e;
        } finally {
            commandManager.removeCommand(virtualCmd);
        }
        return ret;
    }

    /**
     * Cancels pending token work first. If SDKContext reports the engine already unloaded, the
     * state becomes 1025, the singleton is cleared and 0 is returned. Otherwise the state is 66560
     * while unloadEngine runs. A negative result restores the earlier state and returns -301;
     * success calls destroy() and sets 1025. The command log records the returned value, or the
     * throwable if one escapes.
     */
    @Override
    protected int unload() {
        int prevState = getDefaultState();
        SDKCommandLog log = new SDKCommandLog(2, false, 2);
        CommandInfo virtualCmd = commandManager.newCommand(2);
        SDKLogger.normalLog(TAG, "unload start.");
        int ret = -1;
        int result = 0;
        try {
            cancelTDS();
            if (isAlreadyUnloaded()) {
                setState(1025);
                ROOTCHECKER_CONTEXT = null;
                SDKLogger.normalLog(TAG, "already unloaded.");
                ret = 0;
                return 0;
            }
            prevState = getState();
            int state = 66560;
            setState(state);
            ret = ENGINE_MANAGER.unloadEngine();
            if (ret < 0) {
                revertState(prevState);
                result = -301;
            } else {
                destroy();
                setState(1025);
            }
            ret = result;
            SDKLogger.normalLog(TAG, "unload done, result: " + result);
            return result;
        } catch (Throwable e) {
            SDKLogger.normalLog(TAG, "unload error. " + e.toString());
            log.printThrowable(e);
            log = null;
            revertState(prevState);
            throw e;
        } finally {
            commandManager.removeCommand(virtualCmd);
            if (log != null) {
                log.printDone(ret);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Clears both statics. Afterwards getInstance returns null, and the execute() of CheckRunnable
     * and of AuthRunnable returns -1.
     */
    void destroy() {
        RootChecker.ROOTCHECKER_CONTEXT = null;
        ENGINE_MANAGER = null;
    }

    /**
     * Task run through PendingTaskRunner. execute() calls the engine and returns its code;
     * done(result) then reports that code and passes it, with the filled RootCheckInfo, to
     * callback.onCheck. The three-argument constructor serves one-time checks with log id 8. The
     * two-argument one, used by RepeatCheckRunnable, records the element's starting scope and uses
     * log id 9.
     */
    static class CheckRunnable implements PendingTaskRunner.TaskCallback {
        RootCheckElement element = null;
        RootCheckCallback callback = null;
        CommandInfo startCommand = null;
        CommandInfo checkCommand = null;
        SDKCommandLog log = null;
        RootCheckInfo checkInfo = null;
        /**
         * Scope bits at creation, used to restore the VM and debugger scopes on full repeat runs.
         * It stays 0 for one-time checks, which never read it.
         */
        private int initCheckScope;
        /**
         * Main-looper handler that fires the timeout report when a check runs past
         * RC_RUNNABLE_TIMEOUT.
         */
        private Handler delayedCheckHandler = null;
        private Runnable sendReportRunnable = null;
        /**
         * Time in milliseconds of the last full repeat run. Because it starts at 0, the first run
         * is always a full one.
         */
        private long lastRootingCheckTime = 0;

        CheckRunnable(RootCheckElement element, RootCheckCallback callback, CommandInfo startCommand) {
            this.element = element;
            this.callback = callback;
            this.startCommand = startCommand;
            this.log = new SDKCommandLog(2, true, 8);
            delayedCheckHandler = new Handler(Looper.getMainLooper());
        }

        CheckRunnable(RootCheckElement element, RootCheckCallback callback) {
            this(element, callback, null);
            this.initCheckScope = element.getCheckScopes();
            this.log = new SDKCommandLog(2, true, 9);
        }

        /**
         * Returns -1 without creating checkCommand when the singleton or the callback is gone, so
         * done() then does nothing. For repeats, a run within 60000 ms of the last full run drops
         * the rooting, hooking, VM and debugger scopes. A later run adds rooting and hooking back,
         * plus VM and debugger only if the element started with them. Example with interval 5:
         * after a full run at T, the runs up to T+55 s drop those scopes, and the first run at or
         * after T+60 s is full again.
         */
        @Override
        public int execute() {
            SDKLogger.normalLog(TAG, "RootCheckerRunnable start, scope: " + this.element.getCheckScopes() + ", option: " + this.element.getOptions() + ", interval: " + this.element.getInterval());
            if (ROOTCHECKER_CONTEXT == null) {
                Log.w(TAG, "RootChecker cannot be referenced.");
                SDKLogger.normalLog(TAG, "RootCheckerRunnable error, RootChecker cannot be referenced.");
                return -1;
            }
            if (callback == null) {
                SDKLogger.normalLog(TAG, "RootCheckerRunnable error, RootCheckCallback can not be null.");
                Log.w(TAG, "RCRunnable callback cannot be referenced - onCheck.");
                return -1;
            }

            int commandId = 31;
            if (this.element.getInterval() != 0) {
                commandId = 34;
                long current = System.currentTimeMillis();
                SDKLogger.debugLog(TAG, "RootCheckRunnable now: " + current + ", lastRootingCheckTime: " + lastRootingCheckTime + ", diff:" + (current - lastRootingCheckTime));
                if ((current - lastRootingCheckTime) < ROOTING_CHECK_MIN_INTERVAL) {
                    this.element.removeCheckScope(CHECK_SCOPE.ROOTING);
                    this.element.removeCheckScope(CHECK_SCOPE.HOOKING);
                    this.element.removeCheckScope(CHECK_SCOPE.VM);
                    this.element.removeCheckScope(CHECK_SCOPE.DEBUGGER);
                } else {
                    this.element.addCheckScope(CHECK_SCOPE.ROOTING);
                    this.element.addCheckScope(CHECK_SCOPE.HOOKING);
                    lastRootingCheckTime = current;
                    if ((initCheckScope & CHECK_SCOPE.VM) == CHECK_SCOPE.VM) {
                        this.element.addCheckScope(CHECK_SCOPE.VM);
                    }
                    if ((initCheckScope & CHECK_SCOPE.DEBUGGER) == CHECK_SCOPE.DEBUGGER) {
                        this.element.addCheckScope(CHECK_SCOPE.DEBUGGER);
                    }
                }
            }

            // Created here, not in the constructor, so that each repeat run gets its own command.
            // commandId is 31 for one-time runs and 34 for repeat runs.
            checkCommand = SDKCommandManager.createCommand(commandId, getCommandHistoryPath(element.getContext()));
            final int commandId2 = commandId;
            this.sendReportRunnable = new Runnable() {
                @Override
                public void run() {
                    SDKLogger.normalLog(TAG, "Send report becuase of Delaying RCRunnable for 10s");
                    AHLOHAClient.sendError(2, commandId2, -275);
                }
            };
            int ret = -1;
            checkInfo = new RootCheckInfo();
            // A scope of 0 gives result 0 with an empty RootCheckInfo, without calling the engine.
            if(element.getCheckScopes() == 0) {
                ret = 0;
                SDKLogger.normalLog(TAG, "RootCheckRunnable checkscopes: 0");
            } else {
                SDKLogger.normalLog(TAG, "set postDelayed for monitoring RCRunnable timeout");
                // If the engine call has not returned within 10000 ms, the handler reports error
                // -275 once. Removing the callback afterwards cancels the report for checks that
                // finish in time.
                delayedCheckHandler.postDelayed(sendReportRunnable, RC_RUNNABLE_TIMEOUT);
                ret = ENGINE_MANAGER.check(element, checkInfo);
                SDKLogger.normalLog(TAG, "remove postDelayed for monitoring RCRunnable timeout");
                delayedCheckHandler.removeCallbacks(sendReportRunnable);
            }
            return ret;
        }

        /**
         * Clearing checkCommand makes a second call return early. Nonzero results are reported,
         * both commands are deleted and the callback gets the result. If the callback is gone, as
         * after RepeatCheckRunnable.stop, the log records -101 instead.
         */
        @Override
        public void done(int result) {
            if (checkCommand == null) return;
            log.printStart();
            if (result != 0) {
                AHLOHAClient.sendError(2, checkCommand.commandID, result);
            }
            SDKCommandManager.deleteCommand(checkCommand);
            checkCommand = null;
            if (startCommand != null) {
                SDKCommandManager.deleteCommand(startCommand);
            }
            if (callback == null) {
                log.printDone(-101);
            } else {
                SDKLogger.normalLog(TAG, "RootCheckerRunnable done, result: " + checkInfo.getRuleID() + ", description: " + checkInfo.getDescription());
                callback.onCheck(result, element, checkInfo);
                log.printDone(result);
            }
        }
    }

    /**
     * Loops on itself: done() posts this object to the main looper after the interval, run()
     * queues it again on its own PendingTaskRunner, and that task's done() posts the next run.
     * done, run and stop all lock this object, so stop() cannot interleave with a reschedule.
     */
    private static class RepeatCheckRunnable extends CheckRunnable implements Runnable {
        private boolean isRunning;
        private Handler repeatHandler = null;
        private PendingTaskRunner pendingThreadRepeat = null;
        private CommandInfo repeatVirtualCommand = null;

        private RepeatCheckRunnable(RootCheckElement element, RootCheckCallback callback, CommandInfo repeatVirtualCommand) {
            super(element, callback);
            this.repeatVirtualCommand = repeatVirtualCommand;
            this.repeatHandler = new Handler(Looper.getMainLooper());
            this.pendingThreadRepeat = new PendingTaskRunner();
            this.isRunning = true;
        }

        @Override
        public synchronized void done(int result) {
            super.done(result);
            if (isRunning && repeatHandler != null) {
                // Converts seconds to milliseconds, so an interval of 5 gives 5000 ms. An interval
                // of 0 or less ends the loop, because nothing is posted.
                int repeatTime = element.getInterval() * 1000;
                if (repeatTime > 0) repeatHandler.postDelayed(this, repeatTime);
            }
        }

        @Override
        public synchronized void run() {
            if (isRunning && pendingThreadRepeat != null) {
                pendingThreadRepeat.addTask(null, this, null);
            }
        }

        /**
         * Always deletes the repeat command and the stop command passed in. On the first call it
         * also marks the loop stopped, removes any pending post, schedules callback.onStop on the
         * main looper, and nulls the callback, the runner and the handler. A done() or run() that
         * comes later then does not reschedule. A check already queued returns -1 from execute, or
         * logs -101 in done without calling onCheck.
         */
        synchronized void stop(CommandInfo startVirtualCommand) {
            SDKCommandManager.deleteCommand(repeatVirtualCommand);
            if (!isRunning) {
                SDKCommandManager.deleteCommand(startVirtualCommand);
                return;
            } else {
                isRunning = false;
                repeatHandler.removeCallbacks(this);
            }
            SDKCommandManager.deleteCommand(startVirtualCommand);
            // Captured in a final local because the field is set to null below, before the posted
            // onStop runs.
            final RootCheckCallback callback = this.callback;
            if (callback == null) {
                Log.w(TAG, "RCRepeatRunnable callback cannot be referenced - onStop.");
            } else {
                repeatHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStop();
                    }
                });
            }
            this.callback = null;
            pendingThreadRepeat = null;
            repeatHandler = null;
        }
    }

    /**
     * Task for the two token calls. Mode 1 asks the engine for a token, written into buffer; any
     * other mode (2 from verifyAuthToken) verifies the given token. done() reports nonzero
     * results, deletes its own command and the caller's commandInfo, and passes the result and the
     * buffer text to callback.onGet. For verification the buffer is never written, so onGet
     * receives it empty.
     */
    static class AuthRunnable implements PendingTaskRunner.TaskCallback {
        TamperDetectionCallback callback = null;
        StringBuffer buffer = null;
        String token = null;
        CommandInfo commandInfo = null;
        CommandInfo verifyCommand = null;
        SDKCommandLog log = null;
        Context context = null;
        int mode;

        /**
         * Constructor for token generation, with log id 40; token stays null.
         */
        AuthRunnable(Context context, CommandInfo commandInfo, TamperDetectionCallback callback, int mode) {
            this.context = context;
            this.commandInfo = commandInfo;
            this.callback = callback;
            this.log = new SDKCommandLog(2, true, 40);
            this.mode = mode;
        }

        /**
         * Constructor for verification, with log id 41.
         */
        AuthRunnable(Context context, CommandInfo commandInfo, String token, TamperDetectionCallback callback, int mode) {
            this.context = context;
            this.commandInfo = commandInfo;
            this.token = token;
            this.callback = callback;
            this.log = new SDKCommandLog(2, true, 41);
            this.mode = mode;
        }

        /**
         * Returns -1 before creating verifyCommand when the singleton or the callback is missing,
         * which makes done() return at once. Otherwise a new buffer and a new element are built on
         * each run, and command 43 (mode 1) or 46 is created before the engine call.
         */
        @Override
        public int execute() {
            if (ROOTCHECKER_CONTEXT == null) {
                Log.w(TAG, "RootChecker cannot be referenced.");
                SDKLogger.normalLog(TAG, "AuthRunnable error, RootChecker cannot be referenced.");
                return -1;
            }
            if (callback == null) {
                SDKLogger.normalLog(TAG, "AuthRunnable error, TamperDectionCallback can not be null.");
                Log.w(TAG, "AuthRunnable callback cannot be referenced");
                return -1;
            }
            buffer = new StringBuffer();
            int ret = -1;
            TamperDetectionElement.Builder builder = new TamperDetectionElement.Builder(context);
            TamperDetectionElement element = builder.build();

            if (mode == 1) {
                verifyCommand = SDKCommandManager.createCommand(43, getCommandHistoryPath(context));
                ret = ENGINE_MANAGER.getToken(element, buffer);
            } else {
                verifyCommand = SDKCommandManager.createCommand(46, getCommandHistoryPath(context));
                ret = ENGINE_MANAGER.verifyToken(element, token);
            }

            return ret;
        }

        /**
         * Clearing verifyCommand and commandInfo makes a repeated done() call a no-op.
         */
        @Override
        public void done(int result) {
            if (verifyCommand == null) return;

            if (result != 0)
                AHLOHAClient.sendError(2, verifyCommand.commandID, result);
            log.printStart();
            SDKCommandManager.deleteCommand(verifyCommand);
            verifyCommand = null;
            SDKCommandManager.deleteCommand(commandInfo);
            commandInfo = null;

            if (callback == null) {
                log.printDone(-101);
            } else {
                SDKLogger.normalLog(TAG, "AuthRunnable done, ret: " + result);
                callback.onGet(result, buffer.toString());
                log.printDone(result);
            }
        }
    }
}
