/*
 * Keeps one static Timer for the process; stopTimer cancels it if present and clears the reference
 * under the class lock.
 */
package app.timer;

import com.telsarix.enginesdk.SDKLogger;

import java.util.Timer;

/**
 * 싱글톤 형태의 Timer를 관리할 클래스.
 */
public class TimerHolder {

    private static String TAG = "a";
    private static Timer timer = null;

    public TimerHolder() {
    }

    public synchronized static void stopTimer() {
        SDKLogger.normalLog(TAG,"stop w......");
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
    }
}
