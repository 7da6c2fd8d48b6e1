/*
 * Shows and dismisses layout-based dialogs as DialogFragments on an Activity's framework
 * FragmentManager, keyed by a string tag. showDialog replaces any fragment with the same tag by a
 * new LayoutDialogFragment. That fragment carries the layout id and tag in its arguments and the
 * listener in a field. dismissByTag later finds it by that tag and tears it down. Both entry
 * points are static synchronized on the class, so calls to them never overlap.
 */
package net.welrato.cjroic.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.log.Logger;

public class DialogUtils {
    /**
     * Argument bundle keys for the tag and the layout resource id.
     */
    private static final String TAG = "TAG";
    private static final String LAYOUT = "LAYOUT";

    public interface DialogListener {
        /**
         * Dialog Created
         */
        void onViewCreated(Dialog dialog, String T);

        /**
         * Dialog Destroyed
         */
        void onViewDestroyed(Dialog dialog, String T);
    }

    /**
     * Show Dialog
     */
    public synchronized static void showDialog(final Context context, final int layout, final String T, DialogListener listener) {
        // Beyond the null check, the context must be an Activity; it is cast without a check.
        if (context == null) {
            Logger.logError("eee  00 : ");
            return;
        }

        // Removing an older fragment and adding the new one happen in one transaction, so the old
        // and new dialogs are never both attached under the same tag.
        FragmentTransaction ft1 = ((Activity)context).getFragmentManager().beginTransaction();

        Fragment fragment = ((Activity)context).getFragmentManager().findFragmentByTag(T);

        if (fragment != null) {
            try {
                ft1.remove(fragment);
            } catch (Exception ee) {
                Logger.logError("eee111 : " + ee);
            }
        }

        ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        try {
            ft1.add(LayoutDialogFragment.newInstance(context, layout, T, listener), T);
            // Allowing state loss avoids an exception when called after the activity has saved its
            // state. The transaction is then not kept if that state is restored. It runs at once,
            // so that the next lookup by this tag (a show or a dismiss) finds the dialog.
            ft1.commitAllowingStateLoss();
            ((Activity)context).getFragmentManager().executePendingTransactions();

        } catch (Exception ee) {
            Logger.logError("eee : " + ee);
            return;
        }
    }

    /**
     * Dismiss
     */
    public synchronized static void dismissByTag(Context context, String T) {
        // A null context, or one that is no screen (a receiver's, e.g. logout on a USIM change),
        // has no dialogs and does nothing.
        if(!(context instanceof Activity)){ return; }
        // The fragment is dismissed and also removed in this transaction, committed with state
        // loss allowed, so a call after the activity saved its state does not throw.
        FragmentManager fm2 = ((Activity)context).getFragmentManager();
        FragmentTransaction ft2 = fm2.beginTransaction();
        if(ft2 ==null){ return; }

        Fragment fragment2 = fm2.findFragmentByTag(T);
        if(fragment2!=null){
            try {
                DialogFragment df1 = (DialogFragment) fragment2;
                df1.dismissAllowingStateLoss();
            } catch (Exception ex) {
                // the fragment is removed below in any case
            }finally {
                ft2.remove(fragment2);
                ft2.commitAllowingStateLoss();
            }
        }
    }


    /**
     * DialogFragment whose dialog shows the layout named in its arguments and reports creation and
     * view destruction to a DialogListener. The listener lives only in a field, so if the system
     * recreates the fragment from its arguments, mListener is null and no callbacks fire.
     */
    public static class LayoutDialogFragment extends DialogFragment {
        private DialogListener mListener;
        private Dialog mDialog;
        private String mTag;

        /**
         * Any exception during construction is logged and swallowed, so the result can be null.
         */
        public static LayoutDialogFragment newInstance(Context context, int layout, String T, DialogListener listener) {
            LayoutDialogFragment frag = null;
            try {
                Logger.logError("newInstance: dlg");
                frag = new LayoutDialogFragment();
                Bundle args = new Bundle();
                args.putInt(LAYOUT, layout);
                args.putString(TAG, T);
                frag.setArguments(args);
                frag.mListener = listener;

                Logger.logError("newInstance: ggggg");

            } catch (Exception ee) {
                Logger.logError("ggg : " + ee);
            }
            return frag;
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            Logger.logError("onCreate ggggg");
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.logError("onCreateDialog: dlg");
            mTag = getArguments().getString(TAG);

            // A plain Dialog; the title feature is requested before setContentView because it
            // can't be changed afterwards.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(getArguments().getInt(LAYOUT));

            // Copying the current attributes first keeps the window's other settings; only the
            // width becomes full-width, and the height follows the content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            return dialog;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Logger.logError("onActivityCreated dlg");
            // onCreateDialog has already run and set the content, so the listener can look up
            // views in the dialog. The dialog is kept so that onViewDestroyed receives the same
            // instance.
            mDialog = getDialog();
            if (mListener != null) {
                mListener.onViewCreated(mDialog, mTag);
            }

        }

        @Override
        public void onDestroyView() {
            // For a retained fragment, clearing the dismiss message stops the dialog's teardown
            // from being reported back to the fragment as a dismiss.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
            // The listener gets the dialog saved in onActivityCreated, which is null if that
            // callback never ran.
            if (mListener != null) {
                mListener.onViewDestroyed(mDialog, mTag);
            }
        }


    }
}
