/*
 * Scans installed apps in the background to find those with a running service and reports each
 * one's CPU time. It first maps running services by package, then asks for package stats for each
 * eligible app through a reflective getPackageSizeInfo call. Each asynchronous stats callback
 * reads the service's /proc stat line and builds a RunningAppInfo. A CountDownLatch sized to all
 * installed apps is counted down once per app on every path, so the background thread waits until
 * all callbacks finish or 100 s pass. onPreExecute and onPostExecute bracket the scan with the
 * listener's start and finish calls and the scanning flag.
 */
package net.welrato.cjroic.battery.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;

import app.log.Logger;
import app.util.TextMeasureUtils;
import net.welrato.cjroic.battery.model.AppCounts;
import net.welrato.cjroic.battery.model.RunningAppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 현재 App에 대한 실행 정보를 조회하기 위해 AsyncTask.
 */
public class AppScanTask extends AsyncTask<Void, Integer, AppCounts> {
	private Context mContext;
	CountDownLatch latch;
	private boolean mIsScanning = false;
	private Method mGetPackageSizeInfo;
	private AppScanListener mOnAppsListener;
	private ActivityManager mActivityManage;

	public AppScanTask(Context context, AppScanListener mAppLoadedListener) {
		mOnAppsListener = mAppLoadedListener;
		this.mContext = context;

		mActivityManage = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		try {
			// If the lookup fails, the field stays null, the first invoke below throws, and the
			// catch in doInBackground ends the scan with the counts so far.
			mGetPackageSizeInfo = context.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * Each installed app must reach this exactly once, whether skipped, failed or reported, or the
	 * await waits out its full timeout.
	 */
	private void releaseLatch() {
		synchronized (latch) {
			latch.countDown();
		}
	}

	@Override
	protected AppCounts doInBackground(Void... unused) {
		final AppCounts mResult = new AppCounts();
		// A one-element array lets the callbacks read the flag. Once the flag is set, late
		// callbacks stop adding to a result that has already been returned.
		final boolean[] mFinished = {false};

		final PackageManager pm = this.mContext.getPackageManager();
		final HashMap<String, ActivityManager.RunningServiceInfo> runningServices = new HashMap<>();

		List<String> ignorePackages = Arrays.asList(new String[]{this.mContext.getPackageName(), "com.google.android.gms", "com.android.vending", ""});

		// Keyed by package, so when one package has several services, the last one listed wins and
		// its pid and start time are used.
		for (ActivityManager.RunningServiceInfo info : this.mActivityManage.getRunningServices(Integer.MAX_VALUE)) {
			if (!ignorePackages.contains(info.service.getPackageName())) {
				runningServices.put(info.service.getPackageName(), info);
			}
		}

		try {
			List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			// The count includes apps that the filter below skips, which is why they release the
			// latch immediately.
			latch = new CountDownLatch(installedApplications.size());

			for (final ApplicationInfo appInfo : installedApplications) {
				// Skip non-updated system apps and apps without a running service
				if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) ||
						!runningServices.containsKey(appInfo.packageName)) {
					releaseLatch();
					continue;
				}

				final boolean isSystemCaptured = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
				// APPS counts every app that passes the filter, even one later dropped for zero
				// CPU time.
				mResult.APPS++;

				// The stats arrive later in onGetStatsCompleted, so all per-app work and the latch
				// release happen there.
				mGetPackageSizeInfo.invoke(mContext.getPackageManager(), appInfo.packageName, new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(final PackageStats pStats, boolean bool) {

						long udata, external_data, gdata;
						udata = pStats.dataSize;
						external_data = pStats.externalDataSize;
						gdata = pStats.codeSize;

						// A false success flag means the app only releases the latch.
						if (bool) {
							final ActivityManager.RunningServiceInfo runningInfo = runningServices.get(pStats.packageName);
							String strAppName = appInfo.packageName;
							long fUsage = 0;

							Process pid = null;
							try {

								// Fields 14 and 15 of /proc/<pid>/stat are utime and stime in
								// clock ticks, which are indexes 13 and 14 after the split.
								// Example: utime 250 and stime 130 give fUsage 380.
								pid = Runtime.getRuntime().exec("cat /proc/" + runningInfo.pid + "/stat");
								BufferedReader br = new BufferedReader(new InputStreamReader(pid.getInputStream()));

								String load = br.readLine();

								if (TextMeasureUtils.isNotEmpty(load)) {
									String[] toks = load.trim().split("[ ]+");

									// utime + stime of the process
									long utime = Long.parseLong(toks[13]);
									long stime = Long.parseLong(toks[14]);
									long total = utime + stime;
									fUsage = total;
								}

								br.close();

							} catch (IOException ex) {
							} finally {
								if (pid != null) {
									pid.destroy();
								}
							}
							// Apps whose stat line could not be read, or whose CPU time is zero,
							// are not reported.
							if (fUsage == 0) {
								releaseLatch();
								return;
							}
							try {
								// If the label lookup fails, the package name stays as the display
								// name.
								strAppName = pm.getApplicationLabel(pm.getApplicationInfo(pStats.packageName, PackageManager.GET_META_DATA)).toString();
							} catch (final PackageManager.NameNotFoundException e) {
							}
							Logger.logError("strAppName " + strAppName + "  /  " + pStats.packageName);
							if (mOnAppsListener != null) {
								final RunningAppInfo mRunningApp = new RunningAppInfo(pStats.packageName, strAppName + (isSystemCaptured ? " (기본)" : ""), runningInfo.activeSince,
										"", "", fUsage);

								// This runs inside the stats callback rather than through
								// publishProgress, so listeners should not assume the main thread.
								AppScanTask.this.mOnAppsListener.onAppLoaded(mRunningApp);
								// Locks the same object as the finish step below, so an increment
								// cannot slip in after the result is handed back.
								synchronized (mResult) {
									if (!mFinished[0]) {
										mResult.RUNNING_APPS++;
									}
								}
							}
						}
						releaseLatch();
					}
				});
			}
			// On timeout, the counts gathered so far are returned. Later callbacks still call
			// onAppLoaded but no longer raise RUNNING_APPS.
			latch.await(100, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Any failure, such as a reflection error or an interrupted wait, releases one count
			// and falls through to return a partial result.
			releaseLatch();
		}

		synchronized (mResult) {
			mFinished[0] = true;
		}
		return mResult;
	}

	public boolean isScanning() {
		return this.mIsScanning;
	}

	/**
	 * Runs on the main thread and clears the flag only after the listener has seen the result.
	 */
	protected void onPostExecute(AppCounts mAppCounts) {
		if (mOnAppsListener != null) {
			mOnAppsListener.onScanFinished(mAppCounts);
		}
		this.mIsScanning = false;
	}

	protected void onProgressUpdate(Integer... progress) {
		if (mOnAppsListener != null) {
			// Expects at least two values: progress first, then position.
			mOnAppsListener.onProgress(progress[0], progress[1]);
		}
	}

	protected void onPreExecute() {
		if (mOnAppsListener != null) {
			mOnAppsListener.onStart();
		}
		// The flag is set after onStart, so the listener still sees isScanning as false inside
		// that call.
		this.mIsScanning = true;
	}
}
