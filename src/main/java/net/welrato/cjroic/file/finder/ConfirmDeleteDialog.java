/*
 * Shows a confirmation box for deleting a set of file paths and, on OK, hides the message, grows a
 * progress bar, deletes the files on a background thread, asks the media scanner to refresh, then
 * closes on the main thread with the count of files removed. Static fields hold the one live
 * dialog, the context used for broadcasts, the deleted flag and the removed count. They are shared
 * by create, the button and cancel listeners, and the worker thread. Callers use confirmDelete,
 * which builds the dialog through create and wires both buttons.
 */
package net.welrato.cjroic.file.finder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.typography.TypefaceUtil;

import app.util.FileUtils;

import java.util.HashSet;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.util.DisplayUtils;

public class ConfirmDeleteDialog extends CustomDialog {
    /**
     * The single live dialog. create closes any earlier one, and close clears it, so only one
     * confirmation is ever current.
     */
    private static ConfirmDeleteDialog mDialog;
    private static Context mContext;
    /**
     * Becomes true as soon as deletion starts. close reports this value to the callback whatever
     * flag it is given.
     */
    private static boolean mDeleted;
    /**
     * Number of paths whose delete call returned true in the last run. It is handed to the
     * callback as its value.
     */
    private static int nCount;

    /**
     * Closes any previous instance before building a new one. Back or outside-touch cancels are
     * routed through close with the current deleted flag and no callback.
     */
    public static ConfirmDeleteDialog create(Context context, DialogResultCallback dialogResultCallback) {
        if (mDialog != null) {
            mDialog.close(false, null, null);
        }
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(context, R.layout.dialog_default_box, true, dialogResultCallback);
        mDialog = dialog;
        mContext = context;
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (ConfirmDeleteDialog.mDialog != null) {
                    ConfirmDeleteDialog.mDialog.close(ConfirmDeleteDialog.mDeleted, null, null);
                }
            }
        });
        return mDialog;
    }

    protected ConfirmDeleteDialog(Context context, int contentLayoutId, boolean cancelable, DialogResultCallback resultCallback) {
        super(context, contentLayoutId, 2, cancelable, resultCallback);
        // The title bar is the drag handle for moving the dialog.
        DialogDragHelper.makeDraggable(getContentView(), findViewById(R.id.layout_title), this);
    }

    /**
     * Inflates the given layout into the content frame, so it should be called once per dialog or
     * the layouts stack up.
     */
    public void setTitleAndContent(String title, int contentLayoutId) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((FrameLayout) findViewById(R.id.frame_contents)).addView(getLayoutInflater().inflate(contentLayoutId, null, false));
        TypefaceUtil.applyToChildren((ViewGroup) getContentView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
    }

    // The callback always receives the static deletion state, not the passed flag
    public <T> void close(boolean deleted, DialogResultCallback callback, T t) {
        // A second call finds mDialog null and does nothing, so the callback runs at most once per
        // dialog.
        if (mDialog != null) {
            cancel();
            if (callback != null) {
                callback.onResult(mDeleted, t);
            }
            mDialog = null;
        }
    }

    /**
     * The callback receives the deleted flag and, after a completed run, the Integer count of
     * files removed.
     */
    public static void confirmDelete(final Context context, final HashSet<String> files, String deletableText, final DialogResultCallback callback) {
        final ConfirmDeleteDialog dialog = create(context, callback);
        dialog.setTitleAndContent("선택 파일삭제", R.layout.frame_finder_file_delete);
        final TextView descView = (TextView) dialog.findViewById(R.id.desc);
        // For 3 files the text begins "선택한 3개", and the span indexes below are found by searching
        // this string.
        final String disc = "선택한 " + files.size() + "개의 파일을 삭제하시겠습니까?" + "\n(삭제된 파일은 복구되지 않습니다.)" + "\n\n" + "▶ " + deletableText;
        final ProgressBar progressBarCal = (ProgressBar) dialog.findViewById(R.id.progressBarCal);
        // Flattened to zero height so the OK handler can animate it open in place of the message.
        progressBarCal.setScaleY(0.0f);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(DisplayUtils.dpToPx(context, 10));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder ssb = new SpannableStringBuilder(disc);
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The 10dp size stops before ")", while the red
        // colour below includes it.
        ssb.setSpan(sizeSpan, disc.indexOf("("), disc.indexOf(")"), 33);
        ssb.setSpan(colorSpan, disc.indexOf("("), disc.indexOf(")") + 1, 33);
        // Enlarges the count. In "선택한 3개" the first space is at 3 and "개" at 5, so the span is
        // [4,5) and covers "3", or "12" for twelve files.
        ssb.setSpan(new AbsoluteSizeSpan(DisplayUtils.dpToPx(context, 20)), disc.indexOf(" ") + 1, disc.indexOf("개"), 33);
        descView.setText(ssb);
        // Reset so a cancel before OK reports nothing deleted.
        mDeleted = false;
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descView.setVisibility(View.INVISIBLE);
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(progressBarCal);
                animator.scaleY(1.0f);
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // From API 19 each removed file gets its own scan broadcast, and older
                        // versions get one broadcast for the app's external files folder.
                        final boolean usePerformFileSearch = Build.VERSION.SDK_INT >= 19;
                        new Thread() {
                            @Override
                            public void run() {
                                // Set before the loop, so a cancel while files are still being
                                // deleted also reports true.
                                mDeleted = true;
                                nCount = 0;
                                for (String path : files) {
                                    boolean removed = FileUtils.deleteFile(path);
                                    if (removed) {
                                        nCount++;
                                    }
                                    // Only successful deletes are announced to the scanner.
                                    if (removed && usePerformFileSearch) {
                                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                                Uri.parse("file://" + path));
                                        mContext.sendBroadcast(intent);
                                    }
                                }
                                if (!usePerformFileSearch) {
                                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_MOUNTED");
                                    mediaScanIntent.setData(Uri.parse("file://" + context.getExternalFilesDir(null).getAbsolutePath()));
                                    mContext.sendBroadcast(mediaScanIntent);
                                }
                                // close touches views, so it is posted back to the main thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.close(true, callback, Integer.valueOf(ConfirmDeleteDialog.nCount));
                                    }
                                });
                            }
                        }.start();
                    }
                });
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before OK this passes false. If OK has already started the worker, it passes
                // true.
                dialog.close(mDeleted, callback, null);
            }
        });
        dialog.show();
    }
}
