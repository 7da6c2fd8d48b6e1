/*
 * Runs a frame loop on its own thread that repaints a MemoryCleanView at a fixed rate. run sets
 * FrameTimer to 80 frames per second, calls the listener's onStart once, and then loops while the
 * running flag holds. Each pass refreshes the view under a lock on it and waits for the next frame
 * slot. The flag starts false, so setRunning(true) and setListener must be called before start.
 * Otherwise the loop ends at once or onStart throws NullPointerException.
 */
package net.welrato.cjroic.memory.loop;

import java.util.concurrent.atomic.AtomicBoolean;

import net.welrato.cjroic.fragment.memory.view.MemoryCleanView;

public class FrameThread extends Thread {

    /************************
     * Constant Fields
     ************************/
    private final long DEFAULT_FRAME = 80;

    /************************
     * Fields
     ************************/
    private AtomicBoolean mIsRunning;
    private MemoryCleanView mView;
    private FrameListener mListener;

    /************************
     * Methods
     ************************/
    public FrameThread(MemoryCleanView view) {
        mView = view;
        mIsRunning = new AtomicBoolean(false);
    }

    public void setListener(FrameListener listener) {
        mListener = listener;
    }

    /**
     * Clearing the flag ends the loop after the current frame. The notify wakes any thread waiting
     * on this thread object.
     */
    public void setRunning(boolean running) {
        mIsRunning.set(running);

        if (!running) {
            synchronized (this) {
                notify();
            }
        }
    }

    @Override
    public void run() {
        super.run();

        // FrameTimer keeps its timing in static fields, so every FrameThread shares one clock.
        FrameTimer.setFrameRate(DEFAULT_FRAME);

        mListener.onStart();

        while (mIsRunning.get()) {
            FrameTimer.markFrameStart();

            synchronized (mView) {
                if (mView != null) {
                    mView.refreshView();
                }
            }
            FrameTimer.waitForNextFrame();
        }
    }  // end of run()


    /************************
     * Interface
     ************************/

    public interface FrameListener {
        void onStart();
    }
}
