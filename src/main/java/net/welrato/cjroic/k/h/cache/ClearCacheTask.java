/*
 * Asks the system to free cache storage below API 26 by calling
 * PackageManager.freeStorageAndNotify through reflection, waits for its single callback, and then
 * reports through CacheListener.onCleanFinished. The reported number is the cacheSize given to the
 * constructor, or -1 when running on API 26 or later or when the method lookup failed.
 */
package net.welrato.cjroic.k.h.cache;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;

import app.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class ClearCacheTask extends AsyncTask<Void, Integer, Long> {

    private CacheListener mOnScanListener;

    /**
     * Holds the reflected freeStorageAndNotify method, or null if the lookup failed.
     */
    private Method mGetPackageSizeInfo;

    private Context mContext;

    /**
     * Byte count passed back to the listener as is. This task never measures what was actually
     * freed.
     */
    private long mCacheSize = 0L;

    public ClearCacheTask(Context context, CacheListener listener, long cacheSize) {
        mCacheSize = cacheSize;
        mOnScanListener = listener;
        mContext = context;

        try {
            mGetPackageSizeInfo = context.getPackageManager().getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
        } catch (NoSuchMethodException localNoSuchMethodException) {

        }
    }

    protected Long doInBackground(Void... voids) {
        Logger.logError("최적화 clean");
        // -1 marks that no clearing was attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || mGetPackageSizeInfo == null)
            return -1L;

        final CountDownLatch latch = new CountDownLatch(1);

        StatFs mStatFs = new StatFs(mContext.getExternalFilesDir(null).getAbsolutePath());

        try {
            // Requests free space equal to the volume's full size. The long casts keep the product
            // from overflowing: 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is
            // beyond the int range.
            mGetPackageSizeInfo.invoke(mContext.getPackageManager(), ((long) mStatFs.getBlockCount() * (long) mStatFs.getBlockSize()), new IPackageDataObserver.Stub() {
                public void onRemoveCompleted(String packageName, boolean succeeded) {
                    latch.countDown();
                }
            });

            // Blocks until onRemoveCompleted counts the latch down once.
            latch.await();
        } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return mCacheSize;
    }


    @Override
    protected void onPostExecute(Long totalSize) {
        if (mOnScanListener != null)
            mOnScanListener.onCleanFinished(totalSize);
    }

    @Override
    protected void onPreExecute() {
        if (mOnScanListener != null)
            mOnScanListener.onCleanStarted();
    }

}
