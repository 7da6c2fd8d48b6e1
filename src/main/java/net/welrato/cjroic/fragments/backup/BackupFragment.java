/*
 * Screen that turns phone backup on and off and shows its progress. initLayout calls checkEnable.
 * Outside test mode, checkEnable first asks the server which number is registered for this PC, and
 * BackupNumResponseHandler handles the answer. The result is either the disabled layout, which
 * stops BackupService and cancels queued work, or the enabled layout, which queues
 * StartBackupServiceWorker to run only on an unmetered network while charging. Progress is then
 * pushed through the static postBackupStatus, which records the status code and hands it to the
 * live fragment's BackupHandler. That handler redraws one of the ongoing, waiting, preparing,
 * failed or done panels, using the static backup lists for percentages and counts.
 */
package net.welrato.cjroic.fragments.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.log.Logger;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.backup.service.BackupService;
import net.welrato.cjroic.fragment.backup.test.TestActivity;
import net.welrato.cjroic.fragment.backup.worker.StartBackupServiceWorker;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.backup.db.MediaIndexer;
import net.welrato.cjroic.backup.model.BackupItem;
import net.welrato.cjroic.backup.model.FilePiece;
import net.welrato.cjroic.socket.PcCommunicator;

public class BackupFragment extends BaseFragment {

    /**
     * mStrMyPhoneNum is this device's number from MyApplication. mConnectedBackupNum is the number
     * registered on the server and stays empty until a response handler fills it; checkEnable
     * contacts the server only while it is empty.
     */
    String mStrMyPhoneNum, mConnectedBackupNum;

    @CustomAnnontationInterface.FindView
    private ImageView btn_set;

    @CustomAnnontationInterface.FindView
    private ImageView btn_set_vibration;

    @CustomAnnontationInterface.FindView
    private Button btn_enable;

    @CustomAnnontationInterface.FindView
    private Button btn_test;

    @CustomAnnontationInterface.FindView
    private Button btn_test_delete;

    @CustomAnnontationInterface.FindView
    private Button btn_test_reset;

    ///////////////////////////////// 백업 전 /////////////////////////////
    @CustomAnnontationInterface.FindView
    private ImageView img_disable_guide;

    @CustomAnnontationInterface.FindView
    TextView tv_disable_connect_fail;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_disable_connect_fail;

    ///////////////////////////////// 백업 전 /////////////////////////////
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_info;

    /**
     * Static, so it always refers to the button of the most recently created fragment.
     */
    @CustomAnnontationInterface.FindView
    public static Button btn_refresh;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_disable;

    @CustomAnnontationInterface.FindView
    TextView tv_connect_device;

    ///////////////////////////////// 백업 중 /////////////////////////////
    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_enable;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_ongoing;

    @CustomAnnontationInterface.FindView
    private TextView tv_ongoing_title;

    @CustomAnnontationInterface.FindView
    private ImageView img_progress_bg;

    @CustomAnnontationInterface.FindView
    private ImageView img_progress_full;

    @CustomAnnontationInterface.FindView
    private TextView tv_title_progress;

    @CustomAnnontationInterface.FindView
    private TextView tv_ongoing_index;

    @CustomAnnontationInterface.FindView
    private TextView tv_standby;

    @CustomAnnontationInterface.FindView
    private TextView tv_total;

    ///////////////////////////////// 백업 실패 /////////////////////////////
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_fail;

    @CustomAnnontationInterface.FindView
    private TextView tv_fail_title;


    @CustomAnnontationInterface.FindView
    private ImageView img_fail;

    ///////////////////////////////// 백업 완료 /////////////////////////////
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_done;

    @CustomAnnontationInterface.FindView
    private TextView tv_done_title;

    @CustomAnnontationInterface.FindView
    private ImageView img_done;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_completed_info;

    @CustomAnnontationInterface.FindView
    private TextView tv_completed_total;

    @CustomAnnontationInterface.FindView
    private TextView tv_use_time;


    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_parent;
    private String samMenu = "180";
    /**
     * When true, checkEnable skips the server lookup and decides from the BACKUP_ENABLE preference
     * alone; nothing in this class sets it to true.
     */
    boolean bIsTest = false;
    /**
     * Last code given to postBackupStatus, -1 until the first post. It is static, so it outlives a
     * fragment instance.
     */
    private static int BACKUP_STATUS_VIEW = -1;
    private int ProgressBarBGWidth;
    private int ProgressBarBGHeight;

    /**
     * updateProgressView treats its size as the number of items not yet finished, the current one
     * included.
     */
    public static ArrayList<Integer> arrBackupIndex;

    /**
     * updateProgressView treats the amount by which this list has shrunk below mFilePieceSize as
     * the pieces already done.
     */
    public static ArrayList<FilePiece> arrPieceOfData;

    /**
     * Total piece count. updateProgressView captures it from arrPieceOfData only while it is still
     * 0.
     */
    public static int mFilePieceSize = 0;

    /**
     * Static so postBackupStatus can reach it without an instance; initLayout replaces it, so
     * messages go to the newest fragment.
     */
    private static BackupHandler mHandler;
    /**
     * Every item of the current backup; its size is the total shown in the progress and done
     * panels.
     */
    public static LinkedHashMap<Integer, BackupItem> mapBackupData;
    private WorkManager mWorkManager;
    Context mContext;
    /**
     * BACKUP_ENABLE == "Y" as read at the start of checkEnable; toggleBackupEnable and the enable
     * button decide their action from this cached value.
     */
    boolean mIsEnable;

    private void enqueueBackupWork(boolean bFromButton) {
        PrefsUtils.putValue(MyApplication.getMainActivity(), "BACKUP_RUNNING", "N");
        if (PrefsUtils.getString2(MyApplication.getMainActivity(), "BACKUP_RUNNING").equals("Y"))
            return;
        Logger.logError("addWorkManager1111");
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // The worker is held back until the network is unmetered and the device is charging.
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        constraintsBuilder.setRequiresCharging(true);
        Constraints constraints = constraintsBuilder.build();

        mWorkManager = WorkManager.getInstance();
        // Cancels all WorkManager work of the app before enqueueing, so repeated calls leave a
        // single pending start request.
        mWorkManager.cancelAllWork();

        Data.Builder dataBuilder = new Data.Builder();
        // Tells the worker whether this run was triggered by a user action.
        dataBuilder.putBoolean("fromButton", bFromButton);

        Data inputData = dataBuilder.build();

        WorkRequest.Builder addCountRequest = new OneTimeWorkRequest.Builder(StartBackupServiceWorker.class)
                .setConstraints(constraints);

        OneTimeWorkRequest request = (OneTimeWorkRequest) addCountRequest
                .setInputData(inputData)
                .build();

        mWorkManager.enqueue(request);

        Logger.logError("addWorkManager1111aaaa");
    }

    /**
     * Splits 10- or 11-digit numbers into three groups: "12345678901" becomes "123-4567-8901" and
     * "1234567890" becomes "123-456-7890"; shorter input throws from substring.
     */
    final String formatPhoneNumber(String phone) {
        return phone.substring(0, 3) + "-" + phone.substring(3, (phone.length() == 11 ? 4 : 3) + 3) + "-" + phone.substring(phone.length() == 11 ? 7 : 6, phone.length());
    }

    /**
     * Chooses the enabled or disabled layout. With a cached registered number or in test mode it
     * decides at once from the preference; otherwise the decision is deferred to
     * BackupNumResponseHandler.
     */
    final void checkEnable(boolean bIsTest, boolean bFromButton) {
        mIsEnable = PrefsUtils.getString2(mContext, "BACKUP_ENABLE").equals("Y");
        Logger.logError("checkEnable: mIsEnable: " + mIsEnable);
        // A user-initiated check resets the worker's retry counter to zero.
        if (bFromButton)
            PrefsUtils.putValue(mContext, "WorkManagerRetryCount", 0);

        if (bIsTest) {
            if (mIsEnable) {
                showEnabledLayout(bFromButton);
            } else {
                showDisabledLayout();
            }
        } else {
            if (TextMeasureUtils.isEmpty(mConnectedBackupNum)) {
                String testUrl = "https://api.service.example/api/Apps/getBackup_Num";
                Logger.logError("url: " + testUrl);

                ParamBuilder pb = new ParamBuilder();
                pb.add("pcno", PrefsUtils.getString2(mContext, "CERTIFICATION_PCNO"));
                pb.logParams();

                // Returns immediately. The layout changes only when the response arrives, and the
                // handler receives bFromButton so it can offer registration.
                RequestTask rt = new RequestTask("POST", testUrl, pb.getQuery(), new BackupNumResponseHandler(this, bFromButton));
                rt.execute();
            } else {
                if (mIsEnable)
                    showEnabledLayout(bFromButton);
                else
                    showDisabledLayout();
            }

        }
    }


    /**
     * Gives other code the last posted status even when no fragment is showing.
     */
    public static int getBackupStatusView() {
        return BACKUP_STATUS_VIEW;
    }

    private void initLayout() {
        // The parent activity serves as the context for every preference, service and dialog call
        // in these classes.
        mContext = getParentActivity();
        mStrMyPhoneNum = MyApplication.getPhoneNumber(mContext);

        // Built here on the main thread, so handleMessage and its view updates run on the main
        // thread whatever thread posts the status.
        mHandler = new BackupHandler(this);

        TypefaceUtil.applyToChildren(layout_parent, TypefaceUtil.FontType.CONTENTS, 12, TextView.class, Button.class);
        TypefaceUtil.setTextSize2(getLayoutView().findViewById(R.id.tv_desc), 14);
        TypefaceUtil.setTextSize2(tv_ongoing_title, 14);
        TypefaceUtil.setTextSize2(tv_fail_title, 14);
        TypefaceUtil.setTextSize2(tv_done_title, 14);

        // showDisabledLayout can later replace this listener with one that only shows a mismatch
        // toast.
        btn_set.setOnClickListener(this::toggleBackupEnable);

        Logger.logError("initLayout checkEnabler");
        // Runs before the button listeners below are set; when a server lookup is needed, the
        // layout is settled later by the response.
        checkEnable(bIsTest, false);

        btn_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logError("로글그 btn_enable " + mIsEnable);
                // Acts only while backup is off, and passes fromButton true so the registration
                // dialog can appear if no number is registered.
                if (!mIsEnable) {
                    PrefsUtils.putValue(mContext, "BACKUP_ENABLE", "Y");

                    checkEnable(bIsTest, true);
                }
            }
        });

        // Any stored value other than "N", including an unset one, shows the push switch as on.
        if (PrefsUtils.getString2(mContext, "BACKUP_ENABLE_PUSH").equals("N"))
            btn_set_vibration.setImageResource(R.drawable.btn_set_off);
        else
            btn_set_vibration.setImageResource(R.drawable.btn_set_on);


        btn_set_vibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact "Y" is switched off; every other value is switched to "Y".
                if (PrefsUtils.getString2(mContext, "BACKUP_ENABLE_PUSH").equals("Y")) {
                    btn_set_vibration.setImageResource(R.drawable.btn_set_off);
                    PrefsUtils.putValue(mContext, "BACKUP_ENABLE_PUSH", "N");
                } else {
                    btn_set_vibration.setImageResource(R.drawable.btn_set_on);
                    PrefsUtils.putValue(mContext, "BACKUP_ENABLE_PUSH", "Y");
                }

            }
        });

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled against repeated taps. It is re-enabled after 3000 ms only in the
                // branch where charging on Wi-Fi is not met.
                btn_refresh.setEnabled(false);
                if (PcCommunicator.isCharging(mContext) && PcCommunicator.getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI) {
                    checkEnable(bIsTest, true);
                } else {
                    Handler hd = new Handler();
                    hd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn_refresh.setEnabled(true);
                        }
                    }, 3000);
                }
            }
        });


        // These buttons are hidden, but their listeners are still attached below.
        btn_test_delete.setVisibility(View.GONE);
        btn_test.setVisibility(View.GONE);
        btn_test_reset.setVisibility(View.GONE);

        btn_test_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String testUrl = "https://api.service.example/api/Apps/delBackup_Num";
                Logger.logError("url: " + testUrl);

                ParamBuilder pb = new ParamBuilder();
                pb.add("pcno", PrefsUtils.getString2(mContext, "CERTIFICATION_PCNO"));
                pb.logParams();

                RequestTask rt = new RequestTask("POST", testUrl, pb.getQuery(), new RequestTask.ResultListener() {
                    @Override
                    public void onComplete(boolean success, int responseCode, String msg) {
                        String[] params = ResponseParser.parseStringResponse(success, mContext, msg, false, "");
                        // The first parsed field "1" means success, and the second carries the
                        // server message shown in the toast.
                        if (params[0].equals("1")) {
                            Logger.logError("성공" + params[1]);

                            Toast.makeText(mContext, "성공: " + params[1], Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                rt.execute();
            }
        });

        btn_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, TestActivity.class));
            }
        });

        btn_test_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MediaIndexer(mContext).clearIndex();
            }
        });

    }

    /**
     * Stores the opposite of the cached flag, then rechecks as a user action. If the server
     * reports no registered number, the registration dialog opens.
     */
    private void toggleBackupEnable(View v) {
        Logger.logError("로글그" + mIsEnable);
        PrefsUtils.putValue(mContext, "BACKUP_ENABLE", mIsEnable ? "N" : "Y");
        checkEnable(bIsTest, true);
    }

    /**
     * The activity must be a MainActivity or the cast throws; the fragment is attached under the
     * FRAGMENT_BACKUP ordinal.
     */
    public static BackupFragment newInstance(Activity activity, Bundle params) {
        BackupFragment fragment = new BackupFragment();
        fragment.attach((MainActivity) activity, FragmentType.FRAGMENT_BACKUP.ordinal());
        fragment.setArguments(params);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_backup);
        // Must follow inflateLayout and precede initLayout: it receives the inflated view, and the
        // annotated view fields used by initLayout are not assigned anywhere else in this class.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        setSubtitle(samMenu);

        initLayout();

        return getLayoutView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logError("visibleView resume");
        onReady();
    }

    @Override
    public void onReady() {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 re-runs onReady before the result is passed on to the base class.
        if (requestCode == 1000) {
            Logger.logError("visibleView activityResult");
            onReady();
        }

        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError("backupFragment activityResult: " + requestCode + " // " + resultCode);
    }


    /**
     * Always stores BACKUP_ENABLE as "N", stops a running BackupService and cancels queued work.
     * The error panel appears only when another device's number is registered.
     */
    final void showDisabledLayout() {
        PrefsUtils.putValue(mContext, "BACKUP_ENABLE", "N");
        Logger.logError("나와야하는데");

        stopBackupService();

        // For example, registered "12345678901" with own number "10987654321" shows the mismatch
        // guide, locks the enable button and makes the switch only toast; an empty or equal
        // registered number gives the plain disabled panel.
        if (TextMeasureUtils.isNotEmpty(mConnectedBackupNum) && !mStrMyPhoneNum.equals(mConnectedBackupNum)) {
            layout_disable.setVisibility(View.VISIBLE);
            layout_enable.setVisibility(View.GONE);
            btn_set.setImageResource(R.drawable.btn_set_off);
            // Replaces the toggle listener from initLayout, so the switch cannot turn backup on
            // while the numbers differ.
            btn_set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomToast.showLayoutToast(mContext, Gravity.CENTER, "등록된 디바이스와 일치하지 않습니다.");
                }
            });

            btn_enable.setEnabled(false);

            img_disable_guide.setImageResource(R.drawable.img_backup_off_2);
            layout_disable_connect_fail.setVisibility(View.VISIBLE);

        } else {
            layout_disable.setVisibility(View.VISIBLE);
            layout_enable.setVisibility(View.GONE);
            btn_set.setImageResource(R.drawable.btn_set_off);
            btn_enable.setEnabled(true);

            layout_disable_connect_fail.setVisibility(View.GONE);
        }
        // Cancels queued StartBackupServiceWorker requests so the stopped service is not started
        // again.
        mWorkManager = WorkManager.getInstance();
        mWorkManager.cancelAllWork();

    }


    /**
     * Stores "Y", swaps to the enabled panel and queues the worker, passing on whether a user
     * triggered it.
     */
    final void showEnabledLayout(boolean bFromButton) {
        Logger.logError("setEnableLayout bFromButton: " + bFromButton);
        Logger.logError("setEnableLayout BACKUP_STATUS_VIEW: " + BACKUP_STATUS_VIEW);
        PrefsUtils.putValue(mContext, "BACKUP_ENABLE", "Y");
        layout_disable.setVisibility(View.GONE);
        layout_enable.setVisibility(View.VISIBLE);

        btn_set.setImageResource(R.drawable.btn_set_on);
        enqueueBackupWork(bFromButton);
    }

    /**
     * Turns piece counts into a percent and bar width. For example, mFilePieceSize 200 with 150
     * pieces left gives currentPos 50 and "25%"; with a 400 px bar the overlay becomes 75 * 400 /
     * 100 = 300 px.
     */
    private void updateProgressView() {
        if (mapBackupData == null || arrPieceOfData == null)
            return;

        ProgressBarBGWidth = img_progress_full.getWidth();
        ProgressBarBGHeight = img_progress_full.getHeight();


        Logger.logError("arrPieceOfData: " + arrPieceOfData.size());
        Logger.logError("mFilePieceSize: " + mFilePieceSize);


        // Latches the total on the first call, while the list is still full; later calls keep it
        // as the list shrinks.
        if (arrPieceOfData != null && mFilePieceSize == 0)
            mFilePieceSize = arrPieceOfData.size();


        int totalSize = mFilePieceSize;
        int currentPos = totalSize - arrPieceOfData.size();

        float percent = ((float) currentPos / (float) totalSize) * 100;


        tv_title_progress.setText(String.format("%.0f", percent) + "%");

        Logger.logError("percent: " + ((float) currentPos / (float) totalSize) * 100);
        // The cast applies to (100 - percent) before multiplying, so the fraction of a percent is
        // dropped before scaling to pixels.
        int ProgressBarWidth = ((int) (100 - percent) * ProgressBarBGWidth) / 100;

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ProgressBarWidth, ProgressBarBGHeight);

        // The overlay is sized to the unfinished share and pinned to the right edge of its parent.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        img_progress_bg.setLayoutParams(lp);


        Logger.logError("ProgressBarWidth: " + ProgressBarWidth);

        int totalCount = mapBackupData.size();
        int remainCount = arrBackupIndex.size();
        // For example, 10 items with 4 left shows item 7 in progress, 3 on standby and 10 in
        // total.
        int ongoingCount = totalCount - remainCount + 1;

        tv_ongoing_index.setText("" + ongoingCount);
        tv_standby.setText("" + (remainCount - 1));
        tv_total.setText("" + totalCount);

    }

    /**
     * Status codes: 0 ongoing with progress, 1 waiting, 2 preparing, 3 failed (shown in the done
     * panel with a storage image), and 4 done with totals; other codes change nothing.
     */
    private void updateBackupStatusView(int msgWhat) {


        Logger.logError("ABLE_BACKUP: " + msgWhat);

        // While the cached flag is off, any status falls through to showDisabledLayout, which also
        // stops the service.
        if (mIsEnable) {
            layout_disable.setVisibility(View.GONE);
            layout_enable.setVisibility(View.VISIBLE);

            switch (msgWhat) {
                case 0:
                    // 백업 진행중
                    layout_ongoing.setVisibility(View.VISIBLE);
                    layout_done.setVisibility(View.GONE);
                    layout_fail.setVisibility(View.GONE);

                    layout_info.setVisibility(View.VISIBLE);

                    updateProgressView();

                    break;

                case 3:
                    tv_done_title.setText("백업 실패!");

                    layout_ongoing.setVisibility(View.GONE);
                    layout_done.setVisibility(View.VISIBLE);
                    layout_fail.setVisibility(View.GONE);

                    img_done.setImageResource(R.drawable.img_backup_fail_storage);
                    layout_completed_info.setVisibility(View.GONE);
                    layout_info.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    // 백업 대기
                    layout_ongoing.setVisibility(View.GONE);
                    layout_done.setVisibility(View.GONE);
                    layout_fail.setVisibility(View.VISIBLE);
                    img_fail.setImageResource(R.drawable.img_backup_waiting);
                    layout_info.setVisibility(View.GONE);

                    break;

                case 2:
                    // 백업 준비중
                    layout_ongoing.setVisibility(View.GONE);
                    layout_done.setVisibility(View.GONE);
                    layout_fail.setVisibility(View.VISIBLE);
                    img_fail.setImageResource(R.drawable.img_backup_first_setting);
                    layout_info.setVisibility(View.GONE);
                    break;

                case 4:
                    // 백업 완료
                    tv_done_title.setText("백업 완료!");
                    layout_ongoing.setVisibility(View.GONE);
                    layout_done.setVisibility(View.VISIBLE);
                    layout_fail.setVisibility(View.GONE);
                    img_done.setImageResource(R.drawable.img_backup_done);
                    layout_completed_info.setVisibility(View.VISIBLE);
                    layout_info.setVisibility(View.VISIBLE);
                    // The completed total is the size of mapBackupData, and the time shown is the
                    // stored BACKUP_COMPLETED_TIME string.
                    tv_completed_total.setText("" + mapBackupData.size());
                    tv_use_time.setText("" + PrefsUtils.getString2(mContext, "BACKUP_COMPLETED_TIME"));

                    break;

                default:
                    break;
            }

        } else {
            showDisabledLayout();
        }


    }


    /**
     * Holds the fragment weakly, so queued messages do not keep it alive; a message arriving after
     * collection is dropped.
     */
    private static class BackupHandler extends Handler {

        private final WeakReference<BackupFragment> mContext;

        private BackupHandler(BackupFragment context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            BackupFragment context = mContext.get();
            if (context != null) {
                context.updateBackupStatusView(msg.what);
            }

        }
    }

    /**
     * Can be called with no fragment alive: the code is always recorded, but it is delivered only
     * when a handler exists.
     */
    public static void postBackupStatus(int index) {
        BACKUP_STATUS_VIEW = index;

        if (mHandler != null) {
            Message message = mHandler.obtainMessage(index);

            mHandler.sendMessage(message);
        }
    }

    /**
     * Looks for BackupService among running services by class name and stops the first match
     * through an explicit intent.
     */
    private void stopBackupService() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("net.welrato.cjroic.fragment.backup.service.BackupService".equals(service.service.getClassName()))
            {
                Intent stopService = new Intent(mContext, BackupService.class);
                mContext.stopService(stopService);
                break;
            }
        }
    }
}
