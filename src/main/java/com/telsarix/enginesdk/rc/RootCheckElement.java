package com.telsarix.enginesdk.rc;

import android.content.Context;

import com.telsarix.enginesdk.RootChecker;

import java.util.HashMap;

/**
 * A root/hooking check request: option bits (RootChecker.OPTION_*), check scopes
 * (RootChecker.CHECK_SCOPE) and the repeat interval in seconds (0 for a one-time check).
 */
public class RootCheckElement {
    Context context;
    int options;
    int interval;
    int checkScopes;
    HashMap<String, String> checkPropertyMap;

    RootCheckElement(Context context, int options, int interval, int checkScopes, HashMap<String, String> checkPropertyMap) {
        this.context = context;
        this.options = options;
        this.interval = interval;
        this.checkScopes = checkScopes;
        this.checkPropertyMap = checkPropertyMap;
    }

    public Context getContext() {
        return context;
    }

    public int getOptions() {
        return options;
    }

    public int getInterval() {
        return interval;
    }

    public int getCheckScopes() {
        return checkScopes;
    }

    public void addCheckScope(int scope) {
        checkScopes |= scope;
    }

    public void removeCheckScope(int scope) {
        checkScopes &= ~scope;
    }

    public static class Builder {
        private final Context context;
        private int options = RootChecker.OPTION_NONE;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            this.context = context.getApplicationContext();
        }

        public Builder setOptions(int options) {
            this.options = options;
            return this;
        }

        public RootCheckElement build() {
            return new RootCheckElement(context, options, 0, RootChecker.CHECK_SCOPE.DEFAULT, new HashMap<String, String>());
        }
    }
}
