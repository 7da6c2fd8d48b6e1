/*
 * Runs the remote consultation screen: a two-page tutorial pager with a radio-button indicator, a
 * certification number field, and a panel shown while connected. Tapping OK opens a confirm
 * dialog. Its connect button checks that the number has four characters and sends it as a POST
 * request; a response whose first item is "1" supplies user_id, ip and port, which start screen
 * capture and the consultation service. Status texts that reach mFinishHandler switch between the
 * before and connected layouts through updateConnectionState. setUserVisibleHint replays a stored
 * number or a pending stop flag from preferences by clicking those buttons, and does so only after
 * onCreateView has set mContext.
 */
package net.welrato.cjroic.fragments.remote2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.network.ParamBuilder;
import app.network.RequestTask;
import app.typography.TypefaceUtil;
import app.json.JsonUtils;
import app.log.Logger;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import app.ui.dialog.MessageDialogs;

import java.util.ArrayList;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragment.remote_consultation.service.RemoteConsultationService;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.screencapture.ScreenCaptureManager;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.util.DisplayUtils;

public class RemoteConsultationFragment extends BaseFragment {
    /**
     * Shared instance returned by getOrCreate; onDestroyView clears it only when it still points
     * to this fragment.
     */
    public static RemoteConsultationFragment mFragment;
    /**
     * These view fields are never assigned in the code shown here, only marked for the
     * CustomAnnontation call in onCreateView, so they are used only after the view is created.
     */
    @CustomAnnontationInterface.FindView private LinearLayout layoutLollipop, layoutBefore, layoutConnect;
    @CustomAnnontationInterface.FindView private RadioGroup layout_progress;
    @CustomAnnontationInterface.FindView private ViewPager viewpager;
    @CustomAnnontationInterface.FindView private Button btnOk, btnFinish;
    @CustomAnnontationInterface.FindView private ImageView imgTop;
    @CustomAnnontationInterface.FindView private EditText editCertificationNum;

    /**
     * Its length sets the page count, the number of indicator buttons and the off-screen page
     * limit.
     */
    final int[] tutorialImages = new int[]{
            R.drawable.img_mobile_remote_1,
            R.drawable.img_mobile_remote_2,
    };

    /**
     * Builds each page from item_pager_cert_tutorial with the image at that position; the returned
     * view is its own key object, so isViewFromObject compares by identity.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(getParentActivity());
            View view = inflater.inflate(R.layout.item_pager_cert_tutorial, container, false);
            ((ImageView) view.findViewById(R.id.iv_img)).setImageResource(tutorialImages[position]);
            // The adapter adds the page to the container itself, as PagerAdapter requires, and
            // destroyItem removes the same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Reports whether the shared instance still has a layout with a context; a null mFragment or
     * null layout throws inside the try and yields false.
     */
    public static boolean isFragmentAttached() {
        try {
            if (mFragment.getLayoutView().getContext() != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Keeps one shared instance. It is reused only while its layout still has a context in this
     * activity (a screen relaunched before the old one is destroyed gets its own), and otherwise
     * replaced by a fresh one that is attached and given args.
     */
    public static RemoteConsultationFragment getOrCreate(Activity activity, Bundle args) {
        if (mFragment != null && isFragmentAttached() && mFragment.getParentActivity() == activity) {
            return mFragment;
        }

        // From here mFragment is replaced, so the old instance is no longer reachable through
        // getOrCreate.
        mFragment = new RemoteConsultationFragment();
        // The cast requires the caller's activity to be a MainActivity; any other activity throws
        // ClassCastException after mFragment has already been replaced.
        mFragment.attach(((MainActivity) activity), FragmentType.FRAGMENT_REMOTE_CONSULTATION.ordinal());
        mFragment.setArguments(args);

        return mFragment;
    }

    /**
     * MainActivity calls this once the page is current and its view exists. A visible hint that
     * came before the view was made is applied here.
     */
    @Override
    public void onReady() {
        setUserVisibleHint(true);
    }

    /**
     * Set from getContext() in onCreateView; it stays null until then, and setUserVisibleHint
     * tests it for that reason.
     */
    private Context mContext;
    /**
     * Obtained in connectRemoteService, and used by the 1600 branch of onActivityResult to pass on
     * the capture result.
     */
    private ScreenCaptureManager mImageProjectionManager;

    /**
     * true shows the connected layout; false shows the certification layout with its image. On
     * true it also asks for overlay permission from API 23 when that permission is missing, and
     * rebinds btnFinish to a confirm-then-stop dialog. Every connecting status calls this again,
     * and setOnClickListener replaces the earlier listener, so listeners do not pile up.
     */
    private void updateConnectionState(boolean connected) {
        if (connected) {
            layoutBefore.setVisibility(View.GONE);
            layoutConnect.setVisibility(View.VISIBLE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(mContext)) {
                    // This null check stops repeated connecting statuses from opening more
                    // dialogs: the field is set when the dialog view is made and cleared when it
                    // is destroyed.
                    if (dlgOverlayPermission == null) {
                    DialogUtils.showDialog(mContext, R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
                        @Override public void onViewCreated(Dialog dialog, String tag) {
                            dlgOverlayPermission = dialog;

                            // The dialog can't be dismissed by touch or back, so the user has to
                            // choose one of its two buttons.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);

                            PermissionListView permlistView = new PermissionListView(mContext, false, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION);
                            TextView tvGrantDesc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                            Button left = (Button) dialog.findViewById(R.id.btn_left);
                            Button right = (Button) dialog.findViewById(R.id.btn_right);
                            TypefaceUtil.applyFont(tvGrantDesc, TypefaceUtil.FontType.CONTENTS, 14);
                            TypefaceUtil.applyFont(left, TypefaceUtil.FontType.CONTENTS, 14);
                            TypefaceUtil.applyFont(right, TypefaceUtil.FontType.CONTENTS, 14);

                            LinearLayout package_list = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                            left.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            right.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Opens the system overlay settings for this package; the
                                    // result comes back as request 1510 and is handled in
                                    // onActivityResult.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri.parse("package:" + getParentActivity().getPackageName()));
                                    startActivityForResult(intent, 1510);
                                    dialog.cancel();
                                }
                            });

                            package_list.addView(permlistView);
                        }

                        @Override public void onViewDestroyed(Dialog dialog, String tag) {
                            dlgOverlayPermission = null;
                        }
                    });
                    }
                }
            }

            imgTop.setImageResource(R.drawable.img_mobile_remote_ing_cj);

            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    MessageDialogs.createMessageDialog(getParentActivity(), "진행중인 원격 상담을 강제로 종료하시겠습니까?").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            // Stopping also resets the push flag, so setUserVisibleHint won't
                            // click finish again on a later visible hint.
                            RemoteConsultationService.stopConsultation();

                            PrefsUtils.putValue(mContext, "REMOTE_CONSULTATION_PUSH", false);

                            dialog.cancel();
                        }
                    }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            });
        } else {
            // The disconnected state restores the certification image and the input layout.
            imgTop.setImageResource(R.drawable.img_mobile_remote_certifi_cj);
            layoutBefore.setVisibility(View.VISIBLE);
            layoutConnect.setVisibility(View.GONE);
        }
    }

    /**
     * Only from Lollipop: it clears the entered number, hands mFinishHandler to the capture
     * manager, then starts the service with the server-given user id, ip and port. On older
     * versions the call does nothing.
     */
    private void connectRemoteService(String userId, String ip, String port) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            editCertificationNum.setText("");
            mImageProjectionManager = ScreenCaptureManager.getInstance();
            Logger.logError("MainActivity: switchRemoteService");
            mImageProjectionManager.startWithHandler(mFinishHandler);

            RemoteConsultationService.startConsultation(userId, ip, port);
        }
    }

    /**
     * Only messages with what == 3010 are read, and msg.obj must then be a String, or the cast
     * throws ClassCastException. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            if (msg.what == 3010) {
                // the connection status arrives as message text
                String handlerType = (String) msg.obj;

                // A String switch compares with equals, so the status must match the text exactly.
                // Any other text is ignored, and a null obj throws NullPointerException.
                switch (handlerType) {
                    case "다른 상담원과 연결하고 있습니다.":
                    case "원격 상담을 연결하고 있습니다.":
                    case "원격 상담 중...":
                        Logger.logError("서비스 연결12121212");
                        Logger.logError("BroadcastReceiver :: SEND_BROAD_CAST222 :: " + msg.obj);
                        updateConnectionState(true);
                        break;

                    // The end status shows the input layout again and cancels the overlay
                    // permission dialog if one is open.
                    case "원격을 종료합니다.":
                        Logger.logError("서비스 종료121212");
                        updateConnectionState(false);
                        if (dlgOverlayPermission != null) {
                            dlgOverlayPermission.cancel();
                        }
                        break;

                    default:
                        break;
                }
            }

            return false;
        }
    };

    /**
     * Built with only a callback, so it binds to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mFinishHandler = new Handler(mHandlerCallback);

    private boolean bIsTEST = false;
    private boolean bIsFirst = true;
    /**
     * Non-null while the overlay permission dialog exists; it blocks a second dialog and lets the
     * end status cancel the open one.
     */
    private android.app.Dialog dlgOverlayPermission = null;

    /**
     * Sets up the pager and indicator. Then, from Lollipop, it wires the connect flow and shows
     * the layout that matches whether the service is running; older versions get only
     * layoutLollipop.
     */
    private void setupViewPager() {
        viewpager.setAdapter(new TutorialPagerAdapter());
        viewpager.setClipToPadding(false);
        // The limit equals the page count, so all pages stay inflated and destroyItem isn't
        // reached through scrolling.
        viewpager.setOffscreenPageLimit(tutorialImages.length);
        ArrayList<Integer> list = new ArrayList<>();

        // Adds one 15dp indicator per page, with a 15dp Space only between neighbours, so two
        // pages give button, space, button.
        for (int i = 0; i < tutorialImages.length; i++) {
            RadioButton button = new RadioButton(mContext);
            button.setBackgroundResource(R.drawable.xml_tutorial_indicate);
            button.setButtonDrawable(android.R.color.transparent);
            int pixel = DisplayUtils.dpToPx(mContext, 15);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = pixel;
            params.height = pixel;
            button.setLayoutParams(params);

            final int pos = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    viewpager.setCurrentItem(pos);
                }
            });

            layout_progress.addView(button);

            if (i < tutorialImages.length - 1) {
                Space space = new Space(mContext);
                WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
                params2.width = pixel;
                space.setLayoutParams(params2);
                layout_progress.addView(space);
            }

            // The id is read after addView because RadioGroup gives a generated id to a child
            // added without one; reading it earlier would record View.NO_ID.
            list.add(button.getId());
        }

        viewpager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
                // The page position indexes the id list directly, which works because the list
                // holds only buttons and not the spaces.
                layout_progress.check(list.get(position));
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });

        // Selects the first indicator at start, since onPageSelected is not called for the initial
        // page.
        layout_progress.check(list.get(0));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutLollipop.setVisibility(View.GONE);
            // OK doesn't validate the number itself; it opens a confirm dialog, and the checks run
            // in that dialog's connect button.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "CONSUMER_ALERT", new DialogUtils.DialogListener() {
                        @Override
                        public void onViewCreated(Dialog dialog, String tag) {
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);

                            TextView tvPermlistView = new TextView(mContext);
                            LinearLayout package_list = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);
                            package_list.addView(tvPermlistView);

                            TextView tvGrantDesc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                            Button left = (Button) dialog.findViewById(R.id.btn_left);
                            Button right = (Button) dialog.findViewById(R.id.btn_right);

                            TypefaceUtil.applyFont(tvGrantDesc, TypefaceUtil.FontType.CONTENTS, 14);
                            TypefaceUtil.applyFont(tvPermlistView, TypefaceUtil.FontType.CONTENTS, 14);
                            TypefaceUtil.applyFont(left, TypefaceUtil.FontType.CONTENTS, 14);
                            TypefaceUtil.applyFont(right, TypefaceUtil.FontType.CONTENTS, 14);

                            tvGrantDesc.setText("원격 상담 연결");
                            tvPermlistView.setText("상담원과 원격 상담을 위하여 연결합니다.\r\n고객님의 개인정보 자료는 안전하게 보호됩니다.\r\n\r\n연결을 원하시면 아래 버튼을 눌러주세요.");

                            left.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            // Only the connect button is shown; the left button's listener stays
                            // attached but the button is hidden.
                            left.setVisibility(View.GONE);

                            right.setText("연결하기");
                            right.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // The dialog closes before validation, so an empty or
                                    // wrong-length number leaves only a toast and the user must
                                    // tap OK again.
                                    dialog.cancel();

                                    String verifyNo = editCertificationNum.getText().toString();
                                    if (TextMeasureUtils.isEmpty(verifyNo)) {
                                        Toast.makeText(mContext, "인증번호를 입력해주세요", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Exactly four characters are required: "123" or "12345" stop
                                    // here with a toast. No digit check is made, so "12ab" passes.
                                    if (verifyNo.length() != 4) {
                                        Toast.makeText(mContext, "인증번호를 확인해주세요.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    Logger.logError("API: " + "https://consult.example/pages/remote/remote_client.aspx");

                                    // The number is sent together with a device type of "1".
                                    ParamBuilder params = new ParamBuilder();
                                    params.add("verify_no", verifyNo);
                                    params.add("device_typ", "1");
                                    params.logParams();

                                    new RequestTask("POST", "https://consult.example/pages/remote/remote_client.aspx", params.getQuery(), new RequestTask.ResultListener() {
                                        @Override
                                        public void onComplete(boolean isSuccess, int code, String response) {
                                            // The code treats item 0 as a status and item 1 as a
                                            // JSON payload. For example, ["1", json] connects with
                                            // that JSON's user_id, ip and port; any other status
                                            // only logs item 1.
                                            String[] dataItems = ResponseParser.parseStringResponse(isSuccess, mContext, response, true, "");

                                            if (dataItems[0].equals("1")) {
                                                Logger.logError("성공aaaa" + dataItems[1]);
                                                String user_id = JsonUtils.getJsonString(dataItems[1], "user_id");
                                                String ip = JsonUtils.getJsonString(dataItems[1], "ip");
                                                String port = JsonUtils.getJsonString(dataItems[1], "port");

                                                connectRemoteService(user_id, ip, port);
                                            } else {
                                                Logger.logError("실패zzzz" + dataItems[1]);
                                            }
                                        }
                                    }).execute();
                                }
                            });
                        }

                        @Override
                        public void onViewDestroyed(Dialog dialog, String tag) {
                        }
                    });

                }
            });

            // A running service is given mFinishHandler, so its status messages reach this
            // fragment, and the connected layout appears at once without waiting for a status.
            if (RemoteConsultationService.isRunning(getParentActivity())) {
                RemoteConsultationService.setHandler(mFinishHandler);
                updateConnectionState(true);
            } else {
                updateConnectionState(false);
            }
        } else {
            // Below Lollipop only the layoutLollipop panel is shown, and OK gets no listener.
            layoutLollipop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; attaching
     * and arguments are handled in getOrCreate.
     */
    public RemoteConsultationFragment() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code. 1510 comes from the overlay settings opened in
        // updateConnectionState and is passed to the service; 1500 only logs when resultCode is
        // 8001; 1600 forwards the result to the capture manager. Other codes are ignored.
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1510:
                Logger.logError("dddddddddddddddddddddddd: ");
                if (SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    RemoteConsultationService.onOverlayPermissionResult();
                }
                break;

            case 1500:
                if (resultCode == 8001) {
                    Logger.logError("dddddddddddddddddddddddd: RESULT_OK");
                }

                break;

            case 1600:
                if (SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Logger.logError("s나오나아아 나와야해");
                    mImageProjectionManager.onActivityResult(resultCode, data);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any earlier layout is removed before inflating, so each view creation starts with a new
        // layout and new bindings.
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_remote_consultation);
        // Bindings have to exist before setupViewPager runs and before mContext is set, because
        // setUserVisibleHint treats a non-null mContext as meaning the views are ready.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        mContext = getContext();
        TypefaceUtil.applyToChildren(container, TypefaceUtil.FontType.CONTENTS, 14, View.class);

        // Needs mContext, since the indicator buttons and spaces are built with it.
        setupViewPager();
        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the shared instance, when it is this one, makes the next getOrCreate build a new
        // fragment.
        if (mFragment == this) {
            mFragment = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Acts only when the fragment becomes visible after view creation; a hint that arrives
        // earlier is applied later through onReady.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mContext != null) {
            // A stored number, for example "1234", fills the field and is removed before OK is
            // clicked, so a later hint won't reopen the connect dialog with it.
            String verifyNo = PrefsUtils.getString2(mContext, "VERIFY_NO");
            if (TextMeasureUtils.isNotEmpty(verifyNo)) {
                editCertificationNum.setText(verifyNo);

                PrefsUtils.removeKey(mContext, "VERIFY_NO");
                btnOk.performClick();
            }

            // A pending stop clicks finish, which opens the stop confirmation; the flag is reset
            // right away, so it fires once even if the user cancels.
            boolean mustStop = PrefsUtils.getBoolean2(mContext, "REMOTE_CONSULTATION_PUSH");
            if (mustStop) {
                btnFinish.performClick();

                PrefsUtils.putValue(mContext, "REMOTE_CONSULTATION_PUSH", false);
            }
        }
    }
}
