package net.welrato.cjroic.apps.model;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

import app.log.Logger;

/**
 * An immutable snapshot of one package's sizes. It is Serializable so it can be passed between
 * components.
 */
public class AppCacheInfo implements Serializable {
    private String mApplicationName, mPackageName;
    private long mAppSize = 0l;
    private long mCacheSize = 0l;
    private long mTotalSize = 0l;
    private long mTraffic = 0l;


    /**
     * The argument order is cache, then app size, then traffic. The total is cache plus app size
     * only.
     */
    public AppCacheInfo(String packageInfo,String appName,long cacheSize, long appSize, long traffic){
        this.mCacheSize = cacheSize;

        this.mPackageName = packageInfo;
        this.mApplicationName = appName;
        this.mAppSize = appSize;
        this.mTraffic = traffic;
        this.mTotalSize = cacheSize + appSize;

        if(packageInfo.equals("net.welrato.ktraon")){
            Logger.logError("name: "+appName+" , appSize: "+appSize+" , cacheSize: "+cacheSize+" , mTraffic : "+mTraffic);
        }
    }

    public long getAppSize(){
        return mAppSize;
    }

    public String getApplicationName(){
        return mApplicationName;
    }

    /**
     * If the icon is not a BitmapDrawable this throws ClassCastException. If the package is gone
     * it throws NullPointerException.
     */
    public Bitmap getAppBitmap(PackageManager pm){
        return ((BitmapDrawable) getAppIcon(pm)).getBitmap();
    }

    public long getCacheSize(){
        return mCacheSize;
    }

    /**
     * Returns null when the package is no longer installed.
     */
    public Drawable getAppIcon(PackageManager pm) {
        try {
            return pm.getApplicationIcon(mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getTraffic() {
        return mTraffic;
    }
}
