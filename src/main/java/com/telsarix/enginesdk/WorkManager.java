/*
 * Runs registered work objects one at a time on a single background thread, in registration order.
 * Outcomes are reported through done(), posted to a main-thread handler. register queues an
 * element and may arm a main-thread timeout. The worker takes the queue head under the manager
 * lock, runs start() outside any lock, and finishCurrent passes the result to done and to equal
 * queued work. The manager's lock guards the queue and the thread's lock guards the running
 * element; the methods here take the thread lock inside the manager lock and never the reverse.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedList;

public class WorkManager {
    /**
     * Per-registration record: the work object, its armed timeout, the runnable that calls done
     * with the stored result, and that result. finishCurrent takes and clears doneRunnable under
     * the thread lock, so that runnable is posted at most once.
     */
    class WorkElement {
        private Runnable doneRunnable;
        private WorkObject.Result result;
        private Runnable timeOutRunnable;
        private WorkObject workObject;

        WorkElement(WorkObject workObject) {
            this.workObject = workObject;
        }

        /*package*/
        Runnable getDoneRunnable() {
            return doneRunnable;
        }

        public WorkObject.Result getResult() {
            return result;
        }

        /*package*/
        Runnable getTimeOutRunnable() {
            return timeOutRunnable;
        }

        /*package*/
        WorkObject getWorkObject() {
            return workObject;
        }

        /*package*/
        void setDoneRunnable(Runnable doneRunnable) {
            this.doneRunnable = doneRunnable;
        }

        /*package*/
        void setResult(WorkObject.Result result) {
            this.result = result;
        }

        /*package*/
        void setTimeOutRunnable(Runnable timeOutRunnable) {
            this.timeOutRunnable = timeOutRunnable;
        }
    }

    class WorkerThread extends Thread {
        // Set before the thread starts, so a stop from destroy that comes first is not undone.
        private volatile boolean isThreadRunning = true;
        /**
         * Guarded by this thread's lock. It is non-null from the moment run takes an element until
         * finishCurrent or a successful cancel clears it.
         */
        private WorkElement currentWorkElement = null;
        // Set by wakeUp under the thread lock so a notify that comes before the wait is kept.
        private boolean wakeUpPending = false;

        WorkerThread() {
        }

        /**
         * cancel() runs while this thread's lock is held, so finishCurrent on the worker waits
         * until it returns. Only a 0 from cancel() detaches the element and hands it to destroy,
         * which posts done(-100). Any other value leaves the element current, and the worker later
         * delivers start()'s own result.
         */
        synchronized WorkElement cancelCurrent() {
            int cancelResult = -1;

            if (currentWorkElement == null) {
                return null;
            }

            handler.removeCallbacks(currentWorkElement.getTimeOutRunnable());
            cancelResult = currentWorkElement.getWorkObject().cancel();

            if (cancelResult == 0) {
                currentWorkElement.setDoneRunnable(null);
                WorkElement element = currentWorkElement;
                currentWorkElement = null;
                return element;
            } else {
                return null;
            }
        }

        /**
         * A null element means the current one. cancel() is asked only of the running element
         * itself; WorkElement does not override equals, so this is an identity test. A return of
         * -1, when nothing runs or the element has already finished, tells the timeout path not to
         * call done.
         */
        synchronized int cancelElement(WorkElement element, int returnCode) {
            if (element == null) {
                element = currentWorkElement;
            }

            int cancelResult = -1;

            if (currentWorkElement != null) {
                handler.removeCallbacks(element.getTimeOutRunnable());

                if (element.equals(currentWorkElement)) {
                    cancelResult = element.getWorkObject().cancel();
                }
            }

            if (cancelResult == 0) {
                element.setDoneRunnable(null);
                currentWorkElement = null;
            }

            return cancelResult;
        }

        synchronized WorkElement getCurrentWorkElement() {
            return currentWorkElement;
        }

        /**
         * When a successful cancel has already cleared the current element, this returns without
         * posting. A cancelled work therefore receives only the canceller's done(-100) or
         * done(-4).
         */
        void finishCurrent(WorkObject.Result result) {
            WorkElement element;
            Runnable runnable;

            synchronized (this) {
                if (currentWorkElement == null) {
                    return;
                }

                element = currentWorkElement;
                runnable = element.getDoneRunnable();
                element.setDoneRunnable(null);
                element.setResult(result);
                handler.removeCallbacks(element.getTimeOutRunnable());
                currentWorkElement = null;
            }

            // Posting and shareResult happen after the thread lock is released. shareResult takes
            // the manager lock, and register holds that lock while taking the thread lock, so
            // nesting the other way round could deadlock.
            if (runnable != null) {
                handler.post(runnable);

                // Only a 0 result from work that is both duplicatable and sharable is shared. For
                // example, two equal copies queued behind it each receive this result and are
                // dropped without running start().
                if (result != null && result.retValue == 0
                        && element.getWorkObject().isDuplicatable()
                        && element.getWorkObject().isSharable()) {
                    shareResult(element.getWorkObject(), result);
                }
            }
        }

        void stopRunning() {
            isThreadRunning = false;
        }

        synchronized void wakeUp() {
            wakeUpPending = true;
            notify();
        }

        @Override
        public void run() {
            // start() is called with neither lock held, so register, unregister and timeouts can
            // proceed while work runs.
            while (isThreadRunning) {
                WorkElement element = remove();

                synchronized (this) {
                    if (element == null) {
                        try {
                            if (isThreadRunning && !wakeUpPending) {
                                wait();
                            }
                            wakeUpPending = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentWorkElement = element;
                    }
                }

                if (element != null) {
                    finishCurrent(element.getWorkObject().start());
                }
            }
        }
    }

    /**
     * Pending elements in FIFO order: register appends and the worker removes index 0. destroy
     * sets this to null, and that null is the destroyed marker tested by register, unregister and
     * remove().
     */
    private LinkedList<WorkElement> workList;

    /**
     * Bound to the main looper, so every done callback and every timeout runnable executes on the
     * main thread.
     */
    private Handler handler;

    private WorkerThread worker;

    public WorkManager() {
        workList = new LinkedList<WorkElement>();
        handler = new Handler(Looper.getMainLooper());
        worker = new WorkerThread();
        worker.start();
    }

    /**
     * remove(Object) takes out the first identical element, which is the head itself. Each pass
     * therefore shrinks the list by one, and every drained element gets done(-102).
     */
    private synchronized void clearList() {
        while (workList.size() != 0) {
            final WorkElement element = workList.peekFirst();

            if (remove(element)) {
                handler.removeCallbacks(element.getTimeOutRunnable());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        element.getWorkObject().done(new WorkObject.Result(-102));
                    }
                });
            }
        }
    }

    /**
     * it must be called with lock
     * extracts a work element from the work list
     */
    private synchronized WorkElement extractWorkElement(WorkObject workObject) {
        // Matches by identity, so only the exact object passed in is removed. The list is modified
        // outside the iterator, which works only because the method returns straight afterwards
        // without using the iterator again.
        Iterator<WorkElement> itr = workList.iterator();

        while (itr.hasNext()) {
            WorkElement element = itr.next();

            if (element.workObject == workObject) {
                workList.remove(element);
                handler.removeCallbacks(element.getTimeOutRunnable());
                return element;
            }
        }

        return null;
    }

    /**
     * it must be call with lock
     * get a work element with the work object
     */
    private synchronized WorkElement getWorkElement(WorkObject workObject) {
        // WorkObject.equals(WorkObject) compares hashes of the constructor's serialized values for
        // objects of the same class. An object built without values has no hash, never matches,
        // and is never refused as a duplicate.
        Iterator<WorkElement> itr = workList.iterator();

        while (itr.hasNext()) {
            WorkElement element = itr.next();

            if (element.workObject.equals(workObject)) {
                return element;
            }
        }

        return null;
    }

    /**
     * @return null if the work list is null or empty, or an element if successful remove otherwise
     */
    private synchronized WorkElement remove() {
        // The worker can pass its loop test just before destroy nulls the list, so a null list is
        // treated like an empty one.
        if (workList == null) {
            return null;
        }

        if (workList.isEmpty()) {
            return null;
        }

        return workList.remove(0);
    }

    /**
     * remove the element from the work list and cancel its timeout
     *
     * @param element the element to remove
     * @return false if the element is not in the work list
     */
    private synchronized boolean remove(WorkElement element) {
        boolean result = workList.remove(element);

        if (result) {
            handler.removeCallbacks(element.getTimeOutRunnable());
        }

        return result;
    }

    private synchronized void shareResult(final WorkObject workObject, final WorkObject.Result result) {
        if (workList != null) {
            int i = 0;

            while (workList.size() > i) {
                final WorkElement element = workList.get(i);

                if (element.getWorkObject().equals(workObject)) {
                    if (remove(element)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                element.workObject.done(result);
                            }
                        });
                    }
                    // the removed element shifted the rest, so the index stays
                    continue;
                }

                ++i;
            }
        }
    }

    /**
     * Under the manager lock the running flag is cleared first, so the worker leaves its loop
     * after the current pass. Queued work then gets -102, the running work gets -100 if its
     * cancel() returns 0, and wakeUp releases a waiting worker. A second call throws.
     */
    public void destroy() {
        Thread thread;

        synchronized (this) {
            if (workList == null) {
                throw new IllegalStateException("WorkManager already destroyed");
            }

            worker.stopRunning();

            clearList();

            final WorkElement element = worker.cancelCurrent();

            if (element != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        element.getWorkObject().done(new WorkObject.Result(-100));
                    }
                });
            }

            worker.wakeUp();

            thread = worker;
            worker = null;
            workList = null;
        }

        // Joining happens outside the lock because the worker's remove() and shareResult need the
        // manager lock. The join still waits for any start() whose cancel() did not return 0.
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized int register(final WorkObject workObject) {
        if (workObject == null) {
            throw new IllegalArgumentException("object is null");
        }

        if (workList == null) {
            throw new IllegalStateException("WorkManager destroyed");
        }

        // check(back ground) -> wait -> check again(ui thread)
        if (!workObject.isDuplicatable()) {
            // A non-duplicatable object is refused with -2 when an equal one is queued or running.
            // Duplicatable objects skip both checks.
            if (getWorkElement(workObject) != null) {
                return -2;
            }

            WorkElement current = worker.getCurrentWorkElement();

            if (current != null) {
                if (current.getWorkObject().equals(workObject)) {
                    return -2;
                }
            }
        }

        final WorkElement element = new WorkElement(workObject);
        long timeOutValue = workObject.getTimeOutValue();

        // A timeout of 0 arms nothing. Otherwise the clock starts at registration, so queue time
        // counts: with 5000 ms and 3000 ms spent waiting in the queue, start() has 2000 ms left.
        if (timeOutValue != 0) {
            element.setTimeOutRunnable(new Runnable() {
                @Override
                public void run() {
                    // if it is in the list, remove it
                    if (remove(element)) {
                        // done is called directly here because this runnable already runs on the
                        // main handler.
                        element.getWorkObject().done(new WorkObject.Result(-4));
                    } else {
                        // the current element case
                        synchronized (WorkManager.this) {
                            int cancelResult = worker.cancelElement(element, -4);
                            // if it is successfully canceled, then call done immediately
                            if (cancelResult == 0) {
                                element.getWorkObject().done(new WorkObject.Result(-4));
                            }
                            // otherwise, it is already called by worker thread, or will be called by worker thread
                        }
                    }
                }
            });

            // A false result fails the registration before the element is queued, so the work
            // never runs and gets no done.
            if (!handler.postDelayed(element.getTimeOutRunnable(), timeOutValue)) {
                return -1;
            }
        }

        element.setDoneRunnable(new Runnable() {
            @Override
            public void run() {
                workObject.done(element.getResult());
            }
        });

        if (!workList.add(element)) {
            return -1;
        }

        worker.wakeUp();
        return 0;
    }

    /**
     * Both lookups here match by identity. A queued object is dequeued and gets done(-102) with
     * return 0. The running object gets done(-100) only when its cancel() returns 0; any other
     * cancel() value is returned unchanged while start() continues. Any other object yields -1.
     */
    public synchronized int unregister(WorkObject workObject) {
        int retValue = -1;

        if (workObject == null) {
            throw new IllegalArgumentException("object is null");
        }

        if (workList == null) {
            throw new IllegalStateException("WorkManager destroyed");
        }

        // check if it is in the workList
        final WorkElement element = extractWorkElement(workObject);

        if (element != null) {
            retValue = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    element.getWorkObject().done(new WorkObject.Result(-102));
                }
            });
            return retValue;
        }

        // check if it is in the WorkerThread
        final WorkElement currentElement = worker.getCurrentWorkElement();

        if (currentElement == null) {
            return retValue;
        }

        if (currentElement.getWorkObject() == workObject) {
            retValue = worker.cancelElement(currentElement, -100);

            if (retValue != 0) {
                return retValue;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentElement.getWorkObject().done(new WorkObject.Result(-100));
                }
            });
        }

        return retValue;
    }
}
