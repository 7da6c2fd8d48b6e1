/*
 * Scans installed apps in the background, sends each one as an AppStorageInfo to the
 * AppScanListener, and returns the counts in ScanResult2. onPreExecute reports the start and sets
 * mIsScanning; doInBackground then takes one of two paths by SDK level. From Oreo,
 * collectLauncherStats synchronously queries StorageStatsManager for every launcher package on
 * every storage volume. Before Oreo, each non-system app outside the exclusion list is measured
 * through the reflected getPackageSizeInfo, whose callbacks arrive on other threads and count down
 * scanLatch while the worker waits up to 100 seconds. onPostExecute delivers the result to
 * onScanFinished on the main thread.
 */
package net.welrato.cjroic.storage.scan;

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

import net.welrato.cjroic.storage.model.AppStorageInfo;
import net.welrato.cjroic.storage.model.ScanResult2;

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

public class AppScanTask extends AsyncTask<Void, Integer, ScanResult2> {
  /**
   * Found by reflection on the PackageManager's class in the constructor and left null when
   * absent; used only on the pre-Oreo path.
   */
  private Method mGetPackageSizeInfo;
  private Context mContext;
  private AppScanListener mOnAppsListener;
  /**
   * Volatile because callbacks read it on other threads; pre-Oreo callbacks add to DATA_USE_APPS
   * only while it is true.
   */
  private volatile boolean mIsScanning = false;
  private ActivityManager mActivityManage;
  /**
   * Last package reported on the Oreo path, so a package that succeeds on several volumes reaches
   * onAppLoaded only once.
   */
  private String beforePACKAGE_NAME = "";
  /**
   * One slot per candidate app; each candidate counts down once, whether it is skipped or its
   * stats arrive.
   */
  CountDownLatch scanLatch;

  public AppScanTask(Context context, AppScanListener listener) {
    mOnAppsListener = listener;
    mContext = context;
    mActivityManage = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    PackageManager pm = context.getPackageManager();
    try {
      mGetPackageSizeInfo = mContext.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
    } catch (NoSuchMethodException e) {

    }
  }

  private void releaseLatch() {
    synchronized (scanLatch) {
      scanLatch.countDown();
    }
  }

  /**
   * 안드로이드 Oreo 버전 샘플
   *
   * @param context
   */
  private void collectLauncherStats(Context context, List<String> exceptings, ScanResult2 result) {
    // Running sums over all packages and volumes; they are only written to the log.
    long fafaAppBytesTotal = 0;
    long fafacacheTotal = 0;
    long fafadataTotal = 0;
    PackageManager pm = context.getPackageManager();

    List<String> packageNames = new ArrayList<>();

    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
      // A package with several launcher activities is listed once.
      if (!packageNames.contains(ri.activityInfo.packageName)) {
        packageNames.add(ri.activityInfo.packageName);
      }
    }
    scanLatch = new CountDownLatch(packageNames.size());
    for (String pn : packageNames) {
      if (exceptings.contains(pn)) {
        releaseLatch();
        continue;
      }
      StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
      StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

      // Without either service the method returns early, leaving the counts gathered so far in
      // result.
      if(storageManager == null || storageStatsManager == null)
        return;

      for (StorageVolume volume : storageManager.getStorageVolumes()) {
        String uuidStr = volume.getUuid();
        UUID uuid;
        try {
          UserHandle user = android.os.Process.myUserHandle();
          String uid = volume.getUuid();
          // A null volume UUID means the default volume; a UUID string that fails to parse throws
          // and the outer catch skips that volume.
          uuid = uid == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uid);

          try {
            Log.d("AppLog", "fafa uuidStrr:" + uid + " \n fafa uuid:" + uuid + " \n fafa StorageManager.UUID_DEFAULT:" + StorageManager.UUID_DEFAULT);
            // A failed query on one volume is caught by the inner catch and the loop moves on to
            // the next volume.
            StorageStats storageStats = storageStatsManager.queryStatsForPackage(uuid, pn, user);
            Log.d("AppLog", "fafa getAppBytes:" + Formatter.formatShortFileSize(context, storageStats.getAppBytes()) + " fafa getCacheBytes:" + Formatter.formatShortFileSize(context, storageStats.getCacheBytes()) + " fafa getDataBytes:" + Formatter.formatShortFileSize(context, storageStats.getDataBytes()));

            fafaAppBytesTotal += storageStats.getAppBytes();
            fafacacheTotal += storageStats.getCacheBytes();
            fafadataTotal += storageStats.getDataBytes();

            // 데이터 사용량이 있는 앱 수
            if (storageStats.getDataBytes() > 0) {
              result.DATA_USE_APPS++;
            }

            String appname = pm.getApplicationLabel(pm.getApplicationInfo(pn, 0)).toString();
            // The arguments land as cache = cache bytes, app size = data bytes and traffic = app
            // bytes, so the entry's total is cache plus data.
            final AppStorageInfo entry = new AppStorageInfo(pn,  /* PackageName */
                    appname, /* ApplicationName */
                    storageStats.getCacheBytes(), /* Cache data byte */
                    storageStats.getDataBytes(), /* Application size byte */
                    storageStats.getAppBytes());

            if (!beforePACKAGE_NAME.equals(pn)) {
              if (mOnAppsListener != null) {
                mOnAppsListener.onAppLoaded(entry);
              }
            }
            beforePACKAGE_NAME = pn;
          } catch (Exception e) {
            try {
              e.printStackTrace();
            } catch (Exception e2) {

            }
          }

        } catch (Exception e) {

        }

      }
      releaseLatch();
      // APPS counts each non-excluded launcher package even when no volume query succeeded.
      result.APPS++;
    }

    Log.d("AppLog", " fafafa getAppBytes:" + Formatter.formatShortFileSize(context, fafaAppBytesTotal) + " fafafa getCacheBytes:" + Formatter.formatShortFileSize(context, fafacacheTotal) + " fafafa getDataBytes:" + Formatter.formatShortFileSize(context, fafadataTotal));

  }

  /**
   * When /proc/uid_stat cannot be listed it falls back to TrafficStats received plus sent bytes
   * for the uid; when the listing has no entry for the uid it returns 0. Otherwise it adds the
   * first lines of tcp_rcv and tcp_snd, each "0" if missing, so "1500" and "300" give 1800. A
   * non-numeric line makes Long.valueOf throw, which the caller catches.
   */
  private Long getUidTraffic(int uid) {
    String[] list = new File("/proc/uid_stat/").list();
    if (list == null) {
      return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    } else {
      if (!Arrays.asList(list).contains(String.valueOf(uid))) {
        return 0L;
      } else {
        File appData = new File("/proc/uid_stat/" + String.valueOf(uid));
        String traffic = "0";
        String sent = "0";
        File file = new File(appData, "tcp_rcv");
        File file2 = new File(appData, "tcp_snd");
        try (BufferedReader brr = new BufferedReader(new FileReader(file));
             BufferedReader brs = new BufferedReader(new FileReader(file2))) {
          String line;
          if ((line = brr.readLine()) != null) {
            traffic = line + "";
          }
          if ((line = brs.readLine()) != null) {
            sent = line + "";
          }
        } catch (IOException e) {
        }
        return Long.valueOf(traffic) + Long.valueOf(sent);
      }
    }
  }

  @Override
  protected ScanResult2 doInBackground(Void... voids) {
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    ScanResult2 result = new ScanResult2();

    final PackageManager pm = mContext.getPackageManager();
    // Packages never reported: this app itself, two fixed package names and the empty name.
    List<String> exceptings = Arrays.asList(mContext.getPackageName(), "com.google.android.gms", "com.android.vending", "");

    if (currentapiVersion >= Build.VERSION_CODES.O) {
      collectLauncherStats(mContext, exceptings, result);
    } else {

      try {
        List<ApplicationInfo> allapps = pm.getInstalledApplications(128);
        // The latch is sized to all installed apps, system ones included, so every skipped app
        // must release its slot for the count to reach zero.
        scanLatch = new CountDownLatch(allapps.size());
        for (final ApplicationInfo appInfo : allapps) {
          // Only non-system apps outside exceptings are measured and counted in APPS; the rest go
          // to the else branch, which releases their slot.
          if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !exceptings.contains(appInfo.packageName)) {
            if (currentapiVersion >= Build.VERSION_CODES.O) {
              String appName = (String) appInfo.loadLabel(pm).toString();

              final AppStorageInfo entry = new AppStorageInfo(appInfo.packageName, appName, 0, 0, 0);
              if (mOnAppsListener != null) {
                mOnAppsListener.onAppLoaded(entry);
              }

              releaseLatch();
            } else {

              // The call returns at once and the sizes arrive later in onGetStatsCompleted on
              // another thread, so the requests for all apps are in flight together.
              mGetPackageSizeInfo.invoke(mContext.getPackageManager(), appInfo.packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                  // Data size joins internal and external data, e.g. 4096 + 1024 gives 5120; code
                  // size is kept apart.
                  long appDataSize = (pStats.dataSize + pStats.externalDataSize);
                  long appCodeSize = pStats.codeSize;

                  // Every branch of the callback calls releaseLatch once: success, a package no
                  // longer found, and a failed stats query.
                  if (succeeded) {
                    Long gettraffic = 0L;
                    try {
                      gettraffic = getUidTraffic(appInfo.uid);
                    } catch (Exception e) {
                    }

                    try {
                      // 백그라운드 통신량이 있는 데이터 통신 앱 수
                      synchronized (result) {
                        if (mIsScanning && gettraffic > 0) {
                          result.DATA_USE_APPS++;
                        }
                      }

                      String appname = mContext.getPackageManager().getApplicationLabel(mContext.getPackageManager().getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA)).toString();

                      // Here data size fills the cache slot and code size the app size slot, so
                      // the entry's total is data plus code, and traffic carries the uid traffic.
                      final AppStorageInfo entry = new AppStorageInfo(appInfo.packageName,  /* PackageName */
                              appname, /* ApplicationName */
                              appDataSize, /* Cache data byte */
                              appCodeSize, /* Application size byte */
                              gettraffic);

                      if (mOnAppsListener != null) {
                        mOnAppsListener.onAppLoaded(entry);
                      }

                      releaseLatch();

                    } catch (PackageManager.NameNotFoundException e) {
                      releaseLatch();
                    }
                  } else {
                    releaseLatch();
                  }
                }
              });

            }
            // Counted when the request is sent, not when the callback succeeds.
            result.APPS++;
          } else {
            // 제외 해서 카운트 줄여줌.
            releaseLatch();
          }
        }
        // Waits at most 100 seconds; callbacks that come later still reach onAppLoaded but no
        // longer change DATA_USE_APPS.
        scanLatch.await(100, TimeUnit.SECONDS);
        synchronized (result) {
          mIsScanning = false;
        }



      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Also cleared on the Oreo path and after an exception in the pre-Oreo loop.
    mIsScanning = false;
    return result;
  }


  /**
   * True from onPreExecute until doInBackground finishes.
   */
  public boolean isScanning() {
    return mIsScanning;
  }

  @Override
  protected void onPostExecute(ScanResult2 result) {
    if (mOnAppsListener != null) {
      // Runs on the main thread with the counts from doInBackground.
      mOnAppsListener.onScanFinished(result);
    }
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    if (mOnAppsListener != null) {
      // Expects two values, progress first and total second.
      mOnAppsListener.onProgress(values[0], values[1]);
    }
  }

  @Override
  protected void onPreExecute() {
    // Both steps run on the main thread before doInBackground starts, so the flag is set before
    // any callback can check it.
    if (mOnAppsListener != null) {
      mOnAppsListener.onScanStarted();
    }
    mIsScanning = true;
  }
}
