package net.welrato.cjroic.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    /**
     * 애플리케이션이 포그라운드인지 백그라운드인지 확인하는 함수
     *
     * @param context     애플리케이션 컨텍스트
     * @param packageName 애플리케이션 패키지명
     * @return boolean 포그라운드면 true, 백그라운드면 false
     */
    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // Only a process whose name equals packageName and whose importance is exactly
        // IMPORTANCE_FOREGROUND counts, so a visible or service-level process gives false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 실행중인 서비스 확인
     *
     * @param context     애플리케이션 컨텍스트
     * @param packageName 애플리케이션 패키지명
     * @return boolean 실행중이면 true,아니면 false
     */
    public static boolean isServiceRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on the listed services. Any service owned by the
        // package counts, whatever its state.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getPackageName().equals(packageName))
                return true;
        }
        return false;
    }

}
