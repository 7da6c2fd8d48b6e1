/*
 * Handles the registration reply. On success it makes the fragment treat this device as the
 * registered one, turns backup on and re-runs the enable check. Any other reply changes nothing
 * and leaves the dialog open for another try.
 */
package net.welrato.cjroic.fragments.backup;

import android.widget.Toast;

import app.log.Logger;
import app.network.RequestTask;
import app.util.PrefsUtils;

import net.welrato.cjroic.network.ResponseParser;

class RegisterBackupResponseHandler implements RequestTask.ResultListener {
    final RegisterBackupClickListener clickListener;

    RegisterBackupResponseHandler(RegisterBackupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onComplete(boolean success, int responseCode, String msg) {
        BackupNumDialogCallback callback = this.clickListener.callback;
        String[] params = ResponseParser.parseStringResponse(success, callback.handler.fragment.mContext, msg, false, "");
        if (params[0].equals("1")) {
            Logger.logError("성공" + params[1]);
            // Caching a non-empty number makes checkEnable skip the server lookup, and it matches
            // mStrMyPhoneNum, so showDisabledLayout will not show the mismatch panel.
            callback.handler.fragment.mConnectedBackupNum = callback.handler.fragment.mStrMyPhoneNum;

            callback.handler.fragment.tv_disable_connect_fail.setText(callback.handler.fragment.formatPhoneNumber(callback.handler.fragment.mConnectedBackupNum));
            callback.handler.fragment.tv_connect_device.setText(callback.handler.fragment.formatPhoneNumber(callback.handler.fragment.mConnectedBackupNum));
            // Written before checkEnable, which reads it back as mIsEnable true and so shows the
            // enabled layout and queues the worker.
            PrefsUtils.putValue(callback.handler.fragment.mContext, "BACKUP_ENABLE", "Y");

            callback.handler.fragment.checkEnable(callback.handler.fragment.bIsTest, callback.handler.fromButton);

            Toast.makeText(callback.handler.fragment.mContext, "번호가 등록되었습니다.", Toast.LENGTH_SHORT).show();
            // The dialog is closed only here, after the number is stored and the layout is
            // updated.
            this.clickListener.dialog.cancel();
        }
    }
}
