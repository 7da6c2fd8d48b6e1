/*
 * Builds and runs the settings screen. It reads stored preference flags to draw each switch,
 * attaches a handler to every row and switch, and writes a flag back when a toggle goes through.
 * Push category switches post their new state to a server and change locally only on a success
 * code; one category passes through a consent dialog first. Switches that need overlay drawing
 * share a guard that remembers the tapped switch, so its click can be replayed when request code
 * 1001 returns with the permission. Several switches depend on the notification menu flag: turning
 * a dependent on clicks that switch as well, and turning the menu off clears the dependents.
 */
package net.welrato.cjroic.fragments.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import app.network.ParamBuilder;
import app.network.RequestTask;
import app.log.Logger;
import app.typography.TypefaceUtil;
import app.ui.dialog.MessageDialogs;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface.FindView;
import net.welrato.annontation.CustomAnnontationInterface.FindViewArray;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.activity.Activity_Board;
import net.welrato.cjroic.activity.Activity_Certification;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.service.AppService;
import net.welrato.cjroic.service.AppServiceConnector;
import net.welrato.cjroic.util.DateUtils;
import net.welrato.cjroic.util.Decryptor;

import static net.welrato.cjroic.custom.PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.ACTION_MANAGE_WRITE_SETTINGS;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.ACTION_USAGE_ACCESS_SETTINGS;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.PHONE;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.SMS;
import static net.welrato.cjroic.custom.PermissionListView.PermissionType.STORAGE;

/**
 * Created through newInstance. onCreateView inflates the layout, binds the views and calls
 * setupSettings; onReady and onActivityResult redraw the certification row later.
 */
public class SettingFragment extends BaseFragment {

    /**
     * Code passed to setSubtitle when the view is created and to setTitle2 when it is destroyed.
     * Each handler below uses the same pairing with its own code.
     */
    private String samMenu = "170";

    @FindView  private LinearLayout layout_pcn, layout_ver, layout_open_source, layout_help, layout_event, layout_virus, layout_tos1, layout_tos2, layout_permission1, layout_permission2, layout_olleh, layout_url_capture;
    @FindView  private TextView tv_pcn, tv_permission1, tv_olleh;
    @FindView(textsize = 12) private TextView tv_help1;
    @FindView private ImageView btn_set11,  btn_set12,  btn_set13,  btn_set14,  btn_set15;
    @FindView private ImageView line_permission1, line_permission2;
    /**
     * Seven push category switches. Position i pairs with Constants.PUSH_CAT[i] in setupSettings
     * and toggleCategoryPush.
     */
    @FindViewArray(ids={R.id.btn_set0, R.id.btn_set1, R.id.btn_set2, R.id.btn_set3, R.id.btn_set4, R.id.btn_set5, R.id.btn_set6}) private View[] mBtnSet;

    /**
     * Read from R.string.app_name in setupSettings and built into the certification and notice
     * texts. It stays null until setupSettings runs.
     */
    private String mAppName;
    /**
     * Last switch that went through ensureOverlayPermission, set even when the permission is
     * already granted, so onActivityResult can replay its click for request code 1001.
     */
    private ImageView mClickedView;
    protected LayoutInflater mLayoutInflater;


    /* ───────── 권한 체크 ───────── */
    private boolean ensureOverlayPermission(ImageView requestingView) {
        // Stored before the check, so a later return with request code 1001 can click this switch
        // again.
        mClickedView = requestingView;               // 바로 저장
        // Below API 23 no runtime overlay grant applies and the method returns true. From API 23
        // on it returns true only when Settings.canDrawOverlays already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getParentActivity())) {
            // 권한이 없으면 모달 표시
            DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
                @Override public void onViewDestroyed(final Dialog dialog, String s) { }
                @Override
                public void onViewCreated(final Dialog dialog, String s) {
                    // The dialog closes only through its two buttons.
                    dialog.setCanceledOnTouchOutside(false);
                    // The list shows only the overlay item, because that is the one grant this
                    // guard checks.
                    PermissionListView dynamicContent = new PermissionListView(getParentActivity(), false, ACTION_MANAGE_OVERLAY_PERMISSION);
                    TextView tv_grant_desc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                    Button btn_left        = (Button)     dialog.findViewById(R.id.btn_left);
                    Button btn_right       = (Button)     dialog.findViewById(R.id.btn_right);
                    TypefaceUtil.applyFont(tv_grant_desc, TypefaceUtil.FontType.CONTENTS, 14);
                    TypefaceUtil.applyFont(btn_left,  TypefaceUtil.FontType.CONTENTS, 14);
                    TypefaceUtil.applyFont(btn_right, TypefaceUtil.FontType.CONTENTS, 14);
                    LinearLayout layout_permission_list = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                    btn_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    btn_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system overlay screen for this package. The dialog is
                            // cancelled right after, and the pending toggle is left to the 1001
                            // branch of onActivityResult.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(android.net.Uri.parse("package:" + getParentActivity().getPackageName()));
                            getParentActivity().startActivityForResult(intent, 1001);
                            dialog.cancel();
                        }
                    });

                    layout_permission_list.addView(dynamicContent);
                }});
            // Callers return on false, so the toggle is not applied now. It runs later only if the
            // stored click is replayed.
            return false;   // 아직 권한 없음
        }
        return true;
    }

    /**
     * Sets each switch image from its stored flag and attaches all click handlers. It dereferences
     * the bound view fields, so it must run after the binding step in onCreateView.
     */
    private void setupSettings() {
        // 앱 이름 가져오기 (모든 다이얼로그에서 공통 사용)
        mAppName = getResources().getString(R.string.app_name);
        
        String[] cate = Constants.PUSH_CAT;
        // Each switch is matched by position to Constants.PUSH_CAT, so PUSH_CAT needs at least
        // as many entries as mBtnSet (seven ids). The final locals give each listener its own
        // category, index and view.
        for (int i = 0; i < mBtnSet.length; i++) {
            final String p = cate[i];
            final int index = i;
            final ImageView v = (ImageView) mBtnSet[i];
            // Category flags use "C" for on. Any other stored value draws the switch off.
            if (PrefsUtils.getString2(getParentActivity(), p).equals("C")) v.setImageResource(R.drawable.btn_set_on);
            else                                           v.setImageResource(R.drawable.btn_set_off);
            v.setOnClickListener(view -> toggleCategoryPush(p, cate, index, v, view));
        }
        // Live detection is a local flag stored as "Y" or "N" and never sent to the server.
        if (PrefsUtils.getString2(getParentActivity(), "LIVE_DETECT").equals("Y")) btn_set15.setImageResource(R.drawable.btn_set_on);
        else                                                     btn_set15.setImageResource(R.drawable.btn_set_off);
        btn_set15.setOnClickListener(view -> toggleLiveDetect(view));
        // URL capture is offered only when READ_SMS and RECEIVE_SMS are both granted. If either is
        // denied, the row is hidden and the flag is forced to "N", so an earlier "Y" does not stay
        // stored.
        if (ContextCompat.checkSelfPermission(getParentActivity(), android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(getParentActivity(), android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
            layout_url_capture.setVisibility(View.GONE);
            PrefsUtils.putValue(getParentActivity(), "URL_CAPTURE", "N");
        }
        else {
            if (PrefsUtils.getString2(getParentActivity(), "URL_CAPTURE").equals("Y")) btn_set14.setImageResource(R.drawable.btn_set_on);
            else btn_set14.setImageResource(R.drawable.btn_switch_off);
        }
        // The listener is attached in both branches, even when the row is hidden.
        btn_set14.setOnClickListener(view -> toggleUrlCapture(view));
        if (PrefsUtils.getString2(getParentActivity(), "NOTIFICATION_MENU").equals("Y")) btn_set11.setImageResource(R.drawable.btn_set_on);
        else                                                                        btn_set11.setImageResource(R.drawable.btn_set_off);
        btn_set11.setOnClickListener(view -> toggleNotificationMenu(view));
        // The event row is hidden in every case.
        layout_event.setVisibility(View.GONE);
        // These two switches are only ever set to on here. When their flag is not "Y", they keep
        // the image from the layout.
        if (PrefsUtils.getString2(getParentActivity(), "SCREEN_ON_CLEAR").equals("Y")) btn_set12.setImageResource(R.drawable.btn_set_on);
        if (PrefsUtils.getString2(getParentActivity(), "SCREEN_ON_CLEAR_MSG").equals("Y")) btn_set13.setImageResource(R.drawable.btn_set_on);
        btn_set12.setOnClickListener(view -> toggleScreenOnClear(view));
        btn_set13.setOnClickListener(view -> toggleScreenOnClearMsg(view));
        // Must run after mAppName is assigned above, because the certification label includes it.
        refreshCertificationView();
        layout_tos1.setOnClickListener(view -> openTermsOfService1(view));
        layout_tos2.setOnClickListener(view -> openTermsOfService2(view));
        layout_ver.setOnClickListener(view -> openVersionBoard(view));
        layout_open_source.setOnClickListener(view -> openOpenSourceBoard(view));
        layout_help.setOnClickListener(view -> openHelpBoard(view));
    }

    /**
     * Each board opener brackets openBoard between setSubtitle and setTitle2 with the same code.
     * The board type is 0 here, 3 for open source, 4 for help, and 1 and 2 for the two terms rows.
     */
    private void openVersionBoard(View view) {
        setSubtitle("17A");
        openBoard(0);
        setTitle2("17A");
    }

    private void openOpenSourceBoard(View view) {
        setSubtitle("178");
        openBoard(3);
        setTitle2("178");
    }

    private void openHelpBoard(View view) {
        setSubtitle("179");
        openBoard(4);
        setTitle2("179");
    }

    /**
     * Flips one push category. It checks airplane mode, then the network, then certification, and
     * then sends the opposite of the stored state to the server. The switch and its flag change
     * only after a success response.
     */
    private void toggleCategoryPush(final String p, final String[] cate, final int index, final ImageView v, View view) {
        // Check airplane mode
        int airplane = Settings.System.getInt(getParentActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // When airplane mode reads 1, a message is shown and no request is made.
        if (airplane == 1) {
            MessageDialogs.showGravityMessage(getParentActivity(), "비행기 모드에서는 이용하실 수 없습니다.\n" + "(비행기 모드시 해제 후 이용가능ek합니다.)\n\n" + "지속적인 문제 발생시\n" + "기술문의(0000-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.", Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }

        // Check network connection
        if (!MyApplication.networkCheck.isNetworkConnected() || !MyApplication.networkCheck.isConnectedToWifiOrMobile()) {
            // The change is refused unless both network checks pass.
            MessageDialogs.showGravityMessage(getParentActivity(), "인터넷 연결 상태를 확인해 주세요.\n\n" + "지속적인 문제 발생시\n" + "기술문의(0000-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.", Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }

        // Prepare variables
        final boolean on = !PrefsUtils.getString2(getParentActivity(), p).equals("C");
        // on is the target state. A stored "D" gives on true and status "C"; a stored "C" gives on
        // false and status "D".
        final String status = on ? "C" : "D";
        // These are the same certification values that refreshCertificationView reads.
        final String pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
        final String pcno_type = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO_TYPE");

        // Check certification
        if (!TextMeasureUtils.isNotEmpty(pcno) && !pcno_type.equals("PCN") && !PrefsUtils.getBoolean2(getParentActivity(), "TEMPORARY_CERTIFICATION")) {
            // The prompt appears only when all three tests fail: pcno is empty, the type is not
            // "PCN", and there is no temporary certification. For example, an empty pcno with type
            // "PCN" still passes on to the request.
            setSubtitle("174");
            // 예 goes to onCertificationConfirm and 아니요 just closes the dialog. In both cases the
            // toggle itself is not retried.
            MessageDialogs.createGravityMessageDialog(getParentActivity(), mAppName + " 유료가입자 인증 완료 후 사용 가능합니다.\n\n" + "인증 화면으로 이동하시겠습니까?", Gravity.LEFT | Gravity.CENTER).setPositiveButton("예", (dialog, which) -> {
                onCertificationConfirm(dialog, which);
            }).setNegativeButton("아니요", null).show();
            setTitle2("174");
            return;
        }

        // Build API parameters
        String url = "https://service.example/api/Apps/setPushState";
        Logger.logError("url: " + url);

        // The inline request and the S02 path send the same fields. The category is the PUSH_CAT
        // entry at this switch's index.
        ParamBuilder paramBuilder = new ParamBuilder();
        paramBuilder.add("pcno", pcno);
        paramBuilder.add("token", FirebaseInstanceId.getInstance().getToken());
        paramBuilder.add("p_status", status);
        paramBuilder.add("category", cate[index]);
        // The serial and the Android ID go through Decryptor.ParamEncoder before they are added.
        paramBuilder.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
        paramBuilder.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));

        // Special handling for S02
        if (cate[index] == "S02") {
            // Category S02 goes through confirmPushNotice instead, and applyPushState applies
            // whatever state its callback reports.
            confirmPushNotice(paramBuilder, on, res -> applyPushState(v, p, res));
            return;
        }

        // Make API request
        new RequestTask("POST", url, paramBuilder.getQuery(), new RequestTask.ResultListener() {
            @Override
            public void onComplete(boolean success, int resultCode, String result) {
                // ret[0] holds the result code and ret[1] the message that is logged on failure.
                // Only "1" changes the image and stores "C" or "D"; any other code leaves the
                // switch in its old state.
                String[] ret = ResponseParser.parseStringResponse(success, getParentActivity(), result, true, "");
                if (ret[0].equals("1")) {
                    if (on) {
                        v.setImageResource(R.drawable.btn_set_on);
                        PrefsUtils.putValue(getParentActivity(), p, "C");
                    } else {
                        v.setImageResource(R.drawable.btn_set_off);
                        PrefsUtils.putValue(getParentActivity(), p, "D");
                    }
                } else {
                    Logger.logError("실패: " + ret[1]);
                }
            }
        }).execute();
    }

    /**
     * Flips LIVE_DETECT between "Y" and "N" with no permission, network or service check.
     */
    private void toggleLiveDetect(View view) {
        String v = PrefsUtils.getString2(getParentActivity(), "LIVE_DETECT");
        if (v.equals("Y")) {
            btn_set15.setImageResource(R.drawable.btn_set_off);  v = "N";
        }
        else {
            btn_set15.setImageResource(R.drawable.btn_switch_on);  v = "Y";
        }
        PrefsUtils.putValue(getParentActivity(), "LIVE_DETECT", v);
    }

    /**
     * Needs overlay permission and a connected service. With no service, nothing changes and only
     * a log line is written.
     */
    private void toggleUrlCapture(View view) {
        if (!ensureOverlayPermission(btn_set14)) return;
        Logger.logError("URL 캡처");
        if (AppServiceConnector.getService() != null) {
            String v = PrefsUtils.getString2(getParentActivity(), "URL_CAPTURE");
            if (v.equals("Y")) {
                btn_set14.setImageResource(R.drawable.btn_switch_off); v = "N";
            } else {
                // Turning capture on also turns the notification menu on through its own click
                // handler when it is off, because turning that menu off clears URL_CAPTURE.
                if (!PrefsUtils.getString2(getParentActivity(), "NOTIFICATION_MENU").equals("Y")) btn_set11.callOnClick();
                btn_set14.setImageResource(R.drawable.btn_set_on); v = "Y";
            }
            PrefsUtils.putValue(getParentActivity(), "URL_CAPTURE", v);
            // startUrlCapture is called on both the on and the off path, after the new flag is
            // stored.
            AppService.startUrlCapture(getParentActivity());
        }
        else
            Logger.logError("cccc");
    }


    /**
     * Master switch for the overlay features. Turning it off clears URL capture and both
     * screen-on-clear flags along with their images; turning it on makes sure the service is
     * started. Both paths need a connected service; without one, only the subtitle and title calls
     * run.
     */
    private void toggleNotificationMenu(View view) {
        if (!ensureOverlayPermission(btn_set11)) return;
        setSubtitle("17B");
        if (AppServiceConnector.getService() != null) {
            try {
                if (PrefsUtils.getString2(getParentActivity(), "NOTIFICATION_MENU").equals("Y")) {
                    btn_set11.setImageResource(R.drawable.btn_set_off);
                    PrefsUtils.putValue(getParentActivity(), "NOTIFICATION_MENU", "N");
                    // applyFlag receives the new state after the preference has been written.
                    AppServiceConnector.applyFlag(false);
                    btn_set12.setImageResource(R.drawable.btn_switch_off);
                    btn_set13.setImageResource(R.drawable.btn_switch_off);
                    btn_set14.setImageResource(R.drawable.btn_switch_off);
                    PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR", "N");
                    PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR_MSG", "N");
                    PrefsUtils.putValue(getParentActivity(), "URL_CAPTURE", "N");
                } else {
                    btn_set11.setImageResource(R.drawable.btn_switch_on);
                    PrefsUtils.putValue(getParentActivity(), "NOTIFICATION_MENU", "Y");
                    // The service is started only when isServiceRunning reports it stopped and the
                    // connector's service is missing or not running. A RemoteException from
                    // isRunning skips the start, and applyFlag(true) still runs.
                    if (!AppService.isServiceRunning(MyApplication.getMainActivity())) {
                        Logger.logError("서비스 없다");
                        try {
                            if (AppServiceConnector.getService() == null || !AppServiceConnector.getService().isRunning())
                                AppService.startServiceIfEnabled(MyApplication.getMainActivity());
                        } catch (RemoteException e) {
                        }
                    }
                    AppServiceConnector.applyFlag(true);
                }
            } catch (RemoteException e) {
            }
        }
        setTitle2("17B");
    }

    /**
     * Turning this off also clears SCREEN_ON_CLEAR_MSG, which depends on it. Turning it on first
     * turns the notification menu on through btn_set11 when that menu is off.
     */
    private void toggleScreenOnClear(View view) {
        if (!ensureOverlayPermission(btn_set12)) return;
        setSubtitle("17C");
        if (PrefsUtils.getString2(getParentActivity(), "SCREEN_ON_CLEAR").equals("Y")) {
            btn_set12.setImageResource(R.drawable.btn_switch_off);
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR", "N");
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR_MSG", "N");
            btn_set13.setImageResource(R.drawable.btn_switch_off);
        } else {
            if (!PrefsUtils.getString2(getParentActivity(), "NOTIFICATION_MENU").equals("Y")) btn_set11.callOnClick();
            btn_set12.setImageResource(R.drawable.btn_set_on);
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR", "Y");
        }
        setTitle2("17C");
    }

    /**
     * Turning the message option on forces SCREEN_ON_CLEAR on too, and the notification menu if
     * needed, so message, clear and menu are on together. Turning it off leaves the other two as
     * they are.
     */
    private void toggleScreenOnClearMsg(View view) {
        if (!ensureOverlayPermission(btn_set13)) return;
        setSubtitle("17D");
        if (PrefsUtils.getString2(getParentActivity(), "SCREEN_ON_CLEAR_MSG").equals("Y")) {
            btn_set13.setImageResource(R.drawable.btn_set_off);
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR_MSG", "N");
        } else {
            if (!PrefsUtils.getString2(getParentActivity(), "NOTIFICATION_MENU").equals("Y")) btn_set11.callOnClick();
            btn_set12.setImageResource(R.drawable.btn_set_on);
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR", "Y");
            PrefsUtils.putValue(getParentActivity(), "SCREEN_ON_CLEAR_MSG", "Y");
            btn_set13.setImageResource(R.drawable.btn_set_on);
        }
        setTitle2("17D");
    }

    private void openTermsOfService1(View view) {
        setSubtitle("176");
        openBoard(1);
        setTitle2("176");
    }

    private void openTermsOfService2(View view) {
        setSubtitle("177");
        openBoard(2);
        setTitle2("177");
    }

    /**
     * Runs the certification check from the push prompt. Only a true return updates the label
     * text; the row's click handler is set by refreshCertificationView.
     */
    private void onCertificationConfirm(DialogInterface dialog, int which) {
        if (Activity_Certification.checkCertification((MainActivity)getParentActivity(), FragmentType.FRAGMENT_SETTING, null)) {
            tv_pcn.setText(mAppName + " 유료가입자 : 인증 완료 (로그아웃)");
        }
    }

    /**
     * Same update as the inline request listener: on stores "C" and shows the on image, off stores
     * "D" and shows the off image.
     */
    private void applyPushState(ImageView v, String p, boolean on) {
        if (on) {
            v.setImageResource(R.drawable.btn_set_on);
            PrefsUtils.putValue(getParentActivity(), p, "C");
        } else {
            v.setImageResource(R.drawable.btn_set_off);
            PrefsUtils.putValue(getParentActivity(), p, "D");
        }
    }

    /**
     * Receives the final on/off state in the S02 flow. That is the requested state after server
     * success and confirmation, or false when consent is refused.
     */
    public interface SettingCallback {
        void onResult(boolean success);
    }

    private void performLogout(DialogInterface dialog, int which) {
        MyApplication.logout(getParentActivity());
    }

    /**
     * Closes the consent dialog first, then sends the request. The switch changes later, only when
     * sendPushStateAndNotify calls back.
     */
    private void onPushConsentConfirmed(final ParamBuilder paramBuilder, final boolean on, final SettingCallback callback, DialogInterface dialog, int which) {
        dialog.cancel();
        // 비동기 호출
        sendPushStateAndNotify(paramBuilder, on, callback);
    }

    /**
     * Attached to the certification row once the user is certified. Only 예 logs out, and the
     * message warns that the app will close.
     */
    private void confirmLogout(View view) {
        MessageDialogs.createGravityMessageDialog(getParentActivity(), "로그아웃 하시겠습니까?\n" + "(로그아웃 시 앱이 종료됩니다.)", Gravity.LEFT | Gravity.CENTER).setPositiveButton("예", (dialog, which) -> {
            performLogout(dialog, which);
        }).setNegativeButton("아니요", null).show();
    }

    /**
     * Runs the same certification check as onCertificationConfirm, but from a tap on the row.
     */
    private void onPcnCertificationClick(View view) {
        if (Activity_Certification.checkCertification((MainActivity)getParentActivity(), FragmentType.FRAGMENT_SETTING, null)) {
            tv_pcn.setText(mAppName + " 유료가입자 : 인증 완료 (로그아웃)");
        }
    }

    /**
     * Lists permissions with a single close button. Below API 23 it shows six items described as
     * all access rights; from API 23 on it shows only phone, SMS and storage, described as
     * required rights.
     */
    private void showBasicPermissionDialog(View view) {
        setSubtitle("175");
        DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
            @Override public void onViewDestroyed(final Dialog dialog, String s) { }
            @Override
            public void onViewCreated(final Dialog dialog, String s) {
                dialog.setCanceledOnTouchOutside(false);
                PermissionListView dynamicContent = null;
                TextView tv_grant_desc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                Button btn_left        = (Button)     dialog.findViewById(R.id.btn_left);
                Button btn_right       = (Button)     dialog.findViewById(R.id.btn_right);
                TypefaceUtil.applyFont(tv_grant_desc, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_left,  TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_right, TypefaceUtil.FontType.CONTENTS, 14);
                LinearLayout layout_permission_list = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    tv_grant_desc.setText("기능 이용을 위한 모든 접근권한입니다.");
                    dynamicContent = new PermissionListView(getParentActivity(), true, PHONE, SMS, STORAGE, ACTION_LOCATION_SOURCE_SETTINGS, ACTION_MANAGE_OVERLAY_PERMISSION, ACTION_MANAGE_WRITE_SETTINGS);
                }
                else {
                    tv_grant_desc.setText("기능 이용을 위한 필수 접근권한입니다.");
                    dynamicContent = new PermissionListView(getParentActivity(), true, PHONE, SMS, STORAGE);
                }

                btn_left.setText("확인");
                btn_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                // The right button is hidden, so 확인 is the only way out, since touches outside the
                // dialog do not cancel it.
                btn_right.setVisibility(View.GONE);

                layout_permission_list.addView(dynamicContent);
            }});
        setTitle2("175");
    }

    /**
     * Shows the permissions that are handled through settings screens, chosen by API level: five
     * items from API 26, four on API 24 and 25, three below API 24.
     */
    private void showOptionalPermissionDialog(View view) {
        setSubtitle("175");
        DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
            @Override public void onViewDestroyed(final Dialog dialog, String s) { }
            @Override
            public void onViewCreated(final Dialog dialog, String s) {
                dialog.setCanceledOnTouchOutside(false);
                PermissionListView dynamicContent = null;
                TextView tv_grant_desc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                Button btn_left        = (Button)     dialog.findViewById(R.id.btn_left);
                Button btn_right       = (Button)     dialog.findViewById(R.id.btn_right);
                TypefaceUtil.applyFont(tv_grant_desc, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_left,  TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_right, TypefaceUtil.FontType.CONTENTS, 14);
                LinearLayout layout_permission_list = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                if (Build.VERSION.SDK_INT >= 26)
                    dynamicContent = new PermissionListView(getParentActivity(), true, ACTION_LOCATION_SOURCE_SETTINGS, ACTION_MANAGE_OVERLAY_PERMISSION, ACTION_MANAGE_WRITE_SETTINGS, ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, ACTION_USAGE_ACCESS_SETTINGS);
                else if (Build.VERSION.SDK_INT >= 24)
                    dynamicContent = new PermissionListView(getParentActivity(), true, ACTION_LOCATION_SOURCE_SETTINGS, ACTION_MANAGE_OVERLAY_PERMISSION, ACTION_MANAGE_WRITE_SETTINGS, ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                else
                    dynamicContent = new PermissionListView(getParentActivity(), true, ACTION_LOCATION_SOURCE_SETTINGS, ACTION_MANAGE_OVERLAY_PERMISSION, ACTION_MANAGE_WRITE_SETTINGS);

                tv_grant_desc.setText("기능 이용을 위한 선택적 접근권한을 설정합니다.");
                btn_left.setText("계속 허용");
                btn_right.setText("권한 철회");

                btn_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                btn_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These checks are separate ifs, not else-ifs. On API 26 and up three
                        // settings screens are launched one after another, on API 24 and 25 two,
                        // on API 23 only the app details screen, and below API 23 none. Each
                        // launch uses request code 1001, the code onActivityResult also handles
                        // for the overlay replay.
                        if (Build.VERSION.SDK_INT >= 26) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            getParentActivity().startActivityForResult(intent, 1001);
                        }
                        if (Build.VERSION.SDK_INT >= 24) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            getParentActivity().startActivityForResult(intent, 1001);
                        }
                        if (Build.VERSION.SDK_INT >= 23) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(android.net.Uri.parse("package:" + getParentActivity().getPackageName()));
                            getParentActivity().startActivityForResult(intent, 1001);
                        }
                        dialog.cancel();
                    }
                });


                layout_permission_list.addView(dynamicContent);
            }});
        setTitle2("175");
    }

    /**
     * hActivity is cast to MainActivity, so any other Activity throws ClassCastException. The
     * fragment is attached with the ordinal of FRAGMENT_SETTING.
     */
    public static SettingFragment newInstance(Activity hActivity, Bundle args) {
        SettingFragment fragment = new SettingFragment();
        fragment.attach((MainActivity)hActivity, FragmentType.FRAGMENT_SETTING.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Started from the fragment with request code 1000, so a result code of 8007 from
     * Activity_Board reaches onActivityResult and shows the connection failure message.
     */
    private void openBoard(int type) {
        Intent intent = new Intent(getParentActivity(), Activity_Board.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1000);
    }

    /**
     * The date is taken before the request, so the notice shows when it was sent. On "1", a notice
     * shows the provider, the date and whether notifications were allowed or refused, and the
     * callback runs only when its 확인 is pressed. Any other code shows nothing and never calls
     * back.
     */
    private void sendPushStateAndNotify(final ParamBuilder paramBuilder, final boolean on, final SettingCallback callback) {
        final String date = DateUtils.getTodayDate();
        String url = "https://service.example/api/Apps/setPushState";
        Logger.logError("url: " + url);
        paramBuilder.logParams();
        new RequestTask("POST", url, paramBuilder.getQuery(), new RequestTask.ResultListener() {
            @Override public void onComplete(boolean success, int resultCode, String result) {
                String[] ret = ResponseParser.parseStringResponse(success, getParentActivity(), result, true, "");
                if (ret[0].equals("1")) {
                    MessageDialogs.createGravityMessageDialog(getParentActivity(), mAppName + " 알림 서비스 안내\n\n" + "전송자 : " + getResources().getString(R.string.provider_name) + "\n" + "처리일시 : " + date + "\n" + "처리내용 : 알림 수신 " + (on ? "허용" : "거부") + " 처리완료.\n\n" + "환경설정 메뉴에서 알림 설정을 변경하실 수 있습니다.", Gravity.LEFT).setPositiveButton("확인", (dialog, which) -> {
                        callback.onResult(on);
                        dialog.cancel();
                    }).show();
                }
            }
        }).execute();
    }

    /**
     * Turning on asks for consent to notices that include advertising: 수신동의 sends the request, and
     * 수신거부 reports false without any request. Turning off sends the request at once.
     */
    private void confirmPushNotice(final ParamBuilder paramBuilder, final boolean on, final SettingCallback callback) {
        if (on) {
            MessageDialogs.createGravityMessageDialog(getParentActivity(), mAppName + " 알림 서비스 안내\n\n" + mAppName + "에서 제공하는 이벤트 등 광고성 정보가 포함된 알림을 수신하시겠습니까?", Gravity.LEFT).setPositiveButton("수신동의", (dialog, which) -> {
                onPushConsentConfirmed(paramBuilder, on, callback, dialog, which);
            }).setNegativeButton("수신거부", (dialog, which) -> {
                callback.onResult(false);
                dialog.cancel();
            }).show();
        } else {
            sendPushStateAndNotify(paramBuilder, on, callback);
        }
    }

    /**
     * Returns without changes while any of the four views is null, so it can be called before the
     * layout is bound.
     */
    private void refreshCertificationView() {
        if (layout_pcn == null || tv_pcn == null || layout_permission1 == null || layout_permission2 == null) return;
        String pcno = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
        String pcno_type = PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO_TYPE");
        // Certified here means a non-empty pcno and type "PCN" together. This is stricter than the
        // check in toggleCategoryPush, which accepts either one or a temporary certification.
        if (TextMeasureUtils.isNotEmpty(pcno) && pcno_type.equals("PCN")) {
            layout_pcn.setOnClickListener(view -> confirmLogout(view));
            tv_pcn.setText(mAppName + " 유료가입자 : 인증 완료 (로그아웃)");
        } else {
            layout_pcn.setOnClickListener(view -> onPcnCertificationClick(view));
            tv_pcn.setText(mAppName + " 유료가입자 : 인증 전");
        }

        // Below API 23, the optional permission row and its divider are hidden and the first row's
        // label changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            layout_permission2.setVisibility(View.GONE);
            line_permission2.setVisibility(View.GONE);
            tv_permission1.setText("사용 정보·기능 접근권한 안내");
        }
        layout_permission1.setOnClickListener(view -> showBasicPermissionDialog(view));
        layout_permission2.setOnClickListener(view -> showOptionalPermissionDialog(view));
    }

    @Override
    public void onReady() {
        refreshCertificationView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // For 1001, the stored switch is clicked again only when overlay permission now holds, so
        // its toggle can finish. If the permission is still denied, the switch stays unchanged.
        if (requestCode == 1001) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getParentActivity())) {
                if (mClickedView != null)
                    mClickedView.callOnClick();   // ← 방금 눌렀던 버튼이 다시 실행됨
            }
        }
        else if (requestCode == 1200) {
            // Request code 1200 redraws the certification row and resets its click handler.
            refreshCertificationView();
        }
        else if (requestCode == 1000 && resultCode == 8007) {
            MessageDialogs.createGravityMessageDialog(getParentActivity(), "인터넷을 연결하지 못했습니다.\n\n" + "일시적인 현상이거나 네트워크 문제일 수 있으니, 잠시 후 다시 시도해주세요.\n" + "(무선 인터넷 차단시 해제 후 이용 가능합니다.)\n\n" + "지속적인 문제 발생시\n" + "기술문의(0000-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.", Gravity.LEFT).setPositiveButton("확인", null).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any earlier layout view before the layout is inflated again.
        removeLayoutView();

        inflateLayout(inflater, container, R.layout.layout_fragment_setting);
        mLayoutInflater = inflater;

        // CustomAnnontation is given this fragment and the inflated view, and it is the step that
        // can fill the annotated fields. setupSettings must come after it.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        TypefaceUtil.applyToChildren((ViewGroup) getLayoutView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
        setupSettings();
        setSubtitle(samMenu);
        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        // Pairs with setSubtitle(samMenu) in onCreateView.
        setTitle2(samMenu);
        super.onDestroyView();
    }
}
