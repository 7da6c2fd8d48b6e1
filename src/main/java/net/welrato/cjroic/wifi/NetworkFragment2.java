/*
 * Lists nearby Wi-Fi access points, lets the user switch Wi-Fi on or off, and connects to or
 * forgets a network. Cached results from WifiManager go through refreshScanResults into
 * updateWifiList. That method turns them into AccessPoint rows, puts the connected one first and
 * hands the rows to a SimpleList, whose bindItemView fills each row and its expandable details. On
 * API 23 and later, location permission is required, and an empty result with GPS off turns the
 * status view into a GPS prompt. An empty result with Wi-Fi on starts a one-second Timer that
 * rescans on the main thread a limited number of times. Receivers are added in onReady and
 * onResume and removed in onDestroyView and onPause.
 */
package net.welrato.cjroic.wifi;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.AnimationHelper;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.DelayedAnimator;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.wifi2.AccessPoint;
import net.welrato.cjroic.util.DisplayUtils;
import net.welrato.widget.list.simplelist.SimpleList;

/**
 * Relies on BaseFragment for attach, getParentActivity, inflateLayout and the index checks; setup
 * order is onCreateView, then onReady (directly or from onResume), then later onResume calls.
 */
public class NetworkFragment2<T> extends BaseFragment {

    /**
     * Obtained from the application context in initList and null before that; isWifiEnabled and
     * the GPS receiver both check for null before using it.
     */
    private WifiManager mWiFiManager;
    /**
     * Created and registered only on the first onReady after a view is created; unregistered and
     * set to null in onDestroyView.
     */
    private BroadcastReceiver mWiFiReceiver;
    /**
     * Scrolled to the top after first setup and when the connected row is built, so that row at
     * index 0 is in view.
     */
    @CustomAnnontationInterface.FindView
    private ScrollView layout_scroll;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_main_frame;
    @CustomAnnontationInterface.FindView
    private SwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_list;
    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_main;
    /**
     * The Wi-Fi switch; onRefreshClick makes it unclickable and updateWifiList makes it clickable
     * again at its end.
     */
    @CustomAnnontationInterface.FindView
    private ImageView btn_wifi_onoff;

    @CustomAnnontationInterface.FindView
    private RecyclerView list;

    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_progress;

    @CustomAnnontationInterface.FindView
    private View btn_auth;
    @CustomAnnontationInterface.FindView
    private View btn_auth2;
    @CustomAnnontationInterface.FindView(textsize = 13)
    private TextView tv_auth_desc;
    @CustomAnnontationInterface.FindView(textsize = 24)
    private TextView tv_auth_title;
    /**
     * Its label is set in refreshScanResults and on the GPS path of updateWifiList;
     * refreshScanResults disables it and both exits of updateWifiList enable it again.
     */
    @CustomAnnontationInterface.FindView(textsize = 11)
    private TextView btn_refresh;

    /**
     * Rows shown in the list; SimpleList receives this instance in initList, and every update
     * clears and refills the same object rather than replacing it.
     */
    private ArrayList<AccessPoint> mArrayData;

    /**
     * Assigned inside the setEmptyView override in initList; every method that writes to them
     * needs initList to have run first.
     */
    TextView statusText;
    ImageView statusIcon;

    private SimpleList mList;
    /**
     * True from onCreateView until the first refreshScanResults or Wi-Fi-off update in
     * updateWifiState; while it is true, onResume routes to onReady for full setup instead of only
     * updating state.
     */
    private boolean mIsFirst;
    /**
     * The permission dialog, kept so onRequestPermissionsResult can cancel it once the permission
     * is found granted.
     */
    private Dialog mDialog;

    /**
     * Passed to setSubtitle in onCreateView and to setTitle2 in onDestroyView.
     */
    private String samMenu = "260";
    /**
     * When true, setItemlayout slides each bound row in; every list update in updateWifiList sets
     * it back to false.
     */
    boolean animateItems;
    /**
     * Cached GPS provider state, read in onReady and onResume and updated by
     * mGpsSwitchStateReceiver; on API 23 and later, false together with an empty result makes the
     * UI ask for GPS instead of scanning.
     */
    private boolean bIsGpsEnabled;
    /**
     * Non-null only while the retry loop started in updateWifiList runs; onRefreshClick treats it
     * as a busy flag, and updateWifiList uses it to avoid starting a second loop.
     */
    Timer scanTimer;

    /**
     * Counts retry ticks of scanTimer; reset to zero by stopScanTimer, initList and toggleWifi.
     */
    int scanAttempts;
    /**
     * Does nothing when no timer exists, so onPause, onStop and the loop itself can all call it;
     * setting the field to null is what the rest of the class reads as no scan in progress.
     */
    private void stopScanTimer(){
        if (scanTimer != null){
            scanAttempts = 0;
            scanTimer.purge();
            scanTimer.cancel();
            scanTimer = null;;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause. On Android O and later, turning GPS off
     * clears the list through updateWifiList(null), which on API 23+ with Wi-Fi on shows the GPS
     * prompt. Turning GPS on reloads the latest cached results.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                Logger.logError("Location Providers changed");
                LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                bIsGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // mArrayData and mWiFiManager stay null until initList runs, so a broadcast that
                // arrives before setup only updates the flag and logs.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O && mArrayData != null && mWiFiManager != null){
                    if (!bIsGpsEnabled) {
                       updateWifiList(null);
                    } else {
                        refreshScanResults();
                    }
                }
                Logger.logError("Location Providers changed "+bIsGpsEnabled);
            }
        }
    };

    private boolean checkLocationPermission(){
        // Returns false and shows the permission dialog when coarse location is not granted.
        // onReady then stops before any initialisation, so nothing is set up until permission
        // is granted.
        if(ContextCompat.checkSelfPermission(getParentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            Logger.logError("획득하지 못함");

            // The dialog can be closed neither by the back key nor by touching outside it, so its
            // two buttons are the only ways out.
            DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION",  new DialogUtils.DialogListener(){
                @Override
                public void onViewDestroyed(Dialog d, String aTag) {
                }

                @Override
                public void onViewCreated(final Dialog d, String aTag) {
                    Logger.logError("PERMISSION LOCATION1");
                    mDialog = d;
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);

                    final PermissionListView dpl = new PermissionListView(getParentActivity(), false, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS);

                    TextView tv_grant_desc = (TextView) d.findViewById(R.id.tv_grant_desc);
                    Button btn_left = (Button) d.findViewById(R.id.btn_left);
                    Button btn_right = (Button) d.findViewById(R.id.btn_right);

                    TypefaceUtil.FontType stringFont = TypefaceUtil.FontType.CONTENTS;

                    TypefaceUtil.applyFont(tv_grant_desc, stringFont, 14);
                    TypefaceUtil.applyFont(btn_left, stringFont, 14);
                    TypefaceUtil.applyFont(btn_right, stringFont, 14);

                    LinearLayout layout_permission_list = d.findViewById(R.id.layout_permission_list);
                    layout_permission_list.addView(dpl);

                    // Declining sends the user to the summary screen through the main activity and
                    // closes the dialog.
                    btn_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyApplication.getMainActivity().showSummaryFragment();
                            d.cancel();
                        }
                    });
                    // With no rationale to show and the LOCATION_PERMISSION preference already
                    // recording an earlier request, the denial is treated as permanent and the app
                    // details settings open with request code 1001; onActivityResult answers that
                    // code by checking again. On the first pass the preference is only set. On
                    // every path the permission is then requested with code 101.
                    btn_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ActivityCompat.shouldShowRequestPermissionRationale(getParentActivity() , Manifest.permission.ACCESS_COARSE_LOCATION)){
                                Logger.logError("사용자가 다시 보지 않기에 체크를 하지 않고, 권한 설정을 거절한 이력이 있는 경우");
                            }
                            else{
                                if(PrefsUtils.getBoolean2(getParentActivity(), "LOCATION_PERMISSION")){
                                    Logger.logError("사용자가 다시 보지 않기에 체크하고, 권한 설정을 거절한 이력이 있는 경우");
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + MyApplication.getMainActivity().getPackageName()));
                                    MyApplication.getMainActivity().startActivityForResult(intent, 1001);
                                }
                                else{
                                    PrefsUtils.putValue(getParentActivity(), "LOCATION_PERMISSION", Boolean.TRUE);
                                }
                            }

                            ActivityCompat.requestPermissions(MyApplication.getMainActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);

                            d.cancel();
                        }
                    });
                }
            });

            return false;
        }
        return true;
    }

    /**
     * Rebuilds mArrayData from a scan list, treating null the same as an empty list. With results,
     * each access point with an SSID becomes a row, the one matching the current BSSID is held
     * aside, the rest are sorted and the connected one goes first. With no results, it chooses
     * between the GPS prompt and starting the retry timer. Both exits enable the refresh button
     * again.
     */
    private void updateWifiList(List<ScanResult> list){
        int i_row = 0;
        if(list == null) {
            i_row = 0;
        }
        else {
            i_row = list.size();
        }
        // Cleared before any branch runs, so a null or empty list always empties the shown rows.
        mArrayData.clear();
        AccessPoint connectedItem = null;

        if (i_row > 0 ) {
            // The current connection's BSSID is the only key for marking a row as connected.
            String connectedBssid = mWiFiManager.getConnectionInfo().getBSSID();
            final int connectedIp = mWiFiManager.getConnectionInfo().getIpAddress();
            String connectedIpAddr = "";
            try {
                byte[] ipAddress = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)? Integer.reverseBytes(connectedIp) : connectedIp).toByteArray();

                if (ipAddress.length > 0){
                    connectedIpAddr = InetAddress.getByAddress(ipAddress).getHostAddress();
                }
            } catch (UnknownHostException ex) {
                connectedBssid = "";
            }

            for (int i = 0; i < i_row; i++) {
                ScanResult apData = list.get(i);

                // Maps RSSI onto 101 levels, 0 to 100, which signalIconRes and signalLabel treat
                // as a percentage.
                int level = WifiManager.calculateSignalLevel(apData.level, 101);
                final String secuType = securityType(apData);

                // Access points with an empty SSID are skipped entirely, even when they are the
                // connected one.
                boolean show = TextMeasureUtils.isNotEmpty(apData.SSID);

                if (show) {

                    AccessPoint ap = new AccessPoint(apData.SSID,  apData.BSSID, level,
                            apData.capabilities, secuType, frequencyToChannel(apData.frequency));

                    // connectedBssid may be null when there is no connection, or empty after the
                    // catch above; in either case no row matches.
                    boolean connected = connectedBssid != null && connectedBssid.equals(ap.BSSID);
                    if (connected){
                        ap.IP = connectedIpAddr;
                        // bindItemView compares SECURITY_TEXT against this same literal to choose
                        // the disconnect button, so the two strings must stay identical.
                        ap.SECURITY_TEXT = "연결됨";
                        connectedItem = ap;

                        // Scrolls up because the connected row will be placed at index 0.
                        layout_scroll.fullScroll(View.FOCUS_UP);
                    }
                    else {
                        // The OPEN mode from securityType gets a fixed no-security text; any other
                        // mode is appended after the security prefix.
                        ap.SECURITY_TEXT = secuType.equals("OPEN")? "보안방식 : 없음" : "보안방식 : ".concat(secuType);
                        mArrayData.add(ap);
                    }


                }
            }

        } else {
            // Reads the WIFI_ON setting from Settings.Global on API 23+ or from Settings.Secure
            // below that, instead of asking WifiManager.
            int apiLevel = Build.VERSION.SDK_INT;
            ContentResolver cr = getParentActivity().getContentResolver();

            boolean isWifiEnabled = false;
            if (apiLevel >= 23) {
                isWifiEnabled = Settings.Global.getInt(cr, Settings.Global.WIFI_ON, 0) != 0;
            } else {
                isWifiEnabled = Settings.Secure.getInt(cr, Settings.Secure.WIFI_ON, 0) != 0;
            }



            if (isWifiEnabled){

                // An empty result with Wi-Fi on and GPS off on API 23+ is shown as a GPS prompt
                // whose icon opens location settings. The method returns here without sorting or
                // starting the timer, and enables the refresh button itself.
                if ((apiLevel >= 23) && (!bIsGpsEnabled)){
                    statusText.setText("Wi-Fi 정보를 확인하기 위해\nGPS가 활성화 되어야 합니다.\n\nGPS 옵션을 켜주세요.");
                    statusIcon.setImageResource(R.drawable.img_wifi_search_fail);
                    statusIcon.setOnClickListener(v -> openLocationSettings(v));
                    btn_refresh.setText("GPS 설정");
                    mArrayData.clear();
                    mList.updateList(mArrayData, R.layout.item_list_network);
                    animateItems = false;
                    btn_refresh.setEnabled(true);
                    return;
                }
                else{
                    // Otherwise the status icon becomes a manual rescan button.
                    btn_refresh.setText("새로고침");
                    statusIcon.setImageResource(R.drawable.img_wifi_search_fail);
                    statusIcon.setOnClickListener(v -> onScanButtonClick(v));

                    // Only one retry loop runs at a time: ticks that call back into this method
                    // find scanTimer set and skip this block.
                    if (scanTimer == null){
                        //스캔이 돌아가고 있지 않는 경우

                        statusText.setText("Wi-Fi를 탐색중입니다.");

                        scanTimer = new Timer();
                        // Ticks every 1000 ms on the Timer's own thread; run posts
                        // checkScanProgress to the main looper because it changes views and the
                        // shared list.
                        scanTimer.scheduleAtFixedRate(
                                new TimerTask() {
                                    // Rescans every second until results arrive or the attempts run out
                                    private void checkScanProgress(){
                                        // Ticks that find scanAttempts between 0 and 10 each
                                        // rescan and increment it, so up to 11 rescans happen. On
                                        // the next tick the count is 11 and the timer stops; with
                                        // still no results, the no-networks message is shown. If
                                        // results exist by then, it falls through to one more scan
                                        // and refresh.
                                        if (scanAttempts > 10){
                                            stopScanTimer();
                                            if (mWiFiManager.getScanResults().size() <= 0){
                                                statusText.setText("연결 가능한 Wi-Fi가 없습니다.\n새로고침을 통해 다시 시도하세요.");
                                                return;
                                            }
                                        }
                                        else{
                                            // Results found early end the loop; refreshScanResults
                                            // then passes a non-empty list, so no new timer
                                            // starts.
                                            if (mWiFiManager.getScanResults().size() > 0){
                                                stopScanTimer();
                                                refreshScanResults();
                                                return;
                                            }
                                        }

                                        // Still empty, so another scan is requested and the cached
                                        // state is shown; that refresh reaches the empty branch,
                                        // sees the running timer and starts nothing new.
                                        mWiFiManager.startScan();
                                        refreshScanResults();
                                        scanAttempts++;
                                    }
                                    public void run() {

                                        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                        mainHandler.post(() -> checkScanProgress());

                                    }
                                },
                                0,      // run first occurrence immediately
                                1000);

                    }
                }
            }

        }

        // Orders rows by SECURITY_INDEX, higher first; Collections.sort is stable, so equal values
        // keep scan order. Example: indexes 0, 2, 1 end up as 2, 1, 0.
        Collections.sort(mArrayData, (o1, o2) -> {
            int newType = o1.SECURITY_INDEX;
            int thisType = o2.SECURITY_INDEX;

            if(newType > thisType){
                return -1;
            }
            else if(newType < thisType){
                return 1;
            }
            return 0;
        });


        // Inserted after sorting, so the connected network always sits at the top whatever its
        // security index.
        if (connectedItem != null){
            mArrayData.add(0,connectedItem);
        }

        mList.updateList(mArrayData, R.layout.item_list_network);
        animateItems = false;

        // Undoes the disabling done in refreshScanResults and onRefreshClick.
        btn_refresh.setEnabled(true);
        btn_wifi_onoff.setClickable(true);

    }

    /**
     * Forgets the saved configuration whose SSID matches. Saved SSIDs carry surrounding double
     * quotes, so MyWifi is compared as "MyWifi". Only the first match is removed before returning.
     * The toast appears when saved networks exist but none matches, and nothing happens while
     * Wi-Fi is off.
     */
    private void removeNetwork(String ssid){

        if (mWiFiManager.isWifiEnabled()){
            List<WifiConfiguration> list = mWiFiManager.getConfiguredNetworks();
            if (!list.isEmpty()){
                for (WifiConfiguration i : list){
                    if (i.SSID.equals("\"" + ssid + "\"")){
                        mWiFiManager.disableNetwork(i.networkId);
                        mWiFiManager.removeNetwork(i.networkId);
                        mWiFiManager.disconnect();
                        mWiFiManager.saveConfiguration();
                        return;
                    }
                }
                CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "연결을 종료하지 못했습니다.");
            }
        }
    }

    /**
     * Posting defers the request until after the current click has been handled; requestChildFocus
     * travels up the parents, and a ScrollView among them scrolls the view into sight.
     */
    private void requestFocusOnView(View view){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.getParent().requestChildFocus(view, view);
            }
        });
    }

    /**
     * Reads the cached scan results without starting a scan and passes them to updateWifiList. The
     * label is chosen before the rebuild. The button is disabled here and enabled again by
     * updateWifiList. mDelay is reset so row animations restart their stagger from zero.
     */
    private void refreshScanResults() {
        List<ScanResult> apList = mWiFiManager.getScanResults();
        Logger.logError("apList size: "+apList.size());

        // The GPS label appears only on API 23+ with GPS off and no results; updateWifiList may
        // set it again on its own GPS path.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!bIsGpsEnabled) && (apList.size() < 1)){
            btn_refresh.setText("GPS 설정");
        }
        else{
            btn_refresh.setText("새로고침");
        }
        DelayedAnimator.mDelay = 0;

        btn_refresh.setEnabled(false);

        updateWifiList(apList);
        // After the first refresh, onResume only updates state instead of redoing setup.
        mIsFirst = false;
    }

    /**
     * Brings the switch image, refresh button and status text in line with WifiManager's state.
     * When Wi-Fi is enabled it requests a scan and at once shows the cached results; newer results
     * only appear through a later refresh. When disabled it empties the list as showWifiOff does
     * and also clears mIsFirst.
     */
    private void updateWifiState() {
        if (isWifiEnabled()) {

            mWiFiManager.startScan();

            btn_wifi_onoff.setImageResource(R.drawable.btn_switch_on);
            btn_refresh.setVisibility(View.VISIBLE);
            statusText.setText("Wi-Fi를 탐색중입니다.");

            statusIcon.setImageResource(R.drawable.img_wifi_search_fail);

            refreshScanResults();

        } else {
            btn_wifi_onoff.setImageResource(R.drawable.btn_switch_off);
            btn_refresh.setVisibility(View.GONE);
            statusText.setText("Wi-Fi가 비활성화 되어있습니다.");
            statusIcon.setImageResource(R.drawable.img_wifi_off);
            mArrayData.clear();
            mList.updateList(mArrayData, R.layout.item_list_network);

            btn_refresh.setEnabled(true);
            mIsFirst = false;
        }
    }

    /**
     * Must run before anything that uses mList, mArrayData, statusText or statusIcon; onReady
     * calls it once per created view. It builds the SimpleList over layout_list and sets the empty
     * view, which captures the status views. It then gives the list the shared mArrayData and
     * wires the refresh button and Wi-Fi switch.
     */
    private void initList() {
        scanAttempts = 0;
        DelayedAnimator.mDelay = 0;
        mWiFiManager = (WifiManager)getParentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mArrayData = new ArrayList<>();

        final Context context = getParentActivity();
        // The screen width is the slide-in distance, so animated rows start one full width to the
        // left.
        final int width = DisplayUtils.getDisplaySize(getParentActivity()).x;

        (mList = new SimpleList(context, layout_list) {
            @Override
            public View setEmptyView(int layout) {
                View emptyview = super.setEmptyView(layout);
                // The status text and icon live inside the empty view, so they only exist once
                // this override has run.
                TypefaceUtil.applyToChildren((ViewGroup) emptyview, TypefaceUtil.FontType.CONTENTS, 14, View.class);
                statusText = (TextView) emptyview.findViewById(R.id.tv_desc);
                statusIcon = (ImageView) emptyview.findViewById(R.id.iv_icon);
                return emptyview;
            }

            @Override
            public <T> void setItemlayout(final SimpleList.ItemObject<T> object) {
                bindItemView((AccessPoint) object.data, object.view);

                if(animateItems) {
                    object.view.setVisibility(View.INVISIBLE);
                    ObjectAnimator translationX = ObjectAnimator.ofFloat(object.view, "translationX", -width, 0);
                    translationX.setDuration(1000);
                    // Each row adds mAddDelay to the shared mDelay, so start delays grow row by
                    // row, all offset by 400 ms; resetting mDelay to 0 before an update restarts
                    // the stagger. The row is made visible in onAnimationStart, so it stays hidden
                    // during its delay.
                    translationX.setStartDelay((DelayedAnimator.mDelay += DelayedAnimator.mAddDelay) + 400);
                    translationX.setInterpolator(AnimationHelper.loadInterpolator(context, android.R.anim.overshoot_interpolator));
                    translationX.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator arg0) {
                            object.view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                    });
                    translationX.start();
                }
            }

        }).setEmptyView(R.layout.item_list_empty_wifi);
        mList.setListData(mArrayData, R.layout.item_list_network);

        btn_refresh.setOnClickListener(v -> onRefreshClick(v));
        btn_wifi_onoff.setOnClickListener(v ->toggleWifi(context, v));
    }

    /**
     * Registers mWiFiReceiver for scan results, Wi-Fi state, connectivity and supplicant state;
     * onDestroyView is the matching unregister.
     */
    private void registerWifiReceiver(){

        IntentFilter ifilter = new IntentFilter();

        ifilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        ifilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        getParentActivity().registerReceiver(mWiFiReceiver, ifilter);
    }

    /**
     * True only for WIFI_STATE_ENABLED; enabling, disabling, unknown and a missing WifiManager all
     * count as off.
     */
    private boolean isWifiEnabled() {
        boolean isEnabled = false;
        if (mWiFiManager != null && mWiFiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * Expands a collapsed row and collapses the others; tapping an open row collapses every open
     * row instead.
     */
    private void toggleItemExpansion(AccessPoint data, View convertView, LinearLayout frame_btn, View v) {
        if (!data.bOpend) {
            data.layout_bottom.setVisibility(View.VISIBLE);
            data.bOpend = true;

            // Scales Y from 0 to 1 with the pivot at the top-left, so the detail section unrolls
            // downward over 200 ms.
            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            AnimationHelper.setupAnimation(animation, 200, false, null);
            AnimationHelper.setInterpolator(getParentActivity(), animation, android.R.anim.decelerate_interpolator);

            data.layout_bottom.startAnimation(animation);

            // The arrow turns to 180 degrees; closeOpenItems turns it back to 0.
            ViewPropertyAnimatorCompat switchAnimator = ViewCompat.animate(data.iv_switch);
            switchAnimator.rotation(180f);
            switchAnimator.setDuration(100L);
            // Passing this row's view excludes it, so only the other open rows collapse.
            closeOpenItems(convertView);

            requestFocusOnView(frame_btn);
        } else {
            // Null excludes nothing, so every open row collapses, this one included.
            closeOpenItems(null);
        }
    }

    /**
     * Forgets the saved configuration by SSID rather than only disconnecting, so a later
     * connection asks for the password again.
     */
    private void disconnectItem(AccessPoint data, View v) {
        removeNetwork(data.SSID);
    }

    /**
     * Does nothing while Wi-Fi is off. Otherwise it opens a dialog that the back key cannot
     * cancel, showing the network's signal icon, SSID and security text, and a password field for
     * secured networks.
     */
    private void showConnectDialog(AccessPoint data, View v){
        if (mWiFiManager.isWifiEnabled()){
            DialogUtils.showDialog(getParentActivity(), R.layout.dialog_network_box, "NETWORK_CONNECT", new DialogUtils.DialogListener() {
                @Override
                public void onViewDestroyed(Dialog d, String aTag) {

                }

                @Override
                public void onViewCreated(final Dialog d, final String aTag) {
                    d.setCancelable(false);

                    LinearLayout layout_root = (LinearLayout)d.findViewById(R.id.layout_root);
                    TypefaceUtil.applyToChildren(layout_root, TypefaceUtil.FontType.CONTENTS, 14, View.class);

                    final LinearLayout layout_title = (LinearLayout)d.findViewById(R.id.layout_title);
                    layout_title.setBackgroundResource(R.drawable.shape_dialog_title_grey);

                    TextView tv_title = (TextView)d.findViewById(R.id.tv_title);
                    tv_title.setText("Wi-Fi 연결하기");

                    View vw = null;
                    FrameLayout framecontents  = (FrameLayout)d.findViewById(R.id.frame_contents);
                    // The network form is inflated into frame_contents first; ed_password is
                    // looked up in that inflated view, the other fields through the dialog.
                    vw = View.inflate(getParentActivity(), R.layout.frame_dialog_network, null);
                    framecontents.addView(vw);
                    Button btn_conect = (Button)d.findViewById(R.id.btn_conect);

                    final EditText ed_password = (EditText)vw.findViewById(R.id.ed_password);

                    d.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.hideKeyboard(getParentActivity(), ed_password);
                            DialogUtils.dismissByTag(getParentActivity(), aTag);
                        }
                    });

                    LinearLayout layout_pass = (LinearLayout)d.findViewById(R.id.layout_password);
                    TextView tv_secu = (TextView)d.findViewById(R.id.tv_secu);
                    ImageView iv_icon = (ImageView)d.findViewById(R.id.iv_icon);
                    tv_secu.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    TextView tv_ssid = (TextView)d.findViewById(R.id.tv_ssid);
                    tv_ssid.setText(data.SSID);

                    iv_icon.setImageResource(signalIconRes(data.LEVEL, data.SECURITY_OPEN));
                    tv_secu.setText(data.SECURITY_TEXT);

                    // Open networks hide the password row, and the check in the connect handler
                    // lets an empty password through for them.
                    if(data.SECURITY_OPEN) {
                        layout_pass.setVisibility(View.GONE);
                    }

                    TypefaceUtil.setTextSize2(ed_password, 14);

                    btn_conect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.hideKeyboard(getParentActivity(), ed_password);

                            String password = ed_password.getText().toString();
                            // For a secured network, an empty password only shows a toast and
                            // leaves the dialog open.
                            if (!data.SECURITY_OPEN && !TextMeasureUtils.isNotEmpty(password)) {
                                CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "비밀번호를 입력하세요");
                                return;
                            }
                            // saveAndConnect removes every saved network before adding this one;
                            // updateWifiState then shows cached results while the connection
                            // attempt goes on.
                            saveAndConnect(data.SSID, data.CAPABILITIES, password);

                            updateWifiState();
                            DialogUtils.dismissByTag(getParentActivity(), aTag);
                        }
                    });

                    CheckBox chk_password = (CheckBox)d.findViewById(R.id.chk_password);
                    chk_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                // A null transformation shows the password as plain text;
                                // setSelection puts the cursor back at the end after each switch.
                                ed_password.setTransformationMethod(null);
                            } else {
                                ed_password.setTransformationMethod(new PasswordTransformationMethod());
                            }
                            ed_password.setSelection(ed_password.getText().length());
                        }
                    });

                    // Dragging the title bar moves the whole dialog.
                    DialogDragHelper.makeDraggable(d.findViewById(R.id.layout_root), layout_title, d);

                    ImageView btn_close = d.findViewById(R.id.btn_close);
                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.hideKeyboard(getParentActivity(), ed_password);
                            DialogUtils.dismissByTag(getParentActivity(), aTag);
                        }
                    });
                }
            });
        }
    }

    /**
     * Wired to the status icon in the GPS-prompt state; it only opens location settings while
     * Wi-Fi is enabled.
     */
    private void openLocationSettings(View view){
        if (!isWifiEnabled()) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }
    /**
     * Same steps as the disabled branch of updateWifiState except that mIsFirst is left alone; the
     * connectivity receiver uses it when Wi-Fi turns out to be switched off.
     */
    private void showWifiOff(){
        btn_wifi_onoff.setImageResource(R.drawable.btn_switch_off);
        btn_refresh.setVisibility(View.GONE);
        statusText.setText("Wi-Fi가 비활성화 되어있습니다.");
        statusIcon.setImageResource(R.drawable.img_wifi_off);
        mArrayData.clear();
        mList.updateList(mArrayData, R.layout.item_list_network);

        btn_refresh.setEnabled(true);
    }
    /**
     * Rescan from the status icon: it requests a scan, at once shows the cached results and
     * confirms with a toast. It does nothing while Wi-Fi is off.
     */
    private void onScanButtonClick(View view){
        if (isWifiEnabled()) {
            mWiFiManager.startScan();
            refreshScanResults();
            CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, getResources().getString(R.string.wifi_update));
        }
    }

    /**
     * Removes every saved network visible to the app, disconnecting on each pass, so
     * saveAndConnect starts with only the network it is about to add.
     */
    private void removeAllNetworks(){
        WifiManager wifiManager = (WifiManager)getParentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        for (WifiConfiguration i : list){
            wifiManager.removeNetwork(i.networkId);
            wifiManager.saveConfiguration();
            wifiManager.disconnect();
            wifiManager.disableNetwork(i.networkId);
        }

    }

    /**
     * Refuses while the retry loop runs. Otherwise it either opens location settings or schedules
     * a scan one second later.
     */
    private void onRefreshClick(View view){


        if (scanTimer != null){
            CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "잠시 후 다시 시도하세요.");
            return;
        }

        Logger.logError("bIsGpsEnable: "+bIsGpsEnabled);
        Logger.logError("mArrayData: "+mArrayData.size());
        // With GPS off on API 23+ and nothing listed, the tap opens location settings instead of
        // scanning, which matches the GPS label set elsewhere.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!bIsGpsEnabled) && (mArrayData.size() < 1)){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            return;
        }

        CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, getResources().getString(R.string.wifi_update));

        // The switch stays unclickable until updateWifiList finishes, so Wi-Fi cannot be toggled
        // while the delayed scan is pending.
        btn_wifi_onoff.setClickable(false);

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(() ->scanNow(), 1000);
    }

    private void toggleWifi(Context context, View view){
        String msg = "";
        // While the radio is changing state, the tap only shows a wait message; every other state,
        // including unknown, goes on to the toggle.
        switch(mWiFiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING:
                msg = "Wi-Fi가 비활성화 하는 중입니다.\n 잠시 후 다시 시도하세요.";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                msg = "Wi-Fi를 활성화 하는 중입니다.\n 잠시 후 다시 시도하세요.";
                break;
            default:
                scanAttempts = 0;

                int apiLevel = Build.VERSION.SDK_INT;

                ContentResolver cr = context.getContentResolver();

                // The direction comes from the WIFI_ON setting rather than getWifiState.
                boolean isWifiEnabled = false;
                if (apiLevel >= 23) {
                    isWifiEnabled = Settings.Global.getInt(cr, Settings.Global.WIFI_ON, 0) != 0;
                } else {
                    isWifiEnabled = Settings.Secure.getInt(cr, Settings.Secure.WIFI_ON, 0) != 0;
                }

                if (isWifiEnabled){
                    // The off state is shown at once instead of waiting for a broadcast.
                    mWiFiManager.setWifiEnabled(false);

                    btn_wifi_onoff.setImageResource(R.drawable.btn_switch_off);
                    btn_refresh.setVisibility(View.GONE);
                    statusText.setText("Wi-Fi가 비활성화 되어있습니다.");
                    statusIcon.setImageResource(R.drawable.img_wifi_off);
                    mArrayData.clear();
                    mList.updateList(mArrayData, R.layout.item_list_network);
                }
                else{
                    mWiFiManager.setWifiEnabled(true);


                    btn_wifi_onoff.setImageResource(R.drawable.btn_switch_on);
                    btn_refresh.setVisibility(View.VISIBLE);
                    statusText.setText("Wi-Fi를 탐색중입니다.");

                    statusIcon.setImageResource(R.drawable.img_wifi_search_fail);
                    // While Wi-Fi starts up, the status icon works as a manual rescan button.
                    statusIcon.setOnClickListener(v -> onIconScanClick(v));

                    android.os.Handler handler = new android.os.Handler();
                    // One second later it scans and refreshes; if results are still empty and the
                    // WIFI_ON setting reads on, updateWifiList starts the retry timer.
                    handler.postDelayed(() ->delayedScan(), 1000);
                }

                // Returning here skips the toast, which is only for the two transitional states.
                return;
        }

        CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, msg);
    }
    /**
     * Run one second after a refresh tap: requests a scan and shows the cached results.
     */
    private void scanNow(){
        mWiFiManager.startScan();
        refreshScanResults();
    }


    /**
     * Same steps as onScanButtonClick; toggleWifi attaches it to the status icon when Wi-Fi is
     * turned on.
     */
    private void onIconScanClick(View view){
        if (isWifiEnabled()) {
            mWiFiManager.startScan();
            refreshScanResults();
            CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, getResources().getString(R.string.wifi_update));
        }
    }

    /**
     * Run one second after Wi-Fi is switched on, giving the radio time to start before the scan
     * request.
     */
    private void delayedScan(){
        mWiFiManager.startScan();
        refreshScanResults();

    }

    /**
     * Attaches the fragment to the activity with the FRAGMENT_NETWORK ordinal as its index; act
     * must be a MainActivity or the cast throws ClassCastException.
     */
    public static NetworkFragment2<?> newInstance(Activity act, Bundle bundle){
        NetworkFragment2<?> fragment = new NetworkFragment2<>();
        fragment.attach((MainActivity)act, FragmentType.FRAGMENT_NETWORK.ordinal());
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Fills one row and stores its views in the AccessPoint; toggleItemExpansion and
     * closeOpenItems later animate the row through those references. Each call leaves the detail
     * section hidden and the arrow at 0 degrees.
     */
    public View bindItemView(final AccessPoint data, View convertView) {

        data.layout = convertView;

        final LinearLayout frame_btn = (LinearLayout)convertView.findViewById(R.id.layout_frame);
        data.layout_bottom = (LinearLayout)convertView.findViewById(R.id.layout_bottom);
        data.layout_bottom.setVisibility(View.GONE);
        LinearLayout layout_top = (LinearLayout)convertView.findViewById(R.id.layout_top);
        data.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
        data.iv_switch = (ImageView)convertView.findViewById(R.id.iv_switch);

        TextView tv_secu = (TextView)convertView.findViewById(R.id.tv_secu);
        tv_secu.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        TextView tv_ssid = (TextView)convertView.findViewById(R.id.tv_ssid);
        tv_ssid.setText(data.SSID);

        data.iv_icon.setImageResource(signalIconRes(data.LEVEL, data.SECURITY_OPEN));
        tv_secu.setText(data.SECURITY_TEXT);
        data.iv_switch.setRotation(0);

        ImageView btn_wifi_connect = (ImageView)convertView.findViewById(R.id.btn_wifi_connect);

        // The connected label decides the action button: disconnect for the connected row, the
        // connect dialog for all others.
        if(data.SECURITY_TEXT.equals("연결됨")) {
            tv_secu.setTextColor(Color.parseColor("#0fb264"));
            btn_wifi_connect.setImageResource(R.drawable.btn_wifi_unconnect);
            btn_wifi_connect.setOnClickListener(v -> disconnectItem(data, v));
        } else {
            tv_secu.setTextColor(Color.parseColor("#999999"));
            btn_wifi_connect.setImageResource(R.drawable.btn_wifi_connect);
            btn_wifi_connect.setOnClickListener(v -> showConnectDialog(data, v));
        }

        TextView tv_detail_list_item1 = (TextView)convertView.findViewById(R.id.tv_detail_list_item1);
        tv_detail_list_item1.setText(signalLabel(data.LEVEL));

        TextView tv_detail_list_item2 = (TextView)convertView.findViewById(R.id.tv_detail_list_item2);
        // Whether encryption is used comes from SECURITY_OPEN alone, not from the security text.
        tv_detail_list_item2.setText(data.SECURITY_OPEN? "미 사용" : "사용");

        TextView tv_detail_list_item3 = (TextView)convertView.findViewById(R.id.tv_detail_list_item3);
        tv_detail_list_item3.setText(data.SECURITY);
        TextView tv_detail_list_item4 = (TextView)convertView.findViewById(R.id.tv_detail_list_item4);
        tv_detail_list_item4.setText(data.BSSID);

        TextView tv_detail_list_item6 = (TextView)convertView.findViewById(R.id.tv_detail_list_item6);
        // The channel from frequencyToChannel, which is -1 for a frequency outside both handled
        // bands.
        tv_detail_list_item6.setText(""+data.CHANNEL);

        LinearLayout layout_ip = (LinearLayout)convertView.findViewById(R.id.layout_ip);
        // The IP row is shown only when an IP is set, and updateWifiList sets one only on the
        // connected row.
        if(TextMeasureUtils.isNotEmpty(data.IP)) {
            TextView tv_detail_list_item5 = (TextView)convertView.findViewById(R.id.tv_detail_list_item5);
            tv_detail_list_item5.setText(data.IP);
            layout_ip.setVisibility(View.VISIBLE);
        } else {
            TextView tv_detail_list_item5 = (TextView)convertView.findViewById(R.id.tv_detail_list_item5);
            tv_detail_list_item5.setText("-");
            layout_ip.setVisibility(View.GONE);
        }

        TextView tv_control = (TextView)convertView.findViewById(R.id.layout_tag);
        TypefaceUtil.setTextSize2(tv_control, 14);

        int color = 0;
        // The tag reads in red for open networks and in green for secured ones.
        if(data.SECURITY_OPEN) {
            tv_control.setText("위험");
            color = Color.parseColor("#d22630");
        } else {
            tv_control.setText("안전");
            color = Color.parseColor("#0fb264");
        }
        tv_control.setTextColor(color);

        // Tapping the header expands or collapses the details.
        layout_top.setOnClickListener(v -> toggleItemExpansion(data, convertView, frame_btn, v));

        return convertView;
    }

    /**
     * Collapses every open row whose layout is not convertView; null collapses all of them. The
     * connected row is in mArrayData at index 0, so it is included. bOpend stays true until the
     * 100 ms collapse ends, when the section is hidden and the arrow reset.
     */
    public void closeOpenItems(View convertView) {
        for(int i=0; i<mArrayData.size(); i++) {
            final AccessPoint data1 = mArrayData.get(i);
            if(data1.bOpend && data1.layout != convertView) {
                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                AnimationHelper.setupAnimation(animation, 100, false, new AnimationHelper.AnimationCallback() {
                    @Override
                    public void onEnd(Animation animation) {
                        data1.bOpend = false;
                        data1.layout_bottom.setVisibility(View.GONE);
                        data1.iv_switch.setRotation(0);
                    }
                });
                AnimationHelper.setInterpolator(getParentActivity(), animation, android.R.anim.decelerate_interpolator);

                data1.layout_bottom.startAnimation(animation);
                ViewPropertyAnimatorCompat switchAnimator = ViewCompat.animate(data1.iv_switch);
                switchAnimator.rotation(0f);
                switchAnimator.setDuration(100L);
            }
        }
    }

    /**
     * Clears all saved networks, builds a configuration for this one from its capabilities, adds
     * it, then finds it again by quoted SSID and connects to it. Exceptions end the attempt
     * without any message to the user.
     */
    public void saveAndConnect(String ssid, String capabilities, String networkPassword) {
        removeAllNetworks();



        try{
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.priority = 40;
            // The branch comes from the capabilities text, ignoring case: WEP first, then WPA or
            // WPA2 as a pre-shared key, and otherwise an open network with no key management.
            if (capabilities.toUpperCase().contains("WEP")) {

                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // A key made only of hex digits, other than at the 5 or 13 character ASCII key
                // lengths, is passed through raw. Any other key is wrapped in
                // quotes as an ASCII key, so "0A1B2C3D4E" stays as is while the password mypass
                // becomes "mypass" with the quotes included.
                if(networkPassword.matches("^[0-9a-fA-F]+$") && networkPassword.length() != 5 && networkPassword.length() != 13) {
                    conf.wepKeys[0] = networkPassword;
                } else {
                    conf.wepKeys[0] = "\"".concat(networkPassword).concat("\"");
                }
                conf.wepTxKeyIndex = 0;
            } else if (capabilities.toUpperCase().contains("WPA") || capabilities.toUpperCase().contains("WPA2")) {

                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // Wrapping the passphrase in quotes marks it as ASCII rather than a hex PSK.
                conf.preSharedKey="\""+networkPassword+"\"";
            } else {

                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }
            WifiManager wifiManager = (WifiManager)getParentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The ID returned by addNetwork is not kept; the new entry is found again by quoted
            // SSID below.
            wifiManager.addNetwork(conf);


            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for( WifiConfiguration i : list ) {
                Logger.logError( "rhtWifiConfiguratio " + i.SSID );
                if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"") ) {
                    Logger.logError( "rhtWifiConfiguration SSID " + i.SSID );
                    boolean isDisconnected = wifiManager.disconnect();
                    Logger.logError( "rhtisDisconnected : " + isDisconnected );

                    // With true as the second argument, enableNetwork also disables the other
                    // networks so this one is tried; reconnect then starts the attempt.
                    boolean isEnabled = wifiManager.enableNetwork(i.networkId, true);
                    Logger.logError( "rhtisEnabled : " + isEnabled );

                    boolean isReconnected = wifiManager.reconnect();
                    Logger.logError( "rhtisReconnected : " + isReconnected );

                    break;
                }
            }
        } catch(Exception e) {

        }

    }

    /**
     * Maps a centre frequency in MHz to a Wi-Fi channel. Examples: 2412 gives 1, 2437 gives 6,
     * 2484 gives (72/5)=14, 5180 gives 10/5+34=36, 5825 gives 655/5+34=165, and 3000 gives -1.
     */
    public int frequencyToChannel(int freq) {
        if (freq >= 2412 && freq <= 2484) {
            if(freq==2484)
                return ((freq - 2412) / 5);
            return ((freq - 2412) / 5) + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return ((freq - 5170) / 5) + 34;
        } else {
            return -1;
        }
    }

    /**
     * Scans the modes from last to first, so the first match found is the last one listed:
     * IEEE8021X, then WPA_EAP, WPA2, WPA, WEP. For [WPA2-PSK-CCMP][ESS], WPA2 matches before WPA;
     * [ESS] alone gives OPEN.
     */
    public String securityType(ScanResult result) {
        String capabilities = result.capabilities;
        final String[] securityModes = { "WEP", "WPA", "WPA2", "WPA_EAP", "IEEE8021X" };
        String securityMode = "OPEN";
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityModes[i])) {
                securityMode = securityModes[i];
                break;
            }
        }
        return securityMode;
    }

    /**
     * Picks one of four bars with a lock or unlock variant: 0 to 25 gives bar 1, 26 to 50 bar 2,
     * 51 to 75 bar 3, 76 to 100 bar 4. Level 60 on a secured network gives the bar 3 lock icon;
     * values outside 0 to 100 fall back to bar 1.
     */
    public int signalIconRes(int level, boolean isOpen) {
        int iconRes = isOpen? R.drawable.icon_wifi1_unlock : R.drawable.icon_wifi1_lock;
        if(level > 25 && level <= 50)
            iconRes = isOpen? R.drawable.icon_wifi2_unlock : R.drawable.icon_wifi2_lock;
        else if(level > 50 && level <= 75)
            iconRes = isOpen? R.drawable.icon_wifi3_unlock : R.drawable.icon_wifi3_lock;
        else if(level > 75 && level <= 100)
            iconRes = isOpen? R.drawable.icon_wifi4_unlock : R.drawable.icon_wifi4_lock;
        return iconRes;
    }

    /**
     * Uses the same bands as signalIconRes and joins the number with a label: level 60 gives "60%
     * / " followed by the third band's label.
     */
    public String signalLabel(int level) {
        String levelText = "낮음";
        if(level > 25 && level <= 50)
            levelText = "보통";
        else if(level > 50 && level <= 75)
            levelText = "좋음";
        else if(level > 75 && level <= 100)
            levelText = "우수함";
        return level+"% / "+levelText;
    }

    /**
     * On API 23+ it stops at once unless location permission is granted, and the dialog shown by
     * that check leads to a later retry. It always refreshes the GPS flag, but full setup only
     * runs while mIsFirst is set: list, receiver, registration, first state update and scroll to
     * top.
     */
    @Override
    public void onReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermission()) {
            return;
        }
        bIsGpsEnabled = ((LocationManager) getParentActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (mIsFirst) {
            initList();
            // Handles connectivity changes and supplicant authentication errors. Every other
            // action, including scan results and Wi-Fi state changes, returns without touching the
            // list.
            mWiFiReceiver = new WakefulBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        int wifiOn;
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Read before the null check so the non-Wi-Fi and disconnected
                            // branches can tell whether Wi-Fi is switched off.
                            wifiOn = Settings.Global.getInt(getParentActivity().getContentResolver(), Settings.Global.WIFI_ON, 0);
                        } else {
                            wifiOn = Settings.Secure.getInt(getParentActivity().getContentResolver(), Settings.Secure.WIFI_ON, 0);
                        }
                        if (networkInfo == null) {
                            return;
                        }
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            // Mobile data took over while Wi-Fi is switched off
                            if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE || wifiOn != 0
                                    || !NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                                return;
                            }
                            showWifiOff();
                            return;
                        }
                        // A connected Wi-Fi network only resets the switch and button here; the
                        // refresh at the end rebuilds the list with the new connection first.
                        if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                            btn_wifi_onoff.setImageResource(R.drawable.btn_switch_on);
                            btn_refresh.setVisibility(View.VISIBLE);
                        } else {
                            // States other than connected and disconnected are ignored; a
                            // disconnect with Wi-Fi still on falls through to the refresh.
                            if (!NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState())) {
                                return;
                            }
                            if (wifiOn == 0) {
                                showWifiOff();
                                return;
                            }
                        }
                    } else {
                        if (!action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                            return;
                        }
                        SupplicantState newState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        // Only authentication errors get past this check; other supplicant changes
                        // return without a refresh.
                        if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) != WifiManager.ERROR_AUTHENTICATING) {
                            return;
                        }
                        CustomToast.showLayoutToast(getParentActivity(), Gravity.CENTER, "연결되지 않았습니다 ( 인증실패 )");
                        btn_refresh.setEnabled(true);
                    }
                    // Reached after a Wi-Fi connect, a Wi-Fi disconnect with Wi-Fi on, or an
                    // authentication failure.
                    refreshScanResults();
                }
            };
            registerWifiReceiver();
            updateWifiState();
            layout_scroll.fullScroll(View.FOCUS_UP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 reruns onReady, which redoes setup if mIsFirst is still set.
        if (requestCode == 1000) {
            Logger.logError("visibleView activityResult");
            onReady();
        }
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError("networkfragment activityResult: " + requestCode + " // " + resultCode);
        // Request 1001 comes back from the app details settings; checking again reopens the
        // permission dialog if access is still missing.
        if (requestCode == 1001) {
            checkLocationPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops any earlier layout before inflating, so a recreated view starts fresh.
        removeLayoutView();
        inflateLayout(inflater, container, R.layout.layout_fragment_network);
        // The @FindView fields get no other assignment in this class, so every later use depends
        // on this binding to the newly inflated layout.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        setSubtitle(samMenu);
        // Setting the flag here makes the next onReady or onResume do the full first-time
        // setup for this view.
        mIsFirst = true;
        Logger.logError("BuildConfig.DEBUG: false");
        return getLayoutView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setTitle2(samMenu);
        if (mWiFiReceiver != null) {
            try {
                getParentActivity().unregisterReceiver(mWiFiReceiver);
                mWiFiReceiver = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mGpsSwitchStateReceiver != null) {
                getParentActivity().unregisterReceiver(mGpsSwitchStateReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
        stopScanTimer();
    }

    /**
     * Only request code 101 is handled: a grant is only logged, and a denial leads to a second
     * check of the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logError("network activityResultttttt " + requestCode + " , " + permissions);
        if (requestCode == 101) {
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger.logError("승낙");
                    } else {
                        Logger.logError("거절");
                        // The dialog is cancelled only if the permission turns out to be granted
                        // after all.
                        if (ContextCompat.checkSelfPermission(getParentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            Logger.logError("거절했다가 승낙한 경우");
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.cancel();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the activity's index equals getIndex2(). A first visit after
     * onCreateView goes through onReady; later visits re-register the Wi-Fi receiver if needed and
     * update the state. The GPS receiver is registered on every such resume and removed in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivityIndex() != getIndex2()) {
            return;
        }
        // GPS may have changed while paused, so the flag is read again before any state update
        // uses it.
        bIsGpsEnabled = ((LocationManager) getParentActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        Logger.logError("mIsFirst: " + mIsFirst);
        if (!mIsFirst) {
            if (mWiFiReceiver == null) {
                registerWifiReceiver();
            }
            updateWifiState();
        } else {
            Logger.logError("visibleView resume");
            onReady();
        }
        getParentActivity().registerReceiver(mGpsSwitchStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Stops the retry loop here as well, in case onPause did not.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopScanTimer();
    }
}
