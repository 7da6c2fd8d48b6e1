/*
 * Carries the counters and authentication result of an update run. UpdateAsyncTask reads the
 * counts to compute progress and to decide whether to publish the final 100 percent. Remaining and
 * available days are computed by AuthResult from authResult.
 */
package com.telsarix.enginesdk.up;

import android.annotation.TargetApi;
import android.os.Build;

public class UpdateResult extends AuthResult implements Cloneable {
    int downCount;
    int totalDownCount;
    int copyCount;
    int totalCopyCount;
    int authResult;
    String[] updatedFiles;

    /**
     * Starts with zero counts, authResult 2 and no file list. remainDays is a field inherited from
     * AuthResult.
     */
    public UpdateResult() {
        this.downCount = 0;
        this.totalDownCount = 0;
        this.copyCount = 0;
        this.totalCopyCount = 0;
        this.remainDays = 0;
        this.authResult = 2;
        this.updatedFiles = null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    UpdateResult deepCopy() {
        UpdateResult newObject = null;
        try {
            newObject = (UpdateResult) super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newObject;
    }

    public int getAuthResult() {
        return this.authResult;
    }

    @Override
    public int getAvailableDays() {
        return super.getAvailableDays(this.authResult);
    }

    public int getCopyCount() {
        return this.copyCount;
    }

    public int getDownCount() {
        return this.downCount;
    }

    @Override
    public int getRemainDays() {
        return super.getRemainDays(this.authResult);
    }

    public int getTotalCopyCount() {
        return this.totalCopyCount;
    }

    public int getTotalDownCount() {
        return this.totalDownCount;
    }

    /**
     * Returns null until the file list has been filled in.
     */
    protected String[] getUpdatedFiles() {
        return this.updatedFiles;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("down: ")
                .append(this.downCount)
                .append("\ntotal down: ")
                .append(this.totalDownCount)
                .append("\ncopy: ")
                .append(this.copyCount)
                .append("\ntotal copy: ")
                .append(this.totalCopyCount)
                .append("\nauth result: ")
                .append(this.authResult)
                .append("\nremain days: ")
                .append(this.remainDays);
        // The per-file lines are added only when the list is present and non-empty.
        if (this.updatedFiles != null && this.updatedFiles.length > 0) {
            for (String filename : this.updatedFiles) {
                builder.append("\nupdated: ").append(filename);
            }
        }
        return builder.toString();
    }
}
