/*
 * Callbacks for a file scan. Started and progress default to no-ops, onFileFound fires per match,
 * and onScanFinished fires at the end.
 */
package net.welrato.cjroic.k.h.j.scan;

import net.welrato.cjroic.k.h.j.file.FileItem;

public abstract class FileScanListener {
    public void onScanStarted() {
    }

    public abstract void onFileFound(FileItem item);

    public abstract void onScanFinished();

    public void onScanProgress(int i, int length) {
    }
}
