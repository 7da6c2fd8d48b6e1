/*
 * Holds one running app's details as found by the scan: package, display name, start time and a
 * CPU usage figure. The constructor turns the service start time into a display string once. The
 * icon is fetched on demand from a PackageManager rather than stored.
 */
package net.welrato.cjroic.battery.model;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import net.welrato.cjroic.util.DateUtils;

public class RunningAppInfo implements Serializable {
	private String mPackageName;
	private String mApplicationName;
	private String mServiceStartDate;
	private long mServiceStartDateValue;
	private String mCPU;
	private String mMemory;
	private long mTotalTime;


	/**
	 * startDate is on the elapsedRealtime clock, which is what the scan passes from activeSince,
	 * so it is shifted to wall-clock time before formatting. Example: wall clock 1,000,000,000 ms,
	 * elapsed 100,000 and startDate 40,000 give 999,940,000, which is 60 s ago. That instant is
	 * formatted as yyyyMMddHHmmss and passed to DateUtils.getTimeSince. The raw value is kept
	 * separately.
	 */
	public RunningAppInfo(String packageName, String applicationName,
						  long startDate, String cpu, String memory, long totalTime) {
		this.mPackageName = packageName;
		this.mApplicationName = applicationName;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		this.mServiceStartDate = DateUtils.getTimeSince(format.format(System.currentTimeMillis() - SystemClock.elapsedRealtime() + startDate));
		this.mServiceStartDateValue = startDate;
		this.mCPU = cpu;
		this.mTotalTime = totalTime;
		this.mMemory = memory;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	/**
	 * Returns null when the package is no longer installed, so callers must handle a missing icon.
	 */
	public Drawable getApplicationIcon(PackageManager pm) {
		try {
			return pm.getApplicationIcon(mPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getServiceStartDate() {
		return mServiceStartDate;
	}

	public long getServiceStartDateValue() {
		return mServiceStartDateValue;
	}

}
