package com.telsarix.enginesdk.up;

/**
 * Lets Updater follow its UpdateAsyncTask.
 */
public interface UpdateTaskObserver {
    int apply(int step);

    void done(int result);

    void prepare();

    void report(int errorVal, UpdateResult result);
}
