package com.telsarix.enginesdk;

import android.content.ContextWrapper;

/**
 * A context with no base, used only as a marker value by the symbol tables.
 */
public class DummyContext extends ContextWrapper {
    public DummyContext() {
        super(null);
    }
}
