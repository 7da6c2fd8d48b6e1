package com.telsarix.enginesdk.rc;

/**
 * Result of a check that the engine posts to OptionElement's handler: what 2001 API hooking, 2002
 * app state, 2003 memory.
 */
public class AppCheck {
    int result;
    String description;

    public AppCheck() {
    }

    public int getResult() {
        return result;
    }
}
