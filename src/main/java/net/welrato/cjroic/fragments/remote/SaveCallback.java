/*
 * Handles the save response. On status "1" it confirms the save and reloads the history list
 * through requestReserveTrace. Whatever the result, it hides the loading indicator, clears the
 * memo field and dismisses the dialog by its tag, so the form also closes after a failed save.
 */
package net.welrato.cjroic.fragments.remote;

import android.widget.EditText;

import app.ui.dialog.MessageDialogs;
import app.network.RequestTask;
import app.util.DeviceUtils;

import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;

class SaveCallback implements RequestTask.ResultListener {
    final ReserveDialogListener listener;
    final EditText detailEdit;
    final String tag;

    SaveCallback(ReserveDialogListener reserveDialogListener, EditText editText, String str) {
        listener = reserveDialogListener;
        detailEdit = editText;
        tag = str;
    }

    @Override
    public void onComplete(boolean success, int statusCode, String result) {
        LoadingDialogUtils.showLoading(listener.fragment.getParentActivity(), false);
        String[] results = ResponseParser.parseStringResponse(success, listener.fragment.getParentActivity(), result, true, "");
        if (results[0].equals("1")) {
            MessageDialogs.showGravityMessage(listener.fragment.getParentActivity(), "정상 접수되었습니다.", 19);
            // The reload rebuilds every row, so rows that were expanded before saving come back
            // collapsed.
            listener.fragment.requestReserveTrace();
        }

        DeviceUtils.clearEditText(listener.fragment.getParentActivity(), detailEdit);
        DialogUtils.dismissByTag(listener.fragment.getParentActivity(), tag);
    }
}
