/*
 * Shows or hides a single loading dialog through DialogUtils under the fixed tag LOADING. true
 * shows it, replacing any already shown, and false dismisses it. The listener turns off dimming
 * and cancelling, and runs the frame animation behind the progressBar view while the dialog
 * exists.
 */
package net.welrato.cjroic.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.WindowManager;

import net.welrato.cjroic.R;

public class LoadingDialogUtils {
    public synchronized static void showLoading(final Context context, boolean visibility) {
        String TAG = "LOADING";

        if ( visibility ) {
            if (context == null) {
                return;
            }

            DialogUtils.showDialog(context, R.layout.dialog_loading, TAG, new DialogUtils.DialogListener() {
                @Override
                public void onViewCreated(Dialog dialog, String T) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // Not cancelable, so neither back nor outside touches close it; only
                    // showLoading with false does.
                    dialog.setCancelable(false);

                    // The layout's progressBar must have an AnimationDrawable background, or this
                    // cast throws.
                    AnimationDrawable mAnimation = (AnimationDrawable) dialog.findViewById(R.id.progressBar).getBackground();
                    mAnimation.start();
                }

                @Override
                public void onViewDestroyed(Dialog dialog, String T) {
                    AnimationDrawable mAnimation = (AnimationDrawable) dialog.findViewById(R.id.progressBar).getBackground();
                    mAnimation.stop();
                }
            });
        } else {
            // No null check is needed here; dismissByTag returns for any non-Activity context,
            // null included.
            DialogUtils.dismissByTag(context, TAG);
        }
    }
}
