/*
 * Lets the user drag a dialog's window by touching one view inside it. On press, the touch
 * listener remembers the window position and the raw screen touch point. On each move it shifts
 * the window by the finger's travel since the press. It dims outerView to half opacity during the
 * drag and restores it on release.
 */
package net.welrato.cjroic.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

public class DialogDragHelper {

    @SuppressLint("ClickableViewAccessibility")
    public static void makeDraggable(final View outerView, final View draggableView, final Dialog dialog) {
        draggableView.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw touch point captured at ACTION_DOWN; each move measures from
            // these rather than from the previous event, so int rounding does not build up.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dialog.getWindow().getAttributes();
                        initialX = lp.x;
                        initialY = lp.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // fade the dialog while it is being dragged
                        ViewPropertyAnimatorCompat fadeOut = ViewCompat.animate(outerView);
                        fadeOut.alpha(0.5f);
                        fadeOut.setDuration(300L);
                        return true;
                    case MotionEvent.ACTION_UP:
                        ViewPropertyAnimatorCompat fadeIn = ViewCompat.animate(outerView);
                        fadeIn.alpha(1f);
                        fadeIn.setDuration(300L);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        WindowManager.LayoutParams attributes = (WindowManager.LayoutParams) dialog.getWindow().getAttributes();
                        // New position is the press position plus the finger's screen delta:
                        // window x 100, press at rawX 300, finger now at 350 gives x 150. Raw
                        // coordinates are used because the touched view moves with the window, so
                        // view-relative coordinates would shift under the finger.
                        attributes.x = initialX + (int) (event.getRawX() - initialTouchX);
                        attributes.y = initialY + (int) (event.getRawY() - initialTouchY);
                        dialog.getWindow().setAttributes(attributes);
                        return true;
                }
                // Every event is consumed, handled or not, so the draggable view's own click
                // handling never receives these touches.
                return true;
            }
        });
    }
}
