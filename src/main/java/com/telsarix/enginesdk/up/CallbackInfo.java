package com.telsarix.enginesdk.up;

/**
 * Progress counts of a running update, filled by the engine.
 */
public class CallbackInfo {
    int currentDownCount;
    int currentCopyCount;
    int totalDownCount;
    int totalCopyCount;

    public CallbackInfo() {
    }

    public int getCurrentDownCount() {
        return currentDownCount;
    }

    public int getCurrentCopyCount() {
        return currentCopyCount;
    }

    public int getTotalDownCount() {
        return totalDownCount;
    }

    public int getTotalCopyCount() {
        return totalCopyCount;
    }
}
