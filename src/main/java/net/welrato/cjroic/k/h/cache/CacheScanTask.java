/*
 * Measures app cache size in the background and reports it to a CacheListener. On API 26 and later
 * it walks the sibling package folders next to this app's external cache directory and sums each
 * one's "cache" subfolder, deleting it first when oreoCleaning is set. Below API 26 it calls
 * PackageManager.getPackageSizeInfo through reflection for every installed app and adds up
 * cacheSize from each observer callback. Progress is published as (done, total) pairs,
 * onPreExecute resets the totals, and onPostExecute passes mCacheSize to onScanFinished together
 * with a list that no shown code fills.
 */
package net.welrato.cjroic.k.h.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;

import app.log.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CacheScanTask extends AsyncTask<Void, Integer, List<Object>> {

    private CacheListener mOnScanListener;

    /**
     * Holds the reflected getPackageSizeInfo method. It stays null if the lookup fails, and it is
     * only invoked on the pre-API-26 path.
     */
    private Method mGetPackageSizeInfo;

    private Context mContext;

    /**
     * Total cache bytes reported to the listener. When cleaning, this is what is left after
     * deletion.
     */
    private long mCacheSize = 0L;
    /**
     * Bytes measured just before deletion on the API 26+ path. It is only logged, never reported.
     */
    private long mDeleteCacheSize = 0L;
    /**
     * Number of getPackageSizeInfo callbacks received, used as the progress count below API 26.
     */
    private int mAppCount = 0;
    /**
     * Number of folder entries visited on the API 26+ path, including entries that are not
     * directories.
     */
    int scannedCount = 0;
    private boolean mOreoCleaning;


    public CacheScanTask(Context context, boolean oreoCleaning, CacheListener listener) {
        mOnScanListener = listener;
        mContext = context;
        mOreoCleaning = oreoCleaning;
        try {
            // Looks up a public method on the runtime PackageManager class that takes a package
            // name and a stats observer.
            mGetPackageSizeInfo = context.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (NoSuchMethodException e) {
        }
    }


    /**
     * Sums file lengths depth-first. A missing directory or one whose listing returns null counts
     * as 0, so a folder holding a 100-byte file and a subfolder with a 50-byte file gives 150.
     */
    private static long getDirSize(File dir) {
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            if (fileList == null) {
                return result;
            }
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    result += getDirSize(fileList[i]);
                } else {
                    result += fileList[i].length();
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a non-empty
     * directory. A path that does not exist is left alone.
     */
    public void deleteRecursively(File path) {
        if (path.exists()) {
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            path.delete();
        }
    }


    protected List<Object> doInBackground(Void... voids) {
        final CountDownLatch latch;

        List<Object> mRunningApps = new ArrayList<>();
        mCacheSize = 0L;


        // Splits by platform level: API 26+ scans the shared external storage folders directly,
        // while older levels ask PackageManager for per-app stats.
        if (Build.VERSION.SDK_INT >= 26) {
            File externalCacheDir = mContext.getExternalCacheDir();
            if (externalCacheDir == null) {
                Logger.logError("getExternalCacheDir: null ");
                return mRunningApps;
            }
            String cacheDirPath = externalCacheDir.getAbsolutePath();
            Logger.logError(" getExternalCacheDir: " + cacheDirPath);
            // parent folder holding the external data folders of all packages
            String subStr = cacheDirPath.substring(0, cacheDirPath.indexOf(mContext.getPackageName()));

            File[] list;
            // With a cache path like /storage/emulated/0/Android/data/com.example.app/cache, this
            // lists /storage/emulated/0/Android/data/. A null result, for example when the folder
            // cannot be read, skips straight to the final logs with a total of 0.
            File[] file = new File(subStr).listFiles();

            if (file != null) {
                list = file;
                publishProgress(new Integer[]{0, list.length});

                // The latch is counted down once per entry on this same thread, so the await after
                // the loop returns as soon as every entry has been visited.
                latch = new CountDownLatch(list.length);
                try {
                    for (File packageDir : list) {
                        Logger.logError("packageDir: " + packageDir.getName());

                        if (packageDir.isDirectory() ) {
                            File cache = new File(packageDir.getPath(), "cache");
                            if (cache.exists()) {
                                Logger.logError("packageDir: remove!" + getDirSize(cache));
                                // The size is taken before deleting so that mDeleteCacheSize
                                // records what was removed. The later measurement then adds only
                                // what survived: a 4 MB cache deleted completely adds 4 MB there
                                // and 0 to mCacheSize.
                                if (mOreoCleaning) {
                                    mDeleteCacheSize += getDirSize(cache);
                                    deleteRecursively(cache);
                                    Logger.logError("지어지워");
                                }
                                mCacheSize += getDirSize(cache);
                            }
                        }

                        scannedCount++;
                        publishProgress(new Integer[]{scannedCount, list.length});
                        // Adds at least 10 ms per entry, so 200 entries take at least 2 seconds
                        // and the progress updates stay visible.
                        Thread.sleep(10);

                        synchronized (latch) {
                            latch.countDown();
                        }
                    }
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.logError("file: null ");
            }

            Logger.logError("scannedCount: " + scannedCount);
            Logger.logError("totalSize: " + mCacheSize);
            Logger.logError("mDeleteCacheSize: " + mDeleteCacheSize);
        } else {
            PackageManager mPackageManager = mContext.getPackageManager();
            final List<ApplicationInfo> apps;

            try {
                apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                publishProgress(new Integer[]{0, apps.size()});
                // One count per installed app. It reaches zero only after every observer callback
                // has fired.
                latch = new CountDownLatch(apps.size());
                for (ApplicationInfo info : apps) {
                    // The call returns before the stats arrive. The result comes in through
                    // onGetStatsCompleted on a binder thread, which is why the counter updates
                    // take the latch's lock.
                    mGetPackageSizeInfo.invoke(mContext.getPackageManager(), info.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                            synchronized (latch) {
                                mAppCount++;
                                publishProgress(new Integer[]{mAppCount, apps.size()});
                                long cacheSize = stats.cacheSize;
                                // A failed lookup still advances progress and the latch but adds
                                // no bytes.
                                if (succeeded) {
                                    mCacheSize += cacheSize;
                                }
                            }
                            synchronized (latch) {
                                latch.countDown();
                            }
                        }
                    });
                }
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return mRunningApps;
    }


    @Override
    protected void onPostExecute(List<Object> mRunningApps) {
        if (mOnScanListener != null)
            mOnScanListener.onScanFinished(mRunningApps, mCacheSize);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mOnScanListener != null) {
            Logger.logError("current: " + values[0] + " / max: " + values[1]);
            mOnScanListener.onScanProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPreExecute() {
        mCacheSize = 0L;
        mAppCount = 0;
        if (mOnScanListener != null)
            mOnScanListener.onScanStarted();
    }

}
