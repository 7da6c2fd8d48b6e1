/*
 * Shows custom-layout toasts by inflating a layout, putting the message into its tv_text view and
 * placing the toast by a gravity value. Every path shares the static currentToast: each call first
 * cancels and clears the previous toast, so at most one toast from this class is on screen. A null
 * or empty message leaves none shown. makeToast and makeSpannableToast do the building for plain
 * and styled text; the other methods only fix the layout, gravity or duration.
 */
package net.welrato.cjroic.custom;

import android.content.Context;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.TextMeasureUtils;
import net.welrato.cjroic.R;

public class CustomToast {
    /**
     * The toast most recently shown by any method here, or null after a cancel or when the last
     * message was empty.
     */
    static Toast currentToast = null;

    /**
     * Unlike the make methods, this fixes a 14dip text size, bottom-center placement and short
     * duration, and registers no touch listener.
     */
    public static void showBottomToast(Context ctx, String body) {

        // Cancelling before the empty checks means even a null or empty body clears the toast
        // already showing.
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }

        if (body == null) {
            return;
        }

        if (body.length() < 1) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_custom_toast_clear, null);
        TextView title = (TextView) view.findViewById(R.id.tv_text);
        title.setText(body);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        currentToast = new Toast(ctx);
        currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        currentToast.setDuration(Toast.LENGTH_SHORT);
        currentToast.setView(view);
        currentToast.show();
    }

    /**
     * Centered, long-duration toast in the help layout; makeHelpToast below is the same for plain
     * text.
     */
    public static Toast makeSpannableHelpToast(Context ctx, Spannable body) {
        return makeSpannableToast(ctx, R.layout.layout_custom_toast_help, Gravity.CENTER, body, Toast.LENGTH_LONG);
    }

    public static Toast makeHelpToast(Context ctx, String body) {
        return makeToast(ctx, R.layout.layout_custom_toast_help, Gravity.CENTER, body, Toast.LENGTH_LONG);
    }
    /**
     * xpos is used as the toast gravity with zero offsets, not as an x coordinate. The layout at
     * resID must hold a TextView with id tv_text.
     */
    public static Toast makeSpannableToast(Context ctx, int resID, int xpos, Spannable body, int time) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }

        // currentToast was just set to null above, so a null body returns null.
        if (body == null) {
            return currentToast;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resID, null);
        TextView title = (TextView) view.findViewById(R.id.tv_text);
        title.setText(body);

        currentToast = new Toast(ctx);
        currentToast.setGravity(xpos, 0, 0);
        currentToast.setDuration(time);
        currentToast.setView(view);
        currentToast.show();

        // Touching the toast view cancels whichever toast is current at touch time; returning
        // false still passes the event on to the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                currentToast.cancel();
                return false;
            }
        });


        return currentToast;
    }


    public static Toast makeToast(Context ctx, int layoutID, int xpos, String body, int time) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }

        // When the TextMeasureUtils.isNotEmpty test fails, null is returned, because currentToast
        // was cleared above.
        if (!TextMeasureUtils.isNotEmpty(body)) {
            return currentToast;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutID, null);
        TextView title = (TextView) view.findViewById(R.id.tv_text);
        title.setText(body);

        currentToast = new Toast(ctx);
        currentToast.setGravity(xpos, 0, 0);
        currentToast.setDuration(time);
        currentToast.setView(view);
        currentToast.show();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                currentToast.cancel();
                return false;
            }
        });


        return currentToast;
    }

    /**
     * Short-duration toast with a caller-chosen layout and gravity; the Toast that makeToast
     * returns is discarded.
     */
    public static void showToastAtGravity(Context ctx, int resID, int xpos, String msg) {
        makeToast(ctx, resID, xpos, msg, Toast.LENGTH_SHORT);
    }


    public static void showLayoutToast(Context ctx, int xpos, String msg) {
        makeToast(ctx, R.layout.layout_custom_toast, xpos, msg, Toast.LENGTH_SHORT);
    }

    public static void showTopToast(Context ctx, String msg) {
        makeToast(ctx, R.layout.layout_custom_toast, Gravity.TOP | Gravity.CENTER_HORIZONTAL, msg, Toast.LENGTH_SHORT);
    }
}
