/*
 * Callbacks for an app scan; only onScanStarted has a default, which does nothing.
 */
package net.welrato.cjroic.apps.scan2;

import net.welrato.cjroic.apps.model2.AppEntry;

public abstract class AppScanListener {
    public void onScanStarted() {
    }

    public abstract void onAppFound(AppEntry entry);

    public abstract void onScanFinished();
}
