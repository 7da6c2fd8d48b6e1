package com.telsarix.enginesdk.rc;

/**
 * Holds the hooking check callback set by RootChecker.setHookingCheckCallback.
 */
public class RootCheckSetting {
    private static HookingCheckCallback callback;

    public static void setCallback(HookingCheckCallback hookingCheckCallback) {
        callback = hookingCheckCallback;
    }
}
