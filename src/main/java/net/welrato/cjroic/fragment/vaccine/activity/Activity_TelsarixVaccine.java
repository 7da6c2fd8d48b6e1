/*
 * Runs a malware scan screen. After the launcher icons are collected on a worker thread, startScan
 * asks VaccineEngine for an engine update and then, whatever the update outcome, starts a scan of
 * all apps with a ListScanCallback. Two progress sources drive the display: the engine's
 * percentage in mRealProgress and a Timer that steps through the launcher icons over MIN_TIME, and
 * updateProgress shows the smaller of the two. Once both reach 100 and onComplete has stored the
 * detections, showCompletedState fades in either a clean screen, which closes itself, or a danger
 * list. From the danger list the user uninstalls apps through the system prompt, and
 * PackageEventReceiver drops each removed package and, for delete-all, starts the next uninstall.
 */
package net.welrato.cjroic.fragment.vaccine.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.ListScanResult;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.up.UpdateResult;

import app.ui.dialog.MessageDialogs;
import app.log.Logger;
import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.vaccine.activity.adapter.VaccineAdapter;
import net.welrato.cjroic.fragment.vaccine.activity.animation.CircleAnim;
import net.welrato.cjroic.vaccine.VaccineFragment;
import net.welrato.cjroic.util.DateUtils;

public class Activity_TelsarixVaccine extends PermissionGateActivity {


    @CustomAnnontationInterface.FindView
    public ImageView img_back;

    @CustomAnnontationInterface.FindView
    public TextView tv_title, tv_progress, tv_status, tv_telsarix, tv_clean_desc, tv_result_status;


    @CustomAnnontationInterface.FindView
    public LinearLayout layout_danger_top, layout_danger;

    @CustomAnnontationInterface.FindView
    public LinearLayout layout_scan;

    @CustomAnnontationInterface.FindView
    public LinearLayout layout_clean;

    @CustomAnnontationInterface.FindView
    public LinearLayout layout_anti_virus;

    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_anim, layout_result_anti_virus;

    @CustomAnnontationInterface.FindView
    public ImageView img_status, icon_app, img_clean, img_clean2;

    @CustomAnnontationInterface.FindView
    public CircleAnim anim;

    @CustomAnnontationInterface.FindView
    public Button btn_delete_all;

    @CustomAnnontationInterface.FindView
    private RecyclerView list_result;

    /**
     * Set to this activity in onCreate; used for dialogs, receiver registration, preferences and
     * the package manager query.
     */
    private Context mContext;
    private VaccineAdapter<MalwareInfo> mAdapter;
    /**
     * Latest percentage from the engine's scan progress callback; updateProgress never shows a
     * value above it.
     */
    private int mRealProgress;
    /**
     * Drives the icon slideshow; created in startIconAnimation and cancelled when all icons are
     * shown, in finishWithResult and in onDestroy.
     */
    private Timer mTimer;

    /**
     * Created eagerly but registered only by showScanResult when detections exist, which is why
     * onDestroy must cope with an unregistered receiver.
     */
    private PackageEventReceiver mPackageEventReceiver = new PackageEventReceiver();
    /**
     * Detections from the last scan result; null until a result reports at least one, then shrunk
     * by PackageEventReceiver as packages are removed.
     */
    private ArrayList<MalwareInfo> mMalwareInfoArr;
    /**
     * Stored by uninstallPackage; when true, each removal broadcast starts the uninstall of the
     * next remaining detection.
     */
    private boolean mClickedDeleteAll = false;
    /**
     * Milliseconds over which the icon slideshow is spread; the tick period in startIconAnimation
     * is derived from it.
     */
    private final int MIN_TIME = 5000;

    /**
     * Picks a dialog by screen state: while the result layout is hidden the scan counts as running
     * and the user may stop it; once results show, a dialog appears only when detections remain.
     * With results showing and no detections nothing happens, so back input is ignored until the
     * clean screen closes itself.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = null;
        if (layout_result_anti_virus.getVisibility() != View.VISIBLE) {
            dialog = MessageDialogs.createGravityTitledDialog(mContext,
                    getResources().getString(R.string.app_name),
                    "검사가 진행 중입니다.\n검사를 종료하시겠습니까?", AlertDialog.THEME_HOLO_LIGHT)
                    .setPositiveButton("검사 종료", (dialog12, which) -> confirmStopScan(dialog12, which));
            dialog.setNegativeButton("취소", (dialog1, which) -> dialog1.cancel())
                    .show();
        } else if (hasMalware()) {
            dialog = MessageDialogs.createGravityTitledDialog(mContext,
                    getResources().getString(R.string.app_name),
                    "해결하지 않은 위험 항목이 남아있습니다.\n결과 화면을 나가겠습니까?", AlertDialog.THEME_HOLO_LIGHT)
                    .setPositiveButton("네", (dialog12, which) -> confirmShowResult(dialog12, which));
            dialog.setNegativeButton("취소", (dialog1, which) -> dialog1.cancel())
                    .show();
        }
    }

    /**
     * Cancelling the timer first stops pending icon ticks from touching views after finish. For
     * result code 8000 the caller's data is replaced by an Intent carrying the detection count
     * under MALWARE_SIZE, 0 when no list exists; other codes pass the given data through
     * unchanged.
     */
    private void finishWithResult(int resultCode, Intent data) {
        Logger.logError("finish");
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (resultCode == 8000) {
            if (mMalwareInfoArr != null) {
                data = new Intent().putExtra(VaccineFragment.MALWARE_SIZE, mMalwareInfoArr.size());
            } else {
                data = new Intent().putExtra(VaccineFragment.MALWARE_SIZE, 0);
            }
        }
        setResult(resultCode, data);
        finish();
        // Called right after finish so the fade pair replaces the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        Logger.logError("real finish");
    }

    /**
     * True only after a result stored at least one detection and while not all of them have been
     * uninstalled.
     */
    private boolean hasMalware() {
        return mMalwareInfoArr != null && mMalwareInfoArr.size() > 0;
    }


    private void initViews() {
        TypefaceUtil.applyFont(tv_title, TypefaceUtil.FontType.CONTENTS, 16);
        TypefaceUtil.applyFont(tv_clean_desc, TypefaceUtil.FontType.CONTENTS, 16);
        TypefaceUtil.applyFont(tv_progress, TypefaceUtil.FontType.CONTENTS, 40);
        TypefaceUtil.applyFont(tv_telsarix, TypefaceUtil.FontType.CONTENTS, 12);
        tv_telsarix.setVisibility(View.VISIBLE);


        // Sizes the animation area from the screen width: on a 1080 px wide screen bgSize is 810
        // and the status image is 540 px square, and CircleAnim receives the same 540 so its
        // circles match the image.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        int bgSize = screenWidth * 3 / 4;
        int appIconSize = bgSize * 2 / 3;
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(bgSize, bgSize);

        layout_anim.setLayoutParams(bgParams);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(appIconSize, appIconSize);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        img_status.setLayoutParams(statusParams);

        anim.initCircles(appIconSize, img_status, tv_progress, tv_status);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#A7E6D7"), Color.parseColor("#65CFC5"), Color.parseColor("#03899E")});

        layout_clean.setBackground(gd);

        gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#F8485E"), Color.parseColor("#AE2D35")});
        layout_danger_top.setBackground(gd);

        // Starts a chained delete-all: only the first detection is uninstalled here, and because
        // the flag is passed as true PackageEventReceiver launches the next one after each removal
        // broadcast.
        btn_delete_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMalwareInfoArr != null && mMalwareInfoArr.size() > 1) {
                    Logger.logError("여기 찍음?");
                    uninstallPackage(mMalwareInfoArr.get(0).getPkgName(), true);
                }
            }
        });

        // The toolbar back icon and the back key both end in showExitDialog.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logError("나와라라라");
                showExitDialog();
            }
        });

        // The blinking status text keeps running until showCompletedState cancels the view's
        // animation.
        final Animation animation = new AlphaAnimation(0, 1); // Change alpha from invisible to fully visible
        tv_status.startAnimation(animation);
        animation.setDuration(800);
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the text fades back out
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }


    /**
     * Launcher activity icons, filled on the worker thread in onCreate before startScan is posted,
     * so the list is non-null by the time any scan callback or timer tick reads it. An app with
     * several launcher activities contributes several icons.
     */
    private ArrayList<Drawable> arrIcon;

    /**
     * Called from both onComplete and onCancel. Only a positive detected count replaces
     * mMalwareInfoArr, builds the list view and registers the package receiver; with zero
     * detections the field keeps its previous value and only the status text changes.
     */
    private void showScanResult(ListScanResult result, MyApplication application) {
        if (result.getDetectedCount() > 0) {
            if (mMalwareInfoArr == null) {
                mMalwareInfoArr = new ArrayList<>();
            }

            // Empties the previous list object before the field is pointed at the engine's list;
            // the new list is untouched.
            mMalwareInfoArr.clear();

            mMalwareInfoArr = result.getDetectedList();


            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            list_result.setLayoutManager(layoutManager);
            list_result.setItemAnimator(new DefaultItemAnimator());
            mAdapter = new VaccineAdapter<>(mContext);
            list_result.setAdapter(mAdapter);
            // Registered only when there is something to uninstall, so removal broadcasts are
            // handled just while a danger list can exist.
            registerPackageReceiver();
            for (MalwareInfo info : mMalwareInfoArr) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: File Path: " + info.getFilePath());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: File Type: " + info.getFileType());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Package Name: " + info.getPkgName());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Signature ID: " + info.getSignatureId());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Signature Name: " + info.getSignatureName());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Signature Name ID: " + info.getSignatureNameId());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Malicious Type: " + info.getMalwareType());
                Logger.logError(VaccineEngine.class.getSimpleName() + " :::  ::: Detected Scanner: " + info.getDetectScanner());
            }
            mAdapter.addAll(mMalwareInfoArr, false);
            mAdapter.notifyDataSetChanged();
            // Delete-all appears only for two or more detections; a single detection gets no
            // delete-all button.
            if (mMalwareInfoArr.size() > 1) {
                btn_delete_all.setVisibility(View.VISIBLE);
            }

            VaccineEngine.logVersions(application);
        }

        // Runs for every result, including a count of zero.
        tv_result_status.setText("악성 앱 " + result.getDetectedCount() + "개 발견!");
    }


    /**
     * Both dialog confirmations end the same way: close the dialog and return result 8000, which
     * carries the detection count.
     */
    private void confirmStopScan(DialogInterface dialog, int which) {
        dialog.cancel();
        finishWithResult(8000, null);
    }

    private void confirmShowResult(DialogInterface dialog, int which) {
        dialog.cancel();
        finishWithResult(8000, null);
    }

    /**
     * The package data scheme is needed because package broadcasts carry package: URIs; a filter
     * without a data scheme matches none of them.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageEventReceiver, filter);
    }


    /**
     * Runs on the UI thread once the icons are loaded. Without an SDK manager it closes at once
     * with result 8007 and error -12; otherwise the update check runs first, and each of its
     * outcomes (cancel, complete or error) leads to scanAllApps with the same callback.
     */
    private void startScan() {
        MyApplication application = (MyApplication) mContext.getApplicationContext();
        ListScanCallback scanCallback = new ListScanCallback() {
            @Override
            public void onCancel(int ret, ListScanElement element, ListScanResult result) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :SCAN ::: List Scan canceled.");
                showScanResult(result, application);
                Logger.logError("검사 결과 에러: " + ret);
                Logger.logError("ListScanElement: " + element.toString());
                Logger.logError("ListScanElement.getTargetAppScope: " + element.getTargetAppScope());
                Logger.logError("ListScanElement.getTargetDirectory: " + element.getTargetDirectory());
                Logger.logError("ListScanResult: " + result.toString());
                Logger.logError("ListScanResult.getDetectedCount: " + result.getDetectedCount());
                Logger.logError("ListScanResult.getTotalCount: " + result.getTotalCount());
                Logger.logError("ListScanResult.getCompletedCount: " + result.getCompletedCount());
                Logger.logError("ListScanResult.getDetectedList: " + result.getDetectedList());
            }

            @Override
            public void onComplete(int ret, ListScanElement element, ListScanResult result) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :SCAN ::: List Scan done.");
                showScanResult(result, application);
                mScanDone = true;
                updateProgress();
            }

            @Override
            public void onScanError(int ret, ListScanElement element) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :SCAN ::: List Scan error ( " + ret + ")");
                Logger.logError("검사 결과 에러: " + ret);
                Logger.logError("ListScanElement: " + element.toString());
                Logger.logError("ListScanElement.getTargetAppScope: " + element.getTargetAppScope());
                Logger.logError("ListScanElement.getTargetDirectory: " + element.getTargetDirectory());
                finishWithResult(8007, new Intent().putExtra("error", ret));
            }

            @Override
            public void onUpdateProgress(int progress, int completedCount, int totalCount) {
                Logger.logError(VaccineEngine.class.getSimpleName() + " ::: :SCAN ::: progress: " + progress + "%, completedCount: " + completedCount + ", totalCount: " + totalCount);
                Logger.logError("getAnim: " + tv_status.getAnimation());

                if (layout_anti_virus.getVisibility() != View.VISIBLE) {
                    layout_anti_virus.setVisibility(View.VISIBLE);
                }

                if (anim.getMode() != CircleAnim.Mode.SCAN) {
                    anim.setMode(CircleAnim.Mode.SCAN);
                    startIconAnimation();
                }

                if (!anim.isRunning()) {
                    anim.startAnimations();
                }

                // Stored before updateProgress so the engine percentage can cap the icon share in
                // the same call.
                mRealProgress = progress;
                updateProgress();
            }
        };

        if (application.getSdkManager() != null) {
            VaccineEngine.checkForUpdate(application, this, new VaccineEngine.UpdateListener() {

                @Override
                public void onCancel(int ret, UpdateResult authResult) {
                    VaccineEngine.scanAllApps(application, scanCallback);
                    Logger.logError("업데이트 취소");
                }

                @Override
                public void onComplete(int ret, UpdateResult authResult) {
                    // A non-zero download count shows a toast and starts the scan 500 ms later;
                    // with nothing downloaded the scan starts at once.
                    if (authResult.getTotalDownCount() != 0) {
                        CustomToast.showLayoutToast(MyApplication.getMainActivity(), Gravity.BOTTOM, "백신 엔진이 업데이트 되었습니다.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VaccineEngine.scanAllApps(application, scanCallback);
                                Logger.logError("업데이트 완료");
                            }
                        }, 500);

                    } else {
                        VaccineEngine.scanAllApps(application, scanCallback);
                    }
                }

                @Override
                public void onError(int ret, UpdateResult authResult) {
                    VaccineEngine.scanAllApps(application, scanCallback);
                    Logger.logError("업데이트 에러" + "\nret:: " + ret);
                    Logger.logError("업데이트 에러" + "\nauthResult.getProfileDirPath:: " + authResult.getProfileDirPath() + "\nauthResult.getAvailableDays:: " + authResult.getAvailableDays() + "\nauthResult.getRemainDays:: " + authResult.getRemainDays() + "\nauthResult.getResult:: " + authResult.getResult() + "\nauthResult.getSuarezRet:: " + authResult.getSuarezRet());
                }

                @Override
                public void onUpdateProgress(int prgrs, int fileProgress, int downCount, int totalCount, int downSize, int totalSize) {
                    if (layout_anti_virus.getVisibility() != View.VISIBLE) {
                        layout_anti_virus.setVisibility(View.VISIBLE);
                    }
                    if (!anim.isRunning()) {
                        anim.setMode(CircleAnim.Mode.UPDATE);
                        anim.startAnimations();
                    }

                    Logger.logError("업데이트 완료 ::" + prgrs);

                    if (prgrs < 11) {
                        tv_progress.setText("");
                        tv_status.setText("업데이트 확인중...");
                    } else {
                        tv_progress.setText(prgrs + "%");
                        tv_status.setText("업데이트 중...");
                    }
                }
            });
        } else {
            finishWithResult(8007, new Intent().putExtra("error", -12));
        }

    }


    /**
     * Each tick is posted to the UI thread because TimerTask runs on the timer's own thread. The
     * first tick reveals icon_app and swaps the status image; each tick then advances nIconIndex
     * until it equals the icon count, after which the timer cancels itself and a final
     * updateProgress lets the completed state appear if the scan is already done.
     */
    private void startIconAnimation() {


        mTimer = new Timer();
        TimerTask TT = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() { // make your changes to the main thread

                    @Override
                    public void run() {
                        if (icon_app.getVisibility() != View.VISIBLE) {
                            icon_app.setVisibility(View.VISIBLE);
                            img_status.setImageResource(R.drawable.vaccine_checkup_2);
                        }

                        // updateProgress runs before the increment, so it shows the icon at the
                        // current index and the share of icons already passed.
                        if (nIconIndex < arrIcon.size()) {
                            updateProgress();
                            nIconIndex++;
                        } else {

                            Logger.logError("tettete");
                            mTimer.cancel();
                            updateProgress();
                        }

                    }
                });

            }
        };
        int delay = 0;
        // The tick period spreads all icons over MIN_TIME. For example, 250 icons give 5000 / 250
        // = 20 ms per tick. Integer division rounds the period down, so the cycle ends slightly
        // early: 3 icons take 1666 ms each, 4998 ms in total. With no launcher icon one tick ends
        // the cycle.
        int period = MIN_TIME / Math.max(1, arrIcon.size()); // all icons are shown within MIN_TIME
        // Fixed-rate scheduling keeps the ticks on the MIN_TIME schedule, catching up if a run
        // starts late.
        mTimer.scheduleAtFixedRate(TT, delay, period);

    }

    /**
     * Number of slideshow ticks so far and the index of the next icon to show; changed only inside
     * the UI-thread runnable.
     */
    private int nIconIndex = 0;

    /**
     * Set once the completed state has been shown.
     */
    private boolean mCompletedShown = false;

    /**
     * Set in onComplete once the detection list is stored; the completed state waits for it.
     */
    private boolean mScanDone = false;

    /**
     * Acts only when the clean layout is visible, so the danger screen stays open. The fade runs
     * three times (repeat count 2), about 1950 ms, then hides img_clean and closes with result
     * 8000 after another 600 ms.
     */
    private void playCleanAnimation() {
        Logger.logError("startCleanAnimation");
        if (layout_clean.getVisibility() == View.VISIBLE) {


            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(650);
            animation.setRepeatCount(2);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.logError("startCleanAnimation end");

                    img_clean.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishWithResult(8000, null);
                        }
                    }, 600);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            img_clean2.startAnimation(animation);
        }
    }

    /**
     * Stores the scan time under LAST_SCAN_DATE, stops the status blink and picks the circle's
     * final mode from hasMalware. After 700 ms the result layout fades in over 500 ms; the fade's
     * start chooses the clean or danger layout and its end calls playCleanAnimation, which closes
     * the screen only on the clean path.
     */
    private void showCompletedState() {
        String d = DateUtils.getCurrentTimestamp();

        PrefsUtils.putValue(mContext, "LAST_SCAN_DATE", d);


        if (tv_status.getAnimation() != null) {
            tv_status.getAnimation().cancel();
        }
        tv_telsarix.setVisibility(View.INVISIBLE);

        if (hasMalware()) {
            anim.setMode(CircleAnim.Mode.COMPLETED_DANGER);
        } else {
            anim.setMode(CircleAnim.Mode.COMPLETED_CLEAN);
        }

        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          Logger.logError("타는거닝1");
                                          final Animation animation = new AlphaAnimation(0, 1); // Change alpha from invisible to fully visible
                                          animation.setDuration(500);
                                          animation.setAnimationListener(new Animation.AnimationListener() {
                                              @Override
                                              public void onAnimationStart(Animation animation) {
                                                  Logger.logError("타는거닝2");
                                                  if (hasMalware()) {
                                                      layout_clean.setVisibility(View.GONE);
                                                      layout_danger.setVisibility(View.VISIBLE);
                                                      Logger.logError("타는거닝3a");
                                                  } else {
                                                      layout_clean.setVisibility(View.VISIBLE);
                                                      layout_danger.setVisibility(View.GONE);
                                                      Logger.logError("타는거닝3b");
                                                  }
                                              }

                                              @Override
                                              public void onAnimationEnd(Animation animation) {
                                                  playCleanAnimation();
                                              }

                                              @Override
                                              public void onAnimationRepeat(Animation animation) {

                                              }
                                          });
                                          layout_result_anti_virus.setVisibility(View.VISIBLE);
                                          layout_result_anti_virus.startAnimation(animation);
                                      }
                                  }, 700

        );

    }

    /**
     * Called from scan progress, onComplete and every timer tick; it both renders the percentage
     * and is the only place the completed state is entered.
     */
    private void updateProgress() {

        // Icon progress is the share of launcher icons already shown. For example, 9 of 20 icons
        // gives 100 * 9 / 20 = 45. Multiplying before dividing keeps integer precision. Without
        // launcher icons the engine's progress alone counts.
        int iconProgress = arrIcon.isEmpty() ? 100 : 100 * nIconIndex / (arrIcon.size());


        Logger.logError("ㅁㅁㅁㅁ iconProgress: " + iconProgress);
        if (mRealProgress < iconProgress) { // 진행률이 더 높을 때 진행률에 대한 % 표기가 잘못되는 부분 수정(Ex. 진행률 20% 아이콘 중 9개, %: 45 -> 20으로 표시)
            iconProgress = mRealProgress;
        }

        // The text changes only on values divisible by 4 or 5, or at 100 or more: 44 and 45 update
        // it, 43 leaves the old text. The icon changes only on multiples of 5 while an icon
        // remains, so at 45 the icon at nIconIndex is shown.
        if (iconProgress % 4 == 0 || iconProgress % 5 == 0 || iconProgress >= 100) {
            if (nIconIndex < arrIcon.size() && iconProgress % 5 == 0) {

                icon_app.setImageDrawable(this.arrIcon.get(nIconIndex));


            }

            tv_progress.setText(iconProgress + "%");

        }

        // Requires the capped value at 100, meaning the engine reported 100 and all icons were
        // shown, plus mScanDone. mCompletedShown makes this run once even though onComplete and
        // the last timer tick can both reach it.
        if (iconProgress >= 100 && mScanDone && !mCompletedShown) {
            mCompletedShown = true;
            icon_app.setVisibility(View.GONE);
            anim.setVisibility(View.GONE);
            showCompletedState();
        }

    }

    /**
     * Opens the system uninstall prompt for the package; the outcome arrives later as a
     * PACKAGE_REMOVED broadcast to PackageEventReceiver, not here. The flag is kept so that
     * broadcast knows whether to continue with the next detection.
     */
    public void uninstallPackage(String packageName, boolean clickedDeleteAll) {
        mClickedDeleteAll = clickedDeleteAll;
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        mContext.startActivity(intent);
    }

    /**
     * Does not call super, so the back key never closes the activity directly; showExitDialog
     * decides.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        View v = View.inflate(this, R.layout.activity_anlab_vaccine, null);
        setContentView(v);
        init(this, true, false);
        TypefaceUtil.applyToChildren((ViewGroup) v, TypefaceUtil.FontType.CONTENTS, 14, View.class);
        // Assigned before the worker thread below reads it for the package manager.
        mContext = this;


        initViews();

        // Queries launcher activities off the UI thread and loads one icon per activity; startScan
        // is posted back only after arrIcon is complete, which lets the progress code read the
        // list without a null check.
        new Thread(new Runnable() {
            public void run() {
                final PackageManager pm = mContext.getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
                arrIcon = new ArrayList<>();
                ArrayList<String> packagesList = new ArrayList<>();
                for (ResolveInfo packageInfo : activities) {
                    arrIcon.add(packageInfo.activityInfo.loadIcon(pm));
                    packagesList.add(packageInfo.activityInfo.packageName);
                }
                Logger.logError("arr size: " + arrIcon.size());
                Logger.logError("MIN_TIME : " + MIN_TIME);
                Logger.logError("계산 : " + arrIcon.size() * 1000);
                Logger.logError("계산 : " + arrIcon.size() * 1000 / MIN_TIME);
                runOnUiThread(new Runnable() {
                    public void run() {
                        startScan();
                    }
                });
            }
        }).start();


    }

    /**
     * The receiver is registered only if showScanResult found detections; unregistering one that
     * never was throws IllegalArgumentException, which is caught. Nulling the field keeps a
     * repeated call from unregistering again.
     */
    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        try {
            if (mPackageEventReceiver != null) {
                mContext.unregisterReceiver(mPackageEventReceiver);
                mPackageEventReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * Keeps the detection list in step with uninstalls. ADDED is only logged; on REMOVED the first
     * entry with that package name leaves both the adapter and mMalwareInfoArr.
     */
    public class PackageEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For a package: URI the scheme-specific part is the bare package name, which is
            // compared with each detection's getPkgName.
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Logger.logError("[devuser] Package ADDED : " + packageName);
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Logger.logError("[devuser] Package REMOVED : " + packageName);
                MalwareInfo copyInfo = null;

                for (MalwareInfo info : mMalwareInfoArr) {
                    if (info.getPkgName().equals(packageName)) {
                        Logger.logError("info.getPkgName(): " + info.getPkgName());
                        copyInfo = info;
                        mAdapter.remove(info, true);
                        break;
                    }

                }

                mMalwareInfoArr.remove(copyInfo);
                Logger.logError("mMalwareInfoArr sizeL: " + mMalwareInfoArr.size());

                // When the last detection is gone the screen switches to the clean result and
                // playCleanAnimation closes it; otherwise a pending delete-all continues with the
                // new first entry, so three detections give three prompts in sequence.
                if (mMalwareInfoArr.size() < 1) {
                    layout_anti_virus.setVisibility(View.GONE);
                    layout_result_anti_virus.setVisibility(View.VISIBLE);
                    layout_danger.setVisibility(View.GONE);
                    layout_clean.setVisibility(View.VISIBLE);
                    playCleanAnimation();
                } else if (mClickedDeleteAll) {
                    uninstallPackage(mMalwareInfoArr.get(0).getPkgName(), mClickedDeleteAll);
                }
                // With one detection left delete-all is hidden, matching the two-or-more rule in
                // showScanResult.
                if (mMalwareInfoArr.size() == 1) {
                    btn_delete_all.setVisibility(View.GONE);
                }
            }
        }
    }
}
