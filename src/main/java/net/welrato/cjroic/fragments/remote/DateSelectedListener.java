/*
 * Records the chosen reservation date's position in the fragment and asks for that date's time
 * slots, which then fill the time spinner held by the owning date callback.
 */
package net.welrato.cjroic.fragments.remote;

import android.view.View;
import android.widget.AdapterView;

class DateSelectedListener implements AdapterView.OnItemSelectedListener {
    final ReserveDateCallback callback;

    DateSelectedListener(ReserveDateCallback reserveDateCallback) {
        callback = reserveDateCallback;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        callback.listener.fragment.mSpinnerValue1 = i;
        callback.listener.fragment.loadTimeSlots(callback.spinnerTime, i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
