package androidx.work.impl.utils.n;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

public class b implements a
{
    private final Handler mMainThreadHandler;
    private final Executor mMainThreadExecutor;
    private final SerialExecutor mBackgroundExecutor;

    public b(Executor executor) {
        this.mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Every main-thread task goes through d, so it is posted to the main looper's handler and
        // runs on the main thread in posting order.
        this.mMainThreadExecutor = new Executor() {
            public void execute(Runnable runnable) {
                b.this.d(runnable);
            }
        };
        // Every background task goes through this one SerialExecutor wrapped around the executor
        // passed in.
        this.mBackgroundExecutor = new SerialExecutor(executor);
    }

    public Executor a() {
        return this.mMainThreadExecutor;
    }

    public void b(Runnable runnable) {
        this.mBackgroundExecutor.execute(runnable);
    }

    public SerialExecutor c() {
        return this.mBackgroundExecutor;
    }

    public void d(Runnable runnable) {
        this.mMainThreadHandler.post(runnable);
    }
}
