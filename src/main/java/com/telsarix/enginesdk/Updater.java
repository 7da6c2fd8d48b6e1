/*
 * Prepares the updater native library and the SUarez engine files in app storage, loads them
 * through a shared EngineManagerWrapper, and offers license authentication and engine updates that
 * run asynchronously as WorkObjects in a WorkManager. setContext must run first: it builds the
 * single instance, whose constructor copies the library and code.prod, unpacks the SUarez
 * archives, backs up their configuration files and prepares the command and dump directories.
 * setContext then verifies the files, calls load and checks the base and add-on licenses. The
 * static fields INSTANCE, MANAGER and the working paths are shared state that the constructor sets
 * and that unload or destroy clear. Most engine-facing methods register a numbered command with
 * SDKCommandManager for their duration, call checkEngineState, and report failures through
 * AHLOHAClient.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;

import com.telsarix.enginesdk.exception.PatchRequiredException;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;
import com.telsarix.enginesdk.up.AuthCallback;
import com.telsarix.enginesdk.up.AuthElement;
import com.telsarix.enginesdk.up.AuthResult;
import com.telsarix.enginesdk.up.EngineManagerWrapper;
import com.telsarix.enginesdk.up.UpdateAsyncTask;
import com.telsarix.enginesdk.up.UpdateCallback;
import com.telsarix.enginesdk.up.UpdateElement;
import com.telsarix.enginesdk.up.UpdateResult;
import com.telsarix.enginesdk.up.UpdateTaskObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * This class provides methods for update and engine control using the update engine library.
 */
public class Updater extends SDKContext {

	/**
	 * This class defines available Network option for update.
	 */
	public static class NETWORK_OPTION {

		/**
		 * This value is used when the network type is not Mobile or Wi-Fi.
		 */
		public static final int TYPE_OTHERS = -1;

		/**
		 * This option can be leaded to update using mobile and Wi-Fi network.
		 */
		public static final int OPT_MOBILE_OR_WIFI = 0;

		/**
		 * This option can be leaded to update using Wi-Fi network.
		 */
		public static final int OPT_WIFI = 1;
	}

	/**
	 * Step codes for the phases of an update, numbered 1 to 3 in the order authentication,
	 * download and file change.
	 */
	public static class UPDATE_STEP {

		/**
		 * This callback is called when performing an authentication for update.
		 */
		public static final int AUTHENTICATION = 1;

		/**
		 * This callback is called when files are being downloaded.
		 */
		public static final int FILE_DOWNLOAD = 2;

		/**
		 * This callback is called when the files are being updated(changed).
		 */
		public static final int FILE_CHANGE = 3;
	}

	/**
	 * Result codes of license authentication; AUTH_FAILED is also the value that the AuthResult in
	 * authenticate holds before the engine call.
	 */
	public static class AUTHENTICATION_RESULT {

		/**
		 * This value indicates and parameter error.
		 */
		public static final int AUTH_PARAM_ERROR = -1;

		/**
		 * This value indicates the authentication is failed.
		 */
		public static final int AUTH_FAILED = 2;

		/**
		 * This value indicates that the conditions for the use of the engine is satisfied.
		 */
		public static final int AUTH_NORMAL_LICENSE = 52;

		/**
		 * This value indicates that the updater is used as an unregistered license.
		 */
		public static final int AUTH_UNREGISTERED_LICENSE = 51;

		/**
		 * This value indicates that will run out in 30 days before expiration or run out of service.
		 */
		public static final int AUTH_LEFT_A_LITTLE = 53;

		/**
		 * This value indicates that the number of devices have been registered and can't be registered additionally.
		 */
		public static final int AUTH_REGISTER_EXCEEDED = 81;

		/**
		 * This value indicates that the license usage has expired with 30 days of service to make use the SUarez(only).
		 */
		public static final int AUTH_EXPIRED_AND_TERM_OF_SERVICE_30_DAYS = 54;

		/**
		 * This value indicates that the license usage has expired with out of service.
		 */
		public static final int AUTH_EXPIRED_COMPLETELY = 55;

		/**
		 * This value indicates that the device information has been deleted.
		 */
		public static final int AUTH_REGISTER_DELETED = 82;
	}

	/**
	 * Selects whether serial information is encoded: NONE is 0 and ENCODING is 1.
	 */
	public static class SERIAL_ENCODING {

		/**
		 * This option indicates do not use the encoding algorithm of serial information.
		 */
		public static final int NONE = 0;

		/**
		 * This option indicates to use the encoding algorithm of serial information.
		 */
		public static final int ENCODING = 1;
	}

	public static class UPDATE_SERVER {

		/**
		 * For testing.
		 */
		public static final int CUSTOM_SERVER = 0;

		/**
		 * Always use this server.
		 */
		public static final int DEFUALT_SERVER = 1;
	}

	/**
	 * Serves as the log tag of every message here and as the module name that getModuleName
	 * returns.
	 */
	private static final String TAG = "UP";
	/**
	 * Relative path under external storage; getSuarezLogPathInSdcard appends the package name and
	 * "log/" to it.
	 */
	private static final String SDCARD_INTERNAL_PATH_OF_SUAREZ = "TelsaRix/SUarez/";

	/**
	 * update compares the connected network type against this value and returns -19 when they are
	 * equal.
	 */
	static int NETWORK_NOT_CONNECTED = -1;
	/**
	 * Counts crash reports submitted by sendSuarezCrashFile across the process; it is capped at 5
	 * and never reset in this class.
	 */
	private static int SUAREZ_CRASH_FILE_SEND_NUM = 0;

	/**
	 * Volatile so that the double-checked locking in setContext sees a fully built instance. It is
	 * cleared by destroy, handleInvalidLicense, a failed load and unload.
	 */
	private static volatile Updater INSTANCE = null;

	/**
	 * Initialized in setContext with the engine's operation flag; updateAddOnOperationFlag later
	 * enables or disables single flags on it.
	 */
	private static SDKOperationManager operationManager = SDKOperationManager.getInstance();

	/**
	 * Every engine call goes through this wrapper. The constructor creates it, and destroy or a
	 * successful unload sets it back to null.
	 */
	private static EngineManagerWrapper MANAGER = null;

	/**
	 * Directory in which sendErrorOnetime keeps one marker file per error that was already
	 * reported.
	 */
	private static String ERROR_HISTORY_DIR_PATH;

	/**
	 * Path of the working libupdater.so that load passes to loadUpdater; the underscore path below
	 * is the copy it is refreshed from.
	 */
	private static String UPDATER_PATH;
	private static String UPDATER_PATH_UNDERSCORE;

	/**
	 * Both directories sit under the app's files directory; WORKING_DIR_OF_TELSARIX is handed to
	 * initUpdater and the SUarez archives are unpacked into WORKING_DIR_OF_SUAREZ.
	 */
	private static String WORKING_DIR_OF_TELSARIX;
	private static String WORKING_DIR_OF_SUAREZ;

	/**
	 * Recreated empty on every construction; makeSuarezCrashFile expects exactly one command file
	 * here.
	 */
	private static String WORKING_DIR_OF_SUAREZ_CMD;
	/**
	 * Receives the logcat dump that makeCrashFile writes; the CrashReporter is built over this
	 * same directory.
	 */
	private static String WORKING_DIR_OF_SUAREZ_DUMP;

	/**
	 * Holds a copy of SUAREZ_CONF_FILES inside the SUarez working directory; cancel restores from
	 * it.
	 */
	private static String WORKING_DIR_OF_SUAREZ_BU;

	private TdsManager tdsManager;
	private MMSVManager mmsvManager;

	private SDKCommandManager commandManager;

	/**
	 * Non-null while an update work is registered, which makes further update calls return -3. The
	 * work's done, or its successful cancel, clears it.
	 */
	private WorkObject updateObject = null;

	private Context context;

	private WorkManager workManager;

	private CrashReporter suarezCrashClient;

	/**
	 * The update work's cancel reads this flag to decide whether to print a command log;
	 * cancel(boolean) changes it only for the duration of one call.
	 */
	private boolean cmdLogLoggable = true;

	/**
	 * The packed asset name, and the two file names it is copied to in the engine working
	 * directory: first the underscore copy, then the loaded library.
	 */
	static final String PACKED_LIB_NAME = "libupdater_";
	static final String LIB_NAME = "libupdater.so";
	static final String LIB_NAME_UNDERSCORE = "libupdater_.so";
	static final String CODE_PROD_NAME = "code.prod";
	static final String MODULE_DIR = "up";
	static final String NATIVE_MODULE_DIR = "upn";
	static final String SUAREZ_DUMP_DIR = "suarez";
	static final String SUAREZ_CMD_DIR = "suarezn";


	static final String SUAREZ = "SUarez";
	static final String SUAREZ_CONF = "SUarezConf";

	/**
	 * Paths relative to the SUarez working directory; backUpSuarezConf copies exactly these in
	 * both directions.
	 */
	static final String SUAREZ_CONF_FILES[] = {
		"conf/bldinfo.ini",
		"share/section.ini",
		"share/ds.svr",
		"share/ds.svr.ahc"};

	static final String SUAREZ_CONF_BACK_UP_DIR = "suarezConfBackUp";

	/**
	 * Asset paths built with File.separator; with '/' the SUarez asset becomes
	 * "telsarix/engine/SUarez" and code.prod becomes "telsarix/engine/code.prod".
	 */
	static final String ASSET_INTERNAL_PATH_OF_TELSARIX = "telsarix" + File.separator;
	static final String ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE = ASSET_INTERNAL_PATH_OF_TELSARIX + "engine" + File.separator;
	static final String ASSET_INTERNAL_PATH_OF_SUAREZ = ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + SUAREZ;
	static final String ASSET_INTERNAL_PATH_OF_SUAREZ_CONF = ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + SUAREZ_CONF;
	static final String ASSET_INTERNAL_PATH_OF_CODE_PROD = ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + CODE_PROD_NAME;

	/**
	 * SUarez subdirectories named relative to the working root, returned as is by
	 * getExclusionsFromReports.
	 */
	static final String[] REPORT_EXCLUSION_DIRS = {
		SUAREZ + File.separator + "tools",
		SUAREZ + File.separator + "down",
		SUAREZ + File.separator + "update",
		SUAREZ + File.separator + "backup"
		};

	/**
	 * Set by setContext before the instance exists; update passes it to UpdateAsyncTask and to the
	 * once-only expiry report.
	 */
	private static String BASE_LICENSE;
	/**
	 * Only checked by setContext when setAddOnLicense ran before it; unload resets it to null.
	 */
	private static String[] ADDON_LICENSES;

	/**
	 * If you want to start the update, you can use this method to get the object of Updater class.
	 *
	 * @return the initialized Updater
	 */
	static Updater getInstance() {
		// Returns null until setContext succeeds, and again after unload, destroy or a rejected
		// license.
		return INSTANCE;
	}

	protected static String getCommandHistoryPath(Context context) {
		// For example, "<command log directory>/up"; the native variant below ends in "/upn"
		// instead.
		return getCommnandLogDirectory(context) + File.separator + MODULE_DIR;
	}

	protected static String getCommandHistoryNativePath(Context context) {
		return getCommnandLogDirectory(context) + File.separator + NATIVE_MODULE_DIR;
	}

	/**
	 * The debug log subdirectory for this module, for example "<debug log directory>/up".
	 */
	protected static String getDebugLogPath(Context context) {
		return getDebugLogDirectory(context) + File.separator + MODULE_DIR;
	}

	/**
	 * If you want to get the directory path of suarez's logs, you can use this method.
	 *
	 * @return return the suarez's log path.
	 */
	protected static String getSuarezLogPathInSdcard(Context context) {
		// For example, "<external storage>/TelsaRix/SUarez/<package name>/log/", always ending with
		// a separator.
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(Environment.getExternalStorageDirectory().getPath());
		stringBuilder.append(File.separator);
		stringBuilder.append(SDCARD_INTERNAL_PATH_OF_SUAREZ);
		stringBuilder.append(context.getPackageName());
		stringBuilder.append(File.separator);
		stringBuilder.append("log/");

		return stringBuilder.toString();
	}

	/**
	 * Returns the static array itself, not a copy.
	 */
	static protected String[] getExclusionsFromReports() {
		return REPORT_EXCLUSION_DIRS;
	}

	@Override
	protected String getCommandHistoryPath() {
		// The instance overrides resolve the same paths as the static helpers, using the base
		// context.
		return getCommandHistoryPath(getBaseContext());
	}

	@Override
	protected String getCommandHistoryNativePath() {
		return getCommandHistoryNativePath(getBaseContext());
	}

	/**
	 * This method must be called to use the update engine. If you do not want more use of update engine, call the
	 * {@link Updater#unload()}.
	 * <p>
	 * The caller must handle exceptions properly.
	 *
	 * @throws SDKVerify.IntegrityException
	 * 		- if the integrity check of the updater files has failed.
	 * @throws InstantiationException
	 * 		- if the update engine could not be loaded.
	 * @throws IOException
	 * 		- If an I/O error occurs.(e.g. setting working directory, engine file copy, etc...)
	 * @throws IllegalArgumentException
	 * 		- if the license is empty or invalid.
	 * @throws PatchRequiredException
	 * 		- It can not use the update engine with installed code.prod & update engine. Code.prod and update engine
	 * 		must be same version to use the update engine.
	 * @throws JSONException
	 * 		- Exception when parsing JSON-formatted data.
	 */
	protected static void setContext(Context context, String baseLicense)
		throws SDKVerify.IntegrityException, PatchRequiredException, IOException, InstantiationException, JSONException {

		// Checked before anything is stored, so an empty license leaves both BASE_LICENSE and
		// INSTANCE as they were.
		if (SDKUtils.isEmptyString(baseLicense)) {
			throw new IllegalArgumentException("License cannot be empty.");
		}

		// Stored even when an instance already exists, so a later call replaces the license that
		// update sends without checking it against the engine again.
		BASE_LICENSE = baseLicense;

		// Double-checked locking: only the first caller that finds INSTANCE null builds, verifies
		// and loads the engine; the others return at once.
		if(INSTANCE == null) {
			synchronized(Updater.class) {
				if(INSTANCE == null) {
					// Command 0 covers the whole initialization; the finally block removes it
					// whether the setup succeeds or throws.
					SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createCommand(0,
						getCommandHistoryPath(context));

					try {
						// If the constructor throws, INSTANCE stays null and the exception leaves
						// setContext after the finally block.
						INSTANCE = new Updater(context);

						SDKVerify sdkVerify = new SDKVerify();

						// The check runs after the constructor has copied and unpacked the files.
						// On failure, destroy clears INSTANCE and MANAGER before the exception is
						// thrown.
						if (!sdkVerify.verifyFiles(SDKVerify.GET_UP_ENGINE_FILES)) {
							// updater integrity check has failed
							destroy();
							throw new SDKVerify.IntegrityException("updater integrity check has failed.");
						}

						// load returns 0 on success and -300 on a failure that does not throw, so
						// any negative value drops the instance and ends in
						// InstantiationException.
						if(INSTANCE.load() >= 0) {
							int checkResult = INSTANCE.checkLicenseValidity(baseLicense, context.getPackageName());
							SDKLogger.normalLog(TAG, "checkLicenseValidity result: " + checkResult);
							// A negative result makes handleInvalidLicense unload the engine and
							// throw, so no code after it runs for a rejected license.
							if (checkResult < 0) {
								handleInvalidLicense(checkResult);
							}

							if (ADDON_LICENSES != null) {
								checkResult = INSTANCE.checkAddOnLicensesValidity(ADDON_LICENSES, context.getPackageName());
								SDKLogger.normalLog(TAG, "checkAddOnLicensesValidity result: " + checkResult);
								if (checkResult < 0) {
									handleInvalidLicense(checkResult);
								}
							}

							// The operation flag is read only after both license checks pass, and
							// operationManager is initialized with it.
							int operation = MANAGER.getOperationFlag();
							operationManager.initialize(context, operation);
							SDKLogger.normalLog(TAG, "operationFlag: 0x" + Integer.toHexString(operation).toUpperCase());
						}
						else {
							INSTANCE = null;
							throw new InstantiationException("Failed to load Updater.");
						}
					}
					finally
					{
						SDKCommandManager.deleteCommand(commandInfo);
					}
				}
			}
		}
 	}

	static void destroy() {
		// Clears both singletons without calling unload on the engine.
		INSTANCE = null;
		MANAGER = null;
	}

	private static void sendErrorOnetime(int funcID, int errorVal, String licWebID, String dateString) {
		// Builds an ERROR report for module 3 and sends it only when no marker file yet exists for
		// this error code, license and day, and creating that marker succeeds. The same error for
		// the same license and day is therefore reported once.
		AHLOHAReport.Builder reportBuilder = new AHLOHAReport.Builder();
		reportBuilder.setFaultType(AHLOHAReport.FaultType.ERROR);
		reportBuilder.setModuleID(3);
		reportBuilder.setFuncID(funcID);
		reportBuilder.setErrID(errorVal);

		reportBuilder.setErrMsg(licWebID);
		AHLOHAReport report = reportBuilder.build();

		// The day comes from makeDateStringFromToday(remainDays), that is today plus a negative
		// remainDays. If remainDays falls by one each day, -3 today and -4 tomorrow give the same
		// day, so the key does not change.
		if(!AHLOHAClient.existsErrCodeFile(ERROR_HISTORY_DIR_PATH, report.getErrCode(), licWebID, dateString)) {
			boolean result = AHLOHAClient.createErrCodeFile(ERROR_HISTORY_DIR_PATH, report.getErrCode(), licWebID, dateString);
			if(result) {
				AHLOHAClient.sendAHLOHAReport(report);
			}
		}
	}

	private static void sendSUarezUnknownErr(int funcID, int errorVal, int suarezRet) {
		AHLOHAReport.Builder reportBuilder = new AHLOHAReport.Builder();
		reportBuilder.setFaultType(AHLOHAReport.FaultType.ERROR);
		reportBuilder.setModuleID(3);
		reportBuilder.setFuncID(funcID);
		reportBuilder.setErrID(errorVal);

		// The message carries the raw SUarez code; for example, suarezRet -5 gives "SZ-5". Unlike
		// sendErrorOnetime, this report is sent on every call.
		String errorMsg = "SZ" + suarezRet;
		reportBuilder.setErrMsg(errorMsg);

		AHLOHAClient.sendAHLOHAReport(reportBuilder.build());
	}

	private static void handleInvalidLicense(int errorID) throws PatchRequiredException, IOException {
		// The engine is unloaded and the instance cleared before the code is mapped, and every
		// branch throws. The three listed codes give IllegalArgumentException, -401 gives
		// PatchRequiredException, and any other code gives an IOException that carries the code.
		INSTANCE.unload();
		INSTANCE = null;
		if (errorID == -1011) {
			throw new IllegalArgumentException("Invalid license number.");
		} else if (errorID == -1000) {
			throw new IllegalArgumentException("Invalid license number or package name.");
		} else if (errorID == -1012) {
			throw new IllegalArgumentException("Invalid code.prod file.");
		} else if (errorID == -401) {
			throw new PatchRequiredException("Invalid code.prod version. Updater Patch required.");
		} else{
			throw new IOException("Failed checkLicenseValidity(error: " + errorID + ").");
		}
	}

	private Updater(Context context) throws IOException, JSONException {

		// The wrapper is created first because all later engine calls and paths depend on it; if a
		// later step throws, MANAGER keeps this wrapper while INSTANCE stays null.
		super(context);

		this.context = context;

		MANAGER = new EngineManagerWrapper(this);

		String abi = EngineManagerWrapper.getCurrentABI();

		UPDATER_PATH = context.getFilesDir() + SDKContext.WORKING_DIR_OF_ENGINE + LIB_NAME;
		UPDATER_PATH_UNDERSCORE = context.getFilesDir() + SDKContext.WORKING_DIR_OF_ENGINE + LIB_NAME_UNDERSCORE;
		ERROR_HISTORY_DIR_PATH = getErrorHistoryDirectory(context) + MODULE_DIR;

		WORKING_DIR_OF_TELSARIX = context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_TELSARIX;

		WORKING_DIR_OF_SUAREZ = context.getFilesDir() + File.separator + ASSET_INTERNAL_PATH_OF_SUAREZ;
		WORKING_DIR_OF_SUAREZ_CMD = context.getFilesDir() + SDKContext.WORKING_DIR_OF_ENGINE + "cmd/" + SUAREZ_CMD_DIR;
		WORKING_DIR_OF_SUAREZ_DUMP = context.getFilesDir() + SDKContext.WORKING_DIR_OF_ENGINE + "log/" + SUAREZ_DUMP_DIR + File.separator;

		WORKING_DIR_OF_SUAREZ_BU = WORKING_DIR_OF_SUAREZ + File.separator + SUAREZ_CONF_BACK_UP_DIR;

		File updaterUnderScoreFile = new File(UPDATER_PATH_UNDERSCORE);
		File updaterFile = new File(UPDATER_PATH);

		// initialize receives this asset-to-file map. copyFileFromUnderscore then requires the
		// underscore file to exist and throws IOException otherwise.
		HashMap<String, String> filesMap = new HashMap<String, String>();
		// Maps the ABI-specific packed library asset to the underscore file name. For abi
		// "arm64-v8a" the asset is "telsarix/engine/arm64-v8a/libupdater_".
		filesMap.put("telsarix/engine/" + abi + File.separator + PACKED_LIB_NAME, LIB_NAME_UNDERSCORE);

		initialize(filesMap);

		// The working library is refreshed from the underscore copy only when its timestamp or
		// size differs.
		copyFileFromUnderscore(updaterUnderScoreFile, updaterFile);
		copyCodeProd();

		// The ABI-specific SUarez archive is unpacked first and the shared configuration archive
		// second, both into the same working directory.
		setupSuarez(WORKING_DIR_OF_SUAREZ, ASSET_INTERNAL_PATH_OF_TELSARIX_ENGINE + abi + File.separator + SUAREZ);
		setupSuarez(WORKING_DIR_OF_SUAREZ, ASSET_INTERNAL_PATH_OF_SUAREZ_CONF);

		// The backup is taken after both archives are unpacked, so it holds the configuration that
		// was just installed.
		backUpSuarezConf(WORKING_DIR_OF_SUAREZ, WORKING_DIR_OF_SUAREZ_BU);

		createSuarezCmdAndDumpDir();

		// The command manager, the MMSV and TDS managers, the crash reporter and the work manager
		// are created only after all files are in place.
		commandManager = new SDKCommandManager(this);
		mmsvManager = MMSVManager.getInstance();
		tdsManager = TdsManager.getInstance();
		suarezCrashClient = new CrashReporter(WORKING_DIR_OF_SUAREZ_DUMP, context);

		workManager = new WorkManager();

		setState(257);
	}

	private void backUpSuarezConf(String from, String to) {
		// Copies SUAREZ_CONF_FILES from one root to another. The backup call and the restore in
		// cancel swap the roots. Source files that are missing are skipped.
		FileInputStream in = null;
		FileOutputStream out = null;
		File backUpDir = null;

		boolean backUpConf = true;

		try {
			byte[] buff = new byte[1024];
			int read = 0;
			long completedFileSize = 0;
			long fileTotalSize = 0;
			long lastModifiedTime = 0;
			long dstModifiedTime = 0;

			backUpDir = new File(to);

			// The target root is created before the loop because each file's own parent check does
			// not cover it.
			if (!backUpDir.exists()) {
				if(!backUpDir.mkdirs()) {
					throw new IOException("Failed mkdirs(" + to + ")");
				}
			}

			for (String file : SUAREZ_CONF_FILES) {
				String fromPath = from+File.separator+file;
				String toPath = to+File.separator+file;

				File fromFile = new File(fromPath);
				File toFile = new File(toPath);

				if (!fromFile.exists()) {
					continue;
				}

				fileTotalSize = fromFile.length();
				completedFileSize = toFile.length();

				lastModifiedTime = fromFile.lastModified();

				dstModifiedTime = toFile.lastModified();

				// Skips files already copied. For example, a 2048-byte source and a 2048-byte
				// target with equal modification times are left alone.
				if(toFile.exists() && (fileTotalSize == completedFileSize) && (lastModifiedTime == dstModifiedTime)) {
					continue;
				}

				if (!toFile.getParentFile().exists()) {
					if(!toFile.getParentFile().mkdirs()) {
						throw new IOException("Failed mkdirs(" + toPath + ")");
					}
				}

				in = new FileInputStream(fromFile);
				// in and out are opened only for a file that needs copying.
				out = new FileOutputStream(toFile);
				completedFileSize = 0;

				while ((read = in.read(buff)) != -1) {
					out.write(buff, 0, read);
					completedFileSize += read;
				}

				// Comparing the bytes written with the source length catches a short copy.
				if (fileTotalSize != completedFileSize) {
					throw new IOException("Failed to copy file("+ toPath + ")");
				}

				// Copying the source's modification time makes the skip test above match on the
				// next call.
				if (!toFile.setLastModified(lastModifiedTime)) {
					throw new IOException("Failed to set modified time("+toPath+")");
				}

				// The streams are closed and set to null after each file, so the finally block
				// does not close them again.
				SDKUtils.close(in);
				in = null;

				SDKUtils.close(out);
				out = null;
			}
		}
		catch(Exception e) {
			// Failures are swallowed. The finally block then deletes every target file of the
			// list, including those copied in this call, so no mixed set is left. During a
			// restore, the target is the SUarez working directory.
			backUpConf = false;
			e.printStackTrace();
		}
		finally {
			SDKUtils.close(in);
			SDKUtils.close(out);

			if (backUpConf == false) {
				for (String file : SUAREZ_CONF_FILES) {
					File confFile = new File(to+File.separator+file);

					if(confFile.exists()) {
						SDKUtils.delete(confFile);
					}
				}
			}
		}
	}

	private int checkAddOnLicensesValidity(final String[] addOnLicenses, String packageName) {
		// checkEngineState throws before the engine is reached when the Updater is not usable.
		checkEngineState();
		int result = MANAGER.checkAddOnLicensesValidity(addOnLicenses, packageName);
		return result;
	}

	private void checkEngineState() {
		// Throws instead of returning a code, so each caller fails before any engine call when the
		// instance is gone or the state is locked or not runnable. The message shows the state in
		// hex.
		if (INSTANCE == null) {
			throw new IllegalStateException("Updater was not initialized.");
		}

		if (isLocked() || !isRunnable()) {
			throw new IllegalStateException("Updater Context is not workRunnable. " + "state: " + Integer.toHexString(getState()));
		}
	}

	private int checkLicenseValidity(final String baseLicense, String packageName) {
		checkEngineState();

		int result = MANAGER.checkLicenseValidity(baseLicense, packageName);

		return result;
	}

	private void copyCodeProd() throws IOException {
		// The copy's IllegalArgumentException is rethrown as IOException, so it fits the
		// exceptions that setContext declares.
		String codeProdPath = context.getFilesDir() + SDKContext.WORKING_DIR_OF_ENGINE + CODE_PROD_NAME;
		try {
			SDKUtils.copyFromAsset(context, ASSET_INTERNAL_PATH_OF_CODE_PROD, codeProdPath, 0);
		} catch (IllegalArgumentException exception) {
			throw new IOException("code.prod file copy failed");
		}
	}

	private void copyFileFromUnderscore(File underscoreFile, File destFile) throws IOException {
		// Copies the underscore library to its working name unless the target already matches it
		// in timestamp and size. The source's timestamp is then stamped on the target so the next
		// start can skip the copy.
		boolean removeDstFile = false;

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			if (underscoreFile.exists()) {
				long lastModifiedTime = underscoreFile.lastModified();

				if (destFile.exists() && destFile.lastModified() == lastModifiedTime && destFile.length() == underscoreFile.length()) {
					return;
				}

				in = new FileInputStream(underscoreFile);
				out = new FileOutputStream(destFile);

				if(!SDKUtils.copyStream(in, out)) {
					throw new IOException("Failed to copy file");
				}

				if(!destFile.setLastModified(lastModifiedTime)) {
					throw new IOException("Failed to set modified time");
				}
			}
			else {
				throw new IOException("Underscore file is not exists");
			}
		} catch (IOException e) {
			// Any IOException, including a missing underscore file, marks the target for deletion
			// and is rethrown. The finally block closes both streams before deleting.
			removeDstFile = true;
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}

			if(removeDstFile) {
				if(destFile.exists()) {
					SDKUtils.delete(destFile);
				}
			}
		}
	}

	private void createSuarezCmdAndDumpDir() {
		try {
			// The command directory is deleted and recreated on every construction, so no stale
			// command file reaches makeSuarezCrashFile. The dump directory is kept. mkdir creates
			// one level only, and failures are only printed.
			File cmdDir = new File(WORKING_DIR_OF_SUAREZ_CMD);

			if (cmdDir.exists()) {
				SDKUtils.delete(cmdDir);
			}

			cmdDir.mkdir();

			File dumpDir = new File(WORKING_DIR_OF_SUAREZ_DUMP);

			if (!dumpDir.exists()) {
				dumpDir.mkdir();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isValidNetworkOption(int connectedNetworkType, int optionValue) {
		// A plain numeric comparison. OPT_MOBILE_OR_WIFI (0) accepts any type of 0 or more, while
		// OPT_WIFI (1) needs a type of at least 1. A connected type of 0 with OPT_WIFI gives
		// false, and update returns -1001.
		return connectedNetworkType >= optionValue;
	}

	private int makeCrashFile(String dumpFilePath, int crashType, String deviceID, long requestTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-ddHH:mm:ss.SSS", Locale.US);

		// Returns -15 for missing input, -1 when the directory is absent or any step throws, and 0
		// once logcat has finished writing.
		if (dumpFilePath == null || crashType == 0 || deviceID == null || requestTime == 0) {
			return -15;
		}

		try {
			String logCmd;
			String logName;

			File dumpDir = new File(dumpFilePath);

			// Returns -1 when the dump directory does not exist.
			if (!dumpDir.exists() && !dumpDir.isDirectory()) {
				dumpDir.delete();
				return -1;
			}

			File dumpFiles[] = dumpDir.listFiles();

			// Empties the dump directory first, so it holds only this log when the crash report is
			// submitted.
			if (dumpFiles.length != 0) {

				for (File dumpFile : dumpFiles) {
					SDKUtils.delete(dumpFile);
				}
			}

			Date date = new Date(requestTime);
			String dateString = formatter.format(date);

			// The file name is crashType in decimal, the device id without its first two
			// characters, and the request time. A device id shorter than two characters throws,
			// and the method returns -1.
			logName = String.format(Locale.US, "%d_%s_%d", crashType, deviceID.substring(2), requestTime);
			// logcat writes into the dump directory, starting at the formatted request time and
			// keeping only fatal-level entries.
			logCmd = String.format(Locale.US, "logcat -f %s%s -t %s *:F", dumpFilePath, logName, dateString);

			// waitFor blocks until logcat exits, so the file is complete before 0 is returned.
			Runtime.getRuntime().exec(logCmd).waitFor();

			return 0;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	private String makeDateStringFromToday(int addDays) {
		// Returns today shifted by addDays as yyyyMMdd, for example three days back for -3, or
		// null if formatting throws.
		String dateString = null;

		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, addDays);
			dateString = format.format(cal.getTime());
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "makeDateStringFromToday fail : " + t.getMessage());
		}

		return dateString;
	}

	private int makeSuarezCrashFile(int moduleID, int suarezResult) {

		// Returns -1 when the command directory does not exist.
		File cmdDir = new File(WORKING_DIR_OF_SUAREZ_CMD);

		if (!cmdDir.exists() && !cmdDir.isDirectory()) {
			cmdDir.delete();
			return -1;
		}

		File cmdFiles[] = cmdDir.listFiles(SDKCommandManager.commandNameFilter);

		// Exactly one command file must be present; with none or several, all of them are deleted
		// and -1 is returned.
		if (cmdFiles.length != 1) {

			for (File cmdFile : cmdFiles) {
				SDKUtils.delete(cmdFile);
			}

			return -1;
		}

		// The top byte takes 3 ORed with the ERROR fault type, the next byte takes moduleID, and
		// the low 16 bits take suarezResult. For example, moduleID 3 and suarezResult -5 give
		// 0x03FFFB in the lower 24 bits.
		int crashType = 3 << 24;
		crashType |= AHLOHAReport.FaultType.ERROR << 24;
		crashType |= (moduleID & 0xFF) << 16;
		crashType |= (suarezResult & 0xFFFF);

		String deviceID = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);

		if (deviceID == null) {
			return -1;
		}

		// The command file supplies the request time, process id and thread id of the command that
		// was running. The file is deleted once read, so it is used only once.
		SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.parseCommandInfoFromFile(cmdFiles[0]);

		if (commandInfo == null) {
			return -1;
		}

		long requestTime = commandInfo.requestTime;
		int tid = commandInfo.threadID;
		int pid = commandInfo.processID;

		cmdFiles[0].delete();

		// A dump is made only when logcat shows a fatal signal from that exact process and thread.
		if (matchLogCatCrashInfo(pid, tid)) {
			suarezResult = makeCrashFile(WORKING_DIR_OF_SUAREZ_DUMP, crashType, deviceID, requestTime);
		}
		else {
			suarezResult = -1;
		}

		return suarezResult;
	}

	private boolean matchLogCatCrashInfo(int pid, int tid) {
		// Dumps the fatal-level log in threadtime format and looks for a "Fatal signal" line whose
		// process and thread ids match. In a line shaped like "MM-dd HH:mm:ss.SSS 1234 1250 F ...
		// Fatal signal ...", group 1 is 1234 and group 2 is 1250.
		Pattern p;
		Matcher m;

		Process process = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		String text;
		String REGEX = "\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3}\\s+(\\d+)\\s+(\\d+).*Fatal signal.*";

		int logTid = 0;
		int logPid = 0;

		p = Pattern.compile(REGEX);

		// A zero pid or tid returns false without running logcat.
		if (pid == 0 || tid == 0) {
			return false;
		}

		try {
			process = Runtime.getRuntime().exec("logcat -v threadtime -d *:F");
			is = process.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			while((text = br.readLine()) != null) {
				m = p.matcher(text);
				if(m.matches()) {
					logPid = Integer.parseInt(m.group(1));
					logTid = Integer.parseInt(m.group(2));

					if (logPid == pid && logTid == tid) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The readers are closed and the logcat process is destroyed on every path, including
			// the early return.
			SDKUtils.close(is);
			SDKUtils.close(isr);
			SDKUtils.close(br);
			if (process != null) {
				process.destroy();
			}
		}

		return false;
	}

	private int sendSuarezCrashFile(final int moduleID, final int funcID) {

		// The done callback ignores the result. The caller receives whatever runTask returns for
		// this callback.
		PendingTaskRunner.TaskCallback callback = new PendingTaskRunner.TaskCallback() {
			@Override
			public void done(int result) {
			}

			@Override
			public int execute() {

				// The funcID argument is placed in the slot that makeSuarezCrashFile packs into
				// the low 16 bits of the crash type.
				int result = makeSuarezCrashFile(moduleID, funcID);

				if (result == 0) {

					// at most 5 crash reports are sent
					if (mmsvManager.getSuarezCrashSendAvailability() && SUAREZ_CRASH_FILE_SEND_NUM < 5) {
						SUAREZ_CRASH_FILE_SEND_NUM++;
						result = suarezCrashClient.submitCrashReport();
					}
				}

				return result;
			}
		};

		PendingTaskRunner taskHolder = new PendingTaskRunner();
		return taskHolder.runTask(null, callback, null);
	}

	static void setAddOnLicense(String[] licenses) {
		// Must be called before setContext for the add-on check to run; update also reads the
		// array, and unload clears it.
		ADDON_LICENSES = licenses;
	}

	private void setupSuarez(String to, String asset) throws IOException {
		// Unpacks a zip asset into the target directory. A failure anywhere deletes the whole
		// target directory and rethrows, so a failing configuration archive also removes the
		// engine files unpacked by the earlier call.
		boolean result = true;

		InputStream is = null;
		ZipInputStream zis = null;
		File toDir = new File(to);
		// The canonical target path is the prefix against which every entry's canonical path is
		// checked.
		String toLocation = toDir.getCanonicalPath();

		byte[] buffer = new byte[1024];
		int count = 0;

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

		FileOutputStream fos = null;

		try {
			is = context.getAssets().open(asset);
			zis = new ZipInputStream(is);

			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {

				String fullFileName = toLocation + File.separator + ze.getName();
				File entryFile = new File(fullFileName);

				// Entries whose canonical path does not start with the target path end the
				// unpacking with SecurityException.
				if (!entryFile.getCanonicalPath().startsWith(toLocation)) {
					throw new SecurityException("zip path traversal vulnerability found!");
				}

				if (ze.isDirectory()) {
					if (!entryFile.exists()) {
						if(!entryFile.mkdirs()) {
							throw new IOException("Failed mkdirs(" + fullFileName + ")");
						}
					}
				}
				else {

					// The entry time is formatted in the default zone and parsed back as +0900. In
					// a +0000 zone, 10:00 becomes 01:00 UTC, so the time shifts by the gap between
					// the device zone and +0900. If parsing fails, the raw entry time is kept.
					long lastModified = ze.getTime();

					// entry times are taken as +0900
					String result2 = format.format(new Date(lastModified)) + " +0900";

					try {
						lastModified = sdf.parse(result2).getTime();
					} catch (ParseException e) {
					}

					// An existing file whose length equals the entry size is kept, and the entry
					// is skipped.
					if(entryFile.exists() && entryFile.length() == ze.getSize()) {
						zis.closeEntry();
						continue;
					}

					if (!entryFile.getParentFile().exists()) {
						if(!entryFile.getParentFile().mkdirs()) {
							throw new IOException("Failed mkdirs(" + fullFileName + ")");
						}
					}

					// One stream per entry, closed after each file; the finally block closes the
					// last one if a copy fails midway.
					fos = new FileOutputStream(entryFile);

					long completedFileSize = 0;
					long fileTotalSize = ze.getSize();

					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
						completedFileSize += count;
					}

					// A byte count that differs from the size recorded in the entry is treated as
					// a failed copy.
					if(fileTotalSize != completedFileSize) {
						throw new IOException("Failed to copy file(" + fullFileName + ")");
					}

					if(!entryFile.setLastModified(lastModified)) {
						throw new IOException("Failed to set modified time(" + fullFileName + ")");
					}

					zis.closeEntry();
					fos.close();
				}
			}
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setupSuarez error. " + t.toString());
			result = false;
			throw t;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			if(result == false) {
				if(toDir.exists()) {
					SDKUtils.delete(toDir);
				}
			}
		}
	}

	private void updateAddOnOperationFlag(Context context) {
		// For each add-on license, starts an asynchronous authenticate and updates
		// operationManager when the result arrives. Nothing happens when no add-on licenses were
		// set.
		String[] addOnLicenses = ADDON_LICENSES;

		if (addOnLicenses == null) {
			return;
		}

		for (final String license : addOnLicenses) {

			AuthCallback authCallback = new AuthCallback() {

				@Override
				public void done(int result, AuthElement authElement, AuthResult authResult) {
					if (authElement == null || authResult == null) {
						return;
					}

					String addLicense = authElement.getLicenseNum();
					int authRet = authResult.getResult();
					int remainDays = authResult.getRemainDays();
					int availableDays = authResult.getAvailableDays();
					String path = authResult.getProfileDirPath();

					final String tagTop = "├ ";
					final String tagBottom = "└ ";

					SDKLogger.debugLog(TAG, "[Authentication done: " + result + " ]");
					SDKLogger.debugLog(TAG, tagTop + "AuthResult: " + authRet);
					SDKLogger.debugLog(TAG, tagTop + "RemainDays: " + remainDays);
					SDKLogger.debugLog(TAG, tagTop + "AvailableDays: " + availableDays);
					SDKLogger.debugLog(TAG, tagBottom + "ProfileDirPath: " + path);

					// Only results 0 and -1033 change flags. A non-zero add-on flag is enabled
					// when availableDays is 0 or more and disabled otherwise; a zero flag is
					// ignored.
					if (result == 0 || result == -1033) {
						SDKLogger.normalLog(TAG, "addon license(" + addLicense + "): " +
							"authentication : ret:" + result + ", " + "authResult:" + authRet + ", " +
							"remainDays: " + remainDays + ", " + "AvailableDays: " + availableDays);

						int operationFlag = MANAGER.getAddOnOperationFlag(addLicense);

						if (operationFlag != 0) {
							if (availableDays >= 0) {
								SDKLogger.normalLog(TAG, "addon license(" + addLicense + ") enable flag : " + String.format("0x%08x", operationFlag));
								operationManager.enableFlag(context, operationFlag);
							} else {
								SDKLogger.normalLog(TAG, "addon license(" + addLicense + ") disable flag : " + String.format("0x%08x", operationFlag));
								operationManager.disableFlag(context, operationFlag);
							}
						}
					}
				}
			};

			String dir = SDKContext.getWorkingExternalDirectory(context);
			// Each add-on license is authenticated with the app's working external directory as
			// its profile directory.
			AuthElement authElement = new AuthElement.Builder().setLicenseNum(license).setProfileDirPath(dir).setCountryCode(82).build();

			authenticate(authElement, authCallback);
		}
	}

	private void waitTask(PrePendingTask prePendingTask) {
		// Blocks until the task's latch reaches zero; it does not block when there is no task or
		// no latch, or when the count is already zero. Interruption is only printed.
		if(prePendingTask == null) {
			return;
		}

		CountDownLatch countDownLatch = prePendingTask.getLock();

		if(countDownLatch != null && countDownLatch.getCount() != 0) {
			try {
				countDownLatch.await();
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Requests the authentication of the license given by the AuthElement.<br>
	 * The authentication runs asynchronously and its result is delivered through the AuthCallback.
	 * <p>
	 * {@link Updater#update(UpdateElement, UpdateCallback)}
	 *
	 * @return 0 if the authentication request was registered. Otherwise return error value.
	 */
	public int authenticate(AuthElement authElement, AuthCallback authCallback) {
		// Arguments are checked before any command is registered, so invalid input leaves no
		// command entry behind.
		if(authElement == null) {
			throw new IllegalArgumentException("Invalid AuthElement");
		}

		if(authCallback == null) {
			throw new IllegalArgumentException("Invalid AuthCallback");
		}

		final AuthElement authenticationElement = authElement;
		final AuthCallback authenticationCallback = authCallback;

		// commandInfo covers this call only. commandInfo2 covers the life of the work: done
		// removes it, or the finally block does when registration fails.
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(34);
		final SDKCommandManager.CommandInfo commandInfo2 = commandManager.newCommandWithType(10, 2);

		SDKLogger.normalLog(TAG, "Authenticate called.");

		int engineResult = -1;
		boolean postprocessing = false;

		try
		{
			checkEngineState();

			// The work carries the element's timeout, license number and profile directory; its
			// start runs the engine authentication on the work's thread.
			WorkObject workObject = new WorkObject(true, true, authenticationElement.getTimeOutValue(),
					authenticationElement.getLicenseNum(), authenticationElement.getProfileDirPath()) {

				@Override
				protected Result start() {
					SDKCommandManager.CommandInfo startInfo = commandManager.newCommand(35);
					boolean postprocessing = false;
					AuthResult authResult = new AuthResult(AUTHENTICATION_RESULT.AUTH_FAILED, 0, null);
					int engineResult = -1;
					int ec = -1;
					Result result;

					try
					{
						SDKCommandLog commandLog = new SDKCommandLog(3, true, 10);
						commandLog.printStart();

						SDKLogger.debugLog(TAG, "authentication start.");
						// The engine fills authResult; both the code and the result object reach
						// the callback through Result.
						ec = MANAGER.startAuthentication(authenticationElement, authResult);
						SDKLogger.debugLog(TAG, "authentication done. ret: " + ec);

						engineResult = ec;

						commandLog.printDone(engineResult);

						result = new Result(engineResult, authResult);
					}
					catch(Throwable t) {
						AHLOHAClient.sendException(3, 10, t);
						postprocessing = true;
						throw t;
					}
					finally
					{
						// Errors are reported only when start did not throw. -1111 goes with the
						// SUarez code, -1033 with negative remainDays goes once per license and
						// day, and any other non-zero code goes through sendError.
						if(!postprocessing && engineResult != 0) {
							if(engineResult == -1111) { // unknown error
								sendSUarezUnknownErr(10, engineResult, authResult.getSuarezRet());
							}
							else if(engineResult == -1033 &&
								 	authResult.getRemainDays() < 0) { // Expire time is past

								sendErrorOnetime(10, engineResult, authenticationElement.getLicenseNum(), makeDateStringFromToday(authResult.getRemainDays()));
							}
							else {
								AHLOHAClient.sendError(3, 10, engineResult);
							}
						}

						commandManager.removeCommand(startInfo);
					}

					return result;
				}

				@Override
				protected void done(Result result) {
					AuthResult authRet = (AuthResult)result.resultObject;
					int r = result.retValue;

					// The lifetime command is removed before the callback, so a callback that
					// calls authenticate again starts from a clean state.
					commandManager.removeCommand(commandInfo2);

					// a cancelled work is reported to the callback as -100
					if (r == -102) {
						authenticationCallback.done(-100, authenticationElement, authRet);
					} else {
						authenticationCallback.done(r, authenticationElement, authRet);
					}

					SDKLogger.normalLog(TAG, "authentication done result: " + result.retValue);
				}

				@Override
				protected int cancel() {

					int state = Updater.this.getState();
					SDKCommandLog commandLog = null;

					// no command log while unloading
					if(state != 66560) {
						commandLog = new SDKCommandLog(3, true, 11);
						commandLog.printStart();
					}

					SDKCommandManager.CommandInfo cancelCommand = commandManager.newCommand(11);
					int result = -1;

					SDKLogger.debugLog(TAG, "authentication cancel start.");

					try {
						result = MANAGER.cancelSuarez();
						SDKLogger.debugLog(TAG, "authentication cancel result: " + result);
					}
					finally {
						commandManager.removeCommand(cancelCommand);

						if(state != 66560) {
							commandLog.printDone(result);
						}
					}

					return result;
				}
			};

			// The registration result is returned as is; a non-zero value is reported in the
			// finally block.
			int engineRet = workManager.register(workObject);
			engineResult = engineRet;

			return engineRet;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "Authenticate call error. " + t.toString());
			postprocessing = true;
			throw t;
		} finally {
			// postprocessing prevents a second report when an exception is already being rethrown.
			if(!postprocessing && engineResult != 0) {
				AHLOHAClient.sendError(3, 8, engineResult);
			}

			if(engineResult != 0) {
				commandManager.removeCommand(commandInfo2);
			}

			commandManager.removeCommand(commandInfo);
		}
	}

	/**
	 * If you want to stop the running update, you can use this method.<br>
	 * When the update is cancelled, the backed up SUarez configuration files are restored.<br>
	 * {@link Updater#update(UpdateElement, UpdateCallback)}
	 *
	 * @return if it is cancelled to get 0, -1 if no update is running, otherwise return error value.
	 */
	public int cancel() {
		// Returns -1 when no update work is registered; otherwise returns the unregister result.
		// Only 0 restores the configuration files from the backup, by copying the backup root back
		// into the SUarez working root.
		int result = -1;
		WorkObject updateObject = this.updateObject;

		if (updateObject != null) {
			result = workManager.unregister(updateObject);

			if (result == 0) {
				SDKLogger.debugLog(TAG, "restore suarez conf");
				backUpSuarezConf(WORKING_DIR_OF_SUAREZ_BU, WORKING_DIR_OF_SUAREZ);
			}
		}

		return result;
	}

	int cancel(boolean logLoggable) {
		// The flag is set to true again after the call, so only this cancellation is affected.
		cmdLogLoggable = logLoggable;
		int result = cancel();
		cmdLogLoggable = true;

		return result;
	}

	/**
	 * <p>
	 * Returns the max supported mmsv api level.
	 *
	 * @return mmsv api level.
	 */
	@Override
	public int getMaxSupportedAPILevel() {

		// Asks MMSVManager for the highest level matching the engine version registered for the
		// updater module; the minimum variant below works the same way.
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(4);
		SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel start.");

		int ec;

		try {
			checkEngineState();
			int engineVersion = EngineRegistry.getEngineVersion(3);
			ec = mmsvManager.getSupportedMaxAPILevel(2, engineVersion);
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel done, api level: " + ec);
			return ec;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getMaxSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}
	}

	/**
	 * <p>
	 * Returns the min supported mmsv api level.
	 *
	 * @return mmsv api level.
	 */
	@Override
	public int getMinSupportedAPILevel() {

		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(3);
		SDKLogger.normalLog(TAG, "getMinSupportedAPILevel start.");

		int ec;

		try {
			checkEngineState();

			int engineVersion = EngineRegistry.getEngineVersion(3);
			ec = mmsvManager.getSupportedMinAPILevel(2, engineVersion);
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel done, api level: " + ec);
			return ec;
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getMinSupportedAPILevel error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}
	}

	@Override
	protected String getModuleName() {
		return TAG;
	}

	/**
	 * Unlike the public queries, this registers no command. It still throws when the engine state
	 * check fails.
	 */
	int getProductCode() {
		int result;

		try {
			checkEngineState();
			
			result = MANAGER.getProductCode();
			
			SDKLogger.normalLog(TAG, "getProductCode done, " + result);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getProductCode error. " + t.toString());
			throw t;
		}

		return result;
	}
    
	/**
	 * Gets the version of Suarez.
	 *
	 * @return Suarez version string.
	 */
	public String getSuarezVersion() {
		// Reads the "SUarez" entry of the version map that setEngineInfo registered, giving null
		// when that key is absent.
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(6);
		SDKLogger.normalLog(TAG, "getSuarezVersion start.");

		String result = null;

		try {
			checkEngineState();
			Map<String, String> engineVersions = EngineRegistry.getEngineVersMap(3);
			result = engineVersions.get(SUAREZ);
			SDKLogger.normalLog(TAG, "getSuarezVersion done, " + "result: " + result);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getSuarezVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}

		return result;
	}

	/**
	 * Gets the version of Updater.
	 *
	 * @return Updater version string.
	 */
	public String getUpdaterVersion() {
		// Reads the entry keyed by the library name "libupdater.so" from the same registry map.
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(7);
		SDKLogger.normalLog(TAG, "getUpdaterVersion start.");

		String result = null;

		try {
			checkEngineState();
			Map<String, String> engineVersions = EngineRegistry.getEngineVersMap(3);
			result = engineVersions.get(LIB_NAME);
			SDKLogger.normalLog(TAG, "getUpdaterVersion done, " + "result: " + result);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getUpdaterVersion error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}

		return result;
	}

	@Override
	public Map<String, String> getVersionAll() {
		// Returns the map held by EngineRegistry for the updater module.
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(5);
		Map<String, String> result = null;

		try {
			checkEngineState();
			result = EngineRegistry.getEngineVersMap(3);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "getVersionAll error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}

		return result;
	}

	/**
	 * This API is determined to be a enginepatchable engine version.
	 *
	 * @return Returns true when the update engine that can be updated, otherwise returns false.
	 */
	@Override
	public boolean isEnginePatchable() {
		// The command log records -400 when the engine is reported outdated and 0 otherwise. After
		// an exception, it prints the throwable instead and skips the done entry.
		SDKCommandLog commandLog = new SDKCommandLog(3, false, 20);
		commandLog.printStart();

		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(20);
		SDKLogger.normalLog(TAG, "isEnginePatchable start.");

		boolean result = false;

		try {
			checkEngineState();
			result = EngineRegistry.isEngineOutdated(3);
			SDKLogger.normalLog(TAG, "isEnginePatchable done, " + result);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "isEnginePatchable error. " + t.toString());
			commandLog.printThrowable(t);
			commandLog = null;
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);

			if(commandLog != null) {
				if(result) {
					commandLog.printDone(-400);
				}
				else {
					commandLog.printDone(0);
				}
			}
		}

		return result;
	}

	/**
	 * Loads the native updater and initializes it with the working directory and SDK level,
	 * reverting the state on every failure. -401 from loadUpdater throws PatchRequiredException.
	 * Other load or init failures return -300, and success returns 0.
	 */
	@Override
	protected int load() throws PatchRequiredException {
		int ec = -300;
		int oldState = getDefaultState();

		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(1);
		SDKLogger.normalLog(TAG, "load start.");

		try {
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			oldState = getState();

			// Loading is allowed from state 65792 or whenever isLoadable is true; otherwise it
			// throws before the state changes.
			if (!(oldState == 65792 || isLoadable())) {
				throw new IllegalStateException("Updater is not loadable.");
			}

			// The intermediate state is set before the native call, and revertState restores the
			// earlier state if loading fails.
			setState(66048);

			int result = MANAGER.loadUpdater(UPDATER_PATH);

			if (result < 0) {
				revertState(oldState);
				if (result == -401) {
					throw new PatchRequiredException("Updater Patch required.");
				}
			} else if (MANAGER.initUpdater(WORKING_DIR_OF_TELSARIX, Build.VERSION.SDK_INT) < 0) {
				revertState(oldState);
			} else {
				setState(513);

				// setEngineInfo comes after the state change because it begins with
				// checkEngineState.
				setEngineInfo();

				ec = 0;
			}

			SDKLogger.normalLog(TAG, "load done, result: " + ec);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "load error. " + t.toString());
			revertState(oldState);
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}

		return ec;
	}

	protected int setDebugOption() {
		return MANAGER.setDebugOption();
	}

	@Override
	protected void setEngineInfo() {
		// A TreeMap keeps the versions sorted by name. A negative engine result returns early and
		// leaves the registry unchanged.
		TreeMap<String, String> engineVersionMap = new TreeMap<String, String>();
		int ec;
		int buildCount;

		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(21);
		SDKLogger.normalLog(TAG, "setEngineInfo start.");

		try {
			checkEngineState();
			ec = MANAGER.getVersionAll(engineVersionMap);

			if (ec < 0) {
				SDKLogger.normalLog(TAG, "setEngineInfo error, result: " + ec);
				return;
			}

			// The MMSV build counter is registered together with the version map.
			buildCount = mmsvManager.getLatestBuildCounter(2);
			EngineRegistry.setEngineVersMap(3, engineVersionMap, buildCount);

			SDKLogger.normalLog(TAG, "setEngineInfo done.");
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "setEngineInfo error. " + t.toString());
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);
		}
	}

	@Override
	protected int unload() {
		int result = 0;
		int oldState = getDefaultState();

		SDKCommandLog commandLog = new SDKCommandLog(3, false, 2);
		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(2);

		SDKLogger.normalLog(TAG, "unload start.");

		try {
			if (INSTANCE == null) {
				throw new IllegalStateException("Updater Context was not initialized.");
			}

			// Add-on licenses are cleared before any check, so they are gone even when unload
			// later fails.
			ADDON_LICENSES = null;

			oldState = getState();

			// If the engine is already unloaded, only the state and INSTANCE are reset; MANAGER is
			// left as it is, and 0 is returned.
			if (isAlreadyUnloaded()) { // already unloaded
				setState(1025);
				INSTANCE = null;

				SDKLogger.normalLog(TAG, "already unloaded.");

				return 0;
			}

			// The unloading state is set before the work manager is destroyed; authenticate's
			// cancel checks it to skip its command log.
			setState(66560);

			UpdateAsyncTask.unlockIfNeedRestoreAll(android.os.Process.myTid());

			// Waits for a running update task to finish before the work manager and native library
			// go away.
			waitTask(UpdateAsyncTask.getInstance());

			workManager.destroy();

			// On a native unload failure, the old state is restored, -301 is returned, and the
			// instance stays usable; only success clears INSTANCE and MANAGER.
			if (MANAGER.unloadUpdater() < 0) {
				revertState(oldState);
				result = -301;
			} else {
				setState(1025);
				INSTANCE = null;
				MANAGER = null;
			}

			SDKLogger.normalLog(TAG, "unload done, result: " + result);
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "unload error. " + t.toString());
			commandLog.printThrowable(t);
			commandLog = null;
			revertState(oldState);
			throw t;
		} finally {
			commandManager.removeCommand(commandInfo);

			if(commandLog != null) {
				commandLog.printDone(result);
			}
		}

		return result;
	}
	/**
	 * Updates the engine.<br>
	 * The update runs asynchronously and its status and result are delivered through the UpdaterCallback.<br>
	 * A connected network that satisfies the network option of the UpdateElement is required.
	 * <p>
	 * <pre>
	 * {@code
	 * Errors:
	 * 		    -3 - 		Update busy.
	 * 		   -19 - 		Network not connected.
	 * 		-1001 - 		Connected network does not satisfy the network option.
	 * }
	 * </pre>
	 * <p>
	 * {@link UpdateElement} {@link UpdateCallback}
	 *
	 * @return 0 if the update request was registered. Otherwise return error value.
	 */
	public int update(final UpdateElement updateElement, final UpdateCallback updateCallback) {
		// The null checks, and the busy check that returns -3, run before any command is
		// registered.
		if(updateElement == null) {
			throw new IllegalArgumentException("Invalid UpdateElement");
		}

		if(updateCallback == null) {
			throw new IllegalArgumentException("Invalid UpdateCallback");
		}

		if (updateObject != null) {
			SDKLogger.normalLog(TAG, "update busy.");
			return -3;
		}

		SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(30);
		final SDKCommandManager.CommandInfo commandInfo2 = commandManager.newCommandWithType(8, 2);

		int engineResult = -1;
		boolean postprocessing = false;
		SDKLogger.normalLog(TAG, "update called.");

		try {
			checkEngineState();

			// check the enabled network.

			int connectedNetworkType = SDKUtils.getConnectedNetworkType(updateElement.getContext());
			// Network checks return before any work is registered, and the finally block reports
			// -19 and -1001.
			if (connectedNetworkType == NETWORK_NOT_CONNECTED) { //Network not connected
				engineResult = -19;

				SDKLogger.normalLog(TAG, "network not connected.");

				return engineResult;
			}

			if (!isValidNetworkOption(connectedNetworkType, updateElement.getNetworkOpt())) { // network option not valid
				engineResult = -1001;

				SDKLogger.normalLog(TAG, "failed to get network option.");

				return engineResult;
			}

			// The update work has no timeout; its start blocks on a ConditionVariable until the
			// task observer's done opens it.
			WorkObject workObject = new WorkObject(false, false, 0) {

				@Override
				protected Result start() {
					SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(31);

					final ConditionVariable lock = new ConditionVariable();
					SDKLogger.debugLog(TAG, "update start.");

					// Lets UpdateAsyncTask hand control back here: apply runs at step 0, prepare
					// and done frame the task, and report handles expiry and unknown errors.
					UpdateTaskObserver taskObserver = new UpdateTaskObserver() {

						// This command belongs to the observer; prepare registers command 32 in
						// it, and done removes it.
						SDKCommandManager.CommandInfo commandInfo;

						@Override
						public int apply(int step) {
							int result = 0;

							// At step 0, TDS is reloaded, then MMSV is updated and the engine
							// information refreshed; without an MMSV manager the step returns -11.
							if (step == 0) {
								if(tdsManager != null) {
									tdsManager.reload();
								}

								if(mmsvManager != null) {
									result = mmsvManager.update();
									EngineRegistry.updateEngineInfo();
								}
								else {
									result = -11;
								}
							}

							return result;
						}

						@Override
						public void done(int result) {

							SDKLogger.normalLog(TAG, "update done. result: " + result);

							// 0 and 2 are not reported. -1111 and -1033 are also skipped here
							// because report already handles them.
							if(result != 0 && result != 2 &&
								result != -1111 &&
								result != -1033) {

								AHLOHAClient.sendError(3, 8, result);
							}

							commandManager.removeCommand(commandInfo);

							// Opening the lock releases start, which then returns Result(0) to the
							// work manager.
							lock.open();

							// After a successful update, a synchronous root check runs and only
							// its result is logged.
							if (result == 0 && RootChecker.getInstance() != null) {
								RootCheckElement element = new RootCheckElement.Builder(Updater.this.getBaseContext()).setOptions(268435472).build();
								RootCheckInfo info = new RootCheckInfo();
								SDKLogger.normalLog(TAG, "hookiong result check, result: "
										+ RootChecker.getInstance().startCheckSync(element, info) + " ruleID = " + info.getRuleID());
							}
						}

						@Override
						public void prepare() {
							commandInfo = commandManager.newCommand(32);
						}

						@Override
						public void report(int errorVal, UpdateResult result) {

							if(errorVal == -1111) { // unknown error
								sendSUarezUnknownErr(8, errorVal, result.getSuarezRet());
							}

							if(errorVal == -1033 &&
								result.getRemainDays() < 0) { // Expire time is past

								sendErrorOnetime(8, errorVal, BASE_LICENSE, makeDateStringFromToday(result.getRemainDays()));
							}
						}
					};

					// UpdateAsyncTask is a singleton, so it is initialized before getInstance runs
					// it with the base license.
					UpdateAsyncTask.initialize(updateElement, updateCallback, taskObserver);

					// executeOnExecutor exists from API 11; below that, the task runs through
					// execute.
					if (Build.VERSION.SDK_INT < 11) {
						UpdateAsyncTask.getInstance().execute(BASE_LICENSE);
					} else {
						UpdateAsyncTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BASE_LICENSE);
					}

					SDKLogger.normalLog(TAG, "updating...");

					lock.block();

					commandManager.removeCommand(commandInfo);

					return new Result(0);
				}

				@Override
				protected void done(Result result) {
					// updateObject is cleared first, so update accepts a new request even while
					// the callback still runs.
					updateObject = null;

					commandManager.removeCommand(commandInfo2);
					
					// -102 reaches the caller as onCancel with -1031 and an empty UpdateResult.
					if (result.retValue == -102) {
						updateCallback.onCancel(-1031, new UpdateResult());
					}
				}

				@Override
				protected int cancel() {
					int engineResult = -1;

					Updater.this.getState();
					boolean logLoggable = cmdLogLoggable;
					SDKCommandLog commandLog = null;

					if(logLoggable) {
						commandLog = new SDKCommandLog(3, true, 9);
						commandLog.printStart();
					}

					SDKCommandManager.CommandInfo commandInfo = commandManager.newCommand(9);
					SDKLogger.normalLog(TAG, "cancel start.");

					boolean postprocessing = false;

					try {
						checkEngineState();

						engineResult = MANAGER.cancelSuarez();
						SDKLogger.normalLog(TAG, "cancel result: " + engineResult);

						// A successful engine cancel frees the slot at once, before done runs.
						if(engineResult == 0) {
							updateObject = null;
						}
					} catch (Throwable t) {
						SDKLogger.normalLog(TAG, "cancel error. " + t.toString());

						if(logLoggable) {
							commandLog.printThrowable(t);
						}
						commandLog = null;

						AHLOHAClient.sendException(3, 9, t);
						postprocessing = true;
						throw t;
					} finally {
						if(logLoggable && commandLog != null) {
							commandLog.printDone(engineResult);
						}

						// -1052 is not reported, and it is turned into -1 on return.
						if(!postprocessing && engineResult != 0 && engineResult != -1052) {
							AHLOHAClient.sendError(3, 9, engineResult);
						}

						commandManager.removeCommand(commandInfo);
					}

					if (engineResult == -1052) {
						return -1;
					}

					return engineResult;
				}
			};

			// 0 stores the work as the running update, and -2 is turned into the busy code -3. Any
			// other value is returned unchanged and reported in finally.
			engineResult = workManager.register(workObject);

			if (engineResult == 0) {
				updateObject = workObject;
			} else if (engineResult == -2) {
				engineResult = -3;
			}

			// Runs after registration whatever its result, unless an exception was thrown.
			updateAddOnOperationFlag(updateElement.getContext());
		} catch (Throwable t) {
			SDKLogger.normalLog(TAG, "update call error. " + t.toString());
			AHLOHAClient.sendException(3, 8, t);
			postprocessing = true;
			throw t;
		} finally {
			if(!postprocessing && engineResult != 0) {
				AHLOHAClient.sendError(3, 8, engineResult);
			}

			// The lifetime command is removed here only when no work took ownership of it.
			if (engineResult != 0) {
				commandManager.removeCommand(commandInfo2);
			}

			commandManager.removeCommand(commandInfo);
		}

		return engineResult;
	}
}
