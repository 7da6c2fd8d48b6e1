/*
 * Shows a consent screen for the permissions the app uses and reports the user's choice to the
 * launching activity through a result code. onCreate inflates the layout, calls init, applies
 * fonts, and then checks airplane mode and network state before calling setupPermissionItems,
 * which builds the permission rows and wires the agree button. Agreeing stores a preference flag
 * and returns 1301. Confirming exit on back press returns 8000. The airplane-mode and network
 * dialogs close the screen without setting a result.
 */
package net.welrato.cjroic.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import app.ui.dialog.MessageDialogs;
import app.util.PrefsUtils;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.PermissionListView;

/**
 * 권한 설정 화면 처리 하는 클래스
 */
public class Activity_Permission extends PermissionGateActivity {


    /**
     * setupPermissionItems and its click listener dereference these views, so they must be
     * populated before it runs; onCreate calls it only after init(this, true, false).
     */
    @CustomAnnontationInterface.FindView
    private TextView tv_desc;
    @CustomAnnontationInterface.FindView
    private TextView tv_permission_title;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_permission_frame;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_permission_frame_select;
    @CustomAnnontationInterface.FindView
    private Button btn;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_select;

    /**
     * Chooses permission rows by API level. Below M (23) every entry goes into one list, the title
     * changes and the selectable section is hidden. From M, phone and storage go in the main frame
     * and settings-style entries go in the selectable frame. Notification policy is added from N
     * (24) and usage access from O (26); for example, API 25 takes the N branch and shows four
     * selectable entries.
     */
    private void setupPermissionItems() {
        // Before M, permissions are granted at install time, so there is nothing to select
        // separately and a single list is shown with the title "permissions in use".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tv_permission_title.setText("사용하는 접근 권한");
            layout_select.setVisibility(View.GONE);
            layout_permission_frame.addView(new PermissionListView(this, true, PermissionListView.PermissionType.PHONE, PermissionListView.PermissionType.STORAGE, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION, PermissionListView.PermissionType.ACTION_MANAGE_WRITE_SETTINGS));
        } else {
            layout_permission_frame.addView(new PermissionListView(this, true, PermissionListView.PermissionType.PHONE, PermissionListView.PermissionType.STORAGE));
            // The branches are tested from the highest level down, so a device on O or above never
            // reaches the N branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layout_permission_frame_select.addView(new PermissionListView(this, true, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION, PermissionListView.PermissionType.ACTION_MANAGE_WRITE_SETTINGS, PermissionListView.PermissionType.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, PermissionListView.PermissionType.ACTION_USAGE_ACCESS_SETTINGS));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                layout_permission_frame_select.addView(new PermissionListView(this, true, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION, PermissionListView.PermissionType.ACTION_MANAGE_WRITE_SETTINGS, PermissionListView.PermissionType.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } else {
                layout_permission_frame_select.addView(new PermissionListView(this, true, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION, PermissionListView.PermissionType.ACTION_MANAGE_WRITE_SETTINGS));
            }
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records agreement as boolean true under PERMISSION_AGREE before reporting result
                // 1301 and closing, so the flag is already written when the caller handles the
                // result.
                PrefsUtils.putValue(Activity_Permission.this, "PERMISSION_AGREE", true);
                setResult(1301);
                finish();
            }

        });
    }

    /**
     * Does not call super, so back never closes the screen directly; the user must confirm in the
     * dialog. Cancel passes no listener and only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        // The message warns that declining the required permissions closes the app.
        MessageDialogs.createGravityMessageDialog(this, "필수 접근권한을 동의하지 않으시면 앱이 종료됩니다.", 3)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExitConfirmed(dialog, which);
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Result 8000 differs from the agree code 1301, which lets the caller tell an exit apart from
     * an agreement.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {

        setResult(8000);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.layout_activity_permission, null);
        setContentView(view);
        // Runs before any FindView field is used, because the code after it reads tv_desc and the
        // layouts.
        init(this, true, false);
        TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);
        // Comes after the bulk font pass so that the description ends at size 12 instead of the 14
        // applied to all children.
        TypefaceUtil.applyFont(tv_desc, TypefaceUtil.FontType.CONTENTS, 12);
        // Reads the system airplane-mode setting, defaulting to 0 when it is absent. When the
        // value is 1, the early return skips building the permission list and the dialog's OK
        // closes the screen.
        if (Settings.System.getInt(getContentResolver(), "airplane_mode_on", 0) == 1) {
            MessageDialogs.createMessageDialog(Activity_Permission.this
                    , "비행기 모드에서는 이용하실 수 없습니다.\n(비행기 모드시 해제 후 이용가능ek합니다.)\n\n지속적인 문제 발생시\n기술문의(1600-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onAirplaneModeDialogOk(dialog, which);
                }
            }).show();
            return;
        }

        // Unlike the airplane-mode case there is no return here, so the permission rows are still
        // built behind the dialog until OK finishes the activity.
        if (!MyApplication.networkCheck.isNetworkConnected() || !MyApplication.networkCheck.isConnectedToWifiOrMobile()) {
            MessageDialogs.createMessageDialog(Activity_Permission.this, "인터넷 연결 상태를 확인해 주세요.\n\n지속적인 문제 발생시\n기술문의(1600-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNetworkDialogOk(dialog, which);
                }
            }).show();
        }
        setupPermissionItems();
    }


    /**
     * Finishes without setResult, so the caller receives the default cancelled result rather than
     * 1301 or 8000.
     */
    private void onAirplaneModeDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    private void onNetworkDialogOk(DialogInterface dialog, int which) {
        finish();
    }
}
