/*
 * Runs one engine update as an AsyncTask. initialize creates the single static instance.
 * doInBackground drives the native update through EngineManagerWrapper while a ProgressThread
 * polls the download and copy counts every 100 ms and publishes them. onPostExecute sends the
 * final result code to the UpdateCallback and then tears the instance down through closeUpdate.
 * The constructor marks the element as inside-live-tester or early-adopter from MMSV data and app
 * metadata. While the native update runs, the task is registered as a connectivity observer, so a
 * network change can cancel the transfer.
 */
package com.telsarix.enginesdk.up;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.telsarix.enginesdk.ConnectivityChangeReceiver;
import com.telsarix.enginesdk.MMSVManager;
import com.telsarix.enginesdk.MetadataManager;
import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKCommandLog;
import com.telsarix.enginesdk.SDKLogger;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Serves as the ConnectivityChangeReceiver observer through update(int) and as a PrePendingTask
 * through getLock.
 */
public class UpdateAsyncTask extends AsyncTask<String, Integer, UpdateResult> implements ConnectivityChangeReceiver.Observer, PrePendingTask {
    final static private String TAG = "Updater";

    /**
     * Multiplied by the app version code in isEarlyAdopter, so the same device can fall into a
     * different 0–99 bucket for each app version.
     */
    private static final int PRIME_EXPANDER = 192837481;
    private MMSVManager mLocalMMSVManager;
    private UpdateElement mUpdateElement;
    private UpdateResult mUpdateResult;
    private UpdateCallback mUpdateCallback;
    private ProgressThread mUpdateUIThread;

    private EngineManagerWrapper mEngineManager;
    private String mPackageName;

    /**
     * Receives prepare at the start of doInBackground and apply only after a zero result code. It
     * receives report and done from onPostExecute.
     */
    private final UpdateTaskObserver mTaskObserver;

    /**
     * Checked twice in initialize, with a lock between the checks. It is reset to null by
     * closeUpdate, after which initialize can create a new task.
     */
    private static volatile UpdateAsyncTask INSTANCE = null;
    /**
     * Created for each run in doInBackground, returned by getLock, and counted down and cleared in
     * closeUpdate.
     */
    private static CountDownLatch LOCK;

    /**
     * Written by the background thread and read by the ProgressThread loop, so it is volatile to
     * make the clearing visible and end the loop.
     */
    private volatile boolean mIsNativeUpdating;
    /**
     * Holds -1 except after onPostExecute records a thread id for codes -3017 or -401.
     */
    private int mTid = -1;
    /**
     * Written by update and tryUpdateILT on the background thread, then read by ProgressThread
     * after its loop and by onPostExecute.
     */
    private int mUpdateResultCode;

    /**
     * Cleared by update(int) when a connectivity change cancels the transfer, which makes a later
     * -1031 result be reported as -1036.
     */
    private boolean mApproveUpdateAfterNetworkChange = true;

    private UpdateAsyncTask(UpdateElement element, UpdateCallback callback, UpdateTaskObserver taskObserver) {
        mUpdateElement = element;
        mUpdateResult = new UpdateResult();
        mUpdateCallback = callback;
        mUpdateUIThread = new ProgressThread();
        mEngineManager = new EngineManagerWrapper(this);
        mPackageName = element.getContext().getPackageName();
        mTaskObserver = taskObserver;
        mLocalMMSVManager = MMSVManager.getInstance();

        // Inside-live-tester takes precedence. When it is set, the early-adopter flag is left at
        // the element's current value and is not evaluated.
        if(isInsideLiveTester()) {
            element.setInsideLiveTester(true);
        } else {
            element.setInsideLiveTester(false);
            if(isEarlyAdopter()) {
                element.setEarlyAdopter(true);
            } else {
                element.setEarlyAdopter(false);
            }
        }
    }

    /**
     * Does nothing once INSTANCE is null. Otherwise it counts LOCK down so any thread waiting on
     * getLock is released, then drops the per-run state.
     */
    private void closeUpdate() {
        if (INSTANCE == null) {
            return;
        }

        LOCK.countDown();
        LOCK = null;
        mTid = -1;

        mUpdateUIThread = null;
        mEngineManager = null;
        INSTANCE = null;
    }

    public static UpdateAsyncTask getInstance() {
        return INSTANCE;
    }

    /**
     * Maps counts onto 10–100 with integer math: 10 when there is nothing to do, 10–75 while
     * downloading, 75–100 while copying. The copy phase is checked first. For example, 3 of 6
     * downloads gives 65*3/6 = 32, plus 10, which is 42. One of 4 copies gives 25*1/4 = 6, plus
     * 75, which is 81.
     */
    private int getPercent(int downCount, int totalDownCount, int copyCount, int totalCopyCount) {
        if (totalDownCount == 0 && totalCopyCount == 0) {
            return 10;
        }

        // copy: 75 ~ 100
        if (copyCount > 0) {
            // A positive copy count with a zero copy total is reported as finished.
            if (totalCopyCount == 0)  {
                return 100;
            } else {
                return (25 * copyCount / totalCopyCount) + 75;
            }
        }

        // update: 10 ~ 75
        if (downCount > 0) {
            if (totalDownCount == 0) {
                return 75;
            } else {
                return (65 * downCount / totalDownCount) + 10;
            }
        }

        return 10;
    }

    /**
     * Returns 1 when both totals are zero, 3 once copying has started, 2 while only downloading,
     * and 0 before any counted progress.
     */
    private int getStep(int downCount, int totalDownCount, int copyCount, int totalCopyCount) {
        if (totalDownCount == 0 && totalCopyCount == 0) {
            return 1;
        }

        if (copyCount > 0) {
            return 3;
        }

        if (downCount > 0) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns true only when it creates a new instance. When one is already live it returns false
     * without checking its arguments. taskObserver is not checked here, but doInBackground calls
     * it.
     */
    public static boolean initialize(UpdateElement element, UpdateCallback callback, UpdateTaskObserver taskObserver) {
        if (INSTANCE == null) {
            synchronized (UpdateAsyncTask.class) {
                if (INSTANCE == null) {
                    if (element == null) {
                        throw new IllegalArgumentException(UpdateAsyncTask.class.getSimpleName() + " cannot be null.");
                    }

                    if (callback == null) {
                        throw new IllegalArgumentException(UpdateAsyncTask.class.getSimpleName() + " cannot be null.");
                    }

                    UpdateAsyncTask.INSTANCE = new UpdateAsyncTask(element, callback, taskObserver);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if the step was at most 2, meaning copying never started. It also returns true
     * if the final result counts differ from the totals last polled. For example, step 3 with 5 of
     * 5 downloads and 2 of 2 copies gives false.
     */
    private boolean isCancelled(UpdateResult updateResult, CallbackInfo updateInfo) {
        int percent = getStep(
                updateResult.getDownCount(),
                updateResult.getTotalDownCount(),
                updateResult.getCopyCount(),
                updateResult.getTotalCopyCount());

        if (percent <= 2) {
            return true;
        }

        if (updateResult.getDownCount() != updateInfo.getTotalDownCount() ||
                updateResult.getCopyCount() != updateInfo.getTotalCopyCount()) {
            return true;
        }

        return false;
    }

    /**
     * Each guard returns false: stable engine chosen, early update off, missing or expired
     * expiration, negative percentage, negative version code, or missing device ID. Only a device
     * whose bucket falls below the percentage qualifies.
     */
    private boolean isEarlyAdopter() {
        if (mUpdateElement.getStableEngineOption()) {
            return false;
        }

        if (!mUpdateElement.isEarlyUpdateEnabled()) {
            return false;
        }

        String expiration = mLocalMMSVManager.getEarlyAdopterExpiration();

        if (expiration == null) {
            return false;
        }

        if (mLocalMMSVManager.isExpired(expiration)) {
            return false;
        }

        int percentage = mLocalMMSVManager.getEarlyAdopterPercentage();
        if (percentage < 0) {
            return false;
        }

        int versionCode = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
        if (versionCode < 0) {
            return false;
        }

        String deviceID = MetadataManager.getString(MetadataManager.ID.METADATA_ID_ANDROID_ID);
        if (deviceID == null)
            return false;

        // Parses the device ID as hexadecimal from its third character on. longValue keeps only
        // the low 64 bits. An ID shorter than two characters, or one with non-hex characters,
        // throws.
        BigInteger bid = new BigInteger(deviceID.substring(2), 16);
        long num = bid.longValue();
        // Example: num 1234 and versionCode 10 give 1928374810/100 = 19283748. Adding 1234 gives
        // 19284982, and % 100 gives 82, which fails a 30 percent threshold. Math.abs is needed
        // because a negative num yields a negative remainder.
        long earlyAdopterID = Math.abs((num + (PRIME_EXPANDER*versionCode)/100) % 100);

        if (earlyAdopterID < percentage) {
            SDKLogger.normalLog(TAG, "Early Adopter percentage: " + percentage + ", adopter id: " + earlyAdopterID);
            return true;
        }

        return false;
    }

    /**
     * Checks the shared MMSV first. It deletes that file when its expiration is missing or
     * expired, and closes the manager before returning. If the shared MMSV does not qualify, it
     * falls back to the local manager with the same expiration checks.
     */
    private boolean isInsideLiveTester() {
        MMSVManager removeMMSV = MMSVManager.getSharedInstance(mUpdateElement.getContext());
        if (removeMMSV != null) {
            String RemoteExpiration = removeMMSV.getInsideLiveTestExpiration();
            if (RemoteExpiration == null || removeMMSV.isExpired(RemoteExpiration)) {
                removeMMSV.deleteFile(mUpdateElement.getContext());
            } else {
                if(isInsideLiveTester(removeMMSV, mUpdateElement.getContext())){
                    removeMMSV.close();
                    return true;
                }
            }
            removeMMSV.close();
        }

        String expiration = mLocalMMSVManager.getInsideLiveTestExpiration();
        if (expiration == null) {
            return false;
        }

        if (mLocalMMSVManager.isExpired(expiration)) {
            return false;
        }

        if (isInsideLiveTester(mLocalMMSVManager, mUpdateElement.getContext())) {
            return true;
        }

        return false;
    }

    /**
     * Category 1 needs the live-test version to equal the app's version code. Category 2 needs an
     * installed package whose name and version code match an entry in the internal-app map, plus a
     * live-test version of 0 or equal to the app's. Any other category, or a negative version on
     * either side, gives false.
     */
    private boolean isInsideLiveTester(MMSVManager mmsvManager, Context context) {
        if (mmsvManager == null || context == null) {
            return false;
        }

        int iltVersionCode = mmsvManager.getInsideLiveTestApplication();
        if (iltVersionCode < 0) {
            return false;
        }

        int versionCode = MetadataManager.getInt(MetadataManager.ID.METADATA_ID_APP_VERSION_CODE);
        if (versionCode < 0) {
            return false;
        }

        int appCategory = mmsvManager.getAppCategoryInfo();

        if(appCategory == 1) {
            if(iltVersionCode == versionCode) {
                return true;
            }
        }
        else if(appCategory == 2) {
            HashMap<String, Integer> internalAppInfo = mmsvManager.getInteranlAppInfo();
            if (internalAppInfo == null || internalAppInfo.size() == 0) {
                return false;
            }

            PackageManager packageManager =  context.getPackageManager();
            List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
            for (PackageInfo information : packageList) {
                Iterator<String> keys = internalAppInfo.keySet().iterator();
                while (keys.hasNext()) {
                    String packageName = keys.next();
                    // The map value is an Integer and is unboxed for comparison with the installed
                    // package's versionCode.
                    if (packageName.equals(information.packageName) && information.versionCode == internalAppInfo.get(packageName)) {
                        // 0 matches any version of this app
                        if (iltVersionCode == 0 || versionCode == iltVersionCode) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called only after a zero result. If live testing was off at construction but the device now
     * qualifies, it turns live testing on and runs update a second time.
     */
    private void tryUpdateILT(String key) {
        if (mUpdateElement.isInsideLiveTestEnabled()) {
            String[] updatedFiles = mUpdateResult.getUpdatedFiles();
            for (String fileName : updatedFiles) {
                if (fileName.endsWith("mmsv.ini")) {
                    break;
                }
            }
        } else {
            // check ILT
            if (isInsideLiveTester()) {
                SDKLogger.normalLog(TAG, "Turn on ILT, try to update one more time.");
                mUpdateElement.setInsideLiveTester(true);

                // The copy is taken before the rerun because startUpdate writes into
                // mUpdateResult. If the rerun returns 2, the first run's result and a zero code
                // are restored.
                UpdateResult result = mUpdateResult.deepCopy();
                mUpdateResult = update(key);
                if (mUpdateResultCode == 2) {
                    mUpdateResult = result;
                    mUpdateResultCode = 0;
                }
            }
        }
    }

    /**
     * Closes the live instance only when its last code was -3017 or -401 and tid equals the id
     * stored in mTid.
     */
    public static void unlockIfNeedRestoreAll(int tid) {
        if (INSTANCE == null) {
            return;
        }

        if (INSTANCE.mUpdateResultCode == -3017 ||
            INSTANCE.mUpdateResultCode == -401) {
            if (INSTANCE.mTid == tid) {
                INSTANCE.closeUpdate();
            }
        }
    }

    /**
     * Registers the connectivity observer only for the duration of startUpdate. Codes -3017 and
     * -401 return at once, skipping initUpdater and the license check. A failure in either of
     * those overrides the code to -3017. Only a zero code is passed to the task observer, which
     * may replace it.
     */
    private UpdateResult update(String key) {
        SDKLogger.normalLog(TAG, mUpdateElement.toString());

        ConnectivityChangeReceiver.register(this);

        mUpdateResultCode = mEngineManager.startUpdate(mUpdateElement, mUpdateResult);

        ConnectivityChangeReceiver.remove(this);

        // Separates a cancellation caused by a network change: the code becomes -1036, which
        // onPostExecute routes to onError instead of onCancel.
        if (mUpdateResultCode == -1031 && !mApproveUpdateAfterNetworkChange) {
            mUpdateResultCode = -1036;
        }

        SDKLogger.normalLog(TAG, "[UpdateAsyncTask] Update result: " + mUpdateResultCode);

        if (mUpdateResultCode == -3017 ||
            mUpdateResultCode == -401) {
            return mUpdateResult;
        }

        if (mEngineManager.initUpdater(mUpdateElement.getTelsarixPath(), mUpdateElement.getSDKVersion()) != 0) {
            SDKLogger.normalLog(TAG, "[UpdateAsyncTask] initUpdater failed");
            mUpdateResultCode = -3017;
            return mUpdateResult;
        }

        if (mEngineManager.checkLicenseValidity(key, mPackageName) != 0) {
            SDKLogger.normalLog(TAG, "[UpdateAsyncTask] checkLicenseValidity failed");
            mUpdateResultCode = -3017;
            return mUpdateResult;
        }

        if (mUpdateResultCode == 0) {
            mUpdateResultCode = mTaskObserver.apply(mUpdateResultCode);
        }

        return mUpdateResult;
    }

    /**
     * The polling flag is set before the ProgressThread starts so its loop runs. It is cleared
     * only after the last update call so the final code is visible. The join makes sure the
     * thread's closing progress is published before onPostExecute runs.
     */
    @Override
    protected UpdateResult doInBackground(final String... params) {
        mIsNativeUpdating = true;
        mTaskObserver.prepare();

        String packagePath = mUpdateElement.getContext().getFilesDir().getAbsolutePath();
        // Any leftover lock file at this path under the app files directory is deleted before a
        // new update begins.
        String sUarezLock = new StringBuilder().append(packagePath).append("/telsarix/engine/SUarez/.su.down").toString();
        File oldLock = new File(sUarezLock);
        if (oldLock.exists()) {
            oldLock.delete();
        }

        mUpdateUIThread.start();

        // Until this line, getLock returns whatever LOCK held before, which is null after a
        // closeUpdate.
        UpdateAsyncTask.LOCK = new CountDownLatch(1);

        // The key must be the first parameter; calling execute with no parameters throws here.
        final String key = params[0];
        mUpdateResult = update(key);

        if (this.mUpdateResultCode == 0) {
            tryUpdateILT(key);
        }

        // Clearing this flag ends the ProgressThread polling loop, once the result code is final.
        mIsNativeUpdating = false;

        // If interrupted while waiting, the join is abandoned and the result is still returned.
        try {
            mUpdateUIThread.join();
        } catch (final InterruptedException e) {
        }

        return mUpdateResult;
    }

    @Override
    public CountDownLatch getLock() {
        return UpdateAsyncTask.LOCK;
    }

    /**
     * report is called only for -1111, or for -1033 with negative remaining days. done is always
     * called. The callback is chosen by code: non-negative calls onComplete, -1031 calls onCancel,
     * and everything else calls onError.
     */
    @Override
    protected void onPostExecute(UpdateResult result) {
        super.onPostExecute(result);

        SDKCommandLog commandLog = new SDKCommandLog(3, true, 8);

        if ((this.mUpdateResultCode == -1111 || (this.mUpdateResultCode == -1033 && result.getRemainDays() < 0))) {
            mTaskObserver.report(this.mUpdateResultCode, result);
        }

        mTaskObserver.done(this.mUpdateResultCode);

        commandLog.printStart();
        if (this.mUpdateResultCode >= 0) {
            mUpdateCallback.onComplete(this.mUpdateResultCode, result);
        } else if (this.mUpdateResultCode == -1031) {
            mUpdateCallback.onCancel(this.mUpdateResultCode, result);
        } else if (this.mUpdateResultCode == -3017 ||
                   this.mUpdateResultCode == -401) {
            // Stores the current thread's id in mTid, the value unlockIfNeedRestoreAll compares
            // against.
            INSTANCE.mTid = android.os.Process.myTid();
            mUpdateCallback.onError(this.mUpdateResultCode, result);
        } else {
            mUpdateCallback.onError(this.mUpdateResultCode, result);
        }
        commandLog.printDone(this.mUpdateResultCode);

        closeUpdate();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (this.mUpdateCallback == null) {
            return;
        }

        // The six values are, in order: percent, step, down count, down total, copy count and copy
        // total. ProgressThread always publishes exactly six.
        this.mUpdateCallback.onUpdateProgress(progress[0], progress[1], progress[2], progress[3], progress[4], progress[5]);
    }

    /**
     * Acts only when the element's network option is 1 and the reported status is 0. It cancels
     * the native transfer and clears the approval flag that update(String) checks afterwards.
     */
    @Override
    public void update(int status) {
        if (mUpdateElement.getNetworkOpt() == 1) {
            if (status == 0) {
                mApproveUpdateAfterNetworkChange = false;
                mEngineManager.cancelSuarez();
            }
        }
    }

    /**
     * Polls native progress while mIsNativeUpdating is set. A non-zero return from getUpdateInfo
     * skips that round's publish and sleep and polls again at once.
     */
    private class ProgressThread extends Thread {
        @Override
        public void run() {
            final CallbackInfo updateInfo = new CallbackInfo();

            // Publishes zeros first so the callback starts from a known state.
            UpdateAsyncTask.this.publishProgress(new Integer[] { 0, 0, 0, 0, 0, 0 });

            while (mIsNativeUpdating) {
                if (mEngineManager.getUpdateInfo(updateInfo) != 0) {
                    continue;
                }

                int downCount = updateInfo.getCurrentDownCount();
                int totalDownCount = updateInfo.getTotalDownCount();
                int copyCount = updateInfo.getCurrentCopyCount();
                int totalCopyCount = updateInfo.getTotalCopyCount();

                // progress: 0 ~ 100
                int progress = getPercent(downCount, totalDownCount, copyCount, totalCopyCount);

                // step: 0 ~ 3
                int step = getStep(downCount, totalDownCount, copyCount, totalCopyCount);

                UpdateAsyncTask.this.publishProgress(new Integer[] {
                        progress,
                        step,
                        downCount,
                        totalDownCount,
                        copyCount,
                        totalCopyCount
                });

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // last check
            int downCount = UpdateAsyncTask.this.mUpdateResult.getDownCount();
            int totalDownCount = UpdateAsyncTask.this.mUpdateResult.getTotalDownCount();
            int copyCount = UpdateAsyncTask.this.mUpdateResult.getCopyCount();
            int totalCopyCount = UpdateAsyncTask.this.mUpdateResult.getTotalCopyCount();
            int progress = getPercent(downCount, totalDownCount, copyCount, totalCopyCount);
            int step = getStep(downCount, totalDownCount, copyCount, totalCopyCount);
            UpdateAsyncTask.this.publishProgress(new Integer[] { progress, step, downCount, totalDownCount, copyCount, totalCopyCount });

            // Skips the closing 100 percent when the run ended early with a code other than 0 or
            // 2. For example, -1031 at step 2 returns here.
            if (isCancelled(UpdateAsyncTask.this.mUpdateResult, updateInfo) &&
                UpdateAsyncTask.this.mUpdateResultCode != 0 &&
                UpdateAsyncTask.this.mUpdateResultCode != 2) {
                return;
            }

            UpdateAsyncTask.this.publishProgress(new Integer[] { 100, step, downCount, totalDownCount, copyCount, totalCopyCount });
        }
    }
}
