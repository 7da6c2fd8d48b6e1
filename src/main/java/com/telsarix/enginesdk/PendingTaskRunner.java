package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time on a worker thread of its own, in the order they are added. A task
 * first waits for its PrePendingTask, then execute() runs on the worker and done() gets the
 * result on the handler's thread (the first argument when it is a Handler, otherwise the main
 * looper). The worker thread ends when no task is left.
 */
class PendingTaskRunner {
    public interface TaskCallback {
        int execute();

        void done(int result);
    }

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory());

    /**
     * Queues the task. Returns 1 when queued, -15 for a missing callback and -1 when the runner
     * cannot take it.
     */
    int addTask(Object handler, TaskCallback callback, PrePendingTask prePendingTask) {
        if (callback == null) {
            return -15;
        }
        Handler doneHandler = (handler instanceof Handler) ? (Handler) handler : new Handler(Looper.getMainLooper());
        try {
            executor.execute(new Task(callback, prePendingTask, doneHandler));
        } catch (Throwable t) {
            SDKLogger.normalLog("PendingTaskRunner", "addTask error. " + t.toString());
            return -1;
        }
        return 1;
    }

    /**
     * Drops the tasks still waiting in the queue (not the running one), each of which gets done(-100)
     * as a cancelled task, then queues this one.
     */
    int clearPending(Object handler, TaskCallback callback, PrePendingTask prePendingTask) {
        ArrayList<Runnable> dropped = new ArrayList<Runnable>();
        executor.getQueue().drainTo(dropped);
        for (Runnable runnable : dropped) {
            ((Task) runnable).finish(-100);
        }
        return addTask(handler, callback, prePendingTask);
    }

    /**
     * Runs the task on the calling thread and returns its result; done() also runs here.
     */
    int runTask(Object handler, TaskCallback callback, PrePendingTask prePendingTask) {
        if (callback == null) {
            return -15;
        }
        waitFor(prePendingTask);
        int result = callback.execute();
        callback.done(result);
        return result;
    }

    private static void waitFor(PrePendingTask prePendingTask) {
        if (prePendingTask == null) {
            return;
        }
        CountDownLatch lock = prePendingTask.getLock();
        if (lock != null) {
            try {
                lock.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class Task implements Runnable {
        private final TaskCallback callback;
        private final PrePendingTask prePendingTask;
        private final Handler doneHandler;

        Task(TaskCallback callback, PrePendingTask prePendingTask, Handler doneHandler) {
            this.callback = callback;
            this.prePendingTask = prePendingTask;
            this.doneHandler = doneHandler;
        }

        @Override
        public void run() {
            waitFor(prePendingTask);
            finish(callback.execute());
        }

        void finish(final int result) {
            doneHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result);
                }
            });
        }
    }

    static class ThreadFactory implements java.util.concurrent.ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PendingTaskRunner");
            thread.setDaemon(true);
            return thread;
        }
    }
}
