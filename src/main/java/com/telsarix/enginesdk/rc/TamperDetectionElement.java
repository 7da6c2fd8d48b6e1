package com.telsarix.enginesdk.rc;

import android.content.Context;

/**
 * The app whose integrity a tamper-detection token vouches for.
 */
public class TamperDetectionElement {
    Context context;

    TamperDetectionElement() {
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            this.context = context.getApplicationContext();
        }

        public TamperDetectionElement build() {
            TamperDetectionElement element = new TamperDetectionElement();
            element.context = context;
            return element;
        }
    }
}
