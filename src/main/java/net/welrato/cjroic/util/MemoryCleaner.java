/*
 * Frees memory by asking the system to stop other apps' background processes, and reports
 * available memory before and after. startClean admits one run at a time through an atomic flag
 * and runs cleanMemory on an AsyncTask. The listener's onMemoryMeasured is called from that
 * background thread, and onCleaned from onPostExecute, after which the flag is cleared. All memory
 * figures are in whole megabytes.
 */
package net.welrato.cjroic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.welrato.cjroic.include.Constants;

public class MemoryCleaner {
    private Context mContext;
    private ActivityManager mActivityManager;
    private AtomicBoolean mIsRunning;
    private CleanListener mListener;
    private double mTotalMemory;

    public MemoryCleaner(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        mIsRunning = new AtomicBoolean();
        // Measured once at construction, so getUsedPercent always divides by this first reading.
        mTotalMemory = getTotalMemory();
    }

    private CleanResult cleanMemory() {
        // Set by startClean and again here, and cleared in onPostExecute. startClean returns early
        // while it is set.
        mIsRunning.set(true);
        CleanResult info = new CleanResult();
        info.Before = getAvailableMemory();

        if (mListener != null)
            mListener.onMemoryMeasured(info.Before);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, every running process except this app and unnamed ones gets a kill
            // signal and a background-kill request. From Lollipop on, each installed package goes
            // through killProcess instead.
            for (ActivityManager.RunningAppProcessInfo process : mActivityManager.getRunningAppProcesses()) {
                //Getting the process name
                String packageName = process.processName;
                //Skip empty names and this app itself
                if (!packageName.equals("") && !mContext.getPackageName().equals(packageName)) {
                    android.os.Process.sendSignal(process.pid, android.os.Process.SIGNAL_KILL);
                    mActivityManager.killBackgroundProcesses(packageName);
                }
            }

        } else {
            List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                killProcess(packageInfo.packageName);
            }
        }

        System.gc();

        info.After = getAvailableMemory();
        // The absolute difference is truncated to a long, so 1200 MB before and 1450 MB after
        // gives 250.
        info.RegulatedValue = (long) Math.abs(info.Before - info.After);
        return info;
    }

    public long getTotalMemory() {
        long totalMemory = 0;
        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            totalMemory = Integer.valueOf(
                    localBufferedReader.readLine().split("\\s+")[1]).intValue();
            localBufferedReader.close();
        } catch (IOException ignored) {
        }
        return totalMemory / 1024;
    }

    public void startClean() {
        // compareAndSet makes a second call return at once while a run is active.
        if (!mIsRunning.compareAndSet(false, true))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CleanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new CleanTask().execute();
        }
    }

    public double getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        // Integer division by 1048576 yields whole megabytes before widening to double, so
        // 1610612736 bytes gives 1536.0.
        return mi.availMem / (1024 * 1024);
    }

    public int getUsedPercent() {
        // With 3800 MB total and 1900 MB available, this gives 50.
        return (int) ((mTotalMemory - getAvailableMemory()) * 100.0 / mTotalMemory);
    }

    public void killProcess(String process) {
        boolean exception = false;
        // A name containing any entry of the exception list is skipped, while the package named
        // exactly "android" bypasses the list and is always passed on.
        if (!process.equals("android")) {
            for (String exp : Constants.OPTIMIZATION_EXCEPTION) {
                if (process.contains(exp)) {
                    exception = true;
                    break;
                }
            }
        }

        if (!exception) {
            mActivityManager.killBackgroundProcesses(process);
        }
    }

    public void setListener(CleanListener listener) {
        mListener = listener;
    }

    private class CleanTask extends AsyncTask<Integer, String, CleanResult> {

        @Override
        protected CleanResult doInBackground(Integer... params) {
            return cleanMemory();
        }

        @Override
        protected void onPostExecute(CleanResult result) {
            if (mListener != null)
                mListener.onCleaned(result);
            mIsRunning.set(false);
        }
    }


    public interface CleanListener {
        void onCleaned(CleanResult result);

        void onMemoryMeasured(double availMem);
    }

    public class CleanResult {
        public double Before = 0;
        public double After = 0;
        public long RegulatedValue = 0;
    }
}
