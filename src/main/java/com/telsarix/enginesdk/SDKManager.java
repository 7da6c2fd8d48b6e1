package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Handler;

import com.telsarix.enginesdk.av.AVSymTable;
import com.telsarix.enginesdk.exception.PatchRequiredException;
import com.telsarix.enginesdk.rc.RCSymTable;
import com.telsarix.enginesdk.up.UPSymTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Entry point of the SDK. initialize() starts the shared parts (symbol tables, logger, command
 * history, error reports, connectivity receiver, policy), loads the Updater, which checks the
 * licence, and then the AntiVirus and RootChecker engines. Engine ids: 1 AntiVirus, 2 RootChecker,
 * 3 Updater.
 */
public class SDKManager {
    private static final String TAG = "SDKManager";
    private static final String VERSION = "2.4.0.12 (Build 12)";
    private static final String PID_LOCK_DIR = "pid";
    private static final String REPORT_DIR = "report/";
    private static final String REPORT_FILE = "report.zip";

    private static volatile SDKManager INSTANCE = null;

    private final Context context;

    private SDKManager(Context context) {
        this.context = context;
    }

    /**
     * Starts the SDK once; later calls return at once. The licence is checked while the Updater
     * loads, and a refused licence ends the start with its exception.
     */
    @SymIndex.STIndex(index = 97)
    public static void initialize(Context context, String license)
            throws SDKVerify.IntegrityException, PatchRequiredException, IOException, InstantiationException, JSONException {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        synchronized (SDKManager.class) {
            if (INSTANCE != null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            SDKCommandLog commandLog = new SDKCommandLog(SDKCommandLog.MODULE_ID_MGR, false, 0);
            commandLog.printStart();
            try {
                startCore(appContext);
                Updater.setContext(appContext, license);
                startEngines(appContext);
                INSTANCE = new SDKManager(appContext);
                SDKLogger.normalLog(TAG, "initialize done. " + VERSION);
                commandLog.printDone(0);
            } catch (Throwable t) {
                SDKLogger.normalLog(TAG, "initialize error. " + t.toString());
                commandLog.printThrowable(t);
                AHLOHAClient.sendException(SDKCommandLog.MODULE_ID_MGR, 0, t);
                throw t;
            }
        }
    }

    /**
     * The parts that come before the licence check.
     */
    static void startCore(Context context) throws InstantiationException {
        if (ST.n == null) {
            ST.n = new String[SymIndex.SYMS_COUNT];
            setCoreSymbols();
            AVSymTable.set();
            RCSymTable.set();
            UPSymTable.set();
        }
        int ret = SDKLogger.initialize(SDKContext.getNormalLogDirectory(context) + SDKContext.LOG_FILE_NAME);
        if (ret != 0 && ret != 2) {
            throw new InstantiationException("Cannot start the logger: " + ret);
        }
        SDKCommandManager.initPidLockDirectory(SDKContext.getCommnandLogDirectory(context) + PID_LOCK_DIR);
        AHLOHAClient.initialize(SDKContext.getAhlohaDirectory(context));
        ConnectivityChangeReceiver.registerBroadcastReceiver(context);
        MMSVManager.initialize(context);
    }

    /**
     * The parts that follow a loaded Updater: metadata, tamper-detection settings (before the
     * RootChecker, which reads them), then the AntiVirus and RootChecker engines.
     */
    static void startEngines(Context context)
            throws SDKVerify.IntegrityException, PatchRequiredException, IOException, InstantiationException, JSONException {
        Updater updater = Updater.getInstance();
        MetadataManager.initialize(context, VERSION, updater.getProductCode());
        TdsManager.initialize(updater);
        TdsManager.getInstance().updateAvailability();
        AntiVirus.setContext(context);
        RootChecker.setContext(context);
    }

    /**
     * Names of the core classes and members the engine library calls back, by class literal,
     * STIndex annotation and, for OptionElement's fields, by marker value as the symbol tables do.
     */
    private static void setCoreSymbols() throws InstantiationException {
        String[] n = ST.n;
        n[SymIndex.IDX_SM_CLASS] = SDKManager.class.getName();
        n[SymIndex.IDX_MSDK_PACKAGE] = SDKManager.class.getPackage().getName();
        n[SymIndex.IDX_RC_CLASS] = RootChecker.class.getName();
        n[SymIndex.IDX_RC_RUNNERBLE_CLASS] = RootChecker.CheckRunnable.class.getName();
        n[SymIndex.IDX_RC_AUTH_RUNNABLE_CLASS] = RootChecker.AuthRunnable.class.getName();
        n[SymIndex.IDX_EIM_CLASS] = EngineRegistry.class.getName();
        n[SymIndex.IDX_METADATA_MANAGER_CLASS] = MetadataManager.class.getName();
        n[SymIndex.IDX_SV_CLASS] = SDKVerify.class.getName();
        n[SymIndex.IDX_SCM_CLASS] = SDKCommandManager.class.getName();
        n[SymIndex.IDX_CMI_CLASS] = SDKCommandManager.CommandInfo.class.getName();
        n[SymIndex.IDX_AHLOHA_REPORT_CLASS] = AHLOHAReport.class.getName();
        n[SymIndex.IDX_TC_CLASS] = TdsClient.class.getName();
        n[SymIndex.IDX_PENDING_TASK_THREAD_CLASS] = PendingTaskRunner.ThreadFactory.class.getName();
        n[SymIndex.IDX_OSI_CLASS] = DeviceInfo.class.getName();
        n[SymIndex.IDX_OE_CLASS] = OptionElement.class.getName();
        for (Class<?> type : Arrays.asList(SDKManager.class, EngineRegistry.class, MetadataManager.class, SDKCommandManager.class)) {
            for (Method method : type.getDeclaredMethods()) {
                SymIndex.STIndex stIndex = method.getAnnotation(SymIndex.STIndex.class);
                if (stIndex != null) {
                    n[stIndex.index()] = method.getName();
                }
            }
        }
        OptionElement marker = new OptionElement();
        marker.handler = new Handler(android.os.Looper.getMainLooper());
        marker.useMemCheck = true;
        marker.memCheckIntervals = 100;
        marker.memCheckTargets = new String[0];
        marker.memCheckTid = 101;
        marker.useHookingCheck = false;
        try {
            for (Field field : OptionElement.class.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == OptionElement.class) {
                    n[SymIndex.IDX_OE_INSTANCE] = field.getName();
                    continue;
                }
                Object value = field.get(marker);
                if (value == marker.handler) {
                    n[SymIndex.IDX_OE_HANDLER] = field.getName();
                } else if (value == marker.memCheckTargets) {
                    n[SymIndex.IDX_OE_MEM_CHECK_TARGETS] = field.getName();
                } else if (Integer.valueOf(100).equals(value)) {
                    n[SymIndex.IDX_OE_MEM_CHECK_INTERVAL] = field.getName();
                } else if (Integer.valueOf(101).equals(value)) {
                    n[SymIndex.IDX_OE_MEM_CHECK_TID] = field.getName();
                } else if (Boolean.TRUE.equals(value)) {
                    n[SymIndex.IDX_OE_USE_MEM_CHECK] = field.getName();
                } else if (Boolean.FALSE.equals(value)) {
                    n[SymIndex.IDX_OE_USE_HOOKING_CHECK] = field.getName();
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of OptionElement, " + t.toString());
        }
    }

    public static SDKManager getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * 1 AntiVirus, 2 RootChecker, 3 Updater; null while that engine is not loaded.
     */
    public SDKContext getEngine(int id) {
        switch (id) {
            case 1:
                return AntiVirus.getInstance();
            case 2:
                return RootChecker.getInstance();
            case 3:
                return Updater.getInstance();
            default:
                throw new IllegalArgumentException("Invalid engine id: " + id);
        }
    }

    /**
     * The versions of every engine file, keyed by file name.
     */
    public Map<String, String> getVersionAll() {
        TreeMap<String, String> versions = new TreeMap<String, String>();
        for (int id = 1; id <= 3; id++) {
            SDKContext engine = getEngine(id);
            if (engine != null) {
                versions.putAll(engine.getVersionAll());
            }
        }
        return versions;
    }

    /**
     * Unloads every engine, stops the shared parts and removes the engine's working files (logs
     * are kept), so that the next initialize() copies everything again. Returns 0, or -301 when
     * an engine could not be unloaded.
     */
    public static int restoreAll(Context context) {
        synchronized (SDKManager.class) {
            Context appContext = context.getApplicationContext();
            int result = 0;
            try {
                AntiVirus antiVirus = AntiVirus.getInstance();
                if (antiVirus != null && antiVirus.unload() < 0) {
                    result = -301;
                }
                RootChecker rootChecker = RootChecker.getInstance();
                if (rootChecker != null) {
                    if (rootChecker.isRunnable()) {
                        rootChecker.stopCheck(false);
                    }
                    if (rootChecker.unload() < 0) {
                        result = -301;
                    }
                }
                Updater updater = Updater.getInstance();
                if (updater != null) {
                    updater.cancel(false);
                    if (updater.unload() < 0) {
                        result = -301;
                    }
                }
                TdsManager tdsManager = TdsManager.getInstance();
                if (tdsManager != null) {
                    tdsManager.release();
                }
                MMSVManager.release();
                EngineRegistry.clear();
                ConnectivityChangeReceiver.unregisterBroadcastReceiver(appContext);
                AHLOHAClient.destroy();
                SDKLogger.release();
                ST.n = null;
                INSTANCE = null;

                File[] files = new File(SDKContext.getWorkingDirectory(appContext)).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.getName().equals(SDKContext.LOG_DIR.replace("/", ""))) {
                            SDKUtils.delete(file);
                        }
                    }
                }
            } catch (Throwable t) {
                SDKLogger.normalLog(TAG, "restoreAll error. " + t.toString());
                result = -1;
            }
            return result;
        }
    }

    /**
     * Leaves debug mode: the debug log files are removed.
     */
    static void initDebugPriority(Context context) {
        SDKUtils.delete(new File(SDKContext.getDebugLogDirectory(context)));
    }

    /**
     * Turns on the debug log and each loaded engine's debug output.
     */
    static void setDebugMode(Context context) {
        SDKLogger.setDebugLog(SDKContext.getDebugLogDirectory(context) + "debug.log");
        if (AntiVirus.getInstance() != null) AntiVirus.getInstance().setDebugOption();
        if (RootChecker.getInstance() != null) RootChecker.getInstance().setDebugOption();
        if (Updater.getInstance() != null) Updater.getInstance().setDebugOption();
    }

    /**
     * Writes the device, application and PATH listings, the rule hashes and a logcat dump into the
     * log folder's report folder. Returns 0, or -1 when a listing cannot be written.
     */
    static int prepareReportSync(Context context) {
        String reportDir = SDKContext.getLogDirectory(context) + REPORT_DIR;
        try {
            int ret = SDKLogger.initialize(SDKContext.getNormalLogDirectory(context) + SDKContext.LOG_FILE_NAME);
            if (ret != 0 && ret != 2) {
                return ret;
            }
            new File(reportDir).mkdirs();
            writeText(reportDir + "appinfo.txt", InformationGetter.getAppInfo(context));
            writeText(reportDir + "applist.txt", InformationGetter.getApplicationList(context));
            writeText(reportDir + "envpath.txt", InformationGetter.getFileListInEnvPaths());
            AntiVirus.writeAdditionalReports(context);
            // A device without logcat still gets the rest of the report.
            if (SDKLogger.makeLogcatDump(reportDir + "logcat.txt") != 0) {
                SDKLogger.normalLog(TAG, "no logcat dump");
            }
            return 0;
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "prepareReportSync error. " + t.toString());
            return -1;
        }
    }

    /**
     * Packs the working directory (less the engine's own bulky files) and the SUarez logs into
     * the report attachment. mode is the network option, as for updates: 0 mobile or Wi-Fi, 1
     * Wi-Fi only. Returns 0, -19 without a network, -1001 when the network does not satisfy mode,
     * or the attachment's error.
     */
    static int reportSync(Context context, ReportData reportData, int mode) {
        int networkType = SDKUtils.getConnectedNetworkType(context);
        if (networkType == Updater.NETWORK_NOT_CONNECTED) {
            return -19;
        }
        if (networkType < mode) {
            return -1001;
        }
        SDKLogger.normalLog(TAG, "report " + reportData.issueID + " by " + reportData.issuer);
        AttachmentMaker maker = new AttachmentMaker(context, new File(SDKContext.getWorkingDirectory(context)).getParent()
                + File.separator + REPORT_FILE);
        ArrayList<String> exclusionDirs = new ArrayList<String>();
        exclusionDirs.addAll(Arrays.asList(AntiVirus.getExclusionsFromReports()));
        exclusionDirs.addAll(Arrays.asList(RootChecker.getExclusionsFromReports()));
        exclusionDirs.addAll(Arrays.asList(Updater.getExclusionsFromReports()));
        maker.setRelativeDirs(exclusionDirs);
        maker.setRelativeFiles(new ArrayList<String>(Arrays.asList(AntiVirus.getExclusionFilesFromReports())));
        maker.setAbsoluteDirs(new ArrayList<String>(Arrays.asList(Updater.getSuarezLogPathInSdcard(context))));
        return maker.createZip();
    }

    private static void writeText(String path, String text) throws IOException {
        FileWriter writer = new FileWriter(path);
        try {
            writer.write(text == null ? "" : text);
        } finally {
            SDKUtils.close(writer);
        }
    }
}
