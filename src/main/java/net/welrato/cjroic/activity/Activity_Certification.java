/*
 * Runs the certification screen: a looping tutorial pager with page indicators, and a button that
 * leads through terms consent, a customer lookup, notification consent and a live-detection choice
 * before the activity finishes with a result code. After the terms are accepted, the lookup runs
 * with the stored phone number or with one typed into a dialog. A registered response is saved to
 * preferences. An unregistered one opens a join dialog whose signup request repeats the lookup.
 * The static isCertified and checkCertification read those saved preferences from other screens,
 * and checkCertification also stores the static listener that finishWithResult later calls. The
 * static fields carry state between the caller and this activity.
 */
package net.welrato.cjroic.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;

import app.ui.dialog.MessageDialogs;
import app.json.JsonUtils;
import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.cert.CertFragment;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.fragment.remote_consultation.activity.RemoteConsultationActivity;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.TransitionAnimations;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.util.DateUtils;
import net.welrato.cjroic.util.DisplayUtils;
import net.welrato.cjroic.util.Decryptor.ParamEncoder;

public class Activity_Certification extends PermissionGateActivity {

    /**
     * Holds one RadioButton per tutorial page, with Space views between them; setupViewPager
     * records the button ids in page order so check(id) can mark the current page.
     */
    @CustomAnnontationInterface.FindView
    private RadioGroup layout_progress;
    @CustomAnnontationInterface.FindView
    private Button btn_check;
    @CustomAnnontationInterface.FindView
    private Button btn_help, btn_remote_consultation;
    @CustomAnnontationInterface.FindView
    private TextView tv_app_name;
    @CustomAnnontationInterface.FindView
    private ViewPager viewpager;

    /**
     * Created once by startAutoScroll. It is cancelled for good by the first touch on the pager
     * and again in onDestroy.
     */
    private Timer autoScrollTimer;

    /**
     * Static, so its value is shared by every instance. showSimpleCertDialog clears it to "" and
     * the confirm button fills it with the typed text, which the lookup then uses as its fallback
     * number.
     */
    private static String phoneNum = "";

    private long mLastConfirmTime = 0;
    private int mConfirmCount = 0;
    private Date mLastConfirmDate;
    /**
     * The inflated root view; onCreate casts it to ViewGroup so the typeface can be applied to all
     * of its children.
     */
    public View publicView;


    /**
     * Only onPageSelected flips this, at the two ends of the image list, so the timer walks 0→4
     * and then 4→0 with five images, and repeats.
     */
    private boolean autoScrollFlag = true; // true면 <- , false면 ->
    /**
     * The last page reported by onPageSelected; the timer moves one page away from it in the
     * autoScrollFlag direction.
     */
    private int nowPageNum = 0;

    // region 튜토리얼 이미지들
    final int[] tutorialImages = {
            R.drawable.img_service_info_1,
            R.drawable.img_service_info_2,
            R.drawable.img_service_info_3,
            R.drawable.img_service_info_4,
            R.drawable.img_service_info_5,
    };
    // endregion

    private static CertificationCallback mCheckListener;
    /**
     * Set by checkCertification from MainActivity and read by finishWithResult here. Because it is
     * static, it survives from the caller to this activity.
     */
    private static CompletionListener mListener;
    /**
     * Recorded by checkCertification together with mListener.
     */
    private static FragmentType mPrevFragment;

    /**
     * Declining notifications skips the server update and goes straight to the live-detection
     * question, so both consent answers end in that dialog.
     */
    private void onDeclineNotice(DialogInterface dialogInterface, int i) {
        showLiveDetectDialog();
        dialogInterface.cancel();
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be pressed. Each button
     * stores LIVE_DETECT ("" or "Y") and finishes through finishWithResult with 8102 or 8101,
     * which ends the certification flow.
     */
    private void showLiveDetectDialog() {
        MessageDialogs.createGravityTitledDialog(this, "실시간 검사 안내", "앱 실시간 감시를 켜시겠습니까?", Gravity.BOTTOM)
                .setNegativeButton("아니요", (dialog, which) -> onLiveDetectDeclined(dialog, which))
                .setPositiveButton("네", (dialog, which) -> onLiveDetectAccepted(dialog, which))
                .setCancelable(false).show();
    }

    /**
     * Shown when the lookup answers with a reg_typ other than "reg". The caller's callback is
     * passed on and only fires if signup succeeds and the repeated lookup then reports a
     * registration.
     */
    private void showJoinDialog(Context context, String pUsrNm, String pPhoneNum, String encPhoneNum, CertificationCallback certificationCallback) {
        DialogUtils.showDialog(Activity_Certification.this, R.layout.dialog_join, "JOIN", new DialogUtils.DialogListener() {
            @Override
            public void onViewDestroyed(Dialog dm, String tag) {

            }

            // Posts the encoded number to the signup endpoint. The dialog is cancelled whatever
            // the response is. Only code "1" starts a new lookup with the same callback; on any
            // other code no callback runs and the flow stops with the dialog closed.
            private void sendSignup(String encPhoneNum, Context context, CertificationCallback certificationCallback, String phoneNum, Dialog dm, View v) {
                String url = "https://service.example/api/apps/Signup_App";
                ParamBuilder paramBuilder = new ParamBuilder();
                paramBuilder.add("ctn", encPhoneNum);
                Logger.logError("url: " + url);
                paramBuilder.logParams();
                // The loading overlay is shown before the request starts and hidden first thing in
                // onComplete, so it also clears on failure.
                LoadingDialogUtils.showLoading(Activity_Certification.this, true);
                RequestTask task = new RequestTask("POST", url, paramBuilder.getQuery(), new RequestTask.ResultListener() {
                    @Override
                    public void onComplete(boolean success, int responseCode, String responseObj) {
                        LoadingDialogUtils.showLoading(Activity_Certification.this, false);
                        // This call passes true as its fourth argument, where the lookup and
                        // push-state calls pass false.
                        String[] apiResponse = ResponseParser.parseStringResponse(success, context, responseObj, true, "");
                        if (apiResponse[0].equals("1")) {
                            fetchCustomerRegInfo(context, certificationCallback, phoneNum);
                        }
                        dm.cancel();

                    }
                });
                task.execute();
            }

            @Override
            public void onViewCreated(Dialog dm, String tag) {
                // Neither an outside touch nor back closes this dialog, so only btn_0 (cancel) or
                // btn_1 (signup) dismiss it.
                dm.setCanceledOnTouchOutside(false);
                dm.setCancelable(false);

                LinearLayout rootLayout = dm.findViewById(R.id.layout_dlg);
                TypefaceUtil.applyToChildren(rootLayout, TypefaceUtil.FontType.CONTENTS, 14, TextView.class, Button.class);

                TextView tv_title = dm.findViewById(R.id.tv_title);
                TypefaceUtil.applyFont(tv_title, TypefaceUtil.FontType.CONTENTS, 14);
                tv_title.setText(TypefaceUtil.boldHtml("스마트 안심케어 가입 안내"));

                TextView tv_name = dm.findViewById(R.id.tv_name);
                String subStr = "";
                // With fewer than 10 characters the number is shown as it is. With 11 or more,
                // characters 0-2 and 7-10 are kept ("01012345678" gives "010 - **** - 5678"), and
                // anything past index 10 is dropped. With exactly 10, characters 0-2 and 6-9 are
                // kept ("0101234567" gives "010 - *** - 4567").
                if (pPhoneNum.length() > 10) {
                    subStr = pPhoneNum.substring(0, 3) + " - **** - " + pPhoneNum.substring(7, 11);
                } else if (pPhoneNum.length() == 10) {
                    subStr = pPhoneNum.substring(0, 3) + " - *** - " + pPhoneNum.substring(6, 10);
                } else {
                    subStr = pPhoneNum;
                }
                tv_name.setText(pUsrNm + "(" + subStr + ") 고객님,");

                TextView tv_desc = dm.findViewById(R.id.tv_desc);
                tv_desc.setText(TypefaceUtil.boldHtml("서비스 이용을 위해 아래 버튼을 터치하시면 가입이 완료됩니다."));

                // The number passed here is the one the lookup chose for display. It reaches
                // fetchCustomerRegInfo only as the fallback used when no phone number is stored.
                dm.findViewById(R.id.btn_1).setOnClickListener(v -> sendSignup(encPhoneNum, context, certificationCallback, pPhoneNum, dm, v));

                dm.findViewById(R.id.btn_0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dm.cancel();
                    }
                });
            }
        });
    }

    /**
     * Accepting sends the consent to the server through updatePushState; declining goes through
     * onDeclineNotice. Either path ends at the live-detection dialog.
     */
    private void showNoticeAgreeDialog(String pcno) {
        String appName = getResources().getString(R.string.app_name);
        MessageDialogs.createGravityMessageDialog(this, appName + " 알림 서비스 안내\n\n" + appName + "에서 제공하는\n에이전트 알림,\n서비스 공지 및 보안 알림,\n이벤트 등 광고성 정보가 포함된\n알림을 수신하시겠습니까?", Gravity.LEFT)
                .setPositiveButton("수신동의", (dialog, which) -> updatePushState(pcno, this, appName, dialog, which))
                .setNegativeButton("수신거부", (dialog, which) -> onDeclineNotice(dialog, which)).show();
    }

    /**
     * Serves two callers. On a failed lookup, the server message arrives in str. From the help
     * button, str is "", which hides the message line and switches the title text.
     */
    private void showPermissionDialog(String str) {
        DialogUtils.showDialog(this, R.layout.dialog_permission_frame, "FINISH_ALERT", new DialogUtils.DialogListener() {
            @Override
            public void onViewDestroyed(Dialog dialog, String tag) {

            }

            @Override
            public void onViewCreated(Dialog dm, String tag) {
                dm.setCanceledOnTouchOutside(false);
                dm.setCancelable(false);

                // The message, the tappable image and the caption are built in code and added to
                // layout_permission_list in that order, below whatever the layout already holds.
                TextView tv_msg = new TextView(Activity_Certification.this);
                tv_msg.setText(str);
                tv_msg.setGravity(Gravity.CENTER);
                tv_msg.setTextColor(Color.parseColor("#888888"));
                tv_msg.setPadding(0, DisplayUtils.dpToPx(Activity_Certification.this, 10), 0, DisplayUtils.dpToPx(Activity_Certification.this, 20));
                TypefaceUtil.applyFont(tv_msg, TypefaceUtil.FontType.CONTENTS, 14);

                ImageView iv_bot = new ImageView(Activity_Certification.this);
                iv_bot.setImageResource(R.drawable.img_customer_center_2_cj);
                iv_bot.setAdjustViewBounds(true);
                // Tapping the image opens the dialer with a fixed number and closes this dialog.
                iv_bot.setOnClickListener(v -> dialPhone(dm, v));

                TextView tv_call_us = new TextView(Activity_Certification.this);
                tv_call_us.setText("* 위 번호를 클릭하시면, 바로 전화 연결이 가능합니다.");
                tv_call_us.setTextColor(Color.parseColor("#999999"));
                tv_call_us.setPadding(0, DisplayUtils.dpToPx(Activity_Certification.this, 2), 0, 0);
                TypefaceUtil.applyFont(tv_call_us, TypefaceUtil.FontType.CONTENTS, 10);

                LinearLayout layout_permission_list = dm.findViewById(R.id.layout_permission_list);
                layout_permission_list.addView(tv_msg);
                layout_permission_list.addView(iv_bot);
                layout_permission_list.addView(tv_call_us);

                TextView tv_grant_desc = dm.findViewById(R.id.tv_grant_desc);
                Button btn_left = dm.findViewById(R.id.btn_left);
                Button btn_right = dm.findViewById(R.id.btn_right);

                TypefaceUtil.applyFont(tv_grant_desc, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_left, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_right, TypefaceUtil.FontType.CONTENTS, 14);

                tv_grant_desc.setText("알림");
                if (!TextMeasureUtils.isNotEmpty(str)) {
                    tv_msg.setVisibility(View.GONE);
                    tv_grant_desc.setText("문제 해결하기");
                }

                btn_left.setText("확인");
                btn_left.setBackgroundResource(R.drawable.xml_btn_default_darkgrey);
                // The only visible button; it logs the user out instead of only closing the
                // dialog.
                btn_left.setOnClickListener(v -> logoutAndDismiss(dm, v));
                // The right button is hidden, so the left button is the only action.
                btn_right.setVisibility(View.GONE);
            }

            private void dialPhone(Dialog dm, View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:15550100"));
                startActivity(intent);
                dm.cancel();
            }

            private void logoutAndDismiss(Dialog dm, View v) {
                // Hides any loading overlay left by an earlier request before MyApplication.logout
                // runs.
                LoadingDialogUtils.showLoading(Activity_Certification.this, false);
                MyApplication.logout(Activity_Certification.this);
                dm.cancel();
            }
        });
    }

    /**
     * Used when no hashed number is stored. phoneNum is cleared first so that a number typed in an
     * earlier dialog cannot reach a new lookup.
     */
    private void showSimpleCertDialog() {
        phoneNum = "";
        DialogUtils.showDialog(this, R.layout.dialog_simple_cert, "cert", new DialogUtils.DialogListener() {
            @Override
            public void onViewDestroyed(Dialog dialog, String tag) {

            }

            @Override
            public void onViewCreated(Dialog dm, String tag) {
                LinearLayout root = dm.findViewById(R.id.layout_root);

                EditText editText2 = (EditText) dm.findViewById(R.id.editText2);
                TextView tv_type = dm.findViewById(R.id.tv_type);
                Button btn_1 = dm.findViewById(R.id.btn_1);
                Button btn_close = dm.findViewById(R.id.btn_close);
                TextView explainText = dm.findViewById(R.id.explainText);

                // Asks for the keyboard at once so the number field can be typed into without a
                // tap.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText2, 0);
                }

                TypefaceUtil.applyFont(root, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(editText2, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(tv_type, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(btn_1, TypefaceUtil.FontType.CONTENTS, 14);
                TypefaceUtil.applyFont(explainText, TypefaceUtil.FontType.CONTENTS, 14);

                // Outside touches are ignored, but setCancelable is left at its default, so back
                // can still close this dialog.
                dm.setCanceledOnTouchOutside(false);

                btn_1.setOnClickListener(v -> onConfirmClick(dm, editText2, imm, v));

                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dm.cancel();
                    }
                });
            }

            private void onConfirmClick(Dialog dm, EditText editText2, InputMethodManager imm, View v) {
                // The dialog is cancelled before its text is read; the EditText instance stays
                // valid, so getText still returns what was typed.
                dm.cancel();
                phoneNum = editText2.getText().toString();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
                }

                LoadingDialogUtils.showLoading(Activity_Certification.this, true);
                // The overlay is shown here and again inside fetchCustomerRegInfo; both are hidden
                // when the response arrives. For an unregistered number this lambda only runs
                // later, after the join dialog's signup and the repeated lookup.
                fetchCustomerRegInfo(Activity_Certification.this, (success, pcno) -> {
                    LoadingDialogUtils.showLoading(Activity_Certification.this, false);
                    if (success) {
                        // Only a successful lookup saves the typed number, encoded, under
                        // PHONE_NUM_NOT_READ.
                        PrefsUtils.putValue(Activity_Certification.this, "PHONE_NUM_NOT_READ", ParamEncoder.encode(phoneNum));
                        showNoticeAgreeDialog(pcno);
                    } else {
                        // On failure, pcno holds the server's message, which becomes the text of
                        // the permission dialog.
                        showPermissionDialog(pcno);
                    }
                }, phoneNum);
            }
        });

    }

    /**
     * The timer fires first after 4000 ms and then every 4000 ms on its own thread. Each run moves
     * only one page, and onPageSelected then updates the position and direction.
     */
    private void startAutoScroll() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, and the pager moves on the UI thread.
                runOnUiThread(() -> {
                    if (autoScrollFlag) {
                        viewpager.setCurrentItem(nowPageNum + 1);
                    } else {
                        viewpager.setCurrentItem(nowPageNum - 1);
                    }
                });
            }
        };
        autoScrollTimer = new Timer();
        // Calling this a second time would replace the field and leave the earlier Timer running;
        // setupViewPager calls it once.
        autoScrollTimer.schedule(timerTask, 4000, 4000);
    }


    private void requestCertification(Context context, CertificationCallback callback) {
        // The empty fallback means the lookup uses only the number and hash stored by
        // MyApplication; if either is "", the matching request value comes from encoding "".
        fetchCustomerRegInfo(context, callback, "");
    }

    /**
     * Builds the lookup request. The stored plain number is preferred, and strPhoneNum is used
     * only when it is "". The stored hash is preferred, and the encoded strPhoneNum is used only
     * when the hash is "". For example, with nothing stored and "01012345678" typed, ctn becomes
     * ParamEncoder.encode("01012345678") and the join dialog would show "010 - **** - 5678".
     */
    private void fetchCustomerRegInfo(Context context, CertificationCallback callback, String strPhoneNum) {

        String strDecPhoneNum = MyApplication.getPhoneNumber(context).equals("") ? strPhoneNum : MyApplication.getPhoneNumber(context);
        String strEncPhoneNum = MyApplication.getHashedPhoneNumber(context);

        if (strEncPhoneNum.equals("")) {
            strEncPhoneNum = ParamEncoder.encode(strPhoneNum);
        }
        Logger.logError("strEncPhoneNum : " + strEncPhoneNum);

        ParamBuilder paramBuilder = new ParamBuilder();
        paramBuilder.add("ctn", strEncPhoneNum);
        paramBuilder.add("deviceModel", Build.MODEL);
        paramBuilder.add("deviceOSVersion", Build.VERSION.RELEASE);
        paramBuilder.add("storeType", "2");
        paramBuilder.add("svc", "cjroic");
        paramBuilder.add("token", FirebaseInstanceId.getInstance().getToken());
        // The serial and Android id are encoded with the same ParamEncoder as the phone number
        // before they are added.
        paramBuilder.add("serial", ParamEncoder.encode(DeviceUtils.getSerial()));
        paramBuilder.add("android_id", ParamEncoder.encode(MyApplication.getAndroidId(this)));
        String url = "https://service.example/api/apps/getCustomerRegInfo";
        Logger.logError("url: " + url);
        paramBuilder.logParams();
        LoadingDialogUtils.showLoading(this, true);
        // strEncPhoneNum is reassigned above, so it is not effectively final and cannot be
        // captured by the anonymous listener; this copy can.
        final String finalEncPhoneNum = strEncPhoneNum;
        RequestTask requestTask = new RequestTask("POST", url, paramBuilder.getQuery(), new RequestTask.ResultListener() {
            @Override
            public void onComplete(boolean success, int responseCode, String responseObj) {
                LoadingDialogUtils.showLoading(Activity_Certification.this, false);
                String[] apiResponse = ResponseParser.parseStringResponse(success, context, responseObj, false, "");
                if (apiResponse[0].equals("1")) {
                    // Only reg_typ "reg" counts as registered; any other value, including a
                    // missing one, goes to the join dialog.
                    if (JsonUtils.getJsonString(apiResponse[1], "reg_typ").equals("reg")) {
                        String pcno = JsonUtils.getJsonString(apiResponse[1], "pcno");
                        String ctn = JsonUtils.getJsonString(apiResponse[1], "phone_num");
                        String usr_nm = JsonUtils.getJsonString(apiResponse[1], "usr_nm");
                        String pcno_type = JsonUtils.getJsonString(apiResponse[1], "pcno_type");
                        String obj_id = JsonUtils.getJsonString(apiResponse[1], "obj_id");
                        String patt_num = JsonUtils.getJsonString(apiResponse[1], "patt_num");
                        String verify_no = JsonUtils.getJsonString(apiResponse[1], "verify_no");
                        // These keys are what isCertified and checkCertification read later.
                        // CERTIFICATION_NM takes the stored device number, not the typed one,
                        // because those checks compare it with MyApplication.getPhoneNumber.
                        PrefsUtils.putValue(Activity_Certification.this, "USERKEY", obj_id);
                        PrefsUtils.putValue(Activity_Certification.this, "SaferPatternLock", patt_num);
                        PrefsUtils.putValue(Activity_Certification.this, "CERTIFICATION_NM", MyApplication.getPhoneNumber(Activity_Certification.this));
                        PrefsUtils.putValue(Activity_Certification.this, "CERTIFICATION_PCNO_TYPE", pcno_type);
                        PrefsUtils.putValue(Activity_Certification.this, "CERTIFICATION_PCNO", pcno);
                        PrefsUtils.putValue(Activity_Certification.this, "CERTIFICATION_NAME", usr_nm);

                        Logger.logError("str PCNO: " + pcno);
                        Logger.logError("SPUTIL: " + PrefsUtils.getString2(Activity_Certification.this, "CERTIFICATION_PCNO"));

                        PrefsUtils.putValue(Activity_Certification.this, "VERIFY_NO", verify_no);

                        // Only this branch reports success. The join branch reports nothing now
                        // and leaves the callback to the signup path.
                        callback.onResult(true, pcno);
                    } else {
                        String usr_nm = JsonUtils.getJsonString(apiResponse[1], "usr_nm");
                        showJoinDialog(context, usr_nm, strDecPhoneNum, finalEncPhoneNum, callback);
                    }
                } else {
                    // On failure, the second array element, which the other calls use as a
                    // message, is passed in the pcno slot.
                    callback.onResult(false, apiResponse[1]);
                }


            }
        });
        requestTask.execute();
    }

    /**
     * On success, pcno is the customer's pcno; on failure, it carries the server's message.
     */
    public interface CertificationCallback {
        public abstract void onResult(boolean success, String pcno);
    }

    /**
     * Has a side effect. When the saved CERTIFICATION_NM no longer matches the current number, it
     * removes the number and pcno and sets the type to "ACN". It returns true when
     * TEMPORARY_CERTIFICATION is set, or when a pcno is saved and the type is "PCN". After a
     * number change, for example, it returns false unless the temporary flag is set.
     */
    public static boolean isCertified(Context context) {
        // 번호 바뀌었으면.. 제거한다.
        if (!PrefsUtils.getString2(context, "CERTIFICATION_NM").equals(MyApplication.getPhoneNumber(context))) {
            // Reset the certification
            PrefsUtils.removeKey(context, "CERTIFICATION_NM");
            PrefsUtils.removeKey(context, "CERTIFICATION_PCNO");
            PrefsUtils.putValue(context, "CERTIFICATION_PCNO_TYPE", "ACN");
        }
        String pcno = PrefsUtils.getString2(context, "CERTIFICATION_PCNO");
        String isCertified = PrefsUtils.getString2(context, "CERTIFICATION_PCNO_TYPE");

        if (PrefsUtils.getBoolean2(context, "TEMPORARY_CERTIFICATION")) {
            return true;
        } else if (!TextMeasureUtils.isEmpty(pcno) && isCertified.equals("PCN")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same number-change reset as isCertified, but checks only the "PCN" type, not the
     * pcno. When the check fails, it hands the origin and listener to CertFragment, shows the cert
     * fragment and returns false. The listener is stored in mListener even when true is returned.
     */
    public static boolean checkCertification(MainActivity context, FragmentType from, CompletionListener listener) {
        mListener = listener;
        mPrevFragment = from;
        // 번호 바뀌었으면.. 제거한다.
        if (!PrefsUtils.getString2(context, "CERTIFICATION_NM").equals(MyApplication.getPhoneNumber(context))) {
            // Reset the certification
            PrefsUtils.removeKey(context, "CERTIFICATION_NM");
            PrefsUtils.removeKey(context, "CERTIFICATION_PCNO");
            PrefsUtils.putValue(context, "CERTIFICATION_PCNO_TYPE", "ACN");
        }
        String isCertified = PrefsUtils.getString2(context, "CERTIFICATION_PCNO_TYPE");
        // temp cert
        if (PrefsUtils.getBoolean2(context, "TEMPORARY_CERTIFICATION")) {
            // do nothing
        } else if (!isCertified.equals("PCN")) {
            // The null check is required because evaluating listener::onComplete on a null
            // reference throws a NullPointerException.
            CertFragment.setPrevFragment(from, listener == null ? null : listener::onComplete);
            context.showFragment(FragmentType.FRAGMENT_CERT, TransitionAnimations.ANIMATION_FADE_IN_OUT, null);
            return false;
        }

        return true;
    }

    public interface CompletionListener {
        public abstract void onComplete(boolean certified);
    }

    /**
     * Both terms pages load into WebViews, and both boxes must be ticked to continue.
     */
    private void showTosDialog() {
        DialogUtils.showDialog(this, R.layout.dialog_tos, "TOS", new DialogUtils.DialogListener() {
            @Override
            public void onViewDestroyed(Dialog dialog, String tag) {

            }

            @Override
            public void onViewCreated(Dialog dm, String tag) {
                LinearLayout root = dm.findViewById(R.id.layout_root);

                TextView v_type = dm.findViewById(R.id.tv_type);
                v_type.setText(getResources().getString(R.string.app_name));

                WebView ed_tos1 = dm.findViewById(R.id.ed_tos1);
                WebView ed_tos2 = dm.findViewById(R.id.ed_tos2);
                ed_tos1.setHorizontalScrollBarEnabled(false);
                ed_tos2.setHorizontalScrollBarEnabled(false);

                // Lets scripts in the terms pages open windows without a user gesture.
                ed_tos1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                ed_tos2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                ed_tos1.loadUrl("https://service.example/rules/app/service");
                ed_tos2.loadUrl("https://service.example/rules/app/privacy");
                CheckBox check1 = (CheckBox) dm.findViewById(R.id.check1);
                CheckBox check2 = (CheckBox) dm.findViewById(R.id.check2);

                TypefaceUtil.setTextSize2(check1, 11);
                TypefaceUtil.setTextSize2(check2, 11);

                Button btn_agree = dm.findViewById(R.id.btn_agree);
                btn_agree.setOnClickListener(v -> onAgreeClick(check1, check2, dm, v));

                View btn_close = dm.findViewById(R.id.btn_close);
                // Closes through DialogUtils by the dialog's tag ("TOS") instead of through the
                // dialog object.
                btn_close.setOnClickListener(v -> dismissOnClose(tag, v));

                View layout_title = dm.findViewById(R.id.layout_title);
                // The title bar becomes the handle for dragging the whole dialog.
                DialogDragHelper.makeDraggable(root, layout_title, dm);
            }

            // With both boxes ticked, the dialog closes and the flow branches: no stored hash
            // leads to the manual number dialog, otherwise the lookup runs at once with the stored
            // values. With a box left unticked, a notice is shown and the dialog stays open.
            private void onAgreeClick(CheckBox check1, CheckBox check2, Dialog dm, View v) {
                if (check1.isChecked() && check2.isChecked()) {
                    dm.cancel();
                    if (MyApplication.getHashedPhoneNumber(Activity_Certification.this).equals("")) {
                        showSimpleCertDialog();
                    } else {
                        requestCertification(Activity_Certification.this, (success, pcno) -> handleAgreeResult(success, pcno));
                    }
                } else {
                    MessageDialogs.showGravityMessage(Activity_Certification.this, "약관에 모두 동의하셔야 서비스 이용이 가능합니다.", Gravity.CENTER | Gravity.LEFT);
                }
            }

            private void dismissOnClose(String tag, View v) {
                DialogUtils.dismissByTag(Activity_Certification.this, tag);
            }

            private void handleAgreeResult(boolean success, String pcno) {
                if (success) {
                    showNoticeAgreeDialog(pcno);
                } else {
                    showPermissionDialog(pcno);
                }
            }
        });
    }

    /**
     * Always reports true to the static listener, whatever the code. 8101 and 8102 are returned as
     * they are, and any other code becomes 8001; for example, 123 from a failed push update yields
     * 8001.
     */
    private void finishWithResult(int resultCode) {
        if (mListener != null) {
            mListener.onComplete(true);
        }
        switch (resultCode) {
            case 8101:
                setResult(8101);
                break;
            case 8102:
                setResult(8102);
                break;
            default:
                setResult(8001);
                break;
        }
        finish();
        // The fade animation applies to the activity closing because it is set right after
        // finish().
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so that no task posts page changes after the activity is gone.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back finishes with 8003 and skips the listener, so the caller's CompletionListener is
        // not told about this exit.
        setResult(8003);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publicView = View.inflate(this, R.layout._layout_activity_cert, null);
        setContentView(publicView);
        // Must run before the @FindView fields are used below.
        init(this, true, false);

        ViewGroup layout_root = (ViewGroup) publicView;
        TypefaceUtil.applyToChildren(layout_root, TypefaceUtil.FontType.CONTENTS, 14, View.class);
        TypefaceUtil.applyFont(tv_app_name, TypefaceUtil.FontType.TITLE, 25);

        // When airplane mode is on, the method returns before the pager is set up, and the only
        // button finishes the activity.
        int isFlightOn = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        if (isFlightOn == 1) {
            MessageDialogs.createMessageDialog(this, "비행기 모드에서는 이용하실 수 없습니다.\n(비행기 모드시 해제 후 이용가능ek합니다.)\n\n지속적인 문제 발생시\n기술문의(1555-0100) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.")
                    .setPositiveButton("확인", (dialog, which) -> onAirplaneModeExit(dialog, which)).show();
            return;
        }

        // Unlike the airplane case, this does not return. The pager is still set up behind the
        // dialog, and its button finishes the activity.
        if (!MyApplication.networkCheck.isConnectedToWifiOrMobile() || !MyApplication.networkCheck.isNetworkConnected()) {
            MessageDialogs.createMessageDialog(this, "인터넷 연결 상태를 확인해 주세요.\n\n지속적인 문제 발생시\n기술문의(1555-0100) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.")
                    .setPositiveButton("확인", (dialog, which) -> onNetworkErrorExit(dialog, which)).show();
        }
        setupViewPager();
    }

    /**
     * Each page inflates one image layout and adds it to the pager. The inflated view itself
     * serves as the page key.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        /*
        instantiateItem - adapter에 화면을 채울 때 사용
        destroyItem - adapter에 있는 화면을 지울 때 사용
        getCount - 전체 화면의 개수
        isViewFromObject - View 가 key object에서 만들어진 것인지 판단하는 메소드, (key object는 instantiateItem 에서 return한 것)
         */

        @Override
        public int getCount() {
            return tutorialImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This identity check works because instantiateItem returns the same view it adds to
            // the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater layoutInflater = LayoutInflater.from(Activity_Certification.this);
            // Inflated with attachToRoot false and then added by hand, so the exact view returned
            // as the key is the one that sits in the container.
            View view = layoutInflater.inflate(R.layout.item_pager_cert_tutorial, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_img);
            imageView.setImageResource(tutorialImages[position]);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    private void setupViewPager() {
        Logger.logError("mPagerAdapter is null");

        viewpager.setVisibility(View.VISIBLE);
        viewpager.setAdapter(new TutorialPagerAdapter());
        viewpager.setClipToPadding(false);
        // A limit equal to the page count keeps every page alive, so destroyItem is not called
        // during normal scrolling.
        viewpager.setOffscreenPageLimit(tutorialImages.length);

        // adjust view pager size in 0.2 seconds later
        viewpager.postDelayed(() -> adjustViewPagerSize(), 200);

        startAutoScroll();

        // 라디오 그룹 생성
        layout_progress.removeAllViews();

        // 라디오 버튼들 아이디 저장 리스트
        final ArrayList<Integer> buttonIds = new ArrayList<>();

        // With five images, this adds five buttons and four spaces, nine children in all.
        // buttonIds holds only the buttons, so its index matches the page number.
        for (int i = 0; i < tutorialImages.length; i++) {

            RadioButton rdoBtn = new RadioButton(this);
            rdoBtn.setBackgroundResource(R.drawable.xml_tutorial_indicate);
            rdoBtn.setButtonDrawable(android.R.color.transparent);
            int pixel = DisplayUtils.dpToPx(this, 15);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = pixel;
            params.height = pixel;
            // Each indicator is a 15 dp square that shows only its background, because the radio
            // drawable is made transparent.
            rdoBtn.setLayoutParams(params);

            int finalIndex = i;
            rdoBtn.setOnClickListener(v -> onIndicatorClick(finalIndex, v));
            layout_progress.addView(rdoBtn);

            // add space between buttons
            if (i < tutorialImages.length - 1) {
                Space space = new Space(Activity_Certification.this);
                WindowManager.LayoutParams spaceParams = new WindowManager.LayoutParams();
                spaceParams.width = pixel;
                space.setLayoutParams(spaceParams);
                layout_progress.addView(space);
            }
            // The id is read after addView because RadioGroup assigns a generated id to a child
            // RadioButton that has none when it is added; check(id) depends on those ids.
            buttonIds.add(rdoBtn.getId());
        }

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

                // Marks the indicator for the page that is now selected.
                runOnUiThread(() -> checkIndicator(buttonIds, position));

                nowPageNum = position;

                // Reaching the last page turns the direction back and reaching page 0 turns it
                // forward; with five pages, selecting page 4 makes the next tick move to page 3.
                if (nowPageNum >= tutorialImages.length - 1) {
                    autoScrollFlag = false;
                } else if (nowPageNum <= 0) {
                    autoScrollFlag = true;
                }
            }

            private void checkIndicator(ArrayList<Integer> buttonIds, int position) {
                layout_progress.check(buttonIds.get(position));
            }
        });

        // Returning false lets the pager still handle the swipe; the only effect is stopping
        // auto-scroll, which is not restarted.
        viewpager.setOnTouchListener((v, e) -> onViewPagerTouch(v, e));

        // Marks the first page's indicator before any page change has been reported.
        layout_progress.check(buttonIds.get(0));

        // 버튼 설정
        btn_check.setOnClickListener(v -> onCheckClick(v));

        btn_help.setOnClickListener(v -> onHelpClick(v));

        // The remote consultation button is shown only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn_remote_consultation.setVisibility(View.VISIBLE);
            btn_remote_consultation.setOnClickListener(v -> onRemoteConsultationClick(v));
        } else {
            btn_remote_consultation.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 200 ms after setup, once the pager has a measured width, and sets the height equal to
     * the width so the pager becomes square; a width of 0 would collapse it.
     */
    private void adjustViewPagerSize() {
        Logger.logError("viewpager.getWidth(): " + viewpager.getWidth());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewpager.getWidth(), viewpager.getWidth());
        viewpager.setLayoutParams(lp);
    }

    private void onIndicatorClick(int finalIndex, View v) {

        viewpager.setCurrentItem(finalIndex);
    }

    private boolean onViewPagerTouch(View v, MotionEvent e) {
        // Timer.cancel may be called again on later touches without error. A cancelled Timer
        // accepts no new tasks, so auto-scroll stays off.
        autoScrollTimer.cancel();

        return false;
    }

    private void onCheckClick(View v) {

        showTosDialog();
    }

    private void onHelpClick(View v) {


        // The empty message makes showPermissionDialog hide its text line and show the help title.
        showPermissionDialog("");
    }

    private void onRemoteConsultationClick(View v) {
        Intent intent = new Intent(Activity_Certification.this, RemoteConsultationActivity.class);

        // Opens the remote consultation screen with request code 1500.
        startActivityForResult(intent, 1500);
    }

    private void onLiveDetectDeclined(DialogInterface dialog, int id) {
        // An empty value is stored rather than removing the key.
        PrefsUtils.putValue(getApplicationContext(), "LIVE_DETECT", "");
        finishWithResult(8102);
    }

    private void onLiveDetectAccepted(DialogInterface dialog, int id) {
        PrefsUtils.putValue(getApplicationContext(), "LIVE_DETECT", "Y");
        finishWithResult(8101);
    }

    /**
     * Airplane mode ends the activity with no result set and no listener call.
     */
    private void onAirplaneModeExit(DialogInterface dialog, int which) {
        finish();
    }

    private void onNetworkErrorExit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Sends the consent with p_status "C" for category "all". The date is taken before the request
     * so the confirmation can show it. On success, a receipt dialog appears; its button sets every
     * PUSH_CAT preference to "C" and opens the live-detection dialog. On failure, the server
     * message is shown, and its button finishes the activity through finishWithResult(123), which
     * maps to 8001.
     */
    private void updatePushState(String pcno, Context context, String appName, DialogInterface dialog, int which) {
        String today = DateUtils.getTodayDate();

        String url = "https://service.example/api/Apps/setPushState";
        Logger.logError("url: " + url);
        // 데이터 작성
        ParamBuilder paramBuilder = new ParamBuilder();
        paramBuilder.add("pcno", pcno);
        paramBuilder.add("p_status", "C");
        paramBuilder.add("category", "all");
        paramBuilder.add("token", FirebaseInstanceId.getInstance().getToken());
        paramBuilder.add("serial", ParamEncoder.encode(DeviceUtils.getSerial()));
        paramBuilder.add("android_id", ParamEncoder.encode(MyApplication.getAndroidId(this)));
        paramBuilder.logParams();

        LoadingDialogUtils.showLoading(this, true);
        // 서버에서 데이터 완료
        RequestTask requestTask = new RequestTask("POST", url, paramBuilder.getQuery(), new RequestTask.ResultListener() {
            @Override
            public void onComplete(boolean success, int responseCode, String responseObj) {
                LoadingDialogUtils.showLoading(Activity_Certification.this, false);
                String[] apiResponse = ResponseParser.parseStringResponse(success, context, responseObj, false, "");
                if (apiResponse[0].equals("1")) {
                    MessageDialogs.createGravityMessageDialog(context, appName + " 알림 서비스 안내\n\n전송자 : " + getResources().getString(R.string.provider_name) + "\n처리일시 : " + today + "\n처리내용 : 알림 수신 허용 처리완료.\n\n환경설정 메뉴에서 알림 설정을 변경하실 수 있습니다.", Gravity.LEFT).setPositiveButton("확인", (dialog1, which1) -> clearPushCategories(context, dialog1, which1)).show();
                } else {
                    MessageDialogs.createGravityMessageDialog(context, apiResponse[1], Gravity.LEFT | Gravity.CENTER)
                            .setPositiveButton("확인", (dialog1, which1) -> exitWithCode(dialog1, which1)).show();
                    Logger.logError("==============================");
                    // Logs the parameters again between the divider lines for the failed request.
                    paramBuilder.logParams();
                    Logger.logError("==============================");
                }
            }

            private void clearPushCategories(Context context, DialogInterface dialog1, int which1) {
                // Each category listed in Constants.PUSH_CAT is stored locally with the same "C"
                // status that was just sent to the server.
                for (String category : Constants.PUSH_CAT) {
                    PrefsUtils.putValue(context, category, "C");
                }
                // The live-detection dialog is opened before this one is cancelled; that dialog's
                // buttons finish the activity.
                showLiveDetectDialog();
                dialog1.cancel();
            }

            private void exitWithCode(DialogInterface dialog1, int which1) {
                finishWithResult(123);
            }
        });
        requestTask.execute();
    }

}
