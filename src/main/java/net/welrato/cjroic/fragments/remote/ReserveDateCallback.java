/*
 * Handles the response to the dialog's date-list request. On status "1" it fills the date spinner
 * and the fragment's date list in step, then hooks the selection listener that drives the
 * time-slot request. On any other status it closes the dialog by its tag and hides the loading
 * indicator.
 */
package net.welrato.cjroic.fragments.remote;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.json.JsonUtils;
import app.network.RequestTask;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;

class ReserveDateCallback implements RequestTask.ResultListener {
    final ReserveDialogListener listener;
    final Spinner spinnerDate;
    final Spinner spinnerTime;
    final String tag;

    ReserveDateCallback(ReserveDialogListener reserveDialogListener, Spinner spinner, Spinner spinner2, String str) {
        listener = reserveDialogListener;
        spinnerDate = spinner;
        spinnerTime = spinner2;
        tag = str;
    }

    @Override
    public void onComplete(boolean success, int statusCode, String result) {
        String[] results = ResponseParser.parseStringResponse(success, listener.fragment.getParentActivity(), result, true, "");
        if (results[0].equals("1")) {
            ArrayList<String> mArryList = JsonUtils.parseStringList(JsonUtils.getJsonString(results[1],"date"));
            String[] arry = new String[mArryList.size()];
            // Each entry gives a display text for the spinner and a value for requests, and both
            // go in at the same index, so spinner position i matches mArrayReserveDate index i;
            // loadTimeSlots and onSubmitClick rely on that.
            for(int i=0; i<mArryList.size(); i++) {
                arry[i] = JsonUtils.getJsonString(mArryList.get(i), "text");
                listener.fragment.mArrayReserveDate.add(new String[]{arry[i], JsonUtils.getJsonString(mArryList.get(i), "val")});
            }

            ArrayAdapter adapter = new ArrayAdapter(listener.fragment.getParentActivity(), R.layout.item_sp_default , arry);
            spinnerDate.setAdapter(adapter);
            // Set after the adapter, so the spinner's first selection can already load the time
            // slots for the first date.
            spinnerDate.setOnItemSelectedListener(new DateSelectedListener(this));
        } else {
            DialogUtils.dismissByTag(listener.fragment.getParentActivity(), tag);
            LoadingDialogUtils.showLoading(listener.fragment.getParentActivity(), false);
        }
    }
}
