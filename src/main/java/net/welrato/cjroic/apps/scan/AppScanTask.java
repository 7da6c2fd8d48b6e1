package net.welrato.cjroic.apps.scan;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.welrato.cjroic.apps.model.AppCacheInfo;
import net.welrato.cjroic.apps.model.AppStatistics;
import app.log.Logger;

/**
 * The task holds the Context for its whole lifetime, which is why the leak lint is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public class AppScanTask extends AsyncTask<Void, Integer, AppStatistics> {
    private Method mGetPackageSizeInfo;
    private ActivityManager mActivityManage;
    private AppScanListener mOnAppsListener;
    private String beforePACKAGE_NAME="";
    CountDownLatch mLatch;
    private volatile boolean mIsScanning = false;

    private Context mContext;

    public AppScanTask(Context context, AppScanListener appsListener) {
        this.mOnAppsListener = appsListener;
        this.mContext = context;
        mActivityManage = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();


    try {
        // getPackageSizeInfo is looked up by reflection. If it is missing, the field stays null
        // and the pre-O scan fails inside its try block.
        mGetPackageSizeInfo = context.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

    }

            catch (NoSuchMethodException e) {
                Logger.logError("exception: "+e.toString());
            }
        }

    /**
     * Countdowns can come from binder callback threads as well as the worker thread.
     */
    private void decrementLatch() {
        synchronized (mLatch) {
            mLatch.countDown();
        }
    }
    /**
     * On Android O and later, sizes come from StorageStatsManager, and only packages with a
     * launcher activity are scanned.
     */
    private void scanLaunchableApps(Context context, List<String> exceptionalApps, AppStatistics statistics) {

        List<String> app_list = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // There is one entry per launcher activity, but each package is added to app_list only
        // once.
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);






            for(ResolveInfo ri:availableActivities){
                if(!app_list.contains(ri.activityInfo.packageName))
                    app_list.add(ri.activityInfo.packageName);

            }



       mLatch = new CountDownLatch(app_list.size());


       long temp_appSize = 0l;
       long temp_cacheSize =0l;
       long temp_totalSize = 0l;

        for (String packageName : app_list) {
            // Excluded packages still count down, so the latch total stays matched to app_list.
            if(!exceptionalApps.contains(packageName)) {


                StorageStatsManager storageStatsManager = (StorageStatsManager)
                        context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager)
                        context.getSystemService(Context.STORAGE_SERVICE);

                // If either service is unavailable the scan stops here and the statistics stay
                // partial.
                if (storageManager != null && storageStatsManager != null) {

                    // Each package is queried once per storage volume, and its sizes accumulate
                    // across volumes.
                    for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {

                        String uuidStr = storageVolume.getUuid();
                        UserHandle user;
                        UUID uuid;
                        try {

                            user = android.os.Process.myUserHandle();
                            uuidStr = storageVolume.getUuid();
                            // A null UUID means primary internal storage. A malformed UUID string
                            // skips that volume.
                            uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                        } catch (Exception e) {
                            continue;
                        }

                        try {
                            Log.d("AppLog", "fafa uuidStrr:" + uuidStr + " \n fafa uuid:" + uuid + " \n fafa StorageManager.UUID_DEFAULT:" + StorageManager.UUID_DEFAULT);
                            StorageStats storageStats =
                                    storageStatsManager.queryStatsForPackage(uuid, packageName, user);

                            Log.d("AppLog","fafa getAppBytes:"+ Formatter.formatShortFileSize(context,storageStats.getAppBytes())+" fafa getCacheBytes:"+Formatter.formatShortFileSize(context,storageStats.getCacheBytes())+" fafa getDataBytes:"+Formatter.formatShortFileSize(context,storageStats.getDataBytes()));
                            temp_appSize = temp_appSize + storageStats.getAppBytes();
                            temp_cacheSize += storageStats.getCacheBytes();
                            temp_totalSize +=storageStats.getDataBytes();


                            // This counts per volume that reports data, so one package can add
                            // more than once.
                            if(storageStats.getDataBytes()>0){
                                statistics.DATA_USE_APPS++;

                            }
                             {
                                String appName;
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                                 appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));

                                // The arguments are cache bytes, then app bytes as appSize, then
                                // no traffic.
                                AppCacheInfo mAppCache = new AppCacheInfo(packageName, appName, storageStats.getCacheBytes(), storageStats.getAppBytes(), 0l);
                                // This suppresses a repeat only when the same package immediately
                                // follows itself, as with several volumes or adjacent launcher
                                // entries.
                                if (!beforePACKAGE_NAME.equals(packageName)) {
                                    if(mOnAppsListener!=null)
                                        mOnAppsListener.onAppScanned(mAppCache);
                                }
                                beforePACKAGE_NAME = packageName;
                            }



                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ignore) {

                            }

                        }
                    }


                    decrementLatch();
                    // This counts every non-excluded entry in app_list, duplicates included.
                    statistics.APPS++;
                } else {
                    return;
                }
            }else {
                decrementLatch();
            }
        }
        Log.d("AppLog", " fafafa getAppBytes:" + Formatter.formatShortFileSize(context, temp_appSize) + " fafafa getCacheBytes:" + Formatter.formatShortFileSize(context, temp_cacheSize) + " fafafa getDataBytes:" + Formatter.formatShortFileSize(context, temp_totalSize));


    }

    /**
     * Uses /proc/uid_stat counters when that directory can be listed, otherwise TrafficStats. A
     * uid with no entry gives 0. TrafficStats returns -1 per direction where unsupported, so the
     * fallback can be negative.
     */
    private Long getUidTraffic(int uid){
        File uidDir = new File("/proc/uid_stat/");

            String output="0";
            String sendOutput="0";
            String[] arrayString = uidDir.list();
        if(arrayString==null){
            long tTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
            return tTraffic;
        }
        List<String> list = Arrays.asList(arrayString);
        if(!list.contains(String.valueOf(uid))){
            return 0l;
        }
        // For example: UID = 10811 --> /proc/uid_stat/10811/tcp_rcv
            uidDir = new File("/proc/uid_stat/"+String.valueOf(uid));

            File tcpReadFile = new File(uidDir,"tcp_rcv");
            File tcpSendFile = new File(uidDir,"tcp_snd");
            try(BufferedReader brRead = new BufferedReader(new FileReader(tcpReadFile));
                BufferedReader brSend = new BufferedReader(new FileReader(tcpSendFile))){



                // A missing line or an IOException leaves the matching value at "0".
                String st= brRead.readLine();

                if (st != null) {
                    output = st;
                }
                st = brSend.readLine();
                if (st != null) {
                    sendOutput = st;
                }
            }catch(IOException e){

            }

            // Non-numeric file content throws NumberFormatException. The caller catches it and
            // keeps traffic at 0.
            return Long.valueOf(output) + Long.valueOf(sendOutput);

    }
    @Override
    protected AppStatistics doInBackground(Void... params) {
        int sdk_version = Build.VERSION.SDK_INT;
        AppStatistics statistics = new AppStatistics();
        PackageManager packageManager = mContext.getPackageManager();
        // These packages are never reported, on either path.
        List<String> exceptionalApps =
                Arrays.asList("com.google.android.gms", "com.android.vending");
        if(sdk_version >=Build.VERSION_CODES.O){
            scanLaunchableApps(mContext, exceptionalApps, statistics);
        }else{
            try {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // Every package counts down exactly once: system and excluded packages below, the rest
            // in the stats callback, whether or not it succeeds.
            mLatch = new CountDownLatch(packages.size());

            for (final ApplicationInfo appInfo : packages) {
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !exceptionalApps.contains(appInfo.packageName)) {
                        if(sdk_version >= Build.VERSION_CODES.O){
                            String appName = appInfo.loadLabel(packageManager).toString();
                            AppCacheInfo mAppCache = new AppCacheInfo(appInfo.packageName, appName, 0, 0, 0);
                            if (mOnAppsListener != null) {
                                mOnAppsListener.onAppScanned(mAppCache);
                            }
                            decrementLatch();
                        }else {
                            // invoke returns at once. The stats arrive later on a binder thread,
                            // which updates statistics and the listener from there.
                            mGetPackageSizeInfo.invoke(mContext.getPackageManager(), appInfo.packageName, new IPackageStatsObserver.Stub() {

                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                    // External data is included. This value is passed as the cache
                                    // size.
                                    long dataSize = pStats.dataSize + pStats.externalDataSize;
                                    long codeSize = pStats.codeSize;

                                    if (succeeded) {
                                        long traffic = 0l;



                                            try {

                                                traffic = getUidTraffic(appInfo.uid);
                                            } catch (Exception e) {

                                            }

                                        try {

                                            if (traffic > 0l) {

                                                synchronized (statistics) {
                                                    if (mIsScanning) {
                                                        statistics.DATA_USE_APPS++;
                                                    }
                                                }

                                            }

                                            PackageManager pm = mContext.getPackageManager();
                                            ApplicationInfo applicationInfo = pm.getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA);
                                            String appName = pm.getApplicationLabel(applicationInfo).toString();
                                            AppCacheInfo mAppCache = new AppCacheInfo(appInfo.packageName, appName, dataSize, codeSize, traffic);
                                            if (mOnAppsListener != null) {
                                                mOnAppsListener.onAppScanned(mAppCache);
                                            }
                                            decrementLatch();
                                        } catch (PackageManager.NameNotFoundException e) {
                                            decrementLatch();
                                        }
                                    } else {
                                        decrementLatch();
                                    }
                                }
                            });
                        }
                    // This counts when size info is requested, not when the callback succeeds.
                    statistics.APPS++;
                } else {
                    decrementLatch();
                }
            }
            // Waits at most 100 s. Callbacks still pending after that can call the listener after
            // completion.
            mLatch.await(100, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        // This is cleared on both paths. It is set on the UI thread in onPreExecute.
        synchronized (statistics) {
            mIsScanning = false;
        }
        return statistics;
    }



    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    protected void onPostExecute(AppStatistics appStatistics) {
        if(mOnAppsListener!=null){
            mOnAppsListener.onScanCompleted(appStatistics);}
    }

    /**
     * Expects at least two values, current and total.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if(mOnAppsListener!=null)
            mOnAppsListener.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPreExecute() {
        if(mOnAppsListener!=null){
            mOnAppsListener.onScanStarted();}
        // This is set after onScanStarted, so isScanning still reads false inside that callback.
        mIsScanning = true;
    }


}
