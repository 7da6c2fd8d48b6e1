/*
 * Paces a frame loop using static state. setFrameRate fixes the frame length, markFrameStart
 * stamps each frame's start, and waitForNextFrame sleeps out the rest of the frame. Any time a
 * sleep overran is subtracted from the next sleep, and time lost to slow frames builds up in
 * mFrameExcess.
 */
package net.welrato.cjroic.memory.loop;

import android.graphics.Color;
import android.graphics.Paint;

public class FrameTimer {

    private static final int MAX_FRAME_SKIPS = 5;
    private static long mFrameTimeDiff;
    private static long mDelay;
    private static long mFrame;
    private static long mFrameStartTime;
    private static long mFrameFinishTime;
    private static long mFrameSleepTime;
    private static long mFrameExcess;
    private static long mFrameOvermFrameSleepTime;
    private static float mCurFps = 60;
    private static float mCurFpsUpdateTime;


    public static void waitForNextFrame() {
        long skips;
        long sleepTime;
        mFrameFinishTime = System.nanoTime();

        mFrameTimeDiff = mFrameFinishTime - mFrameStartTime;
        // At 80 frames per second mDelay is 12,500,000 ns. A 4 ms frame with 500,000 ns of earlier
        // oversleep leaves 8,000,000 ns, which is a sleep of 8 ms; the division to milliseconds
        // truncates.
        sleepTime = mDelay - mFrameTimeDiff - mFrameOvermFrameSleepTime;
        mFrameSleepTime = sleepTime;

        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime / 1000000L);

            } catch (InterruptedException e) {
            }

            // An interrupted, early wake-up makes this value negative, which lengthens the next
            // sleep.
            mFrameOvermFrameSleepTime =
                    (System.nanoTime() - mFrameFinishTime) - mFrameSleepTime;

        } else {
            mFrameExcess -= sleepTime;
            mFrameOvermFrameSleepTime = 0L;
        }

        // Drains at most five frame lengths of excess per call.
        for (skips = 0;
             mFrameExcess > mDelay && skips < MAX_FRAME_SKIPS;
             skips++) {
            mFrameExcess -= mDelay;
        }
    }

    static Paint paint;

    public static void setFrameRate(long rate) {
        mFrameStartTime = 0;
        mFrameFinishTime = 0;
        mCurFpsUpdateTime = 0;
        mFrame = rate;
        // Nanoseconds per frame in integer arithmetic; a rate of 0 throws ArithmeticException.
        mDelay = 1000000000 / rate;

        mFrameFinishTime = System.currentTimeMillis();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(30);
    }

    /**
     * Must be called at the start of each frame, before waitForNextFrame measures the frame.
     */
    public static void markFrameStart() {
        mFrameStartTime = System.nanoTime();
    }

}
