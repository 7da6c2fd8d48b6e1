/*
 * Scans installed apps on a background thread and reports each launchable, non-system app to an
 * AppScanListener as an AppEntry. An entry whose label matches a name saved in the app tray gets
 * that slot's key. onPreExecute signals the start and sets the scanning flag, doInBackground
 * reports entries from the worker thread, and onPostExecute signals the finish on the UI thread. A
 * latch sized to the package count is counted down once per package before the background method
 * waits on it.
 */
package net.welrato.cjroic.apps.scan2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.log.Logger;

import net.welrato.cjroic.apptray.AppTrayFragment;
import net.welrato.cjroic.apps.model2.AppEntry;
import net.welrato.cjroic.storage.model.ScanResult2;

public class AppScanTask extends AsyncTask<Void, Integer, ScanResult2> {

    private AppScanListener mOnAppsListener;
    private Context mContext;
    private ActivityManager mActivityManage;
    /**
     * Volatile because isScanning may be read from other threads. It is set in onPreExecute and
     * cleared both at the end of doInBackground and in onPostExecute.
     */
    private volatile boolean mIsScanning = false;

    /**
     * Looked up by reflection; stays null when the package manager class has no such method.
     */
    private Method mGetPackageSizeInfo;
    private AppTrayFragment mParent;
    /**
     * Created at the start of doInBackground, so releaseLatch must not run before that.
     */
    CountDownLatch mScanLatch;

    public AppScanTask(final Context context, final AppTrayFragment parent, final AppScanListener ls) {
        mOnAppsListener = ls;

        mContext = context;
        mParent = parent;
        mActivityManage = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        try {
            mGetPackageSizeInfo = context.getPackageManager().getClass().getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (NoSuchMethodException e) {
        }
    }

    private void releaseLatch() {
        synchronized (mScanLatch) {
            mScanLatch.countDown();
        }
    }



    @Override
    protected ScanResult2 doInBackground(Void... voids) {
        ScanResult2 result = new ScanResult2();

        final PackageManager pm = mContext.getPackageManager();
        // Besides system apps, the scan skips this app itself and the other listed package names.
        List<String> ignoreList = Arrays.asList(mContext.getPackageName(), "com.google.android.gms", "com.android.vending", "");
        try {
            final List<ApplicationInfo> packages = pm
                    .getInstalledApplications(PackageManager.GET_META_DATA);
            // Each package takes exactly one count-down on every path through the loop: skipped,
            // looked up, or not found.
            mScanLatch = new CountDownLatch(packages.size());

            for (ApplicationInfo packageInfo : packages) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        || ignoreList.contains(packageInfo.packageName)) {
                    releaseLatch();
                    continue;
                }

                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageInfo.packageName,
                            PackageManager.GET_META_DATA);


                    String apkName = pm.getApplicationLabel(ai).toString();

                    // Only packages with a launch intent become entries, but the latch is released
                    // for the rest too.
                    if (pm.getLaunchIntentForPackage(packageInfo.packageName)!=null) {
                        ArrayList<String> arrApps = mParent.getSavedAppNames();
                        String savedLocalKey = "";
                        // Matches by label, not package name, and does not stop at the first
                        // match. If the saved names are A, B, A and the label is A, the key
                        // becomes APP_TRAY_2.
                        for (int i=0;i<arrApps.size();i++) {
                            if (arrApps.get(i).equals(apkName)) {
                                savedLocalKey = "APP_TRAY_" + i;
                                Logger.logError("arrApps: " + arrApps);
                            }
                        }
                        AppEntry entry = new AppEntry(packageInfo.packageName, apkName, savedLocalKey);

                        if (mOnAppsListener != null) {
                            // Runs on the background thread, not the UI thread.
                            mOnAppsListener.onAppFound(entry);
                        }
                    }

                    releaseLatch();
                } catch (PackageManager.NameNotFoundException e) {
                    releaseLatch();
                }



                // Counts every non-system, non-ignored package that gets here, including those
                // without a launch intent and those whose lookup failed.
                result.APPS++;

            } // for

            // The loop has already counted down once per package, so the wait ends as soon as the
            // loop has run fully, and it never exceeds 100 seconds.
            mScanLatch.await(100, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared on the worker thread, so isScanning can turn false before onScanFinished runs.
        mIsScanning = false;

        return result;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    protected void onPostExecute(final ScanResult2 result) {
        super.onPostExecute(result);
        if (mOnAppsListener != null) {
            mOnAppsListener.onScanFinished();
        }
        mIsScanning = false;
    }

    @Override
    protected void onPreExecute() {
        if (mOnAppsListener != null) {
            mOnAppsListener.onScanStarted();
        }
        mIsScanning = true;
    }
}
