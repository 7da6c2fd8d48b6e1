package net.welrato.cjroic.storage.scan;

import net.welrato.cjroic.storage.model.AppStorageInfo;
import net.welrato.cjroic.storage.model.ScanResult2;

/**
 * 앱 정보 스캔 이벤트 리스너
 *
 */
public abstract class AppScanListener {

  /**
   * 앱 정보를 가져오고 있을 때 호출된다.
   *
   * @param appEntry
   */
  public abstract void onAppLoaded(AppStorageInfo appEntry);

  /**
   * 스캔이 종료 되었을 때 호출된다.
   *
   * @param result
   */
  public abstract void onScanFinished(ScanResult2 result);

  /**
   * 스캔이 시작되었을 때 호출된다.
   */
  public void onScanStarted() {}

  /**
   * 스캔 진행 중 호출되며 스캔 진행 상태를 전달한다.
   *
   * @param progress
   * @param total
   */
  public void onProgress(int progress, int total) {}
}
