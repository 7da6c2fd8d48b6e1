/*
 * Right dialog button: registers this device for the PC by POSTing ctn and pcno to setBackup_Num.
 * The reply is handled by RegisterBackupResponseHandler, which closes the dialog only on success.
 */
package net.welrato.cjroic.fragments.backup;

import android.app.Dialog;
import android.view.View;

import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.util.PrefsUtils;

import net.welrato.cjroic.application.MyApplication;

class RegisterBackupClickListener implements View.OnClickListener {
    final BackupNumDialogCallback callback;
    final Dialog dialog;

    RegisterBackupClickListener(BackupNumDialogCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String newPhoneNumber = MyApplication.getHashedPhoneNumber(callback.handler.fragment.mContext);
        // If getHashedPhoneNumber returns an empty string, the value stored under
        // PHONE_NUM_NOT_READ is sent instead.
        if (newPhoneNumber.equals(""))
            newPhoneNumber = PrefsUtils.getString2(callback.handler.fragment.mContext, "PHONE_NUM_NOT_READ");

        String testUrl = "https://api.service.example/api/Apps/setBackup_Num";
        Logger.logError("url: " + testUrl);

        ParamBuilder pb = new ParamBuilder();
        pb.add("ctn", newPhoneNumber);
        pb.add("pcno", PrefsUtils.getString2(callback.handler.fragment.mContext, "CERTIFICATION_PCNO"));
        pb.logParams();

        RequestTask rt = new RequestTask("POST", testUrl, pb.getQuery(), new RegisterBackupResponseHandler(this));
        rt.execute();
    }
}
