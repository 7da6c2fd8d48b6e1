/*
 * Builds AlertDialog builders whose body is the shared custom message-box layout, in four
 * variants: plain, with a text gravity, with an optional title row, and with both. Each builder is
 * made non-cancelable and is returned without buttons, so callers add their own buttons and call
 * show(). showMessage and showGravityMessage wrap the first two variants, add one positive button
 * that cancels the dialog, and show it at once.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.util.TextMeasureUtils;

public class MessageDialogs {

    public static AlertDialog.Builder createMessageDialog(final Context context, String message) {
        LinearLayout body = (LinearLayout)View.inflate(context, LayoutRes.layout_custom_messagebox, null);
        TextView textView = (TextView)body.findViewById(IdRes.tv_custom_messagebox);
        textView.setText(message);

        // Back presses and outside touches cannot dismiss the dialog, so a caller that adds no
        // button leaves the user no way to close it.
        AlertDialog.Builder alertBox = new AlertDialog.Builder(context).setView(body).setCancelable(false);
        return  alertBox;
    }

    public static AlertDialog.Builder createGravityMessageDialog(final Context context, String message, int gravity) {
        LinearLayout body = (LinearLayout)View.inflate(context, LayoutRes.layout_custom_messagebox, null);
        TextView textView = (TextView)body.findViewById(IdRes.tv_custom_messagebox);
        // The gravity is an android.view.Gravity value and applies only to the message text; for
        // example, Gravity.CENTER centres each line.
        textView.setGravity(gravity);
        textView.setText(message);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context).setView(body).setCancelable(false);
        return  alertBox;
    }

    public static AlertDialog.Builder createTitledDialog(final Context context, String title, String message) {
        LinearLayout body = (LinearLayout)View.inflate(context, LayoutRes.layout_custom_messagebox, null);

        TextView titleView = (TextView)body.findViewById(IdRes.tv_custom_messagebox_title);

        // When the title is judged empty, the title view is set to GONE so it takes no space and
        // the message sits at the top of the box.
        if (TextMeasureUtils.isNotEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)body.findViewById(IdRes.tv_custom_messagebox);
        textView.setText(message);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context).setView(body).setCancelable(false);
        return  alertBox;
    }

    public static AlertDialog.Builder createGravityTitledDialog(final Context context, String title, String message, int gravity) {
        LinearLayout body = (LinearLayout)View.inflate(context, LayoutRes.layout_custom_messagebox, null);

        TextView titleView = (TextView)body.findViewById(IdRes.tv_custom_messagebox_title);

        if (TextMeasureUtils.isNotEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView textView = (TextView)body.findViewById(IdRes.tv_custom_messagebox);
        textView.setGravity(gravity);
        textView.setText(message);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context).setView(body).setCancelable(false);
        return  alertBox;
    }

    public static void showMessage(final Context context, final Object message) {
        // The message may be any object and its toString() becomes the text, so a null message
        // throws NullPointerException before any dialog is built.
        createMessageDialog(context, message.toString()).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() closes the dialog, and no other action follows the button.
                dialog.cancel();
            }
        }).show();
    }

    public static void showGravityMessage(final Context context, final Object message, int gravity) {
        createGravityMessageDialog(context, message.toString(), gravity).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

}
