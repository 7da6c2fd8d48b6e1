package net.welrato.cjroic.storage.model;

/**
 * Plain counters filled in during one scan; each starts at zero.
 */
public class ScanResult2 {

  /**
   * 설치된 앱 갯수
   */
  public int APPS;

  /**
   * 백그라운드 통신 설정된 앱
   */
  public int DATA_USE_APPS;

  /**
   * 실행 중인 앱 수
   */
  public int RUNNING_APPS;

}
