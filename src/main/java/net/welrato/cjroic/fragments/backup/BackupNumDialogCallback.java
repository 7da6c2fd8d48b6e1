/*
 * Sets up the dialog offered when no backup number is registered. It applies fonts, shows this
 * device's formatted number and connects the left button to DisableBackupClickListener and the
 * right one to RegisterBackupClickListener. Both listeners reach the fragment through this
 * callback's handler field.
 */
package net.welrato.cjroic.fragments.backup;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import app.typography.TypefaceUtil;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.DialogUtils;

class BackupNumDialogCallback implements DialogUtils.DialogListener {
    final BackupNumResponseHandler handler;
    final boolean success;

    BackupNumDialogCallback(BackupNumResponseHandler handler, boolean success) {
        this.handler = handler;
        this.success = success;
    }

    @Override
    public void onViewCreated(Dialog dialog, String tag) {
        // Touches outside the dialog do not close it, so the choice is made with the two buttons.
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_number = (TextView) dialog.findViewById(R.id.tv_number);
        TextView tv_desc1 = (TextView) dialog.findViewById(R.id.tv_desc1);
        TextView tv_desc2 = (TextView) dialog.findViewById(R.id.tv_desc2);
        TextView tv_desc3 = (TextView) dialog.findViewById(R.id.tv_desc3);
        Button left = (Button) dialog.findViewById(R.id.btn_left);
        Button right = (Button) dialog.findViewById(R.id.btn_right);

        TypefaceUtil.applyFont(tv_number, TypefaceUtil.FontType.CONTENTS, 14);
        TypefaceUtil.applyFont(tv_desc1, TypefaceUtil.FontType.CONTENTS, 14);
        TypefaceUtil.applyFont(tv_desc2, TypefaceUtil.FontType.CONTENTS, 12);
        TypefaceUtil.applyFont(tv_desc3, TypefaceUtil.FontType.CONTENTS, 14);
        TypefaceUtil.applyFont(left, TypefaceUtil.FontType.CONTENTS, 14);
        TypefaceUtil.applyFont(right, TypefaceUtil.FontType.CONTENTS, 14);

        // Shows the device's own number formatted, for example "12345678901" as "123-4567-8901",
        // as the number that would be registered.
        tv_number.setText(handler.fragment.formatPhoneNumber(handler.fragment.mStrMyPhoneNum));

        left.setOnClickListener(new DisableBackupClickListener(this, dialog));
        right.setOnClickListener(new RegisterBackupClickListener(this, dialog));
    }

    @Override
    public void onViewDestroyed(Dialog dialog, String tag) {

    }

}
