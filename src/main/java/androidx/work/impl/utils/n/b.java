/*
 * Implements TaskExecutor with two routes for work: main-thread tasks are posted to a Handler
 * bound to the main looper, and background tasks run through a SerialExecutor that wraps the
 * executor passed to the constructor. The Executor returned by getMainThreadExecutor forwards to
 * postToMainThread, so both main-thread entry points share one handler.
 */
package androidx.work.impl.utils.n;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

public class b implements TaskExecutor
{
    private final Handler mMainThreadHandler;
    private final Executor mMainThreadExecutor;
    private final SerialExecutor mBackgroundExecutor;

    public b(Executor executor) {
        this.mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Every main-thread task goes through postToMainThread, so it is posted to the main looper's handler and
        // runs on the main thread in posting order.
        this.mMainThreadExecutor = new Executor() {
            public void execute(Runnable runnable) {
                b.this.postToMainThread(runnable);
            }
        };
        // executeOnBackgroundThread and callers of getBackgroundExecutor submit to this same
        // SerialExecutor instance.
        this.mBackgroundExecutor = new SerialExecutor(executor);
    }

    public Executor getMainThreadExecutor() {
        return this.mMainThreadExecutor;
    }

    public void executeOnBackgroundThread(Runnable runnable) {
        this.mBackgroundExecutor.execute(runnable);
    }

    public SerialExecutor getBackgroundExecutor() {
        return this.mBackgroundExecutor;
    }

    public void postToMainThread(Runnable runnable) {
        this.mMainThreadHandler.post(runnable);
    }
}
