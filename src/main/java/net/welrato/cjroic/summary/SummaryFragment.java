package net.welrato.cjroic.summary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.util.DateUtils;

/**
 * The dashboard (page 0): when memory and cache were last cleaned, the one-click optimisation,
 * the virus scan, the battery saving mode, and a button for each page.
 */
public class SummaryFragment extends BaseFragment {

    public static Fragment newInstance(Activity activity, Bundle bundle) {
        SummaryFragment fragment = new SummaryFragment();
        fragment.attach((MainActivity) activity, FragmentType.FRAGMENT_SUMMARY.ordinal());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_summary);

        // One-click: cache clean, which hands on to the memory clean.
        getLayoutView().findViewById(R.id.btn_oneclick).setOnClickListener(v -> startOnPage(FragmentType.FRAGMENT_CACHE, "MSG_RS_SVC_CACHECLEAN_SYN", "oneclick", 1));
        getLayoutView().findViewById(R.id.btn_vaccine).setOnClickListener(v -> startOnPage(FragmentType.FRAGMENT_VACCINE, "MSG_RS_SVC_VACCINE_SYN", "buttonId", 1));
        // Battery button 1: the saving mode.
        getLayoutView().findViewById(R.id.btn_battery).setOnClickListener(v -> startOnPage(FragmentType.FRAGMENT_BATTERY, "MSG_RS_SVC_BATTERYSET_SYN", "buttonId", 1));

        // Menu entry i opens the page of ordinal i + 1.
        LinearLayout layoutMenu = (LinearLayout) getLayoutView().findViewById(R.id.layout_menu);
        String[] menu = getResources().getStringArray(R.array.summary_menu);
        for (int i = 0; i < menu.length; i++) {
            final int index = i + 1;
            Button button = new Button(getParentActivity());
            button.setText(menu[i]);
            button.setOnClickListener(v -> ((MainActivity) getParentActivity()).showFragmentByIndex(index));
            layoutMenu.addView(button);
        }
        return getLayoutView();
    }

    @Override
    public void onReady() {
        showLastDate(R.id.tv_last_cache, "LAST_CACHE_DATE");
        showLastDate(R.id.tv_last_memory, "LAST_MEMEORY_DATE");
    }

    private void showLastDate(int textId, String key) {
        String timestamp = PrefsUtils.getString2(getParentActivity(), key);
        ((TextView) getLayoutView().findViewById(textId)).setText(TextMeasureUtils.isEmpty(timestamp) ? "-" : DateUtils.getTimeSince(timestamp));
    }

    /** Shows the page, then asks it to press its button. */
    private void startOnPage(FragmentType type, String action, String extra, int value) {
        ((MainActivity) getParentActivity()).showFragmentByIndex(type.ordinal());
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(getParentActivity()).sendBroadcast(intent);
    }
}
