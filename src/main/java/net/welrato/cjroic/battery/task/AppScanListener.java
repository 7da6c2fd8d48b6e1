package net.welrato.cjroic.battery.task;

import net.welrato.cjroic.battery.model.AppCounts;
import net.welrato.cjroic.battery.model.RunningAppInfo;

/**
 * 앱 실행에 대한 정보 조회 리스너.
 */
public abstract class AppScanListener {

    /**
     * App 실행 정보 조회 시작시 호출
     */
    public void onStart() {

    }

    /**
     * App 실행 정보 조회 작업 중 호출
     *
     * @param progress 작업 진행도
     * @param position 현재 작업 대상의 위치.
     */
    public void onProgress(int progress, int position) {

    }

    /**
     * App 실행 정보 조회 작업 중 한개의 App에 대한 정보 조회 완료시 호출.
     *
     * @param mRunningApp 실행 정보
     */
    public abstract void onAppLoaded(RunningAppInfo mRunningApp);

    /**
     * App 실행 정보 조회가 완료시 호출.
     *
     * @param mAppCounts 조회 결과 정보
     */
    public abstract void onScanFinished(AppCounts mAppCounts);

}
