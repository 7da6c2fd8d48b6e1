/*
 * Hosts a MemoryCleanView inside a frame of its inflated layout. Cleaning is triggered by the
 * start button or by local broadcasts on the MSG_RS_SVC_MEMORYCLEAN_SYN action. onCreateView
 * inflates the layout, binds the annotated fields, builds the view and registers the receiver.
 * onDestroyView stops the view's screen thread, clears the static instance and unregisters the
 * receiver. Visibility changes pass a fixed menu string to the host's subtitle and title.
 */
package net.welrato.cjroic.memory.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.memory.view.MemoryCleanView;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.util.DisplayUtils;

/**
 * Only one instance is kept, in a static field. getInstance returns it while its layout view still
 * has a context in the same activity.
 */
public class MemoryFragment extends BaseFragment {
    private static MemoryFragment mFragment;
    public MemoryCleanView mMemoryView;
    @CustomAnnontationInterface.FindView
    private FrameLayout layout_memory_frame;
    @CustomAnnontationInterface.FindView
    public Button btn_start;
    private String samMenu = "210";
    /**
     * A buttonId of 1 runs the clean and takes priority; otherwise a oneclick of 1 starts it.
     * Missing extras read as 0, so an intent that carries neither does nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int id = intent.getIntExtra("buttonId", 0);
            int oneclick = intent.getIntExtra("oneclick", 0);
            if (id == 1) {
                mMemoryView.runMemoryClean();
            } else if (oneclick == 1) {
                mMemoryView.startMemoryClean();
            }
        }
    };
    /**
     * Counts how often the fragment became visible; setTitle2 runs on hiding only after at least
     * one show.
     */
    int visibleCount = 0;
    /**
     * Builds a MemoryCleanView sized to the display, adds it to the frame and wires the start
     * button. Each call adds another view to the frame.
     */
    private void setupMemoryView() {

        Point displaySize = DisplayUtils.getDisplaySize(getParentActivity());

        mMemoryView = new MemoryCleanView(this.getParentActivity(), displaySize, getLayoutView(), btn_start);

        layout_memory_frame.addView(mMemoryView);

        btn_start.setOnClickListener(view -> onStartClicked(view));
    }

    /**
     * Handles onReady arriving before any view exists, and starts drawing only once, as checked by
     * getIsStartedDraw.
     */
    private void startDrawing() {
        if (mMemoryView == null) {
            setupMemoryView();
        }
        if (mMemoryView != null && !mMemoryView.getIsStartedDraw()) {
            mMemoryView.startDrawing();
        }
    }


    /**
     * Any exception here, such as one from a null mFragment or a null layout view, counts as not
     * attached.
     */
    public static boolean isViewAttached(){
        try {

            if (mFragment.getLayoutView().getContext()==null)
                return false;
            else{
                return true;
            }
        }catch (Exception e){
        }
        return false;
    }
    private void onStartClicked(View view) {
        setSubtitle("211");
        mMemoryView.runMemoryClean();

        setTitle2("211");

    }

    /**
     * The stored instance is reused only when it exists, its view still has a context and it
     * belongs to this activity. Otherwise a new fragment is attached with FRAGMENT_MEMORY's
     * ordinal as its id. The activity must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    public static MemoryFragment getInstance(Activity activity, Bundle args) {
        if (mFragment != null && isViewAttached() && mFragment.getParentActivity() == activity){
            return mFragment;
        }
        mFragment = new MemoryFragment();
        mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_MEMORY.ordinal());
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onReady() {
        startDrawing();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_memory);

        // This runs before setupMemoryView because that method uses the FindView-annotated fields
        // layout_memory_frame and btn_start.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());

        setupMemoryView();

        // Paired with the unregister in onDestroyView, so each created view holds one
        // registration.
        LocalBroadcastManager.getInstance(getParentActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("MSG_RS_SVC_MEMORYCLEAN_SYN"));

        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mMemoryView != null)
            mMemoryView.stopScreenThread();

        // Clearing the static reference, when it is still this fragment, makes the next getInstance
        // build a fresh fragment.
        if (mFragment == this) {
            mFragment = null;
        }

        LocalBroadcastManager.getInstance(getParentActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            visibleCount++;
            setSubtitle(samMenu);
        } else {
            if (visibleCount != 0) {
                setTitle2(samMenu);
            }
        }
    }
}
