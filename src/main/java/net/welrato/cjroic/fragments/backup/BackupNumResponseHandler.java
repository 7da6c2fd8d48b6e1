/*
 * Handles the server's reply about which number is registered for this PC and picks the fragment's
 * layout from it. A missing number leaves backup disabled and, for user actions, opens the
 * registration dialog. A present number is shown in both number fields, and backup stays enabled
 * only when it matches this device and the preference is on.
 */
package net.welrato.cjroic.fragments.backup;

import app.json.JsonUtils;
import app.log.Logger;
import app.network.RequestTask;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.util.Decryptor;

class BackupNumResponseHandler implements RequestTask.ResultListener {
    final BackupFragment fragment;
    final boolean fromButton;

    BackupNumResponseHandler(BackupFragment fragment, boolean fromButton) {
        this.fragment = fragment;
        this.fromButton = fromButton;
    }

    @Override
    public void onComplete(boolean success, int responseCode, String msg) {
        String[] params = ResponseParser.parseStringResponse(success, fragment.mContext, msg, false, "");
        // Only "1" in the first parsed field counts as success; any other reply, including a
        // failed request, ends in the disabled layout.
        if (params[0].equals("1")) {
            // The server keeps the number as registered, encoded (RegisterBackupClickListener), so
            // it is decoded before it is compared with the plain mStrMyPhoneNum.
            fragment.mConnectedBackupNum = Decryptor.decrypt(JsonUtils.getJsonString(params[1], "backup_num"));
            Logger.logError("str: " + fragment.mConnectedBackupNum);
            if (TextMeasureUtils.isEmpty(fragment.mConnectedBackupNum)) {
                fragment.showDisabledLayout();
                // Checks started by initLayout pass false here, so the registration dialog opens
                // only after a user tap.
                if (fromButton)
                    DialogUtils.showDialog(fragment.getParentActivity(), R.layout.dialog_mobile_backup,
                            "mobile_backup",
                            new BackupNumDialogCallback(this,success));
            } else {
                Logger.logError("비어있지 않다. mConnectedBackupNum: " + fragment.mConnectedBackupNum + "   mStrMyPhoneNum: " + fragment.mStrMyPhoneNum);
                fragment.tv_disable_connect_fail.setText(fragment.formatPhoneNumber(fragment.mConnectedBackupNum));
                fragment.tv_connect_device.setText(fragment.formatPhoneNumber(fragment.mConnectedBackupNum));

                // Both conditions are needed. A matching number with backup switched off, or a
                // different number, both end in showDisabledLayout, which also stores "N".
                if (fragment.mStrMyPhoneNum.equals(fragment.mConnectedBackupNum) && fragment.mIsEnable)
                    fragment.showEnabledLayout(fromButton);
                else
                    fragment.showDisabledLayout();

            }
        } else {
            fragment.showDisabledLayout();
        }
    }
}
