/*
 * Left dialog button: stores BACKUP_ENABLE as "N", clears the fragment's cached flag and cancels
 * the dialog; the layout was already disabled before the dialog opened.
 */
package net.welrato.cjroic.fragments.backup;

import android.app.Dialog;
import android.view.View;

import app.util.PrefsUtils;

class DisableBackupClickListener implements View.OnClickListener {
    final BackupNumDialogCallback callback;
    final Dialog dialog;

    DisableBackupClickListener(BackupNumDialogCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        PrefsUtils.putValue(callback.handler.fragment.mContext, "BACKUP_ENABLE", "N");
        callback.handler.fragment.mIsEnable = false;
        dialog.cancel();
    }
}
