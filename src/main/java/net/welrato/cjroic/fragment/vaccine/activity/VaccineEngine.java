/*
 * Wraps the engine SDK held by MyApplication in static calls that log versions, scan one path or
 * the installed apps, and run an engine update. Engines are fetched from the SDKManager by number
 * and cast: 1 to AntiVirus, 2 to RootChecker, 3 to Updater. When an engine comes back null, the
 * scan and update paths call restoreSdk and fetch it once more. checkForUpdate prepares the
 * storage directories and hands over to runUpdate, whose callback logs each event and forwards it
 * unchanged to the caller's UpdateListener. Every update run shares the static mShowedDialog flag.
 */
package net.welrato.cjroic.fragment.vaccine.activity;

import android.app.Activity;

import com.telsarix.enginesdk.AntiVirus;
import com.telsarix.enginesdk.RootChecker;
import com.telsarix.enginesdk.SDKManager;
import com.telsarix.enginesdk.Updater;
import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.SingleScanCallback;
import com.telsarix.enginesdk.av.SingleScanElement;
import com.telsarix.enginesdk.up.AuthElement;
import com.telsarix.enginesdk.up.UpdateCallback;
import com.telsarix.enginesdk.up.UpdateElement;
import com.telsarix.enginesdk.up.UpdateResult;

import app.log.Logger;

import java.util.Map;
import java.util.Set;

import net.welrato.cjroic.application.AppStorage;
import net.welrato.cjroic.application.MyApplication;

/**
 * Static entry points to the engine SDK: version logging, scans and updates. Each one catches and
 * prints its own exceptions; the update check and the list scan also report them to their
 * listener as errors, the single scan and the version log give no error signal.
 */
public class VaccineEngine {

    /**
     * Set by the first progress event that arrives more than MAX_WAITING_TIME_OF_UPDATE ms after
     * the run started while a main activity exists. It is reset to false whenever update() accepts
     * a request, and because it is static it carries over between runs.
     */
    private static boolean mShowedDialog = false;
    /**
     * Milliseconds, compared against System.currentTimeMillis() minus the run's start time.
     */
    private static final int MAX_WAITING_TIME_OF_UPDATE = 5000;

    public static void logVersions(MyApplication app) {

        // The engine casts and the version query share one try, so a wrong engine type or an SDK
        // failure just prints a stack trace and ends the logging.
        final SDKManager sdkManager = app.getSdkManager();

        try {
            AntiVirus av = (AntiVirus) sdkManager.getEngine(1);

            RootChecker rc = (RootChecker) sdkManager.getEngine(2);

            Updater up = (Updater) sdkManager.getEngine(3);

            // Keys are file names and values are their versions; each entry gets one log line.
            Map<String, String> verionMap = sdkManager.getVersionAll();

            Set<String> verionKeys = verionMap.keySet();
            for (String key : verionKeys) {
                String value = verionMap.get(key);
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :VERS ::: File Name: " + key + ", Version: " + value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void scanSingleFile(MyApplication app, String path, final SingleScanCallback scanCallback) {
        try {
            Logger.logError("테스트 ++ ");
            // Fetches once more after restoreSdk; there is no further retry.
            AntiVirus av = (AntiVirus) app.getSdkManager().getEngine(1);
            if (av == null) {
                app.restoreSdk();
                av = (AntiVirus) app.getSdkManager().getEngine(1);
            }

            // Only the target path changes per call; the scope and cloud settings are fixed.
            SingleScanElement element = new SingleScanElement.Builder(app)
                    .setScanScope(1)
                    .setCloudScanType(0)
                    .setTargetPath(path)
                    .build();

            Logger.logError("테스트 ++ " + element.getPackageName());

            av.scan(element, scanCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches Throwable, so Errors raised inside the SDK are printed here as well. A scan that
     * does not start (a non-zero return or a throw) calls no callback of the SDK, so it is
     * reported through onScanError.
     */
    public static void scanAllApps(MyApplication app, ListScanCallback listScanCallback) {

        // Built before the try so that the catch can pass the same element to onScanError. A
        // failure while building is not caught here and reaches the caller.
        ListScanElement listElement = new ListScanElement.Builder(app)
                .setTargetAppScope(2)
                .setScanScope(1)
                .build();
        try {
            AntiVirus av = (AntiVirus) app.getSdkManager().getEngine(1);
            if (av == null) {
                app.restoreSdk();
                av = (AntiVirus) app.getSdkManager().getEngine(1);
            }

            int ret = av.scan(listElement, listScanCallback);
            if (ret != 0) {
                listScanCallback.onScanError(ret, listElement);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            listScanCallback.onScanError(-1, listElement);
        }
    }


    /**
     * Mirrors the four UpdateCallback methods with the same arguments, and runUpdate forwards each
     * SDK event to it. onError can also arrive with a newly constructed UpdateResult when the
     * request fails to start or the setup throws.
     */
    public interface UpdateListener {
        public void onUpdateProgress(int progress, int currentStep, int currentDownCount, int totalDownCount, int currentCopyCount, int totalCopyCount);
        public void onCancel(int errorCode, UpdateResult updateResult);
        public void onComplete(int completeCode, UpdateResult updateResult);
        public void onError(int errorCode, UpdateResult updateResult);
    }

    public static void checkForUpdate(MyApplication app, Activity activity, UpdateListener listener) {
        try {
            // Uses the same null-then-restore retry as the scans. If the engine is still missing,
            // the exception that follows lands in the catch and the listener gets onError(-1).
            Updater up = (Updater) app.getSdkManager().getEngine(3);
            if (up == null) {
                app.restoreSdk();
                up = (Updater) app.getSdkManager().getEngine(3);
            }

            String updateVersion = up.getUpdaterVersion();
            Logger.logError("업데이트 엔진 확인:: " + updateVersion);

            // The profile folder must exist; the service makes it too, but runs only with the
            // status-bar shortcut on.
            AppStorage.ensureDirectories(app);
            AuthElement auth = new AuthElement.Builder()
                    .setLicenseNum("LICENSE_NUMBER_PLACEHOLDER")
                    .setProfileDirPath(AppStorage.getProfileDirectory(app))
                    .setTimeOutValue(30000L)
                    .setCountryCode(82)
                    .build();

            // From here on, events arrive through runUpdate's callback. If runUpdate itself
            // throws, the catch below also reports onError(-1).
            runUpdate(app, up, listener);

        } catch (Throwable e) {
            e.printStackTrace();
            // No update was registered, so no callback follows: the listener gets an error.
            listener.onError(-1, new UpdateResult());
        }
    }

    public static void runUpdate(MyApplication app, Updater up, UpdateListener listener) {
        // Captured before the request, so the wait measured in onUpdateProgress includes the time
        // update() takes to start.
        final long startTime = System.currentTimeMillis();

        UpdateElement updElem = new UpdateElement.Builder(app)
                .setCountryCode(82)
                .setNetworkOpt(0)
                .setStableEngineUpdate(true)
                .build();

        UpdateCallback callback = new UpdateCallback() {
            @Override
            public void onUpdateProgress(int progress, int state, int currentDownCount, int totalDownCount, int currentCopyCount, int totalCopyCount) {
                // Example: with startTime 1000, a progress event at 6001 gives 5001 > 5000 and
                // sets the flag, while one at 6000 does not. Once set, the flag stays true until
                // the next accepted update() call.
                if (MyApplication.getMainActivity() != null
                        && System.currentTimeMillis() - startTime > MAX_WAITING_TIME_OF_UPDATE && !mShowedDialog) {
                    mShowedDialog = true;
                }
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: progress: " + progress + "%");
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: currentStep: " + state);
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: currentDownCount: " + currentDownCount + ", totalDownCount: " + totalDownCount);
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: currentCopyCount: " + currentCopyCount + ", totalDownCount: " + totalCopyCount);

                // The SDK's state value is passed on as currentStep, and logging happens before
                // forwarding.
                listener.onUpdateProgress(progress,state,currentDownCount, totalDownCount, currentCopyCount, totalCopyCount);
            }

            @Override
            public void onCancel(int errorCode, UpdateResult updateResult) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: Update canceled.");

                listener.onCancel(errorCode, updateResult);
            }

            @Override
            public void onComplete(int completeCode, UpdateResult updateResult) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: Update done.");

                listener.onComplete(completeCode, updateResult);
            }

            @Override
            public void onError(int errorCode, UpdateResult updateResult) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :UPDATE start ::: Update error (" + errorCode + ")");
                // these error codes require the SDK to be restored
                if (errorCode == -3017
                        || errorCode == -401) {
                    app.restoreSdk();
                }

                listener.onError(errorCode, updateResult);
            }

        };

        // A rejected request goes through the same callback.onError, so a rejection code of -3017
        // or -401 also triggers restoreSdk.
        int error = up.update(updElem, callback);
        if (error == 0) {
            // Reset only when the request is accepted, so a rejected request leaves the flag as
            // the previous run left it.
            mShowedDialog  = false;
        } else {
            // The request was not registered (no network, busy), so no callback follows: it is
            // reported as an update error.
            callback.onError(error, new UpdateResult());
        }
    }
}
