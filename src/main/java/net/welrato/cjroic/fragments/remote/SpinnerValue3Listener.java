/*
 * Stores the selected inquiry-type position in the fragment's mSpinnerValue3, which onSubmitClick
 * uses to index ConsultRequestType.REQUEST_VALUE for the rec_kind parameter.
 */
package net.welrato.cjroic.fragments.remote;

import android.view.View;
import android.widget.AdapterView;

class SpinnerValue3Listener implements AdapterView.OnItemSelectedListener {
    final ReserveDialogListener listener;

    SpinnerValue3Listener(ReserveDialogListener reserveDialogListener) {
        listener = reserveDialogListener;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        listener.fragment.mSpinnerValue3 = i;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
