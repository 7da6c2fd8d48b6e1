/*
 * Shows live battery level, health, temperature, voltage and an estimated remaining time, and lets
 * the user toggle brightness, Wi-Fi, screen timeout, ringer and sync or apply one of four preset
 * modes. Battery data arrives through an ACTION_BATTERY_CHANGED receiver. Settings flow from
 * refreshSettings through SettingsReader into updateSettingValues, which stores them in
 * preferences and passes a five-entry status array to applyBatteryModes to work out the matching
 * mode. Both write paths, toggleSetting and applyBatteryMode, end in refreshSettings, so the
 * screen re-reads what took effect. Writes first pass checkPermissions, and onActivityResult
 * retries the pending choice after a permission screen.
 */
package net.welrato.cjroic.battery;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.custom.PermissionListView.PermissionType;
import net.welrato.cjroic.fragment.battery.activity.Activity_App_List;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.battery.model.AppCounts;
import net.welrato.cjroic.battery.model.RunningAppInfo;
import net.welrato.cjroic.battery.task.AppScanListener;
import net.welrato.cjroic.battery.task.AppScanTask;
import net.welrato.cjroic.util.DateUtils;

/**
 * None of the annotated view fields are assigned in this class; they are used only after
 * onCreateView has passed this fragment and its inflated layout to CustomAnnontation, so the other
 * methods must not run before that.
 */
public class BatteryFragment<T> extends BaseFragment {

    /**
     * Shared instance handed out by getInstance; onDestroyView clears it only while it still
     * points at the fragment being destroyed.
     */
    private static BatteryFragment<?> mFragment;
    /**
     * Help toast shown while a system permission screen is open; clearToast cancels it when the
     * permission result comes back.
     */
    public Toast mToast;
    /**
     * Battery detail labels filled by the battery receiver in this order: health text,
     * temperature, voltage, capacity.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.tv_battery_status_1, R.id.tv_battery_status_2
            , R.id.tv_battery_status_3, R.id.tv_battery_status_4})
    private View[] mTvStatus;
    /**
     * Four mode buttons; index i applies mode i + 1 (1 saving, 2 charging, 3 sleep, 4 user), and
     * buttonId 1 to 4 in a local broadcast clicks them remotely.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.btn_mode1, R.id.btn_mode2
            , R.id.btn_mode3, R.id.btn_mode4})
    private View[] mBtnMode;
    /**
     * Setting indicators by index: 0 brightness image, 1 Wi-Fi, 2 screen timeout text, 3 ringer, 4
     * sync; updateSettingValues draws them and toggleSetting uses the same index order.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.btn_bset1, R.id.btn_bset2
            , R.id.btn_bset3, R.id.btn_bset4, R.id.btn_bset5})
    private View[] mBtnSet;
    /**
     * Tappable frames around the five settings; initViews wires frame i to selectSetting(i), and
     * buttonId 21 to 25 clicks them remotely.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.btn_frame1, R.id.btn_frame2
            , R.id.btn_frame3, R.id.btn_frame4, R.id.btn_frame5})
    private View[] mBtnFrameSet;
    /**
     * Setting labels; index 3 holds the ringer name that toggleSetting reads back to learn the
     * current ringer state.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.tv_bset1, R.id.tv_bset2
            , R.id.tv_bset3, R.id.tv_bset4, R.id.tv_bset5}, textsize = 12)
    private View[] mTvSet;
    /**
     * Summary labels of the detected mode, in the order brightness, timeout, sync, Wi-Fi, sound.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.tv_user_set_1, R.id.tv_user_set_2
            , R.id.tv_user_set_3, R.id.tv_user_set_4, R.id.tv_user_set_5})
    private View[] mTvUserSet;
    /**
     * Mode icons in mBtnMode order, redrawn by applyBatteryModes on each settings refresh.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.icon_mode1, R.id.icon_mode2
            , R.id.icon_mode3, R.id.icon_mode4})
    private View[] mModeIcon;
    /**
     * One row per mode in mBtnMode order; column 0 is drawn on every mode icon and column 1 only
     * on the mode applyBatteryModes detects.
     */
    private int[][] arrModeIcon = {
            {R.drawable.btn_saving_d, R.drawable.btn_saving_n}
            , {R.drawable.btn_charging_d, R.drawable.btn_charging_n}
            , {R.drawable.btn_night_d, R.drawable.btn_night_n}
            , {R.drawable.btn_custom_d, R.drawable.btn_custom_n}
    };
    /**
     * Fixed summary texts for modes 1 to 3 in mTvUserSet order (brightness, timeout, sync, Wi-Fi,
     * sound); mode 4 shows the live status array instead, so only rows 0 to 2 are ever read.
     */
    private String[][] arrStatus = {
            {"25%", "15초", "off", "off", "무음"}
            , {"자동", "15초", "off", "상태 유지", "상태 유지"}
            , {"0%", "상태 유지", "상태 유지", "상태 유지", "무음"}
    };
    @CustomAnnontationInterface.FindView
    private ImageView img_mode1;
    @CustomAnnontationInterface.FindView
    private View iv_battery_overay, iv_battery_charging_back;
    @CustomAnnontationInterface.FindView
    private ImageView iv_charging_icon;
    @CustomAnnontationInterface.FindView
    private TextView tv_bettery1, tv_bettery2, tv_battery_per_1, tv_battery_per_2, tv_mode_title, tv_mode_desc;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_mode, layout_mode_detail, layout_apps;
    @CustomAnnontationInterface.FindView
    private LinearLayout wifi_text_layout;
    @CustomAnnontationInterface.FindView
    private TextView layout_app_count_tv_1;
    @CustomAnnontationInterface.FindView
    private TextView tv_app_list_title, tv_app_list_desc;
    @CustomAnnontationInterface.FindView
    private TextView tv_user_set_1, tv_user_set_2, tv_user_set_3, tv_user_set_4, tv_user_set_5;
    /**
     * Passed unchanged to setSubtitle and setTitle2 in setUserVisibleHint.
     */
    private String samMenu = "250";
    /**
     * Local broadcast handler registered in onCreateView for MSG_RS_SVC_BATTERYSET_SYN. It turns
     * the buttonId extra into a click, so a remote request runs the same listener as a tap: 1 to 4
     * press mode buttons, 21 to 25 press setting frames, 41 opens the app list. A missing extra
     * reads as 0 and falls to default, doing nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int id = intent.getIntExtra("buttonId", 0);
            switch (id) {
                case 1:
                    mBtnMode[0].performClick();
                    break;
                case 2:
                    mBtnMode[1].performClick();
                    break;
                case 3:
                    mBtnMode[2].performClick();
                    break;
                case 4:
                    mBtnMode[3].performClick();
                    break;
                case 21:
                    mBtnFrameSet[0].performClick();
                    break;
                case 22:
                    mBtnFrameSet[1].performClick();
                    break;
                case 23:
                    mBtnFrameSet[2].performClick();
                    break;
                case 24:
                    mBtnFrameSet[3].performClick();
                    break;
                case 25:
                    mBtnFrameSet[4].performClick();
                    break;
                case 41:
                    layout_apps.performClick();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Number of apps found by the last finished scan; calcRemainingTime adds or subtracts 36 per
     * app.
     */
    int appCount;
    /**
     * Created and registered in initViews, unregistered and set back to null in onDestroyView;
     * null means no receiver is registered.
     */
    private BroadcastReceiver mBatteryBroadcastReceiver;
    /**
     * Set in onCreateView and cleared by the first startAppScan; while set, onReady runs initViews
     * and a pre-Nougat scan shows the loading dialog.
     */
    private boolean mIsFirst = false;
    /**
     * True while a pre-Nougat app scan runs; it blocks opening the app list and stops onResume
     * from starting another scan.
     */
    private boolean mIsRunning = false;
    /**
     * Apps reported by the scan; a new list is made for each scan and handed to the app list
     * screen.
     */
    private ArrayList<RunningAppInfo> mArrayBattery;
    private AppScanTask mAppsTask;
    /**
     * Total app count taken from AppCounts.APPS when a scan finishes.
     */
    int appsTotal;

    /**
     * Returns true only when the shared fragment exists and its layout view has a context; a null
     * fragment or layout view throws inside the try, and any exception yields false.
     */
    public static boolean isFragmentAttached() {
        try {
            if (mFragment.getLayoutView().getContext() != null) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Does nothing when no toast is held, so every permission result can call it.
     */
    private void clearToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Works out which preset the current device settings match, using the values
     * updateSettingValues has just stored under BATTERY_MODE_VALUE0 to 5, then highlights that
     * mode and fills the summary labels. Mode 4 (user) is the fallback when no preset fits, and
     * then the current values are copied to BATTERY_MODE_USER_VALUE0 to 5, which
     * applyBatteryMode(4) later restores.
     */
    private void applyBatteryModes(final String[] arrayStatus) {
        int i_opera = Build.VERSION.SDK_INT;
        int scrBright = 0;
        int scrBrightMode = 0;
        int wifi = 0;
        int scrTimeout = 0;
        int sound = 0;
        int sync = 0;
        // scrBright is the 0 to 4 step (brightness + 1) / 64 stored by updateSettingValues, not
        // the raw 0 to 255 value.
        scrBright = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE0");
        scrBrightMode = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE1");
        wifi = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE2");
        scrTimeout = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE3");
        sound = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE4");
        sync = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_VALUE5");

        Logger.logError("scrBright: " + scrBright);
        Logger.logError("scrBrightMode: " + scrBrightMode);
        Logger.logError("wifi: " + wifi);
        Logger.logError("scrTimeout: " + scrTimeout);
        Logger.logError("sound: " + sound);
        Logger.logError("sync: " + sync);

        // 기본값: 사용자 설정 모드
        int BATTERY_MODE = 4;
        // Automatic brightness with a timeout of at most 15000 and sync off matches charging (2).
        // Otherwise, with manual brightness and ringer value 0, step 0 means sleep (3), and step 1
        // or more with that short timeout and sync off means saving (1), except that up to API 26
        // Wi-Fi must also be off. Example: manual, step 1, timeout 15000, sync 0, sound 0, Wi-Fi 1
        // on API 26 gives 4.
        if (scrBrightMode == 1 && scrTimeout <= 15000 && sync != 1) {
            // 충전 모드
            BATTERY_MODE = 2;
        } else if (scrBrightMode != 1 && sound == 0) {
            if (scrBright < 1) {
                // 수면 모드
                BATTERY_MODE = 3;
            } else if (scrTimeout <= 15000 && sync != 1) {
                // 절전 모드
                if (i_opera > 26 || wifi == 0) {
                    BATTERY_MODE = 1;
                } else {
                    BATTERY_MODE = 4;
                }
            }
        }


        // Every mode icon is reset to column 0 before the detected mode gets column 1, so only one
        // mode looks selected; API 21 and above use the two-argument getDrawable with a null
        // theme.
        for (int i = 0; i < mBtnMode.length; i++) {
            if (i_opera >= 21) {
                Drawable dr = getResources().getDrawable(arrModeIcon[i][0]
                        , null);
                ((ImageView) mModeIcon[i]).setImageDrawable(dr);
            } else {
                Drawable dr = getResources().getDrawable(
                        arrModeIcon[i][0]);
                ((ImageView) mModeIcon[i]).setImageDrawable(dr);
            }
        }

        if (i_opera >= 21) {
            Drawable dr = getResources().getDrawable(arrModeIcon[BATTERY_MODE - 1][1]
                    , null);
            ((ImageView) mModeIcon[BATTERY_MODE - 1]).setImageDrawable(dr);
        } else {
            Drawable dr = getResources().getDrawable(
                    arrModeIcon[BATTERY_MODE - 1][1]);
            ((ImageView) mModeIcon[BATTERY_MODE - 1]).setImageDrawable(dr);
        }

        // Title and description follow the detected mode; only the default branch, mode 4, sets
        // usercustom.
        int title = R.string.battery_mode_title4;
        int desc = R.string.battery_mode_desc4;
        boolean usercustom = false;
        Logger.logError("BATTERY_MODE: " + (BATTERY_MODE));
        switch (BATTERY_MODE) {
            case 1:
                title = R.string.battery_mode_title1;
                desc = R.string.battery_mode_desc1;
                break;
            case 2:
                title = R.string.battery_mode_title2;
                desc = R.string.battery_mode_desc2;
                break;
            case 3:
                title = R.string.battery_mode_title3;
                desc = R.string.battery_mode_desc3;
                break;
            default:
                title = R.string.battery_mode_title4;
                desc = R.string.battery_mode_desc4;
                usercustom = true;
                break;
        }

        //설정
        img_mode1.setImageResource(modeIconsOff[BATTERY_MODE - 1]);
        tv_mode_title.setText(title);
        tv_mode_desc.setText(desc);

        // Presets show their fixed arrStatus row, while user mode shows the live status array
        // filled by updateSettingValues.
        if (!usercustom) {
            for (int j = 0; j < mTvUserSet.length; j++) {
                ((TextView) mTvUserSet[j]).setText(arrStatus[BATTERY_MODE - 1][j]);
            }
        } else {
            for (int j = 0; j < mTvUserSet.length; j++) {
                ((TextView) mTvUserSet[j]).setText(arrayStatus[j]);
            }

            // This snapshot is rewritten each time mode 4 is detected, so applyBatteryMode(4)
            // restores the last configuration that matched no preset.
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE0", scrBright);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE1", scrBrightMode);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE2", wifi);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE3", scrTimeout);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE4", sound);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_USER_VALUE5", sync);
        }
    }

    /**
     * Reads the current system settings through SettingsReader and forwards them to
     * updateSettingValues with a fresh five-slot array, which updateSettingValues fills and then
     * passes to applyBatteryModes.
     */
    private void refreshSettings() {
        Logger.logError("checkSettings:::");
        final String[] arrayStatus = new String[5];
        SettingsReader.readSettings(getParentActivity(), getParentActivity().getContentResolver(), (brightValue, brightMode, wifiValue, screenTimeoutValue, dataValue, soundValue, syncValue) -> updateSettingValues(arrayStatus, brightValue, brightMode, wifiValue, screenTimeoutValue, dataValue, soundValue, syncValue));
    }

    /**
     * One-time setup run from onReady while mIsFirst is set: hides the Wi-Fi text above API 26,
     * builds and registers the battery receiver, applies text sizes and wires the setting, mode
     * and app-list click listeners.
     */
    private void initViews() {
        int i_opera = Build.VERSION.SDK_INT;
        if (26 < i_opera) {
            wifi_text_layout.setVisibility(View.GONE);
        }

        // Updates the battery panel from each battery broadcast and caches level and status in
        // batteryLevel and batteryStatus, which updateSettingValues uses for its own time
        // estimate.
        mBatteryBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public IBinder peekService(Context myContext, Intent service) {
                return super.peekService(myContext, service);
            }

            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                Logger.logError("action " + action);

                // ACTION_BATTERY_LOW is registered too, but only ACTION_BATTERY_CHANGED is handled
                // here, so any other action changes nothing.
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Returns when the views are not bound, since every step below writes to them.
                    if (tv_bettery1 == null)
                        return;

                    int level = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int voltage = intent.getIntExtra(
                            BatteryManager.EXTRA_VOLTAGE, -1);
                    int temperature = intent.getIntExtra(
                            BatteryManager.EXTRA_TEMPERATURE, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS
                            , -1);
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH
                            , BatteryManager.BATTERY_HEALTH_UNKNOWN);

                    // Example: level 45 on scale 100 gives 45.0, which draws a green bar at 0.45
                    // of its width and the text 45.
                    float batteryPct = level / (float) scale * 100;
                    batteryLevel = batteryPct;
                    batteryStatus = status;

                    boolean isCharging = false;
                    // Charging swaps the background, shows the charging icon and uses the main
                    // text color for the percentage; otherwise the lighter sub color is used.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        isCharging = true;
                        iv_battery_charging_back.setBackgroundResource(R.drawable.shape_round_battery_charging_back);
                        iv_charging_icon.setVisibility(View.VISIBLE);
                        tv_battery_per_1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_main, null));
                        tv_battery_per_2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_main, null));
                    } else {
                        iv_charging_icon.setVisibility(View.GONE);
                        iv_battery_charging_back.setBackgroundResource(R.drawable.shape_round_battery_normal_back);
                        tv_battery_per_1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_light_sub, null));
                        tv_battery_per_2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_light_sub, null));
                    }

                    // 100 and above uses the full green shape, 20 up to under 100 the normal
                    // green, and below 20 red.
                    if (batteryPct >= 100) {
                        iv_battery_overay.setBackgroundResource(R.drawable.shape_round_battery_full_green);
                    } else {
                        if (batteryPct >= 20) {
                            iv_battery_overay.setBackgroundResource(R.drawable.shape_round_battery_normal_green);
                        } else {
                            iv_battery_overay.setBackgroundResource(R.drawable.shape_round_battery_normal_red);
                        }
                    }

                    // With the pivot at the left edge, setScaleX shrinks the overlay toward the
                    // left, so its width matches the percentage.
                    iv_battery_overay.setPivotX(0);
                    iv_battery_overay.setScaleX(batteryPct * 0.01f);

                    tv_battery_per_1.setText("" + (int) batteryPct);

                    // The time text stays main_blue except while charging below 100 percent, when
                    // it turns main_red.
                    int main_blue = R.color.main_blue;
                    // While charging the estimate is the time to full, and at 100 percent the text
                    // reads charge complete; when not charging it is the expected usage time.
                    if (isCharging) {
                        if (batteryPct < 100) {
                            main_blue = R.color.main_red;
                            tv_bettery2.setText("남은 충전 시간");
                            tv_bettery1.setText(calcRemainingTime(true, batteryPct));
                        } else {
                            tv_bettery2.setText("남은 충전 시간");
                            tv_bettery1.setText("충전완료");
                        }
                    } else {
                        tv_bettery2.setText("사용 예상 시간");
                        tv_bettery1.setText(calcRemainingTime(false, batteryPct));
                    }
                    tv_bettery1.setTextColor(ResourcesCompat.getColor(getResources(), main_blue, null));

                    // Any health constant not listed below keeps the unknown text.
                    String healthString = "알수없음";
                    if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
                        healthString = "좋음";
                    } else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        healthString = "과열";
                    } else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
                        healthString = "상태이상";
                    } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                        healthString = "과전압";
                    } else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                        healthString = "알수없는 오류";
                    } else if (health == BatteryManager.BATTERY_HEALTH_COLD) {
                        healthString = "차가움";
                    }

                    ((TextView) mTvStatus[0]).setText(healthString);

                    // Integer division drops the fraction, so 315 shows as 31℃.
                    int temp = temperature / 10; // temperature is reported in tenths of a degree
                    ((TextView) mTvStatus[1]).setText(temp + "℃");
                    // Voltage arrives in millivolts, so 4200 becomes 4.2V; a missing or
                    // non-positive value shows 0.0V.
                    float v = 0f;
                    if (voltage > 0) {
                        v = voltage / 1000f;
                    }
                    ((TextView) mTvStatus[2]).setText(v + "V");
                    ((TextView) mTvStatus[3]).setText((int) getBatteryCapacity() + "mAh");
                }

            }
        };

        // Fixed text sizes for the headline and list texts; the mode detail children get the
        // content font at size 11.
        TypefaceUtil.setTextSize2(tv_bettery1, 27);
        TypefaceUtil.setTextSize2(tv_battery_per_1, 20);
        TypefaceUtil.setTextSize2(tv_battery_per_2, 12);
        TypefaceUtil.setTextSize2(tv_app_list_title, 15);
        TypefaceUtil.setTextSize2(layout_app_count_tv_1, 15);
        TypefaceUtil.setTextSize2(tv_mode_title, 15);
        TypefaceUtil.setTextSize2(tv_mode_desc, 11);
        TypefaceUtil.setTextSize2(tv_app_list_desc, 11);

        TypefaceUtil.applyToChildren(layout_mode_detail, TypefaceUtil.FontType.CONTENTS, 11, TextView.class);

        // Registering for the sticky ACTION_BATTERY_CHANGED delivers the last battery state at
        // once, so the panel fills without waiting for a change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        getParentActivity().registerReceiver(mBatteryBroadcastReceiver, filter);

        // mBtnSet and mBtnFrameSet both hold five views, so one loop wires frame i to
        // selectSetting(i) through onSettingClicked and sizes the matching indicator.
        for (int i = 0; i < mBtnSet.length; i++) {
            final int index = i;
            mBtnFrameSet[i].setOnClickListener(v -> onSettingClicked(index, v));

            TypefaceUtil.setTextSize2(mBtnSet[i], 16);
        }

        for (int i = 0; i < mBtnMode.length; i++) {
            final int index = i;
            final View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedBatteryMode is set before the permission check, so if a permission
                    // screen opens, the 10002 result in onActivityResult applies this same mode
                    // afterwards.
                    selectedBatteryMode = index + 1;
                    if (!checkPermissions())
                        return;

                    applyBatteryMode((index + 1));
                }
            };
            mBtnMode[i].setOnClickListener(buttonListener);
        }

        layout_apps.setOnClickListener(v -> onAppsClicked(v));
    }

    /**
     * Callback target of refreshSettings. It turns each raw setting into an indicator image or
     * text, stores the value under BATTERY_MODE_VALUE0 to 5 for applyBatteryModes, sets the
     * penalties used by calcRemainingTime, and fills arrayStatus in the order brightness, timeout,
     * sync, Wi-Fi, sound.
     */
    private void updateSettingValues(String[] arrayStatus, int brightValue, int brightMode
            , int wifiValue, int screenTimeoutValue, int dataValue
            , int soundValue, int syncValue) {
        int brightImg[] = new int[]{R.drawable.img_status_light_0
                , R.drawable.img_status_light_1, R.drawable.img_status_light_2
                , R.drawable.img_status_light_3, R.drawable.img_status_light_4};
        // Buckets the 0 to 255 brightness into five steps that index brightImg and show as step *
        // 25 percent: 127 gives 128 / 64 = 2 and 50%, 255 gives 4 and 100%.
        int power = (brightValue + 1) / 64;
        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE0", power);
        if (brightMode == 1) {
            ((ImageView) mBtnSet[0]).setImageResource(R.drawable.img_status_light_a);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE1", 1);
            arrayStatus[0] = "자동";
        } else {
            ((ImageView) mBtnSet[0]).setImageResource(brightImg[power]);
            PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE1", 0);
            arrayStatus[0] = (power * 25) + "%";
        }
        // A negative timeout is stored as 0, but the label is formatted from the raw value.
        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE3", screenTimeoutValue > 0 ? screenTimeoutValue : 0);
        String tempTime = DateUtils.formatMillisDuration(screenTimeoutValue);
        ((TextView) mBtnSet[2]).setText(tempTime);
        arrayStatus[1] = tempTime;

        // Sync on adds a penalty of 4, Wi-Fi on 10, vibrate 8 and any other non-silent ringer
        // value 3; off and silent add 0.
        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE5", syncValue);
        if (syncValue == 1) {
            mBtnSet[4].setBackgroundResource(R.drawable.img_status_refresh_on);
            refreshPenalty = 4;
            arrayStatus[2] = "ON";
        } else {
            refreshPenalty = 0;
            mBtnSet[4].setBackgroundResource(R.drawable.img_status_refresh_off);
            arrayStatus[2] = "OFF";
        }

        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE2", wifiValue);
        if (wifiValue == 0) {
            wifiPenalty = 0;
            mBtnSet[1].setBackgroundResource(R.drawable.img_status_wifi_off);
            arrayStatus[3] = "OFF";
        } else {
            wifiPenalty = 10;
            mBtnSet[1].setBackgroundResource(R.drawable.img_status_wifi_on);
            arrayStatus[3] = "ON";
        }

        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE_VALUE4", soundValue);
        if (soundValue == 0) {
            soundPenalty = 0;
            mBtnSet[3].setBackgroundResource(R.drawable.img_status_bell_off);
            arrayStatus[4] = "무음";
        } else {
            if (soundValue == 1) {
                soundPenalty = 8;
                mBtnSet[3].setBackgroundResource(R.drawable.img_status_bell_wave);
                arrayStatus[4] = "진동";
            } else {
                mBtnSet[3].setBackgroundResource(R.drawable.img_status_bell_on);
                soundPenalty = 3;
                arrayStatus[4] = "소리";
            }
        }
        ((TextView) mTvSet[3]).setText(SettingsReader.SOUND_NAME[soundValue]);

        // Recomputes the remaining time with the new penalties, but only once a battery broadcast
        // has set batteryLevel above 0.
        if (batteryLevel > 0) {
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                tv_bettery1.setText(calcRemainingTime(true, batteryLevel));
            else
                tv_bettery1.setText(calcRemainingTime(false, batteryLevel));
        }

        // Runs last, after all BATTERY_MODE_VALUE keys are written, because applyBatteryModes
        // reads them back from preferences.
        applyBatteryModes(arrayStatus);
    }

    /**
     * Frame tap handler; it passes only the index on to selectSetting.
     */
    private void onSettingClicked(int index, View v) {
        selectSetting(index);
    }

    /**
     * Request 10002 comes back to onActivityResult, which re-checks permissions and retries
     * the chosen setting or mode.
     */
    private void openWriteSettings(DialogInterface dialog, int which) {
        // Below API 23 nothing happens, because the write-settings screen exists only from API 23
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String toast = "권한 허용을 위해 " + getResources().getString(R.string.app_name) + "를 활성화 시켜주세요.";
            mToast = CustomToast.makeHelpToast(getParentActivity(), toast);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getParentActivity().getPackageName()));
            // The package URI opens the screen for this app directly; the toast stays in mToast so
            // the 10002 result can cancel it.
            startActivityForResult(intent, 10002);
        }
    }

    /**
     * Opens either the system battery usage screen (Nougat and later) or this app's own list of
     * scanned apps.
     */
    private void onAppsClicked(View v) {
        //Android 7.0 Nougat (API level 24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            // resolveActivity checks that a battery usage screen exists; if none resolves, the tap
            // does nothing.
            if (getParentActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
        } else {
            // Before Nougat the list comes from this fragment's own scan, so it is refused with a
            // toast while the scan is still filling mArrayBattery.
            if (mIsRunning) {
                CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "불러오는 중입니다.\n잠시 후 다시 시도하세요.");
                return;
            }

            Intent i = new Intent(getParentActivity(), Activity_App_List.class);
            i.putExtra("data", mArrayBattery);
            // Request 1000 returns through onActivityResult, where result code 8000 refreshes the
            // settings and rescans.
            startActivityForResult(i, 1000);
        }
    }

    /**
     * 앱 목록 가져오기
     */
    private void startAppScan() {
        // From Nougat on there is no in-app scan: the card becomes a link to the system battery
        // usage screen and the count text is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layout_app_count_tv_1.setVisibility(View.GONE);
            tv_app_list_title.setText("배터리 사용기록 보기");
            tv_app_list_desc.setText("보이지 않게 소모되고 있는 배터리 사용 정보");
            // mIsFirst is cleared here too, so later onReady calls skip initViews.
            mIsFirst = false;
            return;
        }

        // mIsRunning is set before the isScanning check, so it also stays true when a scan is
        // already running.
        mIsRunning = true; //검색중 세팅

        if (mAppsTask != null && mAppsTask.isScanning()) {
            return;
        }

        // Only the first scan shows the loading dialog; it is hidden first and then shown, and
        // onScanFinished or onDestroyView hides it again.
        if (mIsFirst) {
            LoadingDialogUtils.showLoading(getParentActivity(), false);

            LoadingDialogUtils.showLoading(getParentActivity(), true);
        }
        // A new list for each scan, so apps from an earlier scan are not counted twice.
        mArrayBattery = new ArrayList<RunningAppInfo>();

        mAppsTask = new AppScanTask(getParentActivity(), new AppScanListener() {

            @Override
            public void onAppLoaded(RunningAppInfo item) {
                mArrayBattery.add(item);
                // The count text is updated on the UI thread as each app arrives.
                getParentActivity().runOnUiThread(() -> updateAppCountText());
            }

            @Override
            public void onScanFinished(AppCounts item) {
                appsTotal = item.APPS;
                mIsRunning = false;
                LoadingDialogUtils.showLoading(getParentActivity(), false);
                layout_app_count_tv_1.setText(mArrayBattery.size() + "개");
                // appCount feeds calcRemainingTime, so estimates change once a scan finishes.
                appCount = mArrayBattery.size();
            }

            private void updateAppCountText() {
                layout_app_count_tv_1.setText(mArrayBattery.size() + "개");
            }
        });

        // The thread pool executor runs this scan alongside other AsyncTasks instead of on the
        // serial default; executeOnExecutor exists from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            mAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mAppsTask.execute();
        }

        // Settings are read right after the scan starts, not after it finishes.
        mIsFirst = false;
        refreshSettings();
    }

    /**
     * Reuses the shared fragment while it is attached to this activity. The activity must be a
     * MainActivity, because of the cast.
     */
    public static BatteryFragment<?> getInstance(Activity activity, Bundle args) {
        // A new fragment is made when none exists, the old one is no longer attached, or it
        // belongs to another activity; the old static reference is simply replaced.
        if (mFragment != null && isFragmentAttached() && mFragment.getParentActivity() == activity) {
            return mFragment;
        }

        mFragment = new BatteryFragment<>();
        // The fragment index passed to attach is the ordinal of FragmentType.FRAGMENT_BATTERY.
        mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_BATTERY.ordinal());

        mFragment.setArguments(args);
        return mFragment;
    }

    /**
     * Returns true when the permissions needed to write settings are present; otherwise it opens a
     * prompt and returns false, and the retry happens later in onActivityResult. Write-settings
     * access is needed from API 23, notification-policy access from API 24, the latter for
     * changing the ringer mode.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Slot 0 gets the first missing permission and slot 1 the second, so a null slot 0
            // means nothing is missing.
            final PermissionListView.PermissionType[] permissions = new PermissionListView.PermissionType[2];

            boolean settingsPermission = Settings.System.canWrite(getParentActivity());

            if (!settingsPermission) {
                permissions[0] = PermissionType.ACTION_MANAGE_WRITE_SETTINGS;
            }

            NotificationManager notificationManager = (NotificationManager) getParentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            boolean notificationPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationPermission = notificationManager.isNotificationPolicyAccessGranted();

                if (!notificationPermission) {
                    if (permissions[0] == null) {
                        permissions[0] = PermissionType.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS;
                    } else {
                        permissions[1] = PermissionType.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS;
                    }
                }
            }

            if (permissions[0] != null) {

                // The dialog lists the missing permissions; its right button opens their system
                // screens and its left button only closes it.
                DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {

                    @Override
                    public void onViewDestroyed(Dialog dialog, String tag) {
                    }

                    @Override
                    public void onViewCreated(final Dialog dialog, String tag) {
                        dialog.setCanceledOnTouchOutside(false);

                        TextView tv = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                        Button btnCancel = (Button) dialog.findViewById(R.id.btn_left);
                        Button btnExit = (Button) dialog.findViewById(R.id.btn_right);

                        TypefaceUtil.applyFont(tv, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(btnCancel, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(btnExit, TypefaceUtil.FontType.CONTENTS, 14);

                        PermissionListView permissionView = new PermissionListView(getParentActivity(), false, permissions);
                        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        btnExit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Walks the slots from last to first, so with both missing the
                                // notification-policy screen (request 10001) is started before the
                                // write-settings screen (request 10002).
                                for (int i = permissions.length - 1; i > -1; i--) {
                                    if (permissions[i] != null) {
                                        Intent intent;
                                        switch (permissions[i]) {
                                            case ACTION_MANAGE_WRITE_SETTINGS:
                                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:" + getParentActivity().getPackageName()));
                                                startActivityForResult(intent, 10002);

                                                break;
                                            case ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                                                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                                startActivityForResult(intent, 10001);
                                                break;
                                        }
                                    }
                                }

                                dialog.cancel();
                            }
                        });

                        layout.addView(permissionView);
                    }
                });

                // Returns false at once; the dialog's buttons act later.
                return false;
            }
        }

//		기기 설정 변경(시스템) 권한 체크
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for write access again with an alert if it is missing; the positive button goes
            // through openWriteSettings, and the negative one does nothing.
            boolean canWrite = Settings.System.canWrite(getParentActivity());
            if (!canWrite) {
                AlertDialog alertDialog = new AlertDialog.Builder(getParentActivity()).create();
                alertDialog.setCancelable(false);
                String msg;
                // The message lists the notification permission only from API 24, where that
                // permission is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    msg = "※기능 이용을 위한 선택적 권한 허용이 필요합니다.\n\n1.시스템 설정 쓰기\n(배터리 관리 기능 제공)\n\n2.방해 금지 권한 허용\n(벨소리 ON/OFF 기능 제공)";
                else
                    msg = "※기능 이용을 위한 선택적 권한 허용이 필요합니다.\n\n1.시스템 설정 쓰기\n(배터리 관리 기능 제공)";
                alertDialog.setMessage(msg);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", (dialogInterface, i) -> {
                });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "동의 (권한 설정으로 이동)", (dialogInterface, i) -> openWriteSettings(dialogInterface, i));
                alertDialog.show();
                return false;
            }

            NotificationManager notificationManager = (NotificationManager) getParentActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification-policy access is requested directly with request 10001, and its help
            // toast replaces any older one.
            if (Build.VERSION.SDK_INT >= 24 && !notificationManager.isNotificationPolicyAccessGranted()) {

                clearToast();
                String toast = "권한 허용을 위해 스마트 안심케어 플러스를 활성화 시켜주세요.";
                mToast = CustomToast.makeHelpToast(getParentActivity(), toast);
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent, 10001);
                return false;

            }
        }

        return true;
    }

    /**
     * Reads the battery.capacity average power from the internal PowerProfile class by reflection
     * and returns it in mAh; a failure in lookup, construction, invocation or the cast returns 0.
     */
    public double getBatteryCapacity() { // mAh
        Object mPowerProfile_ = null;

        double batteryCapacity = 0;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            Class<?> powerProfileClass = Class.forName(POWER_PROFILE_CLASS);
            mPowerProfile_ = powerProfileClass.getConstructor(Context.class)
                    .newInstance(getParentActivity());

            // The invoked method's Object result is unboxed by the cast to double.
            batteryCapacity = (double) powerProfileClass.getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile_, "battery.capacity");

        } catch (Exception e) {
        }

        return batteryCapacity;
    }

    /**
     * Writes the system settings for one mode (1 saving, 2 charging, 3 sleep, 4 user), then
     * re-reads them through refreshSettings. Brightness is set twice: on this window's attributes
     * as a 0 to 1 fraction, so the change shows at once, and in system settings on the 0 to 255
     * scale. A value other than 1 to 4 changes nothing but still refreshes.
     */
    public void applyBatteryMode(int type) {
        int i_opera = Build.VERSION.SDK_INT;

        WifiManager wifi;
        wifi = (WifiManager) getParentActivity().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        AudioManager aManager = (AudioManager) getParentActivity().getSystemService(
                getParentActivity().AUDIO_SERVICE);

        Window window = getParentActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        switch (type) {
            case 1: // 절전 모드
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // 25 percent means 0.25 for the window and 255 * 25 / 100 = 63 for the system
                // setting.
                params.screenBrightness = 25 / 100f;
                window.setAttributes(params);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255 * 25 / 100);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SettingsReader.TIMEOUT_VALUE[0]);
                // Saving mode also turns off master sync, turns off Wi-Fi below API 29 and sets
                // the ringer to silent.
                ContentResolver.setMasterSyncAutomatically(false);

                // setWifiEnabled is called only below API 29, since Android 10 restricts apps from
                // toggling Wi-Fi this way.
                if (i_opera < 29) {
                    wifi.setWifiEnabled(false);
                }

                aManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                break;
            case 2: // 충전 모드
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                // Charging mode: automatic brightness starting at 50 percent (127 on the system
                // scale), the first TIMEOUT_VALUE entry and sync off; Wi-Fi and ringer are left as
                // they are.
                params.screenBrightness = 50 / 100f;
                window.setAttributes(params);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255 * 50 / 100);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SettingsReader.TIMEOUT_VALUE[0]);
                ContentResolver.setMasterSyncAutomatically(false);

                break;
            case 3: // 수면 모드
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Sleep mode sets brightness to zero and silences the ringer but leaves timeout,
                // sync and Wi-Fi untouched.
                params.screenBrightness = 0;
                window.setAttributes(params);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

                aManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case 4: // 사용자 설정 모드

                // bright is the 0 to 4 step stored by applyBatteryModes, used as an index into
                // SettingsReader.BRIGHT_VALUE to get a percent.
                int bright = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE0");
                int scrBright = SettingsReader.BRIGHT_VALUE[bright];

                // Automatic brightness keeps the 50 percent start; manual brightness uses the
                // percent for the stored step.
                int brightness = 50;
                int scrBrightMode = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE1");
                if (scrBrightMode == 1) {
                    Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    brightness = scrBright;
                }

                params.screenBrightness = brightness / 100f;
                window.setAttributes(params);
                // Percent to system scale: 75 gives 75 * 255 / 100 = 191.
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness * 255 / 100);

                int scrTimeout = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE3");
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, scrTimeout);

                int sync = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE5");
                ContentResolver.setMasterSyncAutomatically(sync == 1);

                int wifi1 = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE2");
                if (wifi1 == 0) {
                    if (i_opera < 29) {
                        wifi.setWifiEnabled(false);
                    }
                } else {
                    if (i_opera < 29) {
                        wifi.setWifiEnabled(true);
                    }
                }

                int sound = PrefsUtils.getInteger(getParentActivity(), "BATTERY_MODE_USER_VALUE4");
                // The stored sound value is passed as the ringer mode, where 0 is silent, 1
                // vibrate and 2 normal, the same numbering updateSettingValues uses for its
                // labels.
                aManager.setRingerMode(sound);
                break;
        }

        // Re-reading shows what the system accepted and lets applyBatteryModes detect the new
        // mode.
        refreshSettings();
    }

    /**
     * Moves one setting, by index in mBtnSet order, to its next state, writes BATTERY_MODE as 1 to
     * preferences and re-reads the settings; selectSetting calls it after checking permissions.
     */
    public void toggleSetting(int index) {
        TextView tv = (TextView) mTvSet[index];
        Logger.logError("인덱스 : " + index);
        switch (index) {
            case 0:    // 밝기
                ContentResolver cResolver = getParentActivity().getContentResolver();
                int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                int brightness1 = Settings.System.getInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // The current step advances to BRIGHT_VALUE[step + 1]; at step BRIGHT_VALUE.length
                // - 1 or higher it switches to automatic at 50, checked first, and otherwise an
                // automatic screen returns to manual at BRIGHT_VALUE[1]. Example: brightness 100
                // gives 101 / 64 = 1, so the next value is BRIGHT_VALUE[2] when the array has more
                // than two entries.
                int bright = (brightness + 1) / 64;
                if (bright >= SettingsReader.BRIGHT_VALUE.length - 1) {
                    bright = 50;
                    Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE
                            , Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    if (brightness1 == 1) {
                        Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        bright = SettingsReader.BRIGHT_VALUE[1];
                    } else {
                        Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        bright = SettingsReader.BRIGHT_VALUE[bright + 1];
                    }
                }
                Window window = getParentActivity().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // The window value makes the change visible at once; the system value uses the 0
                // to 255 scale.
                params.screenBrightness = bright / 100f;
                window.setAttributes(params);
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255 * bright / 100);
                break;
            case 1:    // 와이파이
                int i_opera = Build.VERSION.SDK_INT;
                if (i_opera < 29) {
                    WifiManager wifi = (WifiManager) getParentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Reads the WIFI_ON key and asks for the opposite state, so a stored 0 turns
                    // Wi-Fi on.
                    boolean turnOn = Settings.Secure.getInt(getParentActivity().getContentResolver(), Settings.Global.WIFI_ON, 0) == 0;
                    wifi.setWifiEnabled(turnOn);
                } else {
                    // From API 29 the system internet panel opens instead; its result for request
                    // 12336 goes to the result-code branch of onActivityResult.
                    startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 12336);
                }

                break;
            case 2:    // 화면 꺼짐
                // Steps to the next TIMEOUT_VALUE entry; the last entry is left out of the search,
                // so it, or any value not in the list, wraps to the first entry.
                int index1 = SettingsReader.TIMEOUT_VALUE[0];
                int value = Settings.System.getInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                for (int i = 0; i < (SettingsReader.TIMEOUT_VALUE.length - 1); i++) {
                    if (value == SettingsReader.TIMEOUT_VALUE[i]) {
                        index1 = SettingsReader.TIMEOUT_VALUE[i + 1];
                        break;
                    }
                }
                Settings.System.putInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, index1);
                break;
            case 3:    // 벨소리
                AudioManager aManager = (AudioManager) getParentActivity().getSystemService(getParentActivity().AUDIO_SERVICE);
                int index0 = 0;
                // The current ringer state comes from the label set to SOUND_NAME[soundValue]; the
                // index moves down by one, the first name wraps to the last, and text matching no
                // name leaves index0 at 0.
                String Curtemp = tv.getText().toString();
                if (Curtemp.equals(SettingsReader.SOUND_NAME[0])) {
                    index0 = SettingsReader.SOUND_NAME.length - 1;
                } else {
                    for (int i = SettingsReader.SOUND_NAME.length - 1; i >= 0; i--) {
                        if (Curtemp.equals(SettingsReader.SOUND_NAME[i])) {
                            index0 = i - 1;
                            break;
                        }
                    }
                }
                aManager.setRingerMode(index0);
                break;
            case 4:    // 동기화
                // Flips the system-wide automatic sync.
                ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
                break;
        }
        PrefsUtils.putValue(getParentActivity(), "BATTERY_MODE", 1);
        refreshSettings();
    }

    @Override
    public void onReady() {
        // initViews runs only while mIsFirst is set, and must come before startAppScan, which
        // clears the flag, so listeners and the battery receiver are set up once per created view.
        if (mIsFirst) {
            initViews();
        }

        // Below Nougat startAppScan also calls refreshSettings, so settings are read twice here.
        startAppScan();
        refreshSettings();
        Logger.logError("checkSettings:::ddd");
    }

    /**
     * Header icon per mode, indexed by mode - 1.
     */
    final int[] modeIconsOff = new int[]
            {
                    R.drawable.img_icon_savemode_off
                    , R.drawable.img_icon_chargemode_off
                    , R.drawable.img_icon_sleepmode_off
                    , R.drawable.img_icon_usermode_off
            };
    /**
     * Penalties set by updateSettingValues for sync, Wi-Fi and ringer; calcRemainingTime adds them
     * to the usage figure while discharging and subtracts them while charging.
     */
    int refreshPenalty = 0;
    int wifiPenalty = 0;
    int soundPenalty = 0;
    /**
     * Last level and status from the battery receiver; a level of 0 means no broadcast yet and
     * skips the estimate in updateSettingValues.
     */
    float batteryLevel = 0;
    int batteryStatus = 0;

    /**
     * The setting index and mode chosen last; onActivityResult retries the mode when
     * selectedBatteryMode is above 0, otherwise the setting.
     */
    int selectedMode = 0;
    int selectedBatteryMode = 0;

    /**
     * 10002 retries the setting or mode chosen before the permission screen. 10001 only clears the help
     * toast. Other requests refresh by result code, or rerun onReady.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logError("requestCode:: " + requestCode + ", resultCode:: " + resultCode);
        // A write-settings result rechecks permissions and, if they are now granted, repeats the
        // pending action; it refreshes whether or not the permission was given.
        if (10002 == requestCode) {
            clearToast();
            if (checkPermissions()) {
                if (selectedBatteryMode > 0) {
                    applyBatteryMode(selectedBatteryMode);
                } else {
                    selectSetting(selectedMode);
                }
            }
            refreshSettings();
            return;
        } else if (10001 == requestCode) {
            clearToast();
            return;
        }

        // Any other result code, including that of a cancelled screen, reruns onReady, which
        // rescans and refreshes.
        if (resultCode == 91000) {
            refreshSettings();
        } else if (resultCode == 8000) {
            refreshSettings();
            startAppScan();
        } else {
            onReady();
        }

        // super is reached only for requests other than 10001 and 10002, which return above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the setting and clears selectedBatteryMode, so a permission retry in
     * onActivityResult repeats this setting rather than an earlier mode.
     */
    private void selectSetting(int index) {
        selectedMode = index;
        selectedBatteryMode = 0;
        if (checkPermissions()) {
            toggleSetting(index);

            refreshSettings();
        }
    }


    /**
     * Usage starts at 100; while discharging (255 - brightness) / 10 is subtracted and the
     * penalties added, and charging reverses both signs and uses the missing percentage. Example,
     * discharging at brightness 128 with Wi-Fi 10 and ringer 3: 100 - 12 + 13 = 101; at 50 percent
     * and 3000 mAh, 50 * 3000 / 101 * 10 gives 14851, and ten scanned apps subtract 360, leaving
     * 14491 before formatting.
     */
    private String calcRemainingTime(boolean isCharging, float percentage) {
        // Brightness defaults to 30 when the setting is not found.
        int brightused = Settings.System.getInt(getParentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        int powerUsage = (100 - ((Math.max(Math.max(255 - brightused, 1)
                / 10, 0)) - soundPenalty - wifiPenalty - refreshPenalty));


        if (isCharging) {
            powerUsage = (100 + (Math.max(Math.max(255 - brightused, 1)
                    / 10, 0)) - soundPenalty - wifiPenalty - refreshPenalty);
            percentage = 100 - percentage;
        }

        // 0.006 * 60 * 100 gives 36 per app, added while charging and subtracted while
        // discharging.
        int appPower = (int) (appCount * 0.006f * 60f * 100f);
        double res = percentage * this.getBatteryCapacity() / powerUsage * 10;

        int remaining = (int) res;
        if (isCharging) {
            remaining += appPower;
        } else {
            remaining -= appPower;
        }

        // The whole number is passed as a string to DateUtils.formatSecondsDuration for display.
        return DateUtils.formatSecondsDuration("" + remaining);
    }

    /**
     * Inflates a fresh layout, binds the annotated views, marks the next onReady as the first and
     * starts listening for remote button requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_battery);

        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        // mIsFirst makes the next onReady run initViews against these newly bound views.
        mIsFirst = true;
        LocalBroadcastManager.getInstance(getParentActivity()).registerReceiver(mMessageReceiver, new IntentFilter("MSG_RS_SVC_BATTERYSET_SYN"));

        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared, when it is still this fragment, so the next getInstance builds a new fragment.
        if (mFragment == this) {
            mFragment = null;
        }

        // The loading dialog is hidden and the scan cancelled, so neither outlives the view.
        if (mAppsTask != null) {
            LoadingDialogUtils.showLoading(getParentActivity(), false);
            mAppsTask.cancel(true);
            mAppsTask = null;
        }

        // The null check covers a view destroyed before onReady ran initViews.
        if (mBatteryBroadcastReceiver != null) {
            getParentActivity().unregisterReceiver(mBatteryBroadcastReceiver);
            mBatteryBroadcastReceiver = null;
        }

        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getParentActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIndex2() != getActivityIndex()) {
            return;
        }

        // After the first onReady, each resume starts a new scan unless one is still running;
        // before that, onReady starts the scan itself.
        if (!mIsFirst) {
            if (!mIsRunning) {
                startAppScan();
            }
        }

    }

    /**
     * Counts how often the fragment became visible; setTitle2 is called on hide only after it has
     * been visible at least once.
     */
    int visibleDepth = 0;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visibleDepth++;
            setSubtitle(samMenu);
        } else {
            if (visibleDepth != 0) setTitle2(samMenu);
        }
    }
}
