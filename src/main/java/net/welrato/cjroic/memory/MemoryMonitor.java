/*
 * Declares fields for total memory, an ActivityManager, a context, a listener and a running flag,
 * plus an empty listener interface.
 */
package net.welrato.cjroic.memory;

import android.app.ActivityManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitor {

    private double mTotalMemory;
    private ActivityManager mActivityManager;
    private MemoryListener mListener;
    private Context mContext;
    private AtomicBoolean mIsRunning;

    public interface MemoryListener {
    }

}
