/*
 * Base activity that blocks rooted devices and handles the result of a runtime-permission request
 * before relaunching the main screen. init must run before any permission or settings result
 * arrives: it records a context and that context's class, then runs the root check. When every
 * requested permission is granted, or when the user returns from the app settings screen, the
 * activity finishes and starts the recorded class again. A denial instead shows a non-cancelable
 * dialog offering to quit, ask again or open settings.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.permission2.PermissionUtils;
import app.ui.dialog.MessageDialogs;
import net.welrato.annontation.CustomAnnontation;

public class PermissionGateActivity extends AppCompatActivity {
    private boolean mDebug;
    private Class<?> mMainClass;
    private String mCloseMsg;
    /**
     * Set in init. The dialogs, the relaunch intents and the settings launch all use it, and the
     * settings launch casts it to Activity.
     */
    private Context mMainContext;

    private static final int PERMISSION_CHECK = 9001;

    /**
     * Treats the device as rooted when starting a "su" process does not throw. The process is
     * destroyed at once, and any exception counts as not rooted.
     */
    private void checkRoot() {
        //Root 체크~!
        boolean isRoot = false;
        try {
            Process process = Runtime.getRuntime().exec("su");
            isRoot = true;
            process.destroy();
        } catch (Exception e) {
        }

        // The dialog's button finishes this activity; checkRoot itself returns right after showing
        // it.
        if (isRoot && !mDebug) {
            AlertDialog.Builder rootDialog = MessageDialogs.createTitledDialog(mMainContext, "알림", "루팅 된 스마트폰에서는\n이용하실 수 없습니다.");
            rootDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            rootDialog.show();
        }
    }

    protected void init(Context context, boolean hasAnnontation, boolean debug) {
        mDebug = debug;

        mCloseMsg = "앱 종료";

        // AsyncTask 클래스 미리 로드
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // Annontataion
        if (hasAnnontation)
            new CustomAnnontation(context, context, null);
        // End Annontation

        mMainClass = context.getClass();
        mMainContext = context;

        // Runs after both fields are set, because checkRoot builds its dialog on mMainContext.
        checkRoot();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PERMISSION_CHECK marks the return from the settings screen. The activity finishes and
        // relaunches mMainClass whatever resultCode is, without checking the permissions again.
        switch (requestCode) {
            case PERMISSION_CHECK: {
                finish();

                Intent intent = new Intent(mMainContext, mMainClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of mMainClass forward and
                // closes the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 is handled; other results pass through untouched.
        if (requestCode == 101) {
            // Stops at the first permission that was not granted: one dialog or request is issued
            // and the method returns, so no relaunch happens.
            for (int idx = 0; idx < grantResults.length; ++idx) {
                if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) {

                    // A true rationale flag means the user refused but may still be asked again,
                    // so a retry is offered. False for a refused permission usually means it was
                    // denied permanently, so only the settings screen can change it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[idx])) {
                        if (grantResults[idx] == PackageManager.PERMISSION_DENIED) {
                            AlertDialog.Builder baseBuilder = new AlertDialog.Builder(mMainContext);

                            AlertDialog alertDialog = baseBuilder.create();
                            alertDialog.setCancelable(false);

                            alertDialog.setMessage("서비스 이용을 위한\n필수 권한 허용이 필요합니다.");
                            alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, mCloseMsg, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, "권한 다시 설정", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requests the whole permissions array from this result again,
                                    // not only the refused entry.
                                    PermissionUtils.requestPermissions(mMainContext, permissions);
                                }
                            });

                            alertDialog.show();
                        } else {
                            PermissionUtils.requestPermissions(mMainContext, permissions);
                        }
                    } else {
                        AlertDialog.Builder baseBuilder = new AlertDialog.Builder(mMainContext);

                        AlertDialog alertDialog = baseBuilder.create();
                        alertDialog.setCancelable(false);

                        alertDialog.setMessage("서비스 이용을 위한\n필수 권한 허용이 필요합니다.\n" +
                                "\n[ 설정 ▶ 권한 ▶ 권한 모두 허용 ]");
                        alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, mCloseMsg, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, "설정으로 이동", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package: URI opens this app's own details page. The result
                                // goes to mMainContext's onActivityResult with PERMISSION_CHECK,
                                // which is handled above only when mMainContext is this activity.
                                intent.setData(Uri.parse("package:" + mMainContext.getPackageName()));
                                ((Activity) mMainContext).startActivityForResult(intent, PERMISSION_CHECK);
                            }
                        });

                        alertDialog.show();
                    }

                    return;
                }
            }

            // Reached when every entry was granted, and also when grantResults is empty.
            finish();

            Intent intent = new Intent(mMainContext, mMainClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
