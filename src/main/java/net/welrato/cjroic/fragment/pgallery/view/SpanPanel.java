/*
 * Drives a collapsible panel (layout_progress) with a floating button, plus a spinner that chooses
 * a span from 1 to 6. A spinner choice is saved under a preference key, stored in mSpan, closes an
 * open panel and is passed to the listener. setState animates the panel height by changing
 * params.height on the main thread from a java.util.Timer that fires every millisecond. OPEN grows
 * the panel by 2px per step to openHeight and then slides the button back. CLOSE first slides the
 * button down over 100 ms, then shrinks the panel by 3px per step to 0 and hides both views.
 * openHeight is set only by INIT, so INIT has to run after layout_progress is measured for OPEN to
 * reach a nonzero height.
 */
package net.welrato.cjroic.fragment.pgallery.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.log.Logger;
import app.util.PrefsUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.StringSpinnerAdapter;

public class SpanPanel {

    /**
     * Static, so the last measured panel height is shared by all SpanPanel instances. It is
     * refreshed only when the measurement is nonzero, so it keeps the open height after the panel
     * has collapsed to 0.
     */
    private static int mHeight;
    private Context mContext;
    private LinearLayout layout_progress;
    private LinearLayout layout_move;
    private Button btn_move;
    private TextView tv_count;
    private StringSpinnerAdapter spinneradapter;
    private int mSpan;
    /**
     * The timer of the animation currently running. Each non-INIT setState cancels it and replaces
     * it.
     */
    private Timer mTimer;

    int openHeight;
    /**
     * Null until the first setState; toggle treats null like CLOSE and opens the panel.
     */
    PanelState state;

    public enum PanelState {
        OPEN,
        CLOSE,
        INIT,
    }

    public interface SpanListener {
        void onSpanSelected(int poistion);
    }

    private SpanListener mSpanListener;

    public SpanPanel(Context context, LinearLayout layout_progress, LinearLayout layout_move, Button btn_move, TextView tv_count, Spinner spSpan, SpanListener listener) {
        mSpanListener = listener;
        this.layout_progress = layout_progress;
        this.layout_move = layout_move;
        this.btn_move = btn_move;
        mContext = context;
        this.tv_count = tv_count;

        String[] spanArray = {"1장씩", "2장씩", "3장씩", "4장씩", "5장씩", "6장씩",};
        spinneradapter = new StringSpinnerAdapter(mContext, R.layout.item_sp_default,spanArray);

        spSpan.setAdapter(this.spinneradapter);
        // The stored span is 1-based, so subtracting 1 gives the spinner index. Any stored value
        // below 1 gives a negative index, and index 1 (the second entry) is selected instead.
        int prefsSpan = PrefsUtils.getInteger(context,"PRIVACY_GALLERY_SPAN") - 1;
        spSpan.setSelection(prefsSpan >= 0 ? prefsSpan : 1);
        spSpan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Spinner position 0..5 maps to span 1..6; for example, position 2 stores and
                // reports span 3.
                mSpan = position + 1;
                PrefsUtils.putValue(context,"PRIVACY_GALLERY_SPAN",mSpan);
                if(state == PanelState.OPEN) setState(PanelState.CLOSE);
                mSpanListener.onSpanSelected(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Invokes Spinner's non-public onDetachedFromWindow on the given spinner through reflection.
     * Any exception, such as the method not being found, is caught and only printed.
     */
    public static void detachSpinnerWindow(Spinner spinner) {
        Method m = null;
        try {
            m = Spinner.class
                    .getDeclaredMethod("onDetachedFromWindow");
            m.setAccessible(true);
            m.invoke(spinner);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The TimerTask runs on the timer's own thread, so each step is posted to the main looper
     * before it touches the views and LayoutParams.
     */
    private void startCollapse(final Timer timer, final LinearLayout.LayoutParams params) {
        Logger.logError("setLayoutDeleteHeight : CCLOSE2");
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Logger.logError("setLayoutDeleteHeight : CCLOSE3");
                new Handler(Looper.getMainLooper()).post(() -> {
                    Logger.logError("setLayoutDeleteHeight : CCLOSE4");
                    // Drops the step if a later setState has replaced mTimer since this collapse
                    // was scheduled. Cancelling a Timer does not stop runnables that were already
                    // posted, so this check keeps an old collapse from fighting a newer open.
                    if (timer != mTimer) return;
                    // For example, from 300px it takes 100 steps to reach 0. The height is then
                    // clamped, the timer is stopped, and the button and panel are hidden.
                    if ((params.height -= 3) <= 0) {
                        params.height = 0;
                        timer.cancel();
                        timer.purge();
                        btn_move.setVisibility(View.GONE);
                        layout_progress.setVisibility(View.INVISIBLE);
                    }
                    layout_progress.setLayoutParams(params);
                });
            }
        }, 0, 1);
    }

    public int getOpenHeight() {
        return openHeight;
    }

    public PanelState getState() {
        return state;
    }

    public int getSpan() {
        return mSpan;
    }

    public void setState(PanelState state) {
        this.state = state;
        Logger.logError("setLayoutDeleteHeight : "+this.state);
        // Skips zero so that a collapsed panel does not overwrite the remembered open height.
        if (layout_progress.getMeasuredHeight() != 0) {
            mHeight = layout_progress.getMeasuredHeight();
        }
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_progress.getLayoutParams();
        if(state == PanelState.INIT){
            // INIT hides the panel at once, with no timer: the button is offset down by the
            // panel's current height, and the panel height is set to 0.
            ViewCompat.animate(btn_move).translationY(layout_progress.getHeight());
            params.height = 0;
            layout_progress.setLayoutParams(params);
            openHeight = mHeight;
            tv_count.setText("선택된 항목 없음");
        }else{
            // Stops the previous height loop and button animation so that two loops never change
            // params at the same time.
            if (mTimer != null) mTimer.cancel();
            ViewCompat.animate(btn_move).cancel();
            final Timer timer = mTimer = new Timer();
            switch (state) {
                case OPEN:
                    Logger.logError("setLayoutDeleteHeight : OOPEN");
                    btn_move.setVisibility(View.VISIBLE);
                    layout_progress.setVisibility(View.VISIBLE);
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            Logger.logError("setLayoutDeleteHeight : OOPEN2");
                            new Handler(Looper.getMainLooper()).post(() -> {
                                    // The panel grows 2px per tick; for example, an openHeight of
                                    // 300 takes 150 ticks. The button slides back only after the
                                    // full height is reached.
                                    if ((params.height += 2) >= openHeight) {
                                        params.height = openHeight;
                                        timer.cancel();
                                        timer.purge();
                                        ViewCompat.animate(btn_move).translationY(0);
                                    }
                                    layout_progress.setLayoutParams(params);
                            });
                        }
                    }, 0, 1);
                    break;
                case CLOSE:
                    Logger.logError("setLayoutDeleteHeight : CCLOSE");
                    ViewPropertyAnimatorCompat anim = ViewCompat.animate(btn_move);
                    // The button slides down by the panel height over 100 ms, and the collapse
                    // timer starts only when that slide ends.
                    anim.translationY(layout_progress.getHeight());
                    anim.withEndAction(() -> startCollapse(timer,params));
                    anim.setDuration(100);
                    break;
            }
        }
    }

    public PanelState toggle() {
        if (state != PanelState.OPEN) setState(PanelState.OPEN);
        else setState(PanelState.CLOSE);
        return state;
    }
}
