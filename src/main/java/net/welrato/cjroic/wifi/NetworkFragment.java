/*
 * Shows whether the device is on Wi-Fi, mobile data or no network, and suggests a nearby Wi-Fi
 * network. It asks first for fine-location permission and for GPS to be on. onCreateView inflates
 * the layout, fills the annotated view fields, then calls initNetworkState, which registers a
 * network callback and a location-provider receiver. onReady is the single refresh routine: the
 * callback, the receiver, the permission result and the settings results all call it again. On
 * Wi-Fi it describes the connected network. On data or with no network it starts a 30-second timer
 * that scans and ranks nearby networks. Instances are cached in the static mFragment, and several
 * managers are static, so all instances share them.
 */
package net.welrato.cjroic.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.util.NetworkUtils;

public class NetworkFragment extends BaseFragment {
	private static NetworkUtils networkCheckUtil;
	private static WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private static WifiInfo wifiInfo;

	/**
	 * Cached instance that getInstance returns again while isFragmentAttached reports its layout
	 * view still has a context.
	 */
	private static NetworkFragment mFragment = null;

    /**
     * A null timerTask means no periodic scan is running. The data branch of onReady creates a
     * timer only in that case, and the Wi-Fi branch and onDestroyView set it back to null.
     */
    private TimerTask timerTask;
    private Timer timer;

    private List<ScanResult> beforeScanResults = null;
    private List<ScanResult> afterScanResults = null;
    /**
     * Written by rankScanResults only when it returns 1, and read by showWifiConnectionState case
     * 1, so that case must not run without a preceding rank of 1.
     */
    private ScanResult rankedScanResult = null;
    /**
     * Captured in initNetworkState before any recoloring, so rank 1 can undo the grey text that
     * rank 3 applies to the settings button.
     */
    private ColorStateList defaultSettingTextColors;

    private boolean mIsFirst = true;
    /**
     * True while the Wi-Fi guide image is visible; toggleWifiGuide flips it along with the link
     * text.
     */
    private boolean guidLineOpenCheck = false;

	/**
	 * Fields marked FindView are filled when onCreateView constructs CustomAnnontation with this
	 * fragment and the inflated view, so they are null before that point.
	 */
	@CustomAnnontationInterface.FindView
	private Button btn_permission;
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_permission_list;
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_permission_frame;
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_top;
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_mid;
	@CustomAnnontationInterface.FindView
	private LinearLayout layout_bottom;

	@CustomAnnontationInterface.FindView
	private TextView networkType;
	@CustomAnnontationInterface.FindView
	private TextView locationStatText;
	@CustomAnnontationInterface.FindView
	private TextView wifiConnectTitle;
	@CustomAnnontationInterface.FindView
	private TextView wifiConnectText;
	@CustomAnnontationInterface.FindView
	private Button moveToWifiSetting;
	@CustomAnnontationInterface.FindView
	private TextView wifiInfoTitle;
	@CustomAnnontationInterface.FindView
	private LinearLayout wifiInfoSection;
	@CustomAnnontationInterface.FindView
	private LinearLayout wifiTextSection;
	@CustomAnnontationInterface.FindView
	private LinearLayout wifiContentsImage;

	@CustomAnnontationInterface.FindView
	private TextView wifiContentsText;
	@CustomAnnontationInterface.FindView
	private TextView wifiSSIDSection;
	@CustomAnnontationInterface.FindView
	private TextView wifiLevelSection;
	@CustomAnnontationInterface.FindView
	private TextView wifiSecSection;

	/**
	 * Must run after view binding, because it reads moveToWifiSetting's colors. The receiver and
	 * callback are registered before the first onReady, so later network or location changes
	 * trigger a refresh. onDestroyView undoes both registrations.
	 */
	private void initNetworkState() {
		networkCheckUtil = new NetworkUtils(getParentActivity());
		wifiManager = (WifiManager) getParentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getParentActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		defaultSettingTextColors = moveToWifiSetting.getTextColors();

		getParentActivity().registerReceiver(broadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

		registerNetworkCallback();
		TypefaceUtil.setTextSize2(wifiInfoTitle, 17);
		TypefaceUtil.applyToChildren(wifiTextSection,TypefaceUtil.FontType.CONTENTS,12,View.class);

		onReady();
	}

	/**
	 * Android reports no rationale both before the first request and after "don't ask again", so
	 * the stored LOCATION_PERMISSION flag tells the two apart. The first time, it sets the flag.
	 * On a later time it opens this app's details screen with code 1001. After a plain earlier
	 * denial it only logs. Every path then issues the runtime request with code 101.
	 */
	private void requestLocationPermission(View v) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(getParentActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			Logger.logError("사용자가 다시 보지 않기에 체크를 하지 않고, 권한 설정을 거절한 이력이 있는 경우");
		} else {
			if (PrefsUtils.getBoolean2(getParentActivity(),"LOCATION_PERMISSION")) {
				Logger.logError("사용자가 다시 보지 않기에 체크하고, 권한 설정을 거절한 이력이 있는 경우");
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + MyApplication.getMainActivity().getPackageName()));
				MyApplication.getMainActivity().startActivityForResult(intent, 1001);
			} else {
				PrefsUtils.putValue(getParentActivity(), "LOCATION_PERMISSION", Boolean.TRUE);
			}
		}
		ActivityCompat.requestPermissions(MyApplication.getMainActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101);

	}

	/**
	 * Result code 1000 makes onActivityResult call onReady, so the screen refreshes when the user
	 * returns.
	 */
	private void openLocationSettings(View v) {
		Intent location_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		location_intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivityForResult(location_intent, 1000);
	}

	/**
	 * Result code 12336 is handled in onActivityResult with a fresh onReady.
	 */
	private void openWifiSettings(View v) {
		Intent componentName = new Intent(Settings.Panel.ACTION_WIFI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(componentName, 12336);
	}

	private void toggleWifiGuide(View v) {
		if (guidLineOpenCheck) {
			wifiContentsImage.setVisibility(View.GONE);
			wifiContentsText.setText("Wi-Fi 설정 도우미 보기!");
			guidLineOpenCheck = false;
		} else {
			wifiContentsImage.setVisibility(View.VISIBLE);
			wifiContentsText.setText("Wi-Fi 설정 도우미 닫기");
			guidLineOpenCheck = true;
		}
	}

	/**
	 * If an instance is cached and its view still has a context, that instance is returned and the
	 * new bundle is ignored. Otherwise a new one is attached at the FRAGMENT_NETWORK index, which
	 * needs the activity to be a MainActivity or the cast fails.
	 */
	public static NetworkFragment getInstance(Activity a, Bundle b) {
		if (mFragment != null && isFragmentAttached())
			return mFragment;

		/* 생성자 호출 */
		mFragment = new NetworkFragment();
		mFragment.attach((MainActivity) a, FragmentType.FRAGMENT_NETWORK.ordinal());
		mFragment.setArguments(b);
		return mFragment;
	}

	private void registerNetworkCallback() {
		// With two transport types, a network matches when it offers either Wi-Fi or cellular, so
		// both kinds trigger onAvailable and onLost.
		NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
		connectivityManager.registerNetworkCallback(request, networkCallback);
	}

	private void unregisterNetworkCallback() {
		connectivityManager.unregisterNetworkCallback(networkCallback);
	}

	// 3: 신호가 강한 공용 Wi-Fi, 1: 보안이 있는 Wi-Fi, 2: 보안이 없는 Wi-Fi, 0: 해당 없음
	private int rankScanResults(List<ScanResult> results) {
		// The first qualifying entry in list order decides the rank. Empty SSIDs and names
		// containing DIRECT or Direct are skipped. A weak public network, or any network at 60 or
		// below on the 0 to 100 scale, is passed over and the search continues. Example: a hidden
		// entry, then "CityPublic" at 70, then "Home" with WPA2 at 75. The first is skipped, the
		// second is not above 80, so Home returns 1 and is stored. An empty list returns 0.
		for (ScanResult result : results) {

			if (!result.SSID.equals("")) {

				if (result.SSID.contains("Public") || result.SSID.contains("public") || result.SSID.contains("PUBLIC")) {

					if (WifiManager.calculateSignalLevel(result.level, 101) > 80) {
						return 3;
					}

				}
				else if (result.SSID.contains("DIRECT") || result.SSID.contains("Direct")) {

				} else if (WifiManager.calculateSignalLevel(result.level, 101) > 60) {

					if (result.capabilities.contains("WPA2") || result.capabilities.contains("WPA")) {
						rankedScanResult = result;
						return 1;
					} else
						return 2;
				}
			}

		}
		return 0;
	}

	/**
	 * A null mFragment or a missing layout view throws inside the try block, and the method then
	 * returns false instead of crashing.
	 */
	public static boolean isFragmentAttached() {
		boolean check = false;
		try {
			check = (mFragment.getLayoutView().getContext() != null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Returns false and shows the permission panel when fine location is not granted. Otherwise it
	 * shows the main sections, hides the panel and returns true. onReady stops on false.
	 */
	private boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(getParentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			/* 권한 설정창 띄우기 */
			layout_permission_frame.setVisibility(View.VISIBLE);
			// onReady calls this on every refresh, so the list is cleared first to keep exactly
			// one PermissionListView in it.
			layout_permission_list.removeAllViews();

			PermissionListView mView = new PermissionListView(getParentActivity(), false, PermissionListView.PermissionType.ACTION_LOCATION_SOURCE_SETTINGS);
			btn_permission.setOnClickListener(v -> requestLocationPermission(v));
			layout_permission_list.addView(mView);

			return false;
		} else {
			/* 권한 승인됨 */
			setMainLayoutVisibility(View.VISIBLE);
			if (layout_permission_frame != null)
				layout_permission_frame.setVisibility(View.GONE);
		}

		return true;
	}

	// 0: 연결 없음, 1: Wi-Fi, 2: 데이터
	public void updateNetworkType(int type) {
		// Only type 1 refreshes wifiInfo. Any value outside 0 to 2 leaves the label untouched.
		switch (type) {
			case 1:
				networkType.setTextColor(getResources().getColor(R.color.text_wifi));
				networkType.setText("Wi-Fi");
				wifiInfo = wifiManager.getConnectionInfo();
				break;
			case 2:
				networkType.setTextColor(getResources().getColor(R.color.text_data));
				networkType.setText("데이터");
			
				break;
			case 0:
				networkType.setText("X");
				networkType.setTextColor(Color.RED);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a slash-separated label from the capabilities string. Example:
	 * "[WPA2-PSK-CCMP][RSN-PSK-CCMP]" contains "WPA" as a substring of WPA2, so it gives
	 * "WPA/WPA2/RSN". A string with none of the three markers gets the no-security label.
	 */
	public String describeSecurity(String capabilities) {
		String customCas = "";
		if (capabilities.contains("WPA")) {
			customCas += "WPA";
		}
		if (capabilities.contains("WPA2")) {
			if (TextMeasureUtils.isNotEmpty(customCas))
				customCas += "/WPA2";
			else
				customCas += "WPA2";
		}
		if (capabilities.contains("RSN")) {
			if (TextMeasureUtils.isNotEmpty(customCas))
				customCas += "/RSN";
			else
				customCas += "RSN";
		}
		if (customCas.equals("")) {
			customCas = "보안 없음";
		}
		return customCas;

	}

	/**
	 * WifiInfo.getSSID wraps UTF-8 names in double quotes while ScanResult.SSID does not, so
	 * quotes are stripped before comparing. It returns the first match, or null when the network
	 * is not in the list.
	 */
	public ScanResult findScanResultBySsid(String wifiName, List<ScanResult> scanResultList) {
		for (ScanResult result : scanResultList) {
			if (result.SSID.equals(wifiName.replace("\"", ""))) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Checks every scan entry with the connected SSID and returns true on the first that lists WPA
	 * or RSN. A network missing from the scan list counts as unsecured.
	 */
	public boolean isSecuredNetwork(String wifiName, List<ScanResult> scanResultList) {
		for (ScanResult result : scanResultList) {
			if (result.SSID.equals(wifiName.replace("\"", ""))) {
				String cas = result.capabilities;
				if (cas.contains("WPA") || cas.contains("WPA2") || cas.contains("RSN")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the GPS provider is consulted, so network-based location alone still counts as off.
	 */
	public boolean isGpsEnabled() {
		LocationManager lm = (LocationManager)getParentActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void setMainLayoutVisibility(int status) {
		layout_top.setVisibility(status);
		layout_mid.setVisibility(status);
		layout_bottom.setVisibility(status);
		wifiInfoSection.setVisibility(status);
	}

	/**
	 * Turns the network-type label into a "settings" link that opens location settings, and hides
	 * everything except the warning text.
	 */
	public void showLocationServiceOff() {
		locationStatText.setText("위치 서비스가 꺼져 있습니다!");
		networkType.setText("설정하기");
		networkType.setTextColor(getResources().getColor(R.color.main_red));
		networkType.setOnClickListener(v -> openLocationSettings(v));
		wifiConnectTitle.setTextColor(getResources().getColor(R.color.main_red));
		wifiConnectTitle.setText("위치 정보 서비스를 켜주세요!");
		wifiConnectText.setText("Wi-Fi 연결 도우미를 사용하기 위해선 위치 정보 서비스를 켜야 합니다.");
		moveToWifiSetting.setVisibility(View.GONE);
		layout_bottom.setVisibility(View.GONE);
		layout_mid.setVisibility(View.GONE);
		wifiInfoSection.setVisibility(View.GONE);
	}

	/**
	 * Takes a rank from rankScanResults. Setting the click listener first also makes the button
	 * clickable again after rank 3 disabled it. Rank 1 returns early so the suggested-network
	 * section stays visible. Ranks 0, 2 and 3 fall through and hide it. Unknown ranks change
	 * nothing further.
	 */
	public void showWifiConnectionState(int state)
	{
		moveToWifiSetting.setOnClickListener(v -> openWifiSettings(v));
		switch (state) {
			case 0:
				wifiConnectTitle.setText(getResources().getText(R.string.network_00));
				wifiConnectTitle.setTextColor(Color.rgb(200, 200, 200));
				wifiConnectTitle.setTextSize(30);
				wifiConnectText.setText(getResources().getText(R.string.network_01));
				moveToWifiSetting.setVisibility(View.GONE);
				break;
			case 1:
				wifiConnectTitle.setText(getResources().getText(R.string.network_10));
				wifiConnectTitle.setTextColor(getResources().getColor(R.color.text_wifi));
				wifiConnectTitle.setTextSize(20);
				wifiConnectText.setText(getResources().getText(R.string.network_11));
				moveToWifiSetting.setTextColor(defaultSettingTextColors);
				moveToWifiSetting.setVisibility(View.VISIBLE);
				wifiInfoSection.setVisibility(View.VISIBLE);
				wifiInfoTitle.setText("이 Wi-Fi에 연결 해 보는건 어떠세요?");
				// A rank of 1 records the result that qualified, and that network is shown.
				wifiSSIDSection.setText(rankedScanResult.SSID);
				wifiLevelSection.setText("" + WifiManager.calculateSignalLevel(rankedScanResult.level, 101));
				wifiSecSection.setText(describeSecurity(rankedScanResult.capabilities));

				return;
			case 2:
				wifiConnectTitle.setText(getResources().getText(R.string.network_20));
				wifiConnectTitle.setTextColor(Color.RED);
				wifiConnectTitle.setTextSize(20);
				wifiConnectText.setText(getResources().getText(R.string.network_21));
				wifiConnectText.append(getResources().getText(R.string.network_22));
				wifiConnectText.append(getResources().getText(R.string.network_23));
				moveToWifiSetting.setVisibility(View.GONE);
				break;
			case 3:
				wifiConnectTitle.setText(getResources().getText(R.string.network_30));
				wifiConnectTitle.setTextColor(getResources().getColor(R.color.text_data));
				wifiConnectTitle.setTextSize(20);
				wifiConnectText.setText(getResources().getText(R.string.network_31));
				moveToWifiSetting.setClickable(false);
				moveToWifiSetting.setTextColor(Color.rgb(200, 200, 200));
				moveToWifiSetting.setVisibility(View.VISIBLE);
				break;
			default:
				return;
		}
		wifiInfoSection.setVisibility(View.GONE);
	}
 
	/**
	 * Each refresh checks permission, then GPS, then the network type. Wi-Fi stops any scan timer
	 * and reports whether the connected network is secured, with its details if it appears in the
	 * scan list. Data or no network keeps one timer running. The guide link listener is set only
	 * when neither early return was taken.
	 */
	@Override
	public void onReady() {
		super.onReady();

		if (!checkLocationPermission()) {
			setMainLayoutVisibility(View.GONE);
			return;
		}

		wifiManager.startScan();
		if (!isGpsEnabled()) {
			showLocationServiceOff();
			return;
		} else {
			wifiManager.startScan();
			locationStatText.setText("이용중인 네트워크:");
		}

		if (networkCheckUtil.getNetworkType() == 1) {
			wifiInfoSection.setVisibility(View.VISIBLE);
			// Periodic scanning is needed only off Wi-Fi. Clearing timerTask lets a later data or
			// no-network refresh start a new timer.
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;
				timerTask = null;
			}
			mIsFirst = true;

			updateNetworkType(1);
			beforeScanResults = wifiManager.getScanResults();
			wifiInfo = wifiManager.getConnectionInfo();

			if (isSecuredNetwork(wifiInfo.getSSID(),beforeScanResults)) {
				wifiConnectTitle.setText(getResources().getText(R.string.network_40));
				wifiConnectTitle.setTextSize(30);
				wifiConnectTitle.setTextColor(getResources().getColor(R.color.text_wifi));
				wifiConnectText.setText(getResources().getText(R.string.network_41));
				moveToWifiSetting.setVisibility(View.GONE);

			} else {
				wifiConnectTitle.setText(getResources().getText(R.string.network_50));
				wifiConnectTitle.setTextSize(30);
				wifiConnectTitle.setTextColor(Color.RED);
				wifiConnectText.setText(getResources().getText(R.string.network_51));
				moveToWifiSetting.setVisibility(View.VISIBLE);
			}
			ScanResult currWifiInfo = findScanResultBySsid(wifiInfo.getSSID(),beforeScanResults);
			wifiInfoTitle.setText("현재 연결되어 있는 Wi-Fi 정보 입니다.");
			if (currWifiInfo != null) {
				wifiSSIDSection.setText(currWifiInfo.SSID);
				wifiLevelSection.setText("" + WifiManager.calculateSignalLevel(currWifiInfo.level, 101));
				String cas = describeSecurity(currWifiInfo.capabilities);
				wifiSecSection.setText(cas);
			}
		}
		else if (networkCheckUtil.getNetworkType() == 2 || networkCheckUtil.getNetworkType() == 0) {
			updateNetworkType(networkCheckUtil.getNetworkType());

			// Repeated refreshes while already off Wi-Fi reuse the running timer instead of
			// stacking another one.
			if (timerTask == null) {
				timer = new Timer();
				// The task runs on the Timer thread, first at once and then every 30 seconds. It
				// posts view updates to the UI thread and waits 2 seconds so the requested scan
				// has time to produce results before they are read.
				timer.schedule(timerTask = new TimerTask() {
					@Override
					public void run() {
						wifiManager.startScan();
						getParentActivity().runOnUiThread(()->showSearchingState());

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						beforeScanResults = wifiManager.getScanResults();
						if (beforeScanResults != null) {
							getParentActivity().runOnUiThread(()->showScanResultState());
							mIsFirst = false;
						}
					}

					private void showSearchingState() {
						wifiConnectTitle.setText("Wi-Fi 를 찾는 중 입니다...");
						wifiConnectTitle.setTextSize(30);
						wifiConnectTitle.setTextColor(Color.BLACK);
						wifiConnectText.setText("");
						wifiInfoSection.setVisibility(View.GONE);
					}
					private void showScanResultState() {
						showWifiConnectionState(rankScanResults(beforeScanResults));
					}
				}, 0, 30000);
			}
		}
		wifiContentsText.setOnClickListener((name) -> toggleWifiGuide(name));
	}

	/**
	 * ConnectivityManager delivers these callbacks off the main thread, so both the gain and the
	 * loss of a matching network re-run onReady through runOnUiThread.
	 */
	private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			getParentActivity().runOnUiThread(()->onNetworkAvailableUi());
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			 Logger.logError("Wifi 도우미 : " + 33);
			getParentActivity().runOnUiThread(()->onNetworkLostUi());
		}

		private void onNetworkAvailableUi() {
			onReady();
		}

		private void onNetworkLostUi() {
			onReady();
		}
	};


	/**
	 * Registered for PROVIDERS_CHANGED_ACTION, so switching location on or off refreshes the
	 * screen.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				Logger.logError("Wifi 도우미 : " + 11);
				onReady();
				mIsFirst = true;
			}
		}
	};

	/**
	 * The order matters: the old layout view is removed, the new one inflated, the fields bound
	 * and the fonts applied before initNetworkState, which reads the bound views and runs the
	 * first onReady.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		removeLayoutView();
		inflateLayout(inflater, container, R.layout.layout_fragment_network_10);
		new CustomAnnontation(getParentActivity(), this, getLayoutView());
		TypefaceUtil.applyToChildren((ViewGroup)getLayoutView(),TypefaceUtil.FontType.CONTENTS,14, View.class);
		initNetworkState();
		return getLayoutView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterNetworkCallback();
		try {
			if (broadcastReceiver != null) {
				getParentActivity().unregisterReceiver(broadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (timer != null) timer.cancel();
		timerTask = null;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.logError("퍼미션 리퀘스트");
		for (int x = 0; x < permissions.length; x++) {
			if (requestCode == 101) {
				for (int i = 0; i < grantResults.length; i++) {
					if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Logger.logError("거절");
							/* 권한 거절됨 */
							if (ContextCompat.checkSelfPermission(getParentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								Logger.logError("거절했다가 승낙한 경우");
								layout_permission_frame.setVisibility(View.GONE);
								setMainLayoutVisibility(View.VISIBLE);
								onReady();
							}
							break;
						} else {
							Logger.logError("승낙");
							layout_permission_frame.setVisibility(View.GONE);
							setMainLayoutVisibility(View.VISIBLE);
							onReady();

							/* 권한 승인됨 */
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000) {
			onReady();
		}

		super.onActivityResult(requestCode, resultCode, data);
		Logger.logError("network permission requestCode111 : " + requestCode + " , resultCode: " + resultCode);
		Logger.logError("networkfragment activityResult: " + requestCode + " // " + resultCode);

		if (requestCode == 1001) {
			checkLocationPermission();
		}
		 if (requestCode == 12336) {
            onReady();
		}
	}

}
