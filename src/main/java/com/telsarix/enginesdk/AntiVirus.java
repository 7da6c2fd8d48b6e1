/*
 * Provides the antivirus side of the SDK as a process-wide singleton. setContext verifies the
 * bundled engine files, builds the one instance and loads the native engine through the shared
 * EngineManagerWrapper, and unload tears it all down again. Each public entry point (single and
 * list scans, cancel, file sending, version queries) opens a command record with commandManager,
 * checks the engine state and operation flags, then calls the engine directly or hands a callback
 * to a PendingTaskRunner or to ListScanAsyncTask. A synchronized bit field, state, lets only one
 * list scan, cancel, send and stop-send run at a time; a task that never starts releases its bit
 * and command in the calling method, and a started one releases them in its done callback. Report
 * helpers write rule-file and scanned-file hashes, and keep a timestamp file that limits
 * threat-permission reports to apps installed or updated since the last send.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telsarix.enginesdk.av.EngineManagerWrapper;
import com.telsarix.enginesdk.av.ListScanAsyncTask;
import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.ListScanResult;
import com.telsarix.enginesdk.av.ListScanTaskObserver;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.ScanResultLogger;
import com.telsarix.enginesdk.av.SendingFileProperties;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;
import com.telsarix.enginesdk.exception.PatchRequiredException;
import com.telsarix.enginesdk.scoped_storage.StorageAccessManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SDKContext, whose inherited helpers (setState, revertState, hasState, isLoaded,
 * isLocked) track the engine lifecycle separately from the task bits kept in the state field
 * below.
 */
public class AntiVirus extends SDKContext {
	public static class FILE_TYPE {
		public static final int FILE_TYPE_ERROR = 0;
		public static final int FILE_TYPE_APK = 1;
		public static final int FILE_TYPE_DEX = 2;
		/** GENERAL is type 3 */ public static final int GENERAL = 3;
	}

	/**
	 * Sets which installed applications a list scan covers; an MDTI-only scan rejects any value
	 * above NONE.
	 */
	public static class TARGET_APPLICATION_SCOPE {
		public static final int NONE = 0;
		public static final int THIRD_PARTY_ONLY = 1;
		public static final int ALL = 2;
	}

	public static class DETECTED_SCOPE {
		public static final int NONE = 0;
		public static final int MALWARE = 1;
		public static final int PUA = 2;
	}

	/**
	 * Compared against the element's getScanScope(): when operation flag 1 is off, any value above
	 * MALWARE_ONLY is rejected, so scope 3 fails.
	 */
	public static class SCAN_SCOPE{
		public static final int MALWARE_ONLY = 1;
		public static final int PUA = 3;
		public static final int ALL = 3;
	}

	public static class MALWARE_TYPE {
		public static final int NONE = 0;
		public static final int VIRUS = 1;
		public static final int SPYWARE = 2;
		public static final int ADWARE = 3;
		public static final int PUP = 4;
		public static final int TROJAN = 5;
		public static final int WORM = 6;
		public static final int APPCARE = 7;
		public static final int UNKNOWN_HARMFUL = 8;
	}

	/**
	 * A scan element asking for anything but NONE is rejected unless operation flag 8 is enabled.
	 */
	public static class CLOUD_SCAN_TYPE {
		public static final int NONE = 0;
		public static final int WIFI_ONLY = 1;
		public static final int WIFI_OR_CELLULAR_NETWORK = 2;
	}

	/**
	 * Carries one single-file scan through a PendingTaskRunner. execute runs the engine scan on
	 * the runner and fills malwareInfo, and done then hands the result to the caller's callback.
	 * It owns commandInfo, the native command created by scan(SingleScanElement), and deletes it
	 * in done.
	 */
	private static class SingleScanTask implements PendingTaskRunner.TaskCallback {
		SingleScanElement element;
		SingleScanCallback callback;
		MalwareInfo malwareInfo;
		SDKCommandManager.CommandInfo commandInfo;

		SingleScanTask(SingleScanElement el, SingleScanCallback cb, SDKCommandManager.CommandInfo ci) {
			element = el;
			callback = cb;
			commandInfo = ci;
			// Filled in by ENGINE_MANAGER.scanFile during execute and read back in done, so it
			// must exist before the task runs.
			malwareInfo = new MalwareInfo();
		}

		@Override
		public int execute() {
			SDKCommandManager.CommandInfo nativeCI = null;
			// A short-lived native command record spans the engine call and is removed in the
			// finally block, whether the scan returns a result or stops at one of the checks
			// below.
			nativeCI = SDKCommandManager.createCommand(31,
					getCommandHistoryPath(element.getContext()));
			SDKLogger.normalLog(TAG, "SingleScanRunnable start. ");
			try {
				// The singleton can be cleared by destroy or unload while this task waits in the
				// runner, so it is checked again here; -1 then reaches done as an error.
				if(ANTIVIRUS_CONTEXT == null) {
					Log.w(TAG, "AntiVirus cannot be referenced.");
					SDKLogger.normalLog(TAG, "SingleScanRunnable error, AntiVirus cannot be referenced.");
					return -1;
				}
				if(callback == null) {
					Log.w(TAG, "SingleScanCallback cannot be referenced.");
					SDKLogger.normalLog(TAG, "SingleScanRunnable error, SingleScanCallback cannot be referenced.");
					return -1;
				}

				SDKLogger.normalLog(TAG, "SingleScanRunnable element information: \n"
						+ element.toString());
				// The engine's return value becomes the argument of done, where negative values
				// are treated as errors.
				return ENGINE_MANAGER.scanFile(element, malwareInfo);
			} finally {
				SDKCommandManager.deleteCommand(nativeCI);
			}
		}

		@Override
		public void done(int result) {
			SDKCommandLog commandLog = new SDKCommandLog(1, true, 8);
			commandLog.printStart();
			SDKLogger.normalLog(TAG, "SingleScanRunnable done, result : " + result);
			// Removes the command that scan(SingleScanElement) left alive for this task; that
			// method keeps it only when the task was accepted.
			SDKCommandManager.deleteCommand(commandInfo);
			if ( result < 0 ) {
				// A result of -100 skips the result log and the error report but still reaches
				// onScanError.
				if(result != -100) {
					ScanResultLogger.getInstance().writeSingleScanResult(result, element, null);
					AHLOHAClient.sendError(1, 8, result);
				}
				callback.onScanError(result, element);
			} else {
				// An empty signature name is passed on as a null MalwareInfo to both the result
				// log and the callback, rather than as an empty object.
				if(SDKUtils.isEmptyString(malwareInfo.getSignatureName())) {
					malwareInfo = null;
				}
				ScanResultLogger.getInstance().writeSingleScanResult(result, element, malwareInfo);
				callback.onComplete(result, element, malwareInfo);
			}
			commandLog.printDone(result);
		}
	}

	public static class STORAGE_MODE{
		public static final int LEGACY_STORAGE = 0;
		public static final int SCOPED_STORAGE = 1;
	}

	/**
	 * Selects whether a scan element is addressed by file path or by content Uri; both scan
	 * methods branch on it, and Uri targets need API 29 or above.
	 */
	public static class TARGET_TYPE {
		public static final int TARGET_NONE = 0;
		public static final int TARGET_PATH = 1;
		public static final int TARGET_URI = 2;
	}

	public static class MDTI_SCAN_TYPE{
		public static final int MDTI_SCAN_OFF = 0; // mdti scan not supported
		public static final int MDTI_SCAN_ON = 1; // mdti scan supported
		public static final int MDTI_ONLY = 2; // only mdti scan supported
		public static final int MDTI_REPORT_ON = 0x100;
	}

	public static class NETWORK_TYPE{
		public static final int TYPE_OTHERS = -1;
		public static final int TYPE_MOBILE = 0;
		public static final int TYPE_WIFI = 1;
	}

	public static class SCANNER_TYPE{
		public static final int SIGNATURE_SCANNER = 0;
		public static final int IRIS_SCANNER = 1;
		public static final int CLOUD_SCANNER = 2;
	}

	public static class FILE_UPLOAD_FILE_TYPE{
		public static final int TYPE_APK = 0;
		public static final int TYPE_AAPK = 1;
	}

	public static class SCAN_RESULT_TYPE{
		public static final int NOT_AVAILABLE = -1; // NONE
		public static final int UNKNOWN = 0; // Undetected
		public static final int BLACK = 1; // Detected (Bad)
		public static final int WHITE = 2; // Not at all (Good)
	}

	private static final String TAG = "AV";
	private static final String MODULE_DIR = "av";
	private static final String NATIVE_MODULE_DIR = "avn";
	private static final String TP_SEND_DIR_NAME = "threatpermission";
	/**
	 * Rule files copied out of the assets by the constructor; the first three also drive
	 * writeRuleHash through REPORT_EXCLUSION_FILES.
	 */
	private static final String RULE_SIG_FILE_NAME = "v3mobiled.v3d";
	private static final String RULE_SIG_FILE_NAME2 = "v3mobiled2.v3d";
	private static final String RULE_NAME_FILE_NAME = "v3mobilen.v3d";
	private static final String RULE_MDTI_FILE_NAME = "mdti.mtd";
	/**
	 * Name the packed library is given in the working directory; ENGINE_PATH points at it and
	 * getEngineVersion uses it as the key into the version map.
	 */
	private static final String LIB_NAME = "libavengine.so";
	private static final String PACKED_LIB_NAME = "libavengine";
	private static final String FILE_RESULT_LOG = "malware.log";
	private static final String MDTI_FILE_RESULT_LOG = "mdti.log";
	private static final String FILE_HASH_LOG = "hash.log";
	private static final int MDTI_OP_OFF = 0;
	private static final int MDTI_OP_ON = 1;
	private static final int MDTI_OP_ONLY = 2;
	// these are excluded from reports
	private static final String REPORT_EXCLUSION_DIRS[] = {"unzip", "caches", "shadow"};
	/**
	 * Also the list writeRuleHash walks to log each rule file's hash and modification time.
	 */
	private static final String REPORT_EXCLUSION_FILES[] = {RULE_SIG_FILE_NAME, RULE_SIG_FILE_NAME2, RULE_NAME_FILE_NAME};
	/**
	 * Process-wide singleton set by setContext and cleared by destroy or unload; volatile so the
	 * unsynchronized first check in setContext and the null checks elsewhere see the latest value.
	 */
	private static volatile AntiVirus ANTIVIRUS_CONTEXT = null;
	/**
	 * Shared engine wrapper; it is static, so destroy clears it together with the singleton and a
	 * new instance replaces it for every caller.
	 */
	private static volatile EngineManagerWrapper ENGINE_MANAGER = null;
	private final String ENGINE_PATH;
	private final String TP_SEND_TIME_PATH;
	/**
	 * Set once in the constructor; when true, list scans with path targets and single scans of
	 * non-installed files by path are refused with -26.
	 */
	private boolean appliedScopedStorage = false;
	/**
	 * Guards permissionDeniedUris, which scan(ListScanElement) rebuilds and
	 * getPermissionDeniedUris copies out.
	 */
	private final Object uriPermLock = new Object();
	/**
	 * Allocated only on API 29 and above, the same level below which Uri targets are refused.
	 */
	private ArrayList<Uri> permissionDeniedUris;

	/**
	 * Bit set of running tasks, changed only through the synchronized helpers: bit 1 is set by the
	 * list scan, 2 by cancel, 4 by startSendingFiles and 8 by stopSendingFiles.
	 */
	private int state = 0;

	private PendingTaskRunner pendingTaskThread;
	private SDKCommandManager commandManager;
	private MMSVManager mmsvManager;
	private ThreatPermissionClient threatPermissionClient;
	/**
	 * Static and shared; its numbered flags gate optional features in both scan methods and choose
	 * the MDTI option.
	 */
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();

	/**
	 * Present only while a send started by startSendingFiles is in flight; its done callback
	 * counts down the lock and clears the field, and stopSendingFiles passes it to clearPending.
	 */
	private LockedPendingTask taskSendFiles = null;

	/**
	 * Throws IllegalStateException unless the singleton exists and the inherited state reports
	 * loaded and not locked; most public engine calls run it first.
	 */
	private void checkEngineState(){
		if (ANTIVIRUS_CONTEXT == null)
			throw new IllegalStateException("AntiVirus was not initialized.");

		if (isLocked() || !isLoaded()) {
			throw new IllegalStateException("AntiVirus Context is not runnable."
					+ " state: " + Integer.toHexString(getState()));
		}
	}

	/**
	 * Throws when every bit of flag is already set; the list scan uses it to refuse new work while
	 * a cancel holds bit 2.
	 */
	private void checkTaskPending(int flag){
		if (hasTaskState(flag))
			throw new IllegalStateException("AntiVirus Context is not scannable."
					+" state: " + Integer.toHexString(getState()));
	}

	/**
	 * Expects each non-empty file in the AV debug log directory to start with a file path, and
	 * writes that file's name, the path and the path's SHA-256 to hash.log, one line per file.
	 * Returns 0 on success and also when the directory is missing or empty, and -1 if anything
	 * throws.
	 */
	private static int createFileHashInfo(Context context) {
		File[] files = new File(AntiVirus.getDebugLogPath(context)).listFiles();
		if (files == null || files.length == 0)
			return 0;

		BufferedWriter writer = null;
		BufferedReader reader = null;

		try {
			// Opening the FileWriter truncates any earlier hash.log, so each call rewrites the
			// whole report.
			writer = new BufferedWriter(new FileWriter(SDKContext.getDebugLogDirectory(context)
					+ File.separator + FILE_HASH_LOG));
			for(File file : files) {
				if(file.length() == 0)
					continue;

				// Only the first line of each file is read; a file whose first line is null adds
				// no output.
				reader = new BufferedReader(new FileReader(file));
				final String path = reader.readLine();
				if(path != null) {
					writer.write(String.format(Locale.US, "[tid:%s][path:%s][SHA256:%s]",
							file.getName(),
							path,
							DigestUtils.getFileSHA256(path)));
					writer.newLine();
					writer.flush();
				}
				reader.close();
			}
			return 0;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			SDKUtils.close(reader);
			SDKUtils.close(writer);
		}
		return -1;
	}

	/**
	 * Drops from each report array the apps whose first install and last update both came before
	 * the last send time, and removes keys left with empty arrays. It edits joData in place and
	 * returns that same object. Returns null if anything throws, for example when a listed package
	 * is no longer installed and getPackageInfo fails; below KitKat the data comes back
	 * unfiltered.
	 */
	private JSONObject filterApp(JSONObject joData, String path, PackageManager pm) {
		File filePath = new File(path);
		Iterator<String> iterJO = joData.keys();
		long sendTime = 0;
		long firstInstallTime = 0;
		long lastUpdateTime = 0;
		PackageInfo pi = null;
		String name;
		JSONArray jsonArray = null;
		ArrayList<Integer> rDeleteList = new ArrayList<Integer>();
		JSONObject retJsonObject = joData;

		try {
			// getSendTime yields 0 when there is no single timestamp file, and install times are
			// never below 0, so in that case every app is kept.
			sendTime = this.getSendTime(filePath);
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
				while(iterJO.hasNext()) {
					String key = iterJO.next();

					jsonArray = joData.getJSONArray(key);
					rDeleteList.clear();
					for(int index=0; index < jsonArray.length(); index++) {
						name = (String) (((JSONObject) jsonArray.get(index)).get("name"));
						pi = pm.getPackageInfo(name, 0);
						firstInstallTime = pi.firstInstallTime;
						lastUpdateTime = pi.lastUpdateTime;

						// Example: with sendTime 5000, an app installed at 1000 and updated at
						// 4000 is dropped, while one updated at 6000 stays.
						if (firstInstallTime < sendTime && lastUpdateTime < sendTime) {
							rDeleteList.add(index);
						}
					}

					// Indices are removed from highest to lowest, so each removal leaves the lower
					// indices still to be removed in place; with [0, 2], index 2 goes first and
					// then 0.
					Collections.sort(rDeleteList, Collections.reverseOrder());

					for(Integer rIndex : rDeleteList) {
						// rIndex unboxes to JSONArray.remove(int), which exists only from KitKat,
						// matching the version gate around this loop.
						jsonArray.remove(rIndex);
					}

					if (jsonArray.length() == 0) {
						// Removing the key through the iterator keeps the ongoing iteration over
						// joData's keys valid.
						iterJO.remove();
					}
				}
			}

			return retJsonObject;
		} catch (Exception e) {
			return null;
		}
	}

	static String getCommandHistoryNativePath(Context context) {
		return SDKContext.getCommnandLogDirectory(context)
				+ File.separator + NATIVE_MODULE_DIR;
	}

	static String getCommandHistoryPath(Context context) {
		return SDKContext.getCommnandLogDirectory(context)
				+ File.separator + MODULE_DIR;
	}

	static String getDebugLogPath(Context context) {
		return SDKContext.getDebugLogDirectory(context)
				+ File.separator + MODULE_DIR;
	}

	static String[] getExclusionFilesFromReports() {
		return REPORT_EXCLUSION_FILES;
	}

	static String[] getExclusionsFromReports() {
		return REPORT_EXCLUSION_DIRS;
	}

	/**
	 * Returns null before setContext succeeds and after destroy or unload.
	 */
	static AntiVirus getInstance() {
		return ANTIVIRUS_CONTEXT;
	}

	/**
	 * Flag 128 selects MDTI_SCAN_ON and wins when both flags are set; flag 256 alone selects
	 * MDTI_ONLY; with neither flag set MDTI is off.
	 */
	private int getMdtiAllowedOption() {
		int mdtiOption = MDTI_SCAN_TYPE.MDTI_SCAN_OFF;
		boolean isMdtiOn = operationManager.isFlagEnabled(128);
		boolean isMdtiOnly = operationManager.isFlagEnabled(256);

		if(isMdtiOn) {
			mdtiOption = MDTI_SCAN_TYPE.MDTI_SCAN_ON;
		} else if(isMdtiOnly) {
			mdtiOption = MDTI_SCAN_TYPE.MDTI_ONLY;
		}
		return mdtiOption;
	}

	/**
	 * Both result logs live in the av folder under the normal log directory; the constructor hands
	 * their paths to ScanResultLogger.
	 */
	private static String getMdtiScanResultLogPath(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null.");

		return SDKContext.getNormalLogDirectory(context) + File.separator
				+ MODULE_DIR + File.separator + MDTI_FILE_RESULT_LOG;
	}

	private static String getScanResultLogPath(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null.");

		return SDKContext.getNormalLogDirectory(context) + File.separator
				+ MODULE_DIR + File.separator + FILE_RESULT_LOG;
	}

	/**
	 * Reads the last threat-permission send time from the name of the single all-digit file in
	 * filePath. A missing directory is created and yields 0, and so does a directory with no such
	 * file. When several exist they are all deleted and 0 is returned, as it is for any name
	 * Long.parseLong rejects, such as one longer than 19 digits.
	 */
	private long getSendTime(File filePath) {
		try {
			if (!filePath.exists()) {
				filePath.mkdirs();
			} else {
				File[] fileList = filePath.listFiles(this.getThreatPermissionFilenameFilter());
				if (fileList == null || fileList.length == 0) {
					return 0;
				} else if (fileList.length == 1) {
					return Long.parseLong(fileList[0].getName());
				} else {
					for (File rmFile : fileList) {
						rmFile.delete();
					}
				}
			}
		} catch (Exception e) {
			// none
		}
		return 0;
	}

	/**
	 * Accepts plain files whose whole name is digits, such as 12345; directories and names like
	 * 12345.tmp are refused.
	 */
	private FilenameFilter getThreatPermissionFilenameFilter() {
		final Pattern numberPattern = Pattern.compile("[0-9]+");
		return new FilenameFilter() {
			public boolean  accept(File dir, String name) {
				File file = new File(dir.getAbsolutePath() + File.separator +name);
				if (file.isDirectory()) { return false; }
				return  numberPattern.matcher(name).matches();
			}
		};
	}

	/**
	 * True only when all bits of flag are set; with a single-bit flag that is just that bit.
	 */
	private synchronized boolean hasTaskState(int flag) {
		return ((state & flag) == flag);
	}

	/**
	 * A path target counts when its directory is a download path. A Uri target counts only when
	 * every tree Uri is a Download-directory document Uri, so a null array gives false while an
	 * empty array gives true.
	 */
	private boolean isTargetDownload(ListScanElement element) {
		if(element.getTargetType() == TARGET_TYPE.TARGET_PATH) {
			return SDKUtils.isDownloadPath(element.getTargetDirectory());
		} else if(element.getTargetTreeUris() == null) {
			return false;
		} else {
			for(Uri uri : element.getTargetTreeUris()) {
				if(SDKUtils.isDownloadDirDocumentUri(getBaseContext(), uri) == false) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Clears the given bits and keeps the others; for example, state 5 with flag 4 leaves 1.
	 */
	private synchronized void releaseTaskState(int flag) {
		state &= ~flag;
	}

	/**
	 * Builds the threat app report from a finished list scan, filters it against the send time
	 * kept in path, and sends it through threatPermissionClient on a new PendingTaskRunner. The
	 * timestamp file is replaced before the request goes out, so the next report skips these apps
	 * whatever the request returns. Returns the code from clearPending.
	 */
	private int sendThreatPermission(final ListScanResult result, final String path, final Context context) {
		PendingTaskRunner.TaskCallback jsonCallback = null;
		jsonCallback = new PendingTaskRunner.TaskCallback() {
			public int execute() {
				JSONObject jsonData = result.getThreatAppInfoForReport();
				// Missing report data counts as success with nothing to send, not as an error.
				if (jsonData == null) {
					SDKLogger.normalLog(TAG, "failed to make sendJsonData");
					return 0;
				}
				PackageManager pm = context.getPackageManager();
				if (pm == null) {
					return -1;
				}
				JSONObject filterdJsonData = filterApp(jsonData, path, pm);
				if (filterdJsonData == null) {
					return -1;
				} else if (filterdJsonData.length() == 0) {
					return 0;
				}

				updateSendTimeFile(path);

				return threatPermissionClient.requestPermission(filterdJsonData.toString());
			}

			public void done(int ret) {}
		};
		return new PendingTaskRunner().clearPending(null, jsonCallback, null);
	}

	/**
	 * Builds the singleton at most once per process with double-checked locking: the unlocked
	 * check returns quickly, and the check under the class lock stops two threads from both
	 * creating it. The engine files are then verified and the engine loaded; on either failure the
	 * singleton is cleared and an exception is thrown.
	 */
	static void setContext(Context context) throws SDKVerify.IntegrityException, PatchRequiredException, IOException, InstantiationException, JSONException	{
		if(ANTIVIRUS_CONTEXT != null) {
			return;
		}

		synchronized(AntiVirus.class) {
			if(ANTIVIRUS_CONTEXT != null) {
				return;
			}

			// Records command 0 in the AV command history for the duration of setup; the finally
			// block removes it on every outcome.
			SDKCommandManager.CommandInfo cmd = SDKCommandManager.createCommand(
					0, getCommandHistoryPath(context));

			try	{
				// The instance is published before verification and loading because the failure
				// path calls getInstance().destroy() and load runs on this instance.
				ANTIVIRUS_CONTEXT = new AntiVirus(context);
				if(new SDKVerify().verifyFiles(SDKVerify.GET_AV_ENGINE_FILES) == false) {
					// destroy clears both the singleton and ENGINE_MANAGER before the integrity
					// error is thrown.
					getInstance().destroy();
					throw new SDKVerify.IntegrityException("avengine/" + RULE_NAME_FILE_NAME+" integrity check has failed");
				}
				if(ANTIVIRUS_CONTEXT.load() < 0) {
					ANTIVIRUS_CONTEXT = null;
					throw new InstantiationException("Fail to load AntiVirus");
				}
			} catch(PatchRequiredException ex) {
				// load raises this when the engine reports -401; the singleton is cleared and the
				// exception passes through to the caller.
				ANTIVIRUS_CONTEXT = null;
				SDKLogger.normalLog(TAG, "PatchRequiredException " + ex.toString());
				throw ex;
			} finally {
				SDKCommandManager.deleteCommand(cmd);
			}
		}
	}

	// sets the flag unless it is already set
	private synchronized boolean setTaskState(int flag) {
		// Returns false at once instead of waiting when the bits are taken; callers turn that into
		// -3.
		if (hasTaskState(flag)) {
			return false;
		}
		state |= flag;
		return true;
	}

	// replaces the send time file in the directory with one named by the current time
	private void updateSendTimeFile(String path) {
		File dir = new File(path);
		try {
			long now = System.currentTimeMillis();
			// path is joined without a separator, so it has to end with one, as TP_SEND_TIME_PATH
			// does, for the file to land inside the directory, e.g. threatpermission/12345.
			File timeFile = new File(path + Long.toString(now));
			if (!dir.exists()) {
				dir.mkdirs();
				timeFile.createNewFile();
				return;
			}
			File[] fileList = dir.listFiles(this.getThreatPermissionFilenameFilter());
			// listFiles returns null on an I/O error; in that case the old file is kept and no new
			// one is created.
			if (fileList == null) {
				return;
			}
			if (fileList.length == 0) {
				timeFile.createNewFile();
				return;
			}
			// Every existing all-digit file is deleted first, so getSendTime later finds exactly
			// one.
			for (File rmFile : fileList) {
				rmFile.delete();
			}
			timeFile.createNewFile();
		} catch (Throwable t) {
			// none
		}
	}

	/**
	 * Writes the rule-file hash lines and the scanned-file hash report; a failure in either is
	 * only logged, so one failing report does not stop the other.
	 */
	static void writeAdditionalReports(Context context) {
		int ruleHashRet = writeRuleHash(context);
		if (ruleHashRet != 0) {
			SDKLogger.normalLog(TAG, "Cannot write rule signature hash.");
			Log.w(TAG, "Cannot write hash of rule signature. " + ruleHashRet);
		}
		int fileHashRet = createFileHashInfo(context);
		if (fileHashRet != 0) {
			SDKLogger.normalLog(TAG, "Cannot create file hash.");
			Log.w(TAG, "Cannot create file hash. " + fileHashRet);
		}
	}

	/**
	 * Logs the path, local modification time and SHA-256 of each rule file, or a "No" line for a
	 * file that is missing. If the first normal log write fails, every later line goes through
	 * instantLog to all.log in the normal log directory instead. Returns 0 when every write
	 * succeeds, otherwise a nonzero code from the latest failing write, or -1 if anything throws.
	 */
	private static int writeRuleHash(Context context) {
		try {
			int ret = SDKLogger.normalLog(TAG, "Write v3d rule file information.");
			boolean useNormalLog;
			if (ret != 0) {
				// fall back to writing the instant log directly
				ret = SDKLogger.instantLog(SDKContext.getNormalLogDirectory(context) + "all.log", TAG,
						"Write v3d rule file information.", true);
				if (ret != 0) {
					Log.w(TAG, "Cannot write log by (" + ret + ").");
				}
				useNormalLog = false;
			} else {
				useNormalLog = true;
			}
			for (String fileName : REPORT_EXCLUSION_FILES) {
				// getWorkingDirectory is joined without a separator, so it has to end with one.
				String filePath = SDKContext.getWorkingDirectory(context) + fileName;
				if (!new File(filePath).exists()) {
					int logRet;
					if (useNormalLog) {
						logRet = SDKLogger.normalLog(TAG, "No " + fileName);
					} else {
						logRet = SDKLogger.instantLog(SDKContext.getNormalLogDirectory(context) + "all.log", TAG,
								"No " + fileName, true);
					}
					if (logRet != 0) {
						Log.w(TAG, "Cannot write no " + fileName + " message by (" + ret + ").");
						ret = logRet;
					}
				} else {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
					String fileHash = DigestUtils.getFileSHA256(filePath);
					String modifiedTime = format.format(new Date(new File(filePath).lastModified()));
					String message = String.format(Locale.US, "[path:%s][%s][SHA256:%s]", filePath, modifiedTime, fileHash);
					int logRet;
					if (useNormalLog) {
						logRet = SDKLogger.normalLog(TAG, message);
					} else {
						logRet = SDKLogger.instantLog(SDKContext.getNormalLogDirectory(context) + "all.log", TAG,
								message, true);
					}
					if (logRet != 0) {
						Log.w(TAG, "Cannot write hash of " + fileName + " " + modifiedTime + " by (" + ret + ").");
						ret = logRet;
					}
				}
			}
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
			return -1;
		}
	}

	/**
	 * Called only from setContext. Copies the rule files and the ABI-specific packed library out
	 * of the assets through initialize. It then builds the engine wrapper, task runner, command
	 * manager and clients, and sets up scoped-storage handling and the scan result logs.
	 */
	private AntiVirus(Context context) throws IOException, JSONException {
		super(context);
		setState(65792);

		String abi = EngineManagerWrapper.getCurrentABI();
		// Keys are asset paths; the library entry maps the packed name to libavengine.so, and the
		// rule files map to null.
		HashMap<String,String> assetsMap = new HashMap<String, String>();
		assetsMap.put("telsarix/engine/" +
				RULE_SIG_FILE_NAME, null);
		assetsMap.put("telsarix/engine/" +
				RULE_SIG_FILE_NAME2, null);
		assetsMap.put("telsarix/engine/" +
				RULE_NAME_FILE_NAME, null);
		assetsMap.put("telsarix/engine/" +
				RULE_MDTI_FILE_NAME, null);
		assetsMap.put("telsarix/engine/" +
				abi + File.separator + PACKED_LIB_NAME, LIB_NAME);

		initialize(assetsMap);

		// ENGINE_MANAGER is static, so this replaces the wrapper used by every other caller.
		ENGINE_MANAGER = new EngineManagerWrapper(this);
		// LOCAL_WORKING_DIR is joined without a separator, so it ends with one; TP_SEND_TIME_PATH
		// gets a trailing separator because updateSendTimeFile appends a bare file name to it.
		ENGINE_PATH = LOCAL_WORKING_DIR+LIB_NAME;
		TP_SEND_TIME_PATH = LOCAL_WORKING_DIR + TP_SEND_DIR_NAME + File.separator;
		pendingTaskThread = new PendingTaskRunner();
		commandManager = new SDKCommandManager(this);
		mmsvManager = MMSVManager.getInstance();
		threatPermissionClient = new ThreatPermissionClient(context);

		// check scoped storage
		if(SDKUtils.isScopedStorageRequired(context)) {
			appliedScopedStorage = true;
		}

		// holds uris whose access permission was denied
		if(Build.VERSION.SDK_INT >= 29) {
			permissionDeniedUris = new ArrayList<Uri>();
		}

		// ScanResultLogger initialize for saving scan result
		ScanResultLogger.initialize(getScanResultLogPath(context),
				getMdtiScanResultLogPath(context));
		// StorageAccessManager is set up only from API 29, the same guard unload uses before
		// destroying it.
		if (Build.VERSION.SDK_INT >= 29) {
			StorageAccessManager.initialize(context);
		}
		setState(257);
	}

	/**
	 * Cancels a running list scan asynchronously: bit 2 of state allows one cancel at a time, and
	 * a new PendingTaskRunner runs cancelScanList and then done, which reports the result to
	 * observer. Returns 1 when that task is under way, -3 when another cancel is pending, or
	 * another clearPending code.
	 */
	public int cancel(final TaskObserver observer) {
		SDKCommandLog commandLog = new SDKCommandLog(1, false, 10);
		commandLog.printStart();
		SDKCommandManager.CommandInfo nativeCI = null;
		int ret = -1;
		boolean isExceptionErrorThrown = false;
		nativeCI = commandManager.newCommand(36);
		// cancelCI outlives this method when the task starts, and then done removes it; otherwise
		// the finally block removes it.
		final SDKCommandManager.CommandInfo cancelCI = commandManager.newCommandWithType(10, 2);
		SDKLogger.normalLog(TAG, "cancel start.");
		try {
			if(observer == null) {
				throw new IllegalArgumentException("Invalid TaskObserver");
			}

			checkEngineState();
			// While bit 2 is set, scan(ListScanElement) also refuses new list scans, until done
			// releases it.
			if(setTaskState(2) == false) {
				ret = -3;
				SDKLogger.normalLog(TAG, "cancel error, busy.");
				return ret;
			}
			PendingTaskRunner.TaskCallback callback = new PendingTaskRunner.TaskCallback() {
				public int execute() {
					SDKCommandManager.CommandInfo nativeCI = commandManager.newCommand(37);
					int internalRet = ENGINE_MANAGER.cancelScanList();
					commandManager.removeCommand(nativeCI);
					return internalRet;
				}

				public void done(int ret) {
					SDKCommandLog commandLog = new SDKCommandLog(1, true, 10);
					commandLog.printStart();
					SDKLogger.normalLog(TAG, "cancel done, ret: " + ret);
					if (ret != 0) {
						AHLOHAClient.sendError(1, 10, ret);
					}
					commandManager.removeCommand(cancelCI);
					releaseTaskState(2);
					observer.done(ret);
					commandLog.printDone(ret);
				}
			};

			// The current ListScanAsyncTask instance is passed as the third argument, just as
			// stopSendingFiles passes the send task.
			ret = new PendingTaskRunner().clearPending(null, callback, ListScanAsyncTask.getInstance());
			SDKLogger.normalLog(TAG, "cancel started, ret: " + ret);

		} catch (Throwable t){
			SDKLogger.normalLog(TAG, "cancel error. " + t.toString());
			commandLog.printThrowable(t);
			commandLog = null;
			AHLOHAClient.sendException(1, 10, t);
			isExceptionErrorThrown = true;
			// The exception has already been reported here, so the finally block does not send a
			// second error report for it.
			throw t;
		} finally {
			// unless the task is in progress, its callback will not be called
			if (isExceptionErrorThrown == false && ret != 1) {
				AHLOHAClient.sendError(1, 10, ret);
			}
			if(ret != 1) {
				commandManager.removeCommand(cancelCI);
				// -3 means another cancel owns bit 2, so the bit must not be released here.
				if(ret != -3) {
					releaseTaskState(2);
				}
			}
			commandManager.removeCommand(nativeCI);
			if(commandLog != null) {
				commandLog.printDone(ret);
			}
		}
		return ret;
	}

	/**
	 * Clears only the static references; the native engine is released by unload, which calls this
	 * after unloadEngine succeeds.
	 */
	void destroy() {
		ANTIVIRUS_CONTEXT = null;
		ENGINE_MANAGER = null;
	}

	@Override
	protected String getCommandHistoryNativePath() {
		return AntiVirus.getCommandHistoryNativePath(getBaseContext());
	}

	@Override
	protected String getCommandHistoryPath() {
		return AntiVirus.getCommandHistoryPath(getBaseContext());
	}

	/**
	 * Returns the value stored under libavengine.so in the version map that setEngineInfo fills
	 * during load.
	 */
	public String getEngineVersion() {
		SDKCommandManager.CommandInfo libCI = commandManager.newCommand(7);
		String version;
		SDKLogger.normalLog(TAG, "getEngineVersion start.");
		try {
			checkEngineState();
			Map<String, String> versionMap = EngineRegistry.getEngineVersMap(1);
			version = versionMap.get(LIB_NAME);
			SDKLogger.normalLog(TAG, "getEngineVersion done, result: " + version);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "getEngineVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(libCI);
		}
		return version;
	}

	/**
	 * The engine version recorded in EngineRegistry is passed with type 0 to mmsvManager to get
	 * the highest supported API level; the minimum below works the same way.
	 */
	@Override
	public int getMaxSupportedAPILevel(){
		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(4);
		int ret;
		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");
		try {
			checkEngineState();
			int engineVersion = EngineRegistry.getEngineVersion(1);
			ret = mmsvManager.getSupportedMaxAPILevel(0, engineVersion);
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: " + ret);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(cmdInfo);
		}
		return ret;
	}

	@Override
	public int getMinSupportedAPILevel(){
		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(3);
		int ret;
		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");
		try {
			checkEngineState();
			int engineVersion = EngineRegistry.getEngineVersion(1);
			ret = mmsvManager.getSupportedMinAPILevel(0, engineVersion);
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + ret);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(cmdInfo);
		}
		return ret;
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}

	/**
	 * Returns a copy of the Uris whose access check failed in the most recent list scan with Uri
	 * targets; each such scan on API 29 and above clears the list first.
	 */
	public Uri[] getPermissionDeniedUris() {
		synchronized (uriPermLock) {
			return permissionDeniedUris.toArray(new Uri[]{});
		}
	}

	/**
	 * A negative count is reported as an error before being returned to the caller.
	 */
	public int getReadyFileCountToSend() {
		SDKCommandManager.CommandInfo nativeCI = commandManager.newCommand(11);
		int ret = -1;
		boolean isExceptionErrorThrown = false;
		SDKLogger.normalLog(TAG, "getReadyFileCountToSend start.");
		try {
			checkEngineState();
			ret = ENGINE_MANAGER.getReadyFileCountToSend();
			SDKLogger.normalLog(TAG, "getReadyFileCountToSend ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getReadyFileCountToSend error. " + t.toString());
			AHLOHAClient.sendException(1, 11, t);
			isExceptionErrorThrown = true;
			throw t;
		} finally {
			if (isExceptionErrorThrown == false && ret < 0) {
				AHLOHAClient.sendError(1, 11, ret);
			}
			commandManager.removeCommand(nativeCI);
		}
		return ret;
	}

	/**
	 * The same lookup as getEngineVersion, keyed by the rule name file v3mobilen.v3d.
	 */
	public String getSignatureVersion() {
		SDKCommandManager.CommandInfo libCI = commandManager.newCommand(6);
		String version;
		SDKLogger.normalLog(TAG, "getSignatureVersion start.");
		try {
			checkEngineState();
			Map<String, String> versionMap = EngineRegistry.getEngineVersMap(1);
			version = versionMap.get(RULE_NAME_FILE_NAME);
			SDKLogger.normalLog(TAG, "getSignatureVersion done, result: " + version);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "getSignatureVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(libCI);
		}
		return version;
	}

	@Override
	public Map<String,String> getVersionAll() {
		SDKCommandManager.CommandInfo libCI = commandManager.newCommand(5);
		Map<String, String> map;
		try {
			checkEngineState();
			map = EngineRegistry.getEngineVersMap(1);
		} catch(Throwable t){
			SDKLogger.normalLog(TAG, "getVersionAll error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(libCI);
		}
		return map;
	}

	/**
	 * Asks EngineRegistry whether the engine is outdated; a true answer is logged with code -400
	 * and a false one with 0.
	 */
	@Override
	public boolean isEnginePatchable() {
		SDKCommandLog commandLog = new SDKCommandLog(1, false, 20);
		commandLog.printStart();
		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(20);
		boolean ret = false;
		SDKLogger.normalLog(TAG, "isEnginePatchable start.");
		try {
			checkEngineState();
			ret = EngineRegistry.isEngineOutdated(1);
			SDKLogger.normalLog(TAG, "isEnginePatchable done, " + ret);
		} catch(Throwable t){
			SDKLogger.normalLog(TAG, "isEnginePatchable error. " + t.toString());
			commandLog.printThrowable(t);
			commandLog = null;
			throw t;
		} finally {
			commandManager.removeCommand(cmdInfo);
			if(commandLog != null) {
				if(ret == true) {
					commandLog.printDone(-400);
				} else {
					commandLog.printDone(0);
				}
			}
		}
		return ret;
	}

	/**
	 * Loads the native engine at ENGINE_PATH once. Returns 0 when it is already runnable or loads
	 * now, and throws IllegalStateException when it is not loadable. On an engine failure it
	 * clears the statics and restores the saved state, then throws PatchRequiredException for -401
	 * or returns -300 for any other negative code.
	 */
	@Override
	protected int load() throws PatchRequiredException {
		// Starts from the default state so the catch block has something to revert to even when
		// the throw comes before getState is read.
		int state = getDefaultState();
		SDKCommandManager.CommandInfo libCI = commandManager.newCommand(1);
		int ret = 0;
		SDKLogger.normalLog(TAG, "load start.");
		try {
			String logMsg;
			if(isRunnable()) {
				logMsg = "load already done.";
			} else if(isLoadable() == false){
				throw new IllegalStateException("AntiVirus is not loadable.");
			} else {
				state = getState();
				setState(66048);
				ret = ENGINE_MANAGER.loadEngine(ENGINE_PATH);
				if (ret < 0) {
					destroy();
					revertState(state);
					if(ret == -401){
						throw new PatchRequiredException("AntiVirus Engine Patch required.");
					}
					ret = -300;
				} else {
					ret = 0;
					setState(513);
					// Fills EngineRegistry, which the version getters and the API level queries
					// read.
					setEngineInfo();
				}
				logMsg = "load done. result: " + ret;
			}
			SDKLogger.normalLog(TAG, logMsg);
		} catch(Throwable t){
			SDKLogger.normalLog(TAG, "load error. " + t.toString());
			revertState(state);
			throw t;
		} finally {
			commandManager.removeCommand(libCI);
		}
		return ret;
	}

	/**
	 * Validates a list scan request and starts it on the shared ListScanAsyncTask. Returns 0 once
	 * started, -3 when the shared task is already initialized, and -26 for targets refused by
	 * storage or Uri rules. It throws for bad arguments, disabled features and a missing target
	 * path. Once started, bit 1 and cmdNativeInfo stay held until the task's observer reports
	 * done.
	 */
	public int scan(ListScanElement element, ListScanCallback callback) throws FileNotFoundException{
		final int sdkVer = Build.VERSION.SDK_INT;
		SDKCommandLog commandLog = new SDKCommandLog(1, false, 9);
		commandLog.printStart();
		int ret = -1;

		boolean flagCompleteComplete = false;

		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(33);
		final SDKCommandManager.CommandInfo cmdNativeInfo = commandManager.newCommandWithType(9, 2);
		SDKLogger.normalLog(TAG, "scan List start.");
		try {
			checkEngineState();
			// Refuses the scan while a cancel holds bit 2.
			checkTaskPending(2);
			checkSupportedAPILevel();

			if(element == null) {
				throw new IllegalArgumentException("Invalid SingleScanElement");
			}
			if(callback == null) {
				throw new IllegalArgumentException("Invalid SingleScanCallback");
			}

			// With MDTI_ONLY the element must ask for MDTI; it is switched to MDTI-only scanning
			// without malware scanning and may not target applications. With MDTI_SCAN_ON the
			// element is left as it is here. Reporting is enabled only when the element asks for
			// MDTI or threat permission detection is available, and sending is available as well.
			final int mdtiOption = getMdtiAllowedOption();
			if(mdtiOption != MDTI_SCAN_TYPE.MDTI_SCAN_OFF){
				if (mdtiOption == MDTI_SCAN_TYPE.MDTI_ONLY){
					if(!element.isMdtiScanOn()){
						throw new UnsupportedOperationException("Only Mobile Device Threat Info scan supported, mdti disabled");
					}
					element.setOptionThreatScan(MDTI_SCAN_TYPE.MDTI_ONLY);
					element.setScanMalware(false);

					if (element.getTargetAppScope() > TARGET_APPLICATION_SCOPE.NONE){
						throw new UnsupportedOperationException("Only Mobile Device Threat Info scan supported, invalid targetAppScope");
					}
				} else if (mdtiOption != MDTI_SCAN_TYPE.MDTI_SCAN_ON) {
					throw new IllegalStateException("illegal mdti option state");
				}

				if(element.isMdtiScanOn() || mmsvManager.getThreatPermissionDetectAvailability()) {
					if(mmsvManager.getThreatPermissionSendAvailability()) {
						SDKLogger.normalLog(TAG, "MDTI : On, MDTI Report : On");
						element.enableReport(true);
					} else {
						SDKLogger.normalLog(TAG, "MDTI : On, MDTI Report : Off");
					}
				}
			} else if (element.isMdtiScanOn()){
				throw new UnsupportedOperationException("Mobile Device Threat Info is not supported");
			}

			// Flag 1 off lets only scope MALWARE_ONLY (1) through; a scope of 3 is rejected.
			if(!operationManager.isFlagEnabled(1)
					&& element.getScanScope() > SCAN_SCOPE.MALWARE_ONLY) {
				throw new UnsupportedOperationException("PUA scan");
			}
			// Flag 2 off restricts targets: with MDTI on, only Download directory targets pass,
			// and without MDTI no directory or tree Uri target is accepted, which leaves
			// installed-application scans.
			if(!operationManager.isFlagEnabled(2)){
				if(mdtiOption != MDTI_SCAN_TYPE.MDTI_SCAN_OFF){
					if(isTargetDownload(element)){
						SDKLogger.normalLog(TAG, "enable MDTI scan Download Dir");
					} else if(element.getTargetDirectory() != null
							|| element.getTargetTreeUris() != null) {
						throw new UnsupportedOperationException("Only Download Dir is supported for scan mdti");
					}
				} else if(element.getTargetDirectory() != null
						|| element.getTargetTreeUris() != null){
					throw new UnsupportedOperationException("Only installed application scan is supported");
				}
			}
			if(!operationManager.isFlagEnabled(4)) {
				if(element.isRecursiveScanOn()) {
					throw new UnsupportedOperationException("R-Scan");
				}
			}
			if(!operationManager.isFlagEnabled(8)
					&& element.getCloudScanType() != AntiVirus.CLOUD_SCAN_TYPE.NONE) {
				throw new UnsupportedOperationException("Cloud scan");
			}

			// Path targets are refused with -26 on scoped storage; an empty path skips the
			// existence check.
			if(element.getTargetType() == TARGET_TYPE.TARGET_PATH){
				if(appliedScopedStorage) {
					SDKLogger.normalLog(TAG,"Scan Fail: Using path on Scoped Storage");
					ret = -26;
					return ret;
				}
				final String targetPath = element.getTargetDirectory();
				if(!SDKUtils.isEmptyString(targetPath)){
					File targetFile = new File(targetPath);
					if(!targetFile.exists()){
						throw new FileNotFoundException("Cannot found ["+targetPath+"]");
					}
				}
			}
			else if(element.getTargetType() == TARGET_TYPE.TARGET_URI){
				// Each tree Uri is checked and denied ones are collected under the lock for
				// getPermissionDeniedUris; any denial ends the call with -26 before the scan
				// starts, and a null Uri throws.
				if(sdkVer >= 29){ // on Android 10
					synchronized (uriPermLock) {
						permissionDeniedUris.clear();
						if(element.getTargetTreeUris() != null){
							Context ctx = element.getContext();
							for(Uri uri : element.getTargetTreeUris()) {
								if(uri == null){
									throw new IllegalArgumentException("Set uri is null");
								}
								final boolean result = SDKUtils.checkFileUriAccessPermission(ctx, uri);
								if(result == false) {
									SDKLogger.normalLog(TAG, "Scan Fail: uri permission denied: " + uri.toString());
									permissionDeniedUris.add(uri);
								}
							}
							if (permissionDeniedUris.size() > 0) {
								ret = -26;
								return ret;
							}
						}
					}
				} else {
					SDKLogger.normalLog(TAG, "SDK INT : " + sdkVer);
					ret = -26;
					return ret;
				}
			}

			// Operation control flags from mmsvManager are stamped onto the element just before
			// the task is built.
			element.setOperationFlag(mmsvManager.getAvOperationCtrlFlag());
			// initialize returns false while the shared task is still in use. The observer here
			// belongs to this scan and, in done, removes its commands and releases bit 1.
			boolean initScanTask = ListScanAsyncTask.initialize(element, callback, new ListScanTaskObserver() {
				private SDKCommandManager.CommandInfo commandInfo;

				public void prepare() {
					this.commandInfo = commandManager.newCommand(34);
				}

				public void send(ListScanResult result){}

				public void done(int ret) {
					SDKLogger.normalLog(TAG,"scan List done.");
					if (ret != 0) {
						AHLOHAClient.sendError(1, 9, ret);
					}
					commandManager.removeCommand(commandInfo);
					releaseTaskState(1);
					SDKCommandManager.deleteCommand(cmdNativeInfo);
				}
			});
			if(initScanTask == false) {
				ret = -3;
				SDKLogger.normalLog(TAG,"scan List error, busy.");
				return ret;
			}
			// executeOnExecutor exists only from API 11, so older levels fall back to plain
			// execute.
			if(sdkVer < 11) {
				ListScanAsyncTask.getInstance().execute();
			} else {
				ListScanAsyncTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			ret = 0;
			SDKLogger.normalLog(TAG,"ListScan started.");
			SDKLogger.normalLog(TAG,"ListScan element information: " + element.toString());
			// Bit 1 is set only after the task has been launched, and the observer's done releases
			// it.
			setTaskState(1);
		} catch (Throwable t){
			SDKLogger.normalLog(TAG,"scan List error. " + t.toString());
			commandLog.printThrowable(t);

			commandLog = null;

			AHLOHAClient.sendException(1, 9, t);
			flagCompleteComplete = true;
			throw t;
		} finally {
			// unless the scan has started, its observer will not be called
			if (flagCompleteComplete == false && ret != 0) {
				AHLOHAClient.sendError(1, 9, ret);
			}
			if(ret != 0) {
				commandManager.removeCommand(cmdNativeInfo);
				// -3 means another scan holds the shared task, so bit 1 is left alone.
				if(ret != -3) {
					releaseTaskState(1);
				}
			}
			commandManager.removeCommand(cmdInfo);
			if(commandLog != null) {
				commandLog.printDone(ret);
			}
		}
		return ret;
	}

	/**
	 * Validates a single-file scan and queues a SingleScanTask on pendingTaskThread. Returns 0
	 * once queued, -26 for refused storage or Uri targets, and -1 when clearPending does not
	 * return 1. It throws for bad arguments, MDTI-only mode, disabled features, a missing file or
	 * an unknown target type. Unlike the list scan it sets no state bit.
	 */
	public int scan(SingleScanElement element, SingleScanCallback callback) throws FileNotFoundException {
		SDKCommandLog commandLog = new SDKCommandLog(1, false, 8);
		commandLog.printStart();
		int ret = -1;
		final SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(30);
		SDKCommandManager.CommandInfo nativeCommandInfo = commandManager.newCommandWithType(8, 2);
		boolean flagCompleteComplete = false;
		SDKLogger.normalLog(TAG, "scan Single start.");
		try {
			checkEngineState();
			checkSupportedAPILevel();

			if(element == null) {
				throw new IllegalArgumentException("Invalid SingleScanElement");
			}

			if(callback == null) {
				throw new IllegalArgumentException("Invalid SingleScanCallback");
			}

			// In MDTI-only mode no single-file scan is accepted.
			if(getMdtiAllowedOption() == MDTI_SCAN_TYPE.MDTI_ONLY){
				throw new UnsupportedOperationException("Only MDTI scan supported");
			}

			if(!operationManager.isFlagEnabled(1)
					&& element.getScanScope() > SCAN_SCOPE.MALWARE_ONLY) {
				throw new UnsupportedOperationException("PUA scan");
			}
			// With flag 2 off only installed applications may be scanned.
			if(!operationManager.isFlagEnabled(2)){
				if (element.isInstalled() == false) {
					throw new UnsupportedOperationException("Only installed application scan is supported");
				}
			}
			if(!operationManager.isFlagEnabled(4)) {
				if(element.isRecursiveScanOn()) {
					throw new UnsupportedOperationException("R-Scan");
				}
			}
			if(!operationManager.isFlagEnabled(8)
					&& element.getCloudScanType() != CLOUD_SCAN_TYPE.NONE) {
				throw new UnsupportedOperationException("Cloud scan");
			}

			// The path must exist; a non-installed file given by path is refused with -26 on
			// scoped storage, while installed apps stay allowed.
			if(element.getTargetType() == TARGET_TYPE.TARGET_PATH) {
				final String targetPath = element.getTargetPath();
				File targetFile = new File(targetPath);
				if(!targetFile.exists()) {
					throw new FileNotFoundException("Cannot found ["+targetPath+"]");
				}
				if(element.isInstalled() == false && appliedScopedStorage) {
					SDKLogger.normalLog(TAG, "single scan fail: no permission on scoped storage: " + element.getTargetPath());
					ret = -26;
					return ret;
				}
			} else if(element.getTargetType() == TARGET_TYPE.TARGET_URI) {
				final int sdkVer = Build.VERSION.SDK_INT;
				if(sdkVer < 29) {
					SDKLogger.normalLog(TAG, "single scan fail: SDK INT : " + sdkVer);
					ret = -26;
					return ret;
				}
				if(element.isInstalled()) {
					SDKLogger.normalLog(TAG, "single scan fail: Should use path for installed app");
					ret = -26;
					return ret;
				} else {
					if(SDKUtils.checkFileUriAccessPermission(element.getContext()
							, element.getTargetUri()) == false) {
						SDKLogger.normalLog(TAG, "single scan fail: no permission: " + element.getTargetUri());
						ret = -26;
						return ret;
					}

					boolean openResult = element.openFd();
					if(openResult == false) {
						SDKLogger.normalLog(TAG, "single scan fail: open uri fail: " + element.getTargetUri());
						ret = -26;
						return ret;
					}
				}
			} else {
				throw new IllegalArgumentException("Invalid SingleScanElement target");
			}

			element.setOperationFlag(mmsvManager.getAvOperationCtrlFlag());
			// SingleScanTask takes over nativeCommandInfo and deletes it in done; a 1 from
			// clearPending means the task was accepted and is mapped to 0.
			ret = pendingTaskThread.clearPending(null, new SingleScanTask(element, callback, nativeCommandInfo), null);
			if(ret == 1) {
				ret = 0;
				SDKLogger.normalLog(TAG, "scan Single started.");
			} else {
				SDKLogger.normalLog(TAG, "scan Single failed. ret: " + ret);
				ret = -1;
			}
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "scan Single error. " + t.toString());
			commandLog.printThrowable(t);

			commandLog = null;

			AHLOHAClient.sendException(1, 8, t);
			flagCompleteComplete = true;
			throw t;
		} finally {
			// unless the scan has started, its callback will not be called
			if (flagCompleteComplete == false && ret != 0) {
				AHLOHAClient.sendError(1, 8, ret);
			}
			// nativeCommandInfo is removed here only when the task did not start, because the task
			// removes it otherwise.
			if(ret != 0) {
				commandManager.removeCommand(nativeCommandInfo);
			}
			commandManager.removeCommand(commandInfo);
			if(commandLog != null) {
				commandLog.printDone(ret);
			}
		}
		return ret;
	}

	/**
	 * Passes the sending properties to the engine; null is rejected, and a nonzero result is
	 * reported before it is returned.
	 */
	public int setAllowFileSending(SendingFileProperties sendingFileProperties) {
		SDKCommandManager.CommandInfo nativeCommandInfo = commandManager.newCommand(12);
		int ret = -1;
		boolean flagCompleteComplete = false;
		SDKLogger.normalLog(TAG, "setAllowFileSending start.");
		try {
			if(sendingFileProperties == null) {
				throw new IllegalArgumentException();
			}

			checkEngineState();
			ret = ENGINE_MANAGER.setAllowFileSending(sendingFileProperties);
			SDKLogger.normalLog(TAG, "setAllowFileSending ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setAllowFileSending error. " + t.toString());
			AHLOHAClient.sendException(1, 12, t);
			flagCompleteComplete = true;
			throw t;
		} finally {
			if (flagCompleteComplete == false && ret != 0) {
				AHLOHAClient.sendError(1, 12, ret);
			}
			commandManager.removeCommand(nativeCommandInfo);
		}
		return ret;
	}

	/**
	 * Runs no state check, unlike the public calls, so callers must make sure ENGINE_MANAGER is
	 * set.
	 */
	protected int setDebugOption() {
		return ENGINE_MANAGER.setDebugOption();
	}

	/**
	 * Reads all component versions from the engine into a TreeMap, sorted by name, and stores them
	 * in EngineRegistry under id 1 with the latest build counter for type 0. A negative engine
	 * result leaves the registry untouched.
	 */
	@Override
	protected void setEngineInfo(){
		TreeMap<String,String> map = new TreeMap<String, String>();
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(21);
		SDKLogger.normalLog(TAG, "setEngineInfo start.");
		try {
			checkEngineState();
			int ret = ENGINE_MANAGER.getVersionAll(map);
			if(ret < 0){
				SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ret);
				return;
			}
			EngineRegistry.setEngineVersMap(1, map,
					mmsvManager.getLatestBuildCounter(0));
			SDKLogger.normalLog(TAG, "setEngineInfo done.");
		} catch (Throwable t){
			SDKLogger.normalLog(TAG, "setEngineInfo error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}
	}

	/**
	 * Starts sending collected files on a new PendingTaskRunner, passing handler to the engine;
	 * bit 4 allows one send at a time, and a second call gets -3. taskSendFiles is created before
	 * the task starts so that stopSendingFiles can pass it to clearPending. done counts down its
	 * lock, clears it, removes nativeInfo, releases bit 4 and then calls observer.
	 */
	public int startSendingFiles(final Handler handler, final TaskObserver observer) {
		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(39);
		final SDKCommandManager.CommandInfo nativeInfo = commandManager.newCommandWithType(13, 2);
		SDKLogger.normalLog(TAG, "startSendingFiles start.");
		int ret = -1;
		boolean flagCompleteComplete = false;
		try {
			if(observer == null) {
				throw new IllegalArgumentException("TaskObserver cannot be null.");
			}

			checkEngineState();

			if(setTaskState(4) == false){
				SDKLogger.normalLog(TAG, "startSendingFiles busy error.");
				ret = -3;
				return ret;
			}
			taskSendFiles = new LockedPendingTask();
			PendingTaskRunner.TaskCallback callback = new PendingTaskRunner.TaskCallback() {
				public int execute() {
					SDKCommandManager.CommandInfo info = commandManager.newCommand(40);
					int internalRet = ENGINE_MANAGER.sendFiles(getBaseContext(), handler);
					commandManager.removeCommand(info);
					return internalRet;
				}

				public void done(int ret) {
					SDKLogger.normalLog(TAG, "startSendingFiles done, ret: " + ret);
					// The countdown comes before the field is cleared, so whatever holds the lock
					// is released even though taskSendFiles then becomes null.
					taskSendFiles.getLock().countDown();
					taskSendFiles = null;
					commandManager.removeCommand(nativeInfo);
					releaseTaskState(4);
					observer.done(ret);
				}
			};
			ret = new PendingTaskRunner().clearPending(null, callback, null);
			SDKLogger.normalLog(TAG, "startSendingFiles started, ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "startSendingFiles error. " + t.toString());
			AHLOHAClient.sendException(1, 13, t);
			flagCompleteComplete = true;
			throw t;
		} finally {
			// unless the task is in progress, its callback will not be called
			if (flagCompleteComplete == false && ret != 1) {
				AHLOHAClient.sendError(1, 13, ret);
			}
			if(ret != 1) {
				commandManager.removeCommand(nativeInfo);
				if(ret != -3) {
					releaseTaskState(4);
				}
			}
			commandManager.removeCommand(cmdInfo);
		}
		return ret;
	}

	/**
	 * Stops file sending through a new PendingTaskRunner, guarded by bit 8, and passes the current
	 * taskSendFiles to clearPending; it is null when no send is in flight. done reports a nonzero
	 * result, removes nativeInfo, releases bit 8 and calls observer.
	 */
	public int stopSendingFiles(final TaskObserver observer) {
		SDKCommandManager.CommandInfo cmdInfo = commandManager.newCommand(42);
		final SDKCommandManager.CommandInfo nativeInfo = commandManager.newCommandWithType(14, 2);
		SDKLogger.normalLog(TAG, "stopSendingFiles start.");
		int ret = -1;
		boolean flagCompleteComplete = false;
		try {
			if(observer == null) {
				throw new IllegalArgumentException("TaskObserver cannot be null.");
			}

			checkEngineState();

			if(setTaskState(8) == false){
				SDKLogger.normalLog(TAG, "stopSendingFiles busy error.");
				ret = -3;
				return ret;
			}
			PendingTaskRunner.TaskCallback callback = new PendingTaskRunner.TaskCallback() {
				public int execute() {
					SDKCommandManager.CommandInfo info = commandManager.newCommand(43);
					int ret = ENGINE_MANAGER.stopSendingFiles();
					commandManager.removeCommand(info);
					return ret;
				}

				public void done(int ret) {
					SDKLogger.normalLog(TAG, "stopSendingFiles done, ret: " + ret);
					if (ret != 0) {
						AHLOHAClient.sendError(1, 14, ret);
					}
					commandManager.removeCommand(nativeInfo);
					releaseTaskState(8);
					observer.done(ret);
				}
			};

			ret = new PendingTaskRunner().clearPending(null, callback, taskSendFiles);
			SDKLogger.normalLog(TAG, "stopSendingFiles started, ret: " + ret);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "stopSendingFiles error. " + t.toString());
			AHLOHAClient.sendException(1, 14, t);
			flagCompleteComplete = true;
			throw t;
		} finally {
			// unless the task is in progress, its callback will not be called
			if (flagCompleteComplete == false && ret != 1) {
				AHLOHAClient.sendError(1, 14, ret);
			}
			if(ret != 1) {
				commandManager.removeCommand(nativeInfo);
				if(ret != -3) {
					releaseTaskState(8);
				}
			}
			commandManager.removeCommand(cmdInfo);
		}
		return ret;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Stops the engine and tears down the singleton. When already unloaded it sets the state,
	 * clears the singleton and returns 0. While hasState(66560) holds, which is the state this
	 * method sets during its own unload, it returns -3. Otherwise it cancels list scans and file
	 * sending, destroys the StorageAccessManager on API 29 and above, and unloads the engine.
	 * Success clears the statics and returns 0; failure restores the saved state and returns -301.
	 */
	@Override
	protected int unload() {
		int state = getDefaultState();
		SDKCommandLog commandLog = new SDKCommandLog(1, false, 2);
		SDKCommandManager.CommandInfo libCI = commandManager.newCommand(2);
		int ret = -1;
		SDKLogger.normalLog(TAG, "unload start.");
		try	{
			String logMsg;
			if(isAlreadyUnloaded()) {
				ret = 0;
				setState(1025);
				ANTIVIRUS_CONTEXT = null;
				logMsg = "unload already done.";
			} else if(hasState(66560)) {
				ret = -3;
				logMsg = "unload busy error.";
			} else {
				state = getState();
				setState(66560);

				// Running tasks are stopped before the engine is unloaded; their return codes are
				// not checked.
				ENGINE_MANAGER.cancelScanList();
				ENGINE_MANAGER.stopSendingFiles();
				if (Build.VERSION.SDK_INT >= 29) {
					StorageAccessManager accessManager = StorageAccessManager.getInstance();
					if (accessManager != null) {
						accessManager.destroy();
					}
				}

				ret = ENGINE_MANAGER.unloadEngine();
				if (ret < 0) {
					revertState(state);
					ret = -301;
				} else {
					destroy();
					setState(1025);
					ret = 0;
				}
				logMsg = "unload done. result: " + ret;
			}
			SDKLogger.normalLog(TAG, logMsg);
		} catch(Throwable t) {
			SDKLogger.normalLog(TAG, "unload error. " + t.toString());
			commandLog.printThrowable(t);
			commandLog = null;
			revertState(state);
			throw t;
		} finally {
			commandManager.removeCommand(libCI);
			if(commandLog != null) {
				commandLog.printDone(ret);
			}
		}
		return ret;
	}
}
