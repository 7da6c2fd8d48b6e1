package com.telsarix.enginesdk.rc;

/**
 * Set through RootChecker.setHookingCheckCallback.
 */
public interface HookingCheckCallback {
}
