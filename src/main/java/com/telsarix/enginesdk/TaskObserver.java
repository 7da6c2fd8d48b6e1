package com.telsarix.enginesdk;

/**
 * Receives the result code of an asynchronous SDK task.
 */
public interface TaskObserver {
    void done(int result);
}
