/*
 * Runs a phone-number certification screen: an intro with a paged image tutorial, then a form
 * where the user asks for a code for the entered phone number and then submits that code. Asking
 * for a code needs both terms checkboxes ticked in a terms dialog, and then sends the encoded
 * phone number with device identifiers. Submitting sends the encoded code with device details and
 * the stored failure count. On success the returned user data is saved to preferences and a
 * push-consent prompt follows, and either answer ends in a success message, the listener and a
 * return to the page set through setPrevFragment. Failures are counted in preferences, and the
 * fifth one starts a ten-minute lockout whose remaining time a countdown timer keeps in
 * preferences and onResume picks up again.
 */
package net.welrato.cjroic.cert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.google.firebase.iid.FirebaseInstanceId;

import app.ui.dialog.MessageDialogs;
import app.typography.TypefaceUtil;
import app.typography.TypefaceUtil.FontType;
import app.json.JsonUtils;
import app.network.HttpClient;
import app.network.ParamMap;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.util.DateUtils;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.cjroic.util.DisplayUtils;

public class CertFragment extends BaseFragment {
    /**
     * Static, so the return page and listener outlive any one instance; setPrevFragment sets both
     * and they stay until it is called again. With a null page, success and the lockout dialog
     * leave the user on this screen.
     */
    private static FragmentType mPrevFragment = null;
    private static OnCertListener mListener = null;
    /**
     * Code passed to setSubtitle when the view is created and to setTitle2 when it is destroyed;
     * the button actions pass their own codes.
     */
    private String samMenu = "910";
    // remaining lockout time in milliseconds
    private int count;
    /**
     * Null when no countdown runs here; onResume starts a new one only while this is null, and
     * onDestroyView cancels and clears it.
     */
    private CountDownTimer countDownTimer;
    /**
     * These fields are read only after onCreateView has passed this fragment and its inflated
     * layout to CustomAnnontation.
     */
    @CustomAnnontationInterface.FindView private View layout_cert_intro;
    @CustomAnnontationInterface.FindView private LinearLayout layout_cert;
    @CustomAnnontationInterface.FindView private Button btn_goto_cert, btn_help, btn_1, btn_2, btn_3;
    @CustomAnnontationInterface.FindView private EditText editPhone, editCert;
    @CustomAnnontationInterface.FindView private ViewPager viewpager;
    @CustomAnnontationInterface.FindView private RadioGroup layout_progress;

    private TutorialPagerAdapter mPagerAdapter;
    /**
     * Drawable ids of the tutorial pages in order; the length sets the page count, the offscreen
     * limit and the number of indicator buttons.
     */
    final int[] tutorialImages = new int[] {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4};

    /**
     * Receives true after a successful certification, and false after a failed attempt that does
     * not start the lockout.
     */
    public interface OnCertListener {
        void onResult(boolean isSuccess);
    }

    /** The page that asked for certification, shown again afterwards, and who hears the result. */
    public static void setPrevFragment(FragmentType prevFragment, OnCertListener listener) {
        mPrevFragment = prevFragment;
        mListener = listener;
    }

    /**
     * Static, so it can be built without a CertFragment instance; its only input is the drawable
     * id under the "index" argument.
     */
    public static class TutorialFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_pager_cert_tutorial, container, false);

            ImageView iv_img = view.findViewById(R.id.iv_img);

            // The "index" argument holds a drawable resource id, not a position; getItem stores
            // tutorialImages[position] there and always sets the arguments.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getActivity()).asBitmap().load(getArguments().getInt("index"));
            // Decodes at full ARGB_8888 colour, and any bitmap Glide encodes for this request is
            // written as PNG at quality 100.
            requestBuilder = requestBuilder.format(DecodeFormat.PREFER_ARGB_8888);
            requestBuilder = requestBuilder.encodeFormat(Bitmap.CompressFormat.PNG).encodeQuality(100);
            requestBuilder.into(iv_img);

            return view;
        }
    }

    /**
     * Inner rather than static so getItem can read tutorialImages; each call builds a fresh
     * TutorialFragment for its page.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new TutorialFragment();
            Bundle b = new Bundle();
            b.putInt("index", tutorialImages[position]);
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }
    }

    /**
     * The clicked view plays no part; moving the pager fires onPageSelected, which then checks the
     * matching indicator.
     */
    private void selectPage(int index, View v) {
        viewpager.setCurrentItem(index);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        removeLayoutView();
        // The layout must exist before CustomAnnontation binds the fields and before initViews
        // uses them.
        inflateLayout(inflater, container, R.layout.layout_fragment_cert);

        new CustomAnnontation(getParentActivity(), this, getLayoutView());

        setSubtitle(samMenu);

        initViews();

        return getLayoutView();
    }

    private void initViews() {
        // The child fragment manager is used because the tutorial pages live inside this fragment.
        mPagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(mPagerAdapter);
        viewpager.setClipToPadding(false);
        // Keeps every tutorial page alive: with four images, up to three pages on each side of the
        // current one stay loaded.
        viewpager.setOffscreenPageLimit(tutorialImages.length);
        mPagerAdapter.notifyDataSetChanged();

        List<Integer> indicatorList = new ArrayList<Integer>();

        // With four images this adds seven children to layout_progress, buttons at 0, 2, 4 and 6
        // with Spaces between them, so indicatorList keeps the button ids in page order instead of
        // using child indexes.
        for (int i = 0; i < tutorialImages.length; i++) {
            RadioButton ivRadio = new RadioButton(getParentActivity());

            ivRadio.setBackgroundResource(R.drawable.xml_tutorial_indicate);
            // Hides the radio circle so only the indicator background drawable shows the checked
            // state.
            ivRadio.setButtonDrawable(android.R.color.transparent);

            // A 15 dp square in pixels for this display; each Space uses the same width as the gap
            // between buttons.
            int size = DisplayUtils.dpToPx(getParentActivity(), 15);
            WindowManager.LayoutParams ivPainter_flp = new WindowManager.LayoutParams();
            ivPainter_flp.width = size;
            ivPainter_flp.height = size;

            ivRadio.setLayoutParams(ivPainter_flp);
            // Copied into a local per iteration so each lambda captures its own page number.
            int index = i;
            ivRadio.setOnClickListener(v -> selectPage(index, v));

            layout_progress.addView(ivRadio);

            if (i < tutorialImages.length - 1) {
                Space space = new Space(getParentActivity());
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = size;
                space.setLayoutParams(params);
                layout_progress.addView(space);
            }

            // Read after addView: RadioGroup gives a generated id to a RadioButton child that has
            // none when it is added, and check() needs that id.
            indicatorList.add(ivRadio.getId());
        }

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                // Page p maps to indicatorList.get(p), so the indicator follows swipes as well as
                // indicator clicks.
                layout_progress.check(indicatorList.get(position));
            }
        });

        // Marks the first indicator directly, since onPageSelected does not fire for the page
        // shown at start.
        layout_progress.check(indicatorList.get(0));

        btn_goto_cert.setOnClickListener(v1 -> showCertLayout(v1));
        // Prefills the phone field with the number MyApplication reports for this device; the user
        // can still edit it.
        editPhone.setText(MyApplication.getPhoneNumber(getParentActivity()));
        btn_help.setOnClickListener(v1 -> showHelpDialog(v1));
        // btn_1 and btn_3 both lead to the terms dialog; btn_1 first checks airplane mode and
        // network and sets subtitle codes, while btn_3 only checks the phone length.
        btn_1.setOnClickListener(v1 -> requestPhoneCert(v1));
        btn_2.setOnClickListener(v1 -> confirmCert(v1));
        btn_3.setOnClickListener(v1 -> showTermsIfPhoneValid(v1));
    }

    /**
     * Swaps the intro for the form; nothing in this class swaps them back.
     */
    private void showCertLayout(View v) {
        layout_cert_intro.setVisibility(View.GONE);
        layout_cert.setVisibility(View.VISIBLE);
    }

    private void showHelpDialog(View v) {
        // The dialog is registered under the tag "HELP", and its close button dismisses it by that
        // same tag.
        DialogUtils.showDialog(getParentActivity(), R.layout.dialog_cert, "HELP",
                new DialogUtils.DialogListener() {
                    private void onCloseClick(String tag, View view) {
                        DialogUtils.dismissByTag(getParentActivity(), tag);
                    }

                    @Override public void onViewCreated(Dialog dialogView, String tag) {
                        LinearLayout root = dialogView.findViewById(R.id.layout_root);
                        // Applies the contents font at size 14 to every child of the root, then
                        // sets the tv_type title to 16.
                        TypefaceUtil.applyToChildren(root, FontType.CONTENTS, 14, View.class);
                        TypefaceUtil.setTextSize2(dialogView.findViewById(R.id.tv_type), 16);

                        dialogView.findViewById(R.id.btn_close)
                                .setOnClickListener(view -> onCloseClick(tag, view));

                        DialogDragHelper.makeDraggable(root,
                                dialogView.findViewById(R.id.layout_title), dialogView);
                    }

                    @Override public void onViewDestroyed(Dialog dialogView, String tag) {}
                });
    }

    /**
     * Each check returns early after its own alert, in order: airplane mode, no network, then a
     * phone number under five characters. The code request itself runs only once the terms dialog
     * is agreed.
     */
    private void requestPhoneCert(View v) {

        setSubtitle("911");

        boolean isAirplaneMode = MainActivity.showAirplaneModeAlert(getParentActivity());
        if (isAirplaneMode) {
            return;
        }

        boolean isNetworkDisabled = MainActivity.showNoNetworkAlert(getParentActivity());
        if (isNetworkDisabled) {
            return;
        }

        String phoneNo = editPhone.getText().toString();

        // Only the length is checked: "12345" passes, while "1234" or an empty field does not.
        if (phoneNo.length() < 5) {
            MessageDialogs.showGravityMessage(getParentActivity(), "올바른 전화번호가 아닙니다.",
                    Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }

        showTermsDialog();

        setTitle2("911");
    }

    /**
     * A positive stored lockout remainder blocks submission; otherwise the code must be at least
     * five characters before it is sent.
     */
    private void confirmCert(View v) {

        setSubtitle("912");

        // LEAVE_TIME holds the milliseconds left of the lockout; the countdown timer lowers it
        // each second and sets it to 0 at the end.
        if (PrefsUtils.getInteger(getParentActivity(), "LEAVE_TIME") > 0) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getParentActivity());
            builder.setMessage("10분 동안 인증을 진행하실 수 없습니다.")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        // The button only closes the alert; the user stays on this page.
                        @Override public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {

            String certText = editCert.getText().toString();
            if (certText.length() < 5) {
                MessageDialogs.showGravityMessage(getParentActivity(), "올바른 인증번호가 아닙니다.",
                        Gravity.LEFT | Gravity.CENTER_VERTICAL);
                return;
            }

            // The loading dialog stays up until the response callback hides it.
            LoadingDialogUtils.showLoading(getParentActivity(), true);

            ParamMap postParams = new ParamMap();

            String appVersion = DeviceUtils.getAppVersion(getParentActivity());

            // deviceVersion is sent only when the app version is non-empty; every other parameter
            // is always sent.
            if (TextMeasureUtils.isNotEmpty(appVersion)) {
                postParams.put("deviceVersion", appVersion);
            }

            // The code, serial and Android id go through Decryptor.ParamEncoder; model, OS version
            // and failure count are sent as they are.
            postParams.put("cno", Decryptor.ParamEncoder.encode(certText));
            postParams.put("deviceModel", android.os.Build.MODEL);
            postParams.put("deviceOSVersion", android.os.Build.VERSION.RELEASE);
            postParams.put("storeType", "2");
            postParams.put("svc", "cjroic");
            postParams.put("token", FirebaseInstanceId.getInstance().getToken());
            postParams.put("retry_cnt", PrefsUtils.getInteger(getParentActivity(), "CERTIFICATION_COUNT"));

            postParams.put("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
            postParams.put("android_id",
                    Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));
            postParams.logEntries();

            HttpClient.createDefaultRequest(
                    "https://portal.example/api/Apps/getCustomerInfoByCertNo",
                    postParams.toRequestParams(), new HttpClient.ResponseCallback() {

                        // Read once when this callback is created, before the request goes out,
                        // and incremented from that value on failure.
                        int retryCount =
                                PrefsUtils.getInteger(getParentActivity(), "CERTIFICATION_COUNT");

                        @Override public void onResult(boolean isSuccess, byte[] response) {

                            String message;
                            String[] returnT;

                            LoadingDialogUtils.showLoading(getParentActivity(), false);

                            // While the stored count is not 4, the parser gets a note showing this
                            // attempt as count+1 of 5, so a stored 2 gives "(3/5)". At 4 a failure
                            // here is the fifth and starts the lockout, so no note is passed.
                            if (PrefsUtils.getInteger(getParentActivity(),
                                    "CERTIFICATION_COUNT") != 4) {
                                int cnt =
                                        PrefsUtils.getInteger(getParentActivity(), "CERTIFICATION_COUNT")
                                                + 1;
                                message = "\n5회이상 실패시 10분 동안 인증을 진행하실 수 없습니다. (" + cnt + "/5)";
                                returnT = ResponseParser.parseBytesResponse(isSuccess, getParentActivity(),
                                        response, true, message);
                            } else {
                                returnT = ResponseParser.parseBytesResponse(isSuccess, getParentActivity(),
                                        response, false, "");
                            }

                            // Status "1" takes the success path, and the user fields are read from
                            // the JSON payload in returnT[1].
                            if (returnT[0].equals("1")) {
                                String pcno = JsonUtils.getJsonString(returnT[1], "pcno");
                                String phone_num = JsonUtils.getJsonString(returnT[1], "phone_num");
                                String name = JsonUtils.getJsonString(returnT[1], "usr_nm");
                                String pcnoType = JsonUtils.getJsonString(returnT[1], "pcno_type");

                                String objId = JsonUtils.getJsonString(returnT[1], "obj_id");
                                String pattNum = JsonUtils.getJsonString(returnT[1], "patt_num");

                                // These keys are written before the consent prompt, so they are
                                // saved whatever the user answers about push.
                                PrefsUtils.putValue(getParentActivity(), "USERKEY", objId);
                                PrefsUtils.putValue(getParentActivity(), "SaferPatternLock", pattNum);

                                // Stores the device number from MyApplication, not the number
                                // typed into editPhone.
                                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_NM",
                                        MyApplication.getPhoneNumber(getParentActivity()));
                                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_PCNO_TYPE",
                                        pcnoType);
                                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_PCNO", pcno);
                                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_NAME", name);

                                MyApplication.saveUsimInfo(getParentActivity());

                                // Both buttons of the consent prompt end in onCertSuccess.
                                showPushConsentDialog(pcno);
                            } else {

                                // The pre-increment stores the new value: a stored 4 becomes 5,
                                // which the check below treats as the fifth failure.
                                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_COUNT",
                                        ++retryCount);

                                // lock certification for 10 minutes after 5 failures
                                if (PrefsUtils.getInteger(getParentActivity(),
                                        "CERTIFICATION_COUNT") > 4) {

                                    // 600000 ms is ten minutes; count must be set here because
                                    // createCountdownTimer reads it as the total duration.
                                    count = 600000;
                                    createCountdownTimer();
                                    countDownTimer.start();

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getParentActivity());
                                    builder.setMessage("10분 동안 인증을 진행하실 수 없습니다.")
                                            .setCancelable(false)
                                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Returns to the page that asked for certification;
                                                    // with none set the user stays here.
                                                    if (mPrevFragment != null) {
                                                        ((MainActivity) getParentActivity()).showFragmentByIndex(
                                                                mPrevFragment.ordinal());
                                                    }
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Below the limit the listener hears each failure; once the
                                    // lockout starts it is not called, and the dialog handles
                                    // navigation instead.
                                    if (mListener != null) {
                                        mListener.onResult(false);
                                    }
                                }
                            }
                        }
                    });

            // Runs once the request has been handed to HttpClient.
            DeviceUtils.hideKeyboard(getParentActivity(), editCert);
        }

        // Runs on every path except the short-code return, including when the lockout alert was
        // shown.
        setTitle2("912");
    }

    private void showPushConsentDialog(final String pcno) {

        // Captured once so the nested callbacks all use the same context.
        final Context context = getParentActivity();

        String appName = getResources().getString(R.string.app_name);

        MessageDialogs.createGravityMessageDialog(context, appName +
                        " 알림 서비스 안내\n\n" +
                        appName + "에서 제공하는 에이전트 알림, 서비스 공지 및 보안 알림, 이벤트 등 광고성 정보가 포함된 알림을 수신하시겠습니까?",
                Gravity.LEFT)
                .setPositiveButton("수신동의", (dialog, which) -> {
                            sendPushAgreement(pcno, context, appName, dialog, which);
                        }).setNegativeButton("수신거부", (dialog, which) -> {
            refuseAgreement(dialog, which);
        }).show();
    }

    private void sendPushAgreement(String pcno, final Context context, String app_nm,
                                   final DialogInterface dialog, int which) {

        // Taken when consent is sent and shown later as the processing time in the confirmation.
        final String today = DateUtils.getTodayDate();

        ParamMap reqParam = new ParamMap();
        reqParam.put("pcno", pcno);
        // Sends status "C" for the "all" category together with the Firebase token and the pcno
        // from certification.
        reqParam.put("p_status", "C");
        reqParam.put("category", "all");
        reqParam.put("token", FirebaseInstanceId.getInstance().getToken());
        reqParam.logEntries();
        HttpClient.createDefaultRequest(Constants.MAIN_SERVER_ADDRESS + "api/Apps/setPushState", reqParam.toRequestParams(),
                new HttpClient.ResponseCallback() {
                    @Override public void onResult(boolean isSuccess, byte[] response) {
                        String[] returnT =
                                ResponseParser.parseBytesResponse(isSuccess, context, response, true, "");
                        // On status "1" the user must close the confirmation before each PUSH_CAT
                        // key is set to "C" and success runs; on any other status success runs at
                        // once and no key changes.
                        if (returnT[0].equals("1")) {
                            MessageDialogs.createGravityMessageDialog(context,
                                    app_nm + " 알림 서비스 안내\n\n"
                                            + "전송자 : "
                                            + getResources().getString(R.string.provider_name)
                                            + "\n처리일시 : "
                                            + today
                                            + "\n처리내용 : 알림 수신 허용 처리완료."
                                            + "\n\n환경설정 메뉴에서 알림 설정을 변경하실 수 있습니다.", Gravity.LEFT)
                                    .setPositiveButton("확인", (doneDialog, doneWhich) -> {
                                        for (String category : Constants.PUSH_CAT) {
                                            PrefsUtils.putValue(context, category, "C");
                                        }
                                        onCertSuccess();
                                        doneDialog.cancel();
                                    }).show();
                        } else {
                            onCertSuccess();
                        }
                    }
                });
    }

    /**
     * Refusal changes no push setting, and certification still counts as successful.
     */
    private void refuseAgreement(final DialogInterface dialog, int which) {
        onCertSuccess();
        dialog.cancel();
    }

    /**
     * Order: the message, then the listener with true, then the return to the previous page if one
     * was set.
     */
    private void onCertSuccess() {
        MessageDialogs.showGravityMessage(getParentActivity(), "정상 인증되었습니다.",
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (mListener != null)
            mListener.onResult(true);
        if (mPrevFragment == null) {
            return;
        }
        ((MainActivity) getParentActivity()).showFragmentByIndex(mPrevFragment.ordinal());
    }

    /**
     * attach gets the activity cast to MainActivity and this page's FRAGMENT_CERT ordinal; an
     * activity of another type throws ClassCastException.
     */
    public static CertFragment newInstance(Activity activity, Bundle bundle) {
        CertFragment f = new CertFragment();
        f.attach((MainActivity) activity, FragmentType.FRAGMENT_CERT.ordinal());
        f.setArguments(bundle);
        return f;
    }

    /**
     * Reached only after both terms are agreed in showTermsDialog; the phone field is read again
     * here, so edits made while the dialog was open are sent.
     */
    private void requestCertNumber() {

        String phoneNo = editPhone.getText().toString();

        LoadingDialogUtils.showLoading(getParentActivity(), true);

        ParamMap reqParam = new ParamMap();
        // Only a non-empty number is passed through ParamEncoder.
        reqParam.put("ctn", TextMeasureUtils.isNotEmpty(phoneNo) ? Decryptor.ParamEncoder.encode(phoneNo) : "");
        reqParam.put("svc", "cjroic");
        reqParam.put("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
        reqParam.put("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(getParentActivity())));

        HttpClient.createDefaultRequest(
                "https://portal.example/api/Apps/getCertNoByPhoneNum",
                reqParam.toRequestParams(), new HttpClient.ResponseCallback() {
                    @Override public void onResult(boolean isSuccess, byte[] response) {

                        LoadingDialogUtils.showLoading(getParentActivity(), false);

                        String[] returnT = ResponseParser.parseBytesResponse(isSuccess, getParentActivity(),
                                response, false, "");

                        // Status "1" with a non-empty verify_no means a code was sent; with an
                        // empty verify_no the server's returnDesc is shown instead; any other
                        // status opens the join dialog.
                        if (returnT[0].equals("1")) {

                            String certNum = JsonUtils.getJsonString(returnT[1], "verify_no");
                            if (certNum.length() > 0) {
                                MessageDialogs.showGravityMessage(getParentActivity(),
                                        "인증번호가 발송되었습니다.",
                                        Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            } else {
                                // returnDesc is taken by decrypting the raw response body with
                                // Decryptor, not from returnT.
                                certNum = JsonUtils.getJsonString(Decryptor.decrypt(new String(response)), "returnDesc");
                                MessageDialogs.showGravityMessage(getParentActivity(), certNum,
                                        Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            }
                        } else {
                            showJoinWebDialog();
                        }
                    }
                });

        DeviceUtils.hideKeyboard(getParentActivity(), editPhone);
    }

    private void showTermsDialog() {
        DialogUtils.showDialog(getParentActivity(), R.layout.dialog_tos, "TOS",
                new DialogUtils.DialogListener() {

                    private void onAgreeClick(CheckBox checkTerms1, CheckBox checkTerms2,
                                              Dialog dialogView, View view) {
                        // Both boxes must be ticked; otherwise a message shows and the dialog
                        // stays open.
                        if (!checkTerms1.isChecked() || !checkTerms2.isChecked()) {
                            MessageDialogs.showGravityMessage(getParentActivity(),
                                    "약관에 모두 동의하셔야 서비스 이용이 가능합니다.",
                                    Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            return;
                        }
                        // The terms dialog closes before the request starts, and the loading
                        // dialog then takes over.
                        dialogView.cancel();
                        requestCertNumber();
                    }

                    private void onCloseClick(String tag, View view) {
                        DialogUtils.dismissByTag(getParentActivity(), tag);
                    }

                    @Override public void onViewCreated(Dialog dialogView, String tag) {
                        LinearLayout root = dialogView.findViewById(R.id.layout_root);

                        ((TextView) dialogView.findViewById(R.id.tv_type)).setText(
                                getParentActivity().getResources().getString(R.string.app_name));

                        // Two WebViews show the service terms and the privacy terms, loaded each
                        // time the dialog is created.
                        WebView ed_tos1 = dialogView.findViewById(R.id.ed_tos1);
                        WebView ed_tos2 = dialogView.findViewById(R.id.ed_tos2);

                        ed_tos1.setHorizontalScrollBarEnabled(false);
                        ed_tos2.setHorizontalScrollBarEnabled(false);
                        ed_tos1.loadUrl("https://portal.example/rules/app/service");
                        ed_tos2.loadUrl("https://portal.example/rules/app/privacy");

                        CheckBox checkTerms1 = dialogView.findViewById(R.id.check1);
                        CheckBox checkTerms2 = dialogView.findViewById(R.id.check2);
                        TypefaceUtil.setTextSize2(checkTerms1, 11);
                        TypefaceUtil.setTextSize2(checkTerms2, 11);

                        dialogView.findViewById(R.id.btn_agree).setOnClickListener(
                                view -> onAgreeClick(checkTerms1, checkTerms2, dialogView, view));
                        dialogView.findViewById(R.id.btn_close)
                                .setOnClickListener(view -> onCloseClick(tag, view));

                        DialogDragHelper.makeDraggable(root,
                                dialogView.findViewById(R.id.layout_title), dialogView);
                    }

                    @Override public void onViewDestroyed(Dialog dialogView, String tag) {

                    }
                });
    }

    private void showJoinWebDialog() {
        // Opened when the code request returns a non-success status; only the close button gets a
        // listener here.
        DialogUtils.showDialog(getParentActivity(), R.layout.dialog_joinweb, "JOINWEB",
                new DialogUtils.DialogListener() {

                    private void onCloseClick(String tag, View view) {
                        DialogUtils.dismissByTag(getParentActivity(), tag);
                    }

                    @Override public void onViewCreated(Dialog dialogView, String tag) {
                        LinearLayout root = dialogView.findViewById(R.id.layout_root);

                        ((TextView) dialogView.findViewById(R.id.tv_type)).setText(
                                getParentActivity().getResources().getString(R.string.app_name));

                        Button btnWeb = dialogView.findViewById(R.id.btn_web);

                        dialogView.findViewById(R.id.btn_close)
                                .setOnClickListener(view -> onCloseClick(tag, view));

                        DialogDragHelper.makeDraggable(root,
                                dialogView.findViewById(R.id.layout_title), dialogView);
                    }

                    @Override public void onViewDestroyed(Dialog dialogView, String tag) {

                    }
                });
    }
    /**
     * With setting, battery or network as the previous page, result code 99998 returns to that
     * page; otherwise, a null previous page included, the same code shows the summary page. Other
     * result codes do nothing.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPrevFragment != null && (mPrevFragment == FragmentType.FRAGMENT_SETTING
                || mPrevFragment == FragmentType.FRAGMENT_BATTERY
                || mPrevFragment == FragmentType.FRAGMENT_NETWORK)) {
            if (resultCode == 99998) {
                ((MainActivity) getParentActivity()).showFragmentByIndex(mPrevFragment.ordinal());
            }
        } else {
            if (resultCode == 99998) {
                ((MainActivity) getParentActivity()).showSummaryFragment();
            }
        }
    }

    /**
     * Same phone check and terms dialog as requestPhoneCert, without the airplane-mode and network
     * checks or the subtitle codes.
     */
    private void showTermsIfPhoneValid(View v) {
        String phoneNo = editPhone.getText().toString();
        if (phoneNo.length() < 5) {
            MessageDialogs.showGravityMessage(getParentActivity(), "올바른 전화번호가 아닙니다.",
                    Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }
        showTermsDialog();
    }

    /**
     * Cancelling stops ticks from writing preferences once the view is gone; LEAVE_TIME keeps the
     * last remainder, and clearing the field lets onResume build a new timer from it.
     */
    @Override public void onDestroyView() {
        setTitle2(samMenu);

        DeviceUtils.hideKeyboard(getParentActivity(), editCert);
        DeviceUtils.hideKeyboard(getParentActivity(), editPhone);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override public void onResume() {
        super.onResume();
        // Any nonzero remainder means a lockout is still running; count is reloaded so the new
        // timer lasts only the time left, so a stored 240000 gives four more minutes.
        if (PrefsUtils.getInteger(getParentActivity(), "LEAVE_TIME") != 0) {
            count = PrefsUtils.getInteger(getParentActivity(), "LEAVE_TIME");
            // A lockout left over from an earlier run counts down again from what is left.
            if (countDownTimer == null) {
                createCountdownTimer();
                countDownTimer.start();
            }
        }
    }

    /**
     * Builds a timer of count milliseconds with one-second ticks; callers set count first and
     * start the timer themselves.
     */
    public void createCountdownTimer() {
        countDownTimer = new CountDownTimer(count, 1000) {

            @Override
            public void onFinish() {
                // Resetting both keys ends the lockout: confirmCert no longer blocks and the
                // failure count starts again from zero.
                PrefsUtils.putValue(getParentActivity(), "CERTIFICATION_COUNT", 0);
                PrefsUtils.putValue(getParentActivity(), "LEAVE_TIME", 0);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(count);
                // Each tick takes one second off count and saves it, so LEAVE_TIME follows the
                // time left; from 600000 the first tick stores 599000.
                count = count - 1000;
                PrefsUtils.putValue(getParentActivity(), "LEAVE_TIME", count);
            }
        };
    }
}
