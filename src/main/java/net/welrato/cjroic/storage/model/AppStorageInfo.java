/*
 * Serializable record of one app's package name, label, cache size, app size and traffic, with a
 * total fixed at construction as cache plus data size; the icon is not stored but looked up on
 * request.
 */
package net.welrato.cjroic.storage.model;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 앱의 스토리지 정보를 가지는 모델 클래스
 *
 */
public class AppStorageInfo implements Serializable{
  private String mPackageName;
  private String mApplicationName;
  private long mCacheSize;
  private long mAppSize;
  private long mTotalSize;
  private long mTraffic;
  
  public AppStorageInfo(String strPackageName, String strAppName, long cacheSize, long datasize, long trafficsize) {
    mCacheSize = cacheSize;
    mPackageName = strPackageName;
    mApplicationName = strAppName;
    mAppSize = datasize;
    mTraffic = trafficsize;
    // The total is computed once: 2048 cache bytes and 10000 data bytes give 12048, and traffic is
    // not included.
    mTotalSize = cacheSize + datasize;
  }

  /**
   * 앱의 크기를 리턴한다.
   */
  public long getAppSize() {
    return mAppSize;
  }

  /**
   * 앱의 이름을 리턴한다.
   */
  public String getApplicationName() {
    return mApplicationName;
  }

  /**
   * 캐시 사이즈를 리턴한다.
   */
  public long getCacheSize() {
    return mCacheSize;
  }
  
  public Drawable getAppIcon(PackageManager pm) {
    try {
      // Resolved through the caller's PackageManager on each call; returns null when the package
      // is not found.
      return pm.getApplicationIcon(mPackageName);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * 패키지 이름을 리턴한다.
   */
  public String getPackageName() {
    return mPackageName;
  }

  public long getTraffic(){
    return mTraffic;
  }
}
