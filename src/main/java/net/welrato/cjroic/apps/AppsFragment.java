/*
 * Shows a list of installed apps with their storage use, sorted by a spinner choice, and sums
 * above it the total use and the three largest apps as cards and coloured bars. A scan task
 * reports each app as it loads and then reports the finished result; the fragment collects the
 * apps in mArrayApps and mTotalSize, then fills the adapter, sorts it and rebuilds the summary. On
 * API 26 and later the scan only runs once usage access is granted; until then a permission panel
 * opens the system usage-access screen. The scan starts on first resume, on pull-to-refresh and
 * each time the fragment becomes visible. onResume also drops an app the user selected if it is no
 * longer installed.
 */
package net.welrato.cjroic.apps;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface.FindView;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.custom.StringSpinnerAdapter;
import net.welrato.cjroic.fragment.apps.adapter.AppsAdapater;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.storage.model.AppStorageInfo;
import net.welrato.cjroic.storage.model.ScanResult2;
import net.welrato.cjroic.storage.scan.AppScanListener;
import net.welrato.cjroic.storage.scan.AppScanTask;
import app.typography.TypefaceUtil;
import app.log.Logger;
import app.util.AnimationHelper;
import app.util.PrefsUtils;

public class AppsFragment<T> extends BaseFragment {
	/**
	 * Single shared instance that newInstance hands back while it is still attached to the same
	 * activity.
	 */
	private static AppsFragment mFragment;
	@FindView private RecyclerView list;
	@FindView private LinearLayout layout_app_progress, layout_app_size_list;
	@FindView private TextView tv_app_count_3, tv_3_size_desc, tv_auth_title, tv_auth_desc, tv_grant_desc;
	@FindView private LinearLayout layout_permission_frame, layout_permission_list;
	@FindView private LinearLayout list_empty;
	@FindView private LinearLayout layout_app_top;
	@FindView private SwipeRefreshLayout refresh_swipe;
	@FindView private Button btn_permission;
	private AppsAdapater<AppStorageInfo> mAdapter;
	private ArrayList<AppStorageInfo> mArrayApps;
	private AppScanTask mAppsTask;
	/**
	 * Volatile because isRunning may be read from another thread; true from the start of a scan
	 * request until onScanFinished.
	 */
	private volatile boolean mIsRunning;
	/**
	 * True from onCreateView until the first scan finishes; while it is set, pull-to-refresh is
	 * disabled and onResume starts a scan.
	 */
	private boolean mFirstLoad;
	/**
	 * Running sum of each app's total as it loads, using the same per-version formula as the sort
	 * and the top cards.
	 */
	long mTotalSize;
	private AppStorageInfo mSelectedAppListItem = null;
	/**
	 * Spinner position, reused as the sort mode after each scan.
	 */
	int mSortMode;
	private androidx.appcompat.app.AlertDialog alertDialog;
	public Toast mToast;
	String mDateDesc;
	@FindView
	private TextView tv_app_desc_3;
	@FindView
	private ImageView iv_auth_icon;
	@FindView
	private Button btn_auth2;
	@FindView
	private Button btn_auth;

	private void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.cancel();
			alertDialog = null;
		}
	}

	private void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}

	/**
	 * Below API 26 this reports access as granted without checking. On 26 and later, MODE_DEFAULT
	 * falls back to the PACKAGE_USAGE_STATS permission check; any other mode counts as granted
	 * only when it is MODE_ALLOWED.
	 */
	private boolean hasUsageStatsPermission() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			AppOpsManager appOps = (AppOpsManager) getParentActivity().getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow("android:get_usage_stats",
					android.os.Process.myUid(), getParentActivity().getPackageName());
			boolean granted;

			if (mode == AppOpsManager.MODE_DEFAULT) {
				granted = (getParentActivity().checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
			} else {
				granted = (mode == AppOpsManager.MODE_ALLOWED);
			}
            Logger.logError("===== CheckPhoneState isRooting granted = " + granted);
			return granted;
		}
		return true;
	}

	public static boolean isFragmentAttached(){
		// A null mFragment or missing layout view throws here, so every exception is read as not
		// attached.
		try{
			if(mFragment.getLayoutView().getContext() != null){
				return true;
			}
		} catch (Exception e) {
			//not attached
			return false;
		}
		return false;
	}

	private void startAppsTask() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Without usage access no scan is made: the preference key is cleared, then set to
			// TRUE when getBoolean2 reports false, and the refresh spinner is stopped.
			if(!hasUsageStatsPermission()) {
				PrefsUtils.removeKey(getParentActivity(), "ACTION_USAGE_ACCESS_SETTINGS");
				if (!PrefsUtils.getBoolean2(getParentActivity(), "ACTION_USAGE_ACCESS_SETTINGS")) {
					PrefsUtils.putValue(getParentActivity(), "ACTION_USAGE_ACCESS_SETTINGS", Boolean.TRUE);
				}
				refresh_swipe.setRefreshing(false);
				return;
			}
		}
		mIsRunning = true;
		// Disabled on the first load so a pull cannot start a second scan; onScanFinished enables
		// it again.
		if(mFirstLoad)
			refresh_swipe.setEnabled(false);
		// mIsRunning has already been set, so a request during a running scan leaves it true and
		// lets the running scan finish it.
		if (mAppsTask != null && mAppsTask.isScanning())
			return;
		mTotalSize = 0;
		layout_app_progress.removeAllViews();
		mArrayApps = new ArrayList<>();
		mAppsTask = new AppScanTask(getParentActivity(), new AppScanListener() {
			private void addAppItem(AppStorageInfo app) {
				tv_app_count_3.setText("" + mArrayApps.size());
				mAdapter.add(app, true);
			}
			@Override
			public void onAppLoaded(AppStorageInfo app) {
				// Only the adapter and count update is posted to the UI thread; the list add and
				// the total run on the calling thread.
				getParentActivity().runOnUiThread(() -> addAppItem(app));
				mArrayApps.add(app);
				long total;
				// API 26 and later counts app size plus traffic, older versions app size plus
				// cache; sortApps mode 0 and showTopApps use the same pair.
				if(Build.VERSION.SDK_INT >= 26)
					total = app.getAppSize()+app.getTraffic();
				else
					total = app.getAppSize()+app.getCacheSize();
				mTotalSize += total;
			}
			@Override
			public void onScanFinished(ScanResult2 result) {
				// Items added one by one during the scan are cleared without notifying, replaced
				// by the full collected list, sorted, and then announced with one
				// notifyDataSetChanged.
				mAdapter.clear(false);
				tv_app_count_3.setText("" + result.APPS);
				//총 저장공간 용량
				String desc = "앱 저장공간 총 사용량  " + Formatter.formatShortFileSize(getParentActivity(), mTotalSize);
				SpannableStringBuilder ssb = new SpannableStringBuilder(desc);
				// Colours from two characters past the first "량 " to the end, which covers the
				// formatted total that follows the label.
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)), desc.indexOf("량 ") + 2, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_3_size_desc.setText(ssb);

				@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("MM월 dd일 HH:mm 부팅 이후 데이터 사용");
				// Wall-clock time minus time since boot gives the boot moment: with now at 10:00
				// and 2 hours since boot it formats as 08:00.
				long nMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
				mDateDesc = dateFormat.format(nMillis);
				mAdapter.addAll(mArrayApps, false);
				mAdapter.setTotalSize(mTotalSize);
				sortApps(mSortMode);
				mAdapter.notifyDataSetChanged();
				// The top area fades in over 600 ms only when it was hidden and there is at least
				// one app; an empty result hides it and shows the empty view instead.
				if (layout_app_top.getVisibility() == View.GONE && mAdapter.getDataList().size() > 0) {
					list_empty.setVisibility(View.GONE);
					layout_app_top.setVisibility(View.VISIBLE);
					ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(layout_app_top, PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
					objAnim.setDuration(600);
					objAnim.setInterpolator(AnimationHelper.loadInterpolator(getParentActivity(), android.R.anim.decelerate_interpolator));
					objAnim.start();
				} else if (mAdapter.getDataList().size() < 1) {
					layout_app_top.setVisibility(View.GONE);
					list_empty.setVisibility(View.VISIBLE);
				}
				refreshSummary();
				mIsRunning = false;
				refresh_swipe.setRefreshing(false);
				if(mFirstLoad)
					refresh_swipe.setEnabled(true);

				// The last steps stop both refresh indicators and hide the loading dialog, then
				// clear mFirstLoad so later resumes do not rescan.
				LoadingDialogUtils.showLoading(getParentActivity(), false);
				mFirstLoad = false;
			}
		});
		mAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {
		TypefaceUtil.setTextSize2(tv_app_count_3, 20);
		Activity activity = getParentActivity();
		final LinearLayoutManager LLM = new LinearLayoutManager(activity);
		LLM.setOrientation(LinearLayoutManager.VERTICAL);
		LLM.scrollToPosition(0);
		list.setLayoutManager(LLM);
		list.setItemAnimator(new DefaultItemAnimator());
		// Each call creates a new adapter, so a repeated initViews leaves the list empty until the
		// next scan fills it.
		mAdapter = new AppsAdapater<>(getParentActivity(), this, mTotalSize, list_empty);
		list.setAdapter(mAdapter);

		Spinner spinner = getLayoutView().findViewById(R.id.spinner);

		StringSpinnerAdapter adapter;
		// The spinner positions are the sortApps modes: 0 total use, 1 cache use on API 26 and
		// later or internet use below, 2 app name.
		if (Build.VERSION.SDK_INT >= 26) {
			adapter = new StringSpinnerAdapter(getParentActivity(), R.layout.item_sp_default, new String[]{"저장공간 사용량순 ", "캐시 사용량순", "앱 이름순"});
		} else
			adapter = new StringSpinnerAdapter(getParentActivity(), R.layout.item_sp_default, new String[]{"저장공간 사용량순 ", "인터넷 사용량순", "앱 이름순"});
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSortMode = position;
				sortApps(position);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		refresh_swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startAppsTask();
			}
		});

		// On API 26 and later, missing usage access shows a panel whose button opens the
		// usage-access settings with request code 1001; onActivityResult handles that code.
		if (Build.VERSION.SDK_INT >= 26) {
			if (!hasUsageStatsPermission()) {
				layout_permission_frame.setVisibility(View.VISIBLE);
				layout_permission_list.removeAllViews();
				PermissionListView permissionListView = new PermissionListView(getParentActivity(), false,
						new PermissionListView.PermissionType[]{PermissionListView.PermissionType.ACTION_USAGE_ACCESS_SETTINGS});
				btn_permission.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String msg = "권한 허용을 위해 " + getResources().getString(R.string.app_name) + "를 활성화 시켜주세요.";
						mToast = CustomToast.makeHelpToast(getParentActivity(), msg);

						Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

						getParentActivity().startActivityForResult(intent, 1001);
					}
				});
				layout_permission_list.addView(permissionListView);

			} else {
				if(layout_permission_frame == null)
					Logger.logError("layout_permission_frame null");
				else
					layout_permission_frame.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPackageInstalled(String pkgName) {
		try {
			PackageManager pm = getParentActivity().getPackageManager();
			// getPackageGids throws NameNotFoundException for a package that is not installed,
			// which is the only case treated as missing.
			pm.getPackageGids(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void showTopApps(String[] color_top) {
		//1. sort
		Collections.sort(mArrayApps, (lhs, rhs) -> {
			long lsize  = 0;
			long rsize = 0;
			if(Build.VERSION.SDK_INT >= 26){
				lsize = lhs.getAppSize() + lhs.getTraffic();
				rsize = rhs.getAppSize() + rhs.getTraffic();
			} else {
				lsize = lhs.getAppSize() + lhs.getCacheSize();
				rsize = rhs.getAppSize() + rhs.getCacheSize();
			}

			if (lsize > rsize) {
				return -1;
			} else if (lsize < rsize) {
				return 1;
			}
			return 0;
		});
		//2. add size and statusbar
		for (int i = 0; i < 3; i++) {
			AppStorageInfo item;
			try {
				item = mArrayApps.get(i);
			} catch (IndexOutOfBoundsException e) {
				View card = layout_app_size_list.getChildAt(i);
				if (card != null) {
					layout_app_size_list.removeView(card);
				}
				return;
			}
			int color = Color.parseColor(color_top[i]);
			@SuppressLint("InflateParams")
            LinearLayout card = (LinearLayout) View.inflate(getParentActivity(), R.layout.item_list_app_summary, null);
			TypefaceUtil.applyToChildren(card, TypefaceUtil.FontType.CONTENTS, 14, View.class);
			android.widget.ImageView iv_app = card.findViewById(R.id.iv_app);
			android.widget.TextView tv_app_name = card.findViewById(R.id.tv_app_name);
			android.widget.TextView tv_app_per = card.findViewById(R.id.tv_app_per);
			iv_app.setImageDrawable(item.getAppIcon(getParentActivity().getPackageManager()));
			// A freshly inflated card is compared with the new name, and replacing an existing
			// card turns the fade off, so only cards that fill an empty slot fade in.
			boolean animate = !item.getApplicationName().equals(tv_app_name.getText().toString());
			tv_app_name.setText(item.getApplicationName());
			TypefaceUtil.setTextSize2(tv_app_name, 13);
			TypefaceUtil.setTextSize2(tv_app_per, 11);
			long total;
			if(Build.VERSION.SDK_INT >= 26)
				total = item.getAppSize() + item.getTraffic();
			else
				total = item.getAppSize() + item.getCacheSize();
			// Share of the total, rounded: 250 MB of 1000 MB gives 25. If every size is zero, 0/0
			// yields NaN and Math.round returns 0.
			long per = Math.round(total * 100.0f / mTotalSize);
			tv_app_per.setText("● " + per + "% 사용중");
			tv_app_per.setTextColor(color);

			View oldCard = layout_app_size_list.getChildAt(i);
			if (oldCard != null) {
				layout_app_size_list.removeView(oldCard);
				animate = false;
			}
			layout_app_size_list.addView(card, i);
			if(animate) {
				card.setAlpha(0);
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(card, PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
				objAnim.setDuration(300);
				// Delays of 0, 100 and 200 ms make the three cards and bars appear one after
				// another.
				objAnim.setStartDelay(i * 100);
				objAnim.start();
			}
			LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.getLayoutParams();
			// Weight 1 on each card splits the row evenly between the cards shown.
			cardParams.weight = 1.0f;
			card.setLayoutParams(cardParams);

			// statusBar
			long barW = (per * layout_app_progress.getWidth()) / 100;
			LinearLayout myView = new LinearLayout(getParentActivity());
			myView.setBackgroundColor(color);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) barW, LinearLayout.LayoutParams.MATCH_PARENT);
			myView.setLayoutParams(params);
			myView.setAlpha(0);
			layout_app_progress.addView(myView);

			ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(myView, PropertyValuesHolder.ofFloat("alpha", 0f, 1f));
			objAnim.setDuration(300);
			objAnim.setStartDelay(i * 100);
			objAnim.start();
		}
	}

	/**
	 * Reuses the shared instance while its layout view still has a context in this activity; the
	 * bundle is then ignored. Otherwise a new fragment is created and attached at the FRAGMENT_APPS
	 * index.
	 */
	public static AppsFragment<?> newInstance(Activity activity, Bundle b) {
		if(mFragment != null && isFragmentAttached() && mFragment.getParentActivity() == activity) {
			return mFragment;
		}
		mFragment = new AppsFragment<>();
		mFragment.attach((MainActivity) activity,FragmentType.FRAGMENT_APPS.ordinal());
		mFragment.setArguments(b);
		return mFragment;
	}

	private void refreshSummary() {
		String[] color_top = {"#1a7cd0", "#039bf7", "#3fb7ff"};
		// Old bars are removed at once; the cards and new bars are built 500 ms later on
		// layout_app_top's handler, and showTopApps reads mArrayApps and mTotalSize when it runs.
		layout_app_progress.removeAllViews();

		layout_app_top.postDelayed(() -> showTopApps(color_top), 500);
	}

	private void sortApps(int mode) {
		// Sorts the adapter's own list in place; callers must call notifyDataSetChanged
		// afterwards.
		mAdapter.setSort(mode);
		// ties fall through to the next criterion
		Collections.sort(mAdapter.getDataList(), (lhs, rhs) -> {
			long lsize;
			long rsize;
			// Mode 0 orders by total descending, then by the mode 1 key, then by name; mode 1
			// orders by cache (API 26+) or traffic descending, then by name; mode 2 orders by name
			// only. With totals 5 and 5 and caches 2 and 3 on API 26, the app with cache 3 comes
			// first.
			switch (mode) {
				case 0:
					// total size
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						lsize = lhs.getAppSize() + lhs.getTraffic();
						rsize = rhs.getAppSize() + rhs.getTraffic();
					} else {
						lsize = lhs.getAppSize() + lhs.getCacheSize();
						rsize = rhs.getAppSize() + rhs.getCacheSize();
					}
					if (lsize > rsize) {
						return -1;
					} else if (lsize < rsize) {
						return 1;
					}

				case 1:
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						lsize = lhs.getCacheSize();
						rsize = rhs.getCacheSize();
						if (lsize > rsize) {
							return -1;
						} else if (lsize < rsize) {
							return 1;
						}
					} else {
						lsize = lhs.getTraffic();
						rsize = rhs.getTraffic();
						if (lsize > rsize) {
							return -1;
						} else if (lsize < rsize) {
							return 1;
						}
					}
				case 2:
					// String.compareTo orders by UTF-16 code units, so it is case-sensitive and
					// not locale-aware.
					int lhsCompare = lhs.getApplicationName().compareTo(rhs.getApplicationName());
					if (lhsCompare > 0)
						return 1;
					else if (lhsCompare < 0)
						return -1;
					return 0;
			}
			return 0;
		});
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public void setSelectedAppListItem(AppStorageInfo app) {
		mSelectedAppListItem = app;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logError("requestCode Apps " + requestCode + " / " + resultCode);
		// When the user returns from the usage-access screen with access now granted, the views
		// are rebuilt and the permission panel is hidden; initViews does not start a scan itself.
		if (requestCode == 1001 && Build.VERSION.SDK_INT >= 26) {
			if(hasUsageStatsPermission()) {
				initViews();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any earlier layout view is dropped before inflating, and CustomAnnontation runs on the
		// new layout before initViews touches any @FindView field.
		this.removeLayoutView();
		inflateLayout(inflater, container, R.layout.layout_fragment_apps);
		new CustomAnnontation(getParentActivity(), this, getLayoutView());
		mFirstLoad = true;
		initViews();
		return getLayoutView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling and clearing the task makes the next startAppsTask build a fresh one; the
		// loading dialog is hidden so it does not outlive the view.
		if (mAppsTask != null) {
			LoadingDialogUtils.showLoading(getParentActivity(), false);
			mAppsTask.cancel(true);
			mAppsTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		cancelToast();
		dismissAlertDialog();

		Logger.logError("getIndex(): " + this.getIndex2());
		Logger.logError("getParentVisibleIndex(): " + this.getActivityIndex());
		Logger.logError("mFisrt: " + mFirstLoad);
		if (mFirstLoad) {
			// .. start scan of apps
			startAppsTask();
		}

		// The selected item is checked once per resume and then cleared; when its package is gone
		// it is removed from the adapter and mArrayApps, and the count and summary are rebuilt.
		if (mSelectedAppListItem != null) {
			Logger.logError("딘ㄷ sjfdl dksldi?");
			// remove
			String msg = "딘";
			if (!isPackageInstalled(mSelectedAppListItem.getPackageName())) {
				mAdapter.remove(mSelectedAppListItem, true);
				if(mArrayApps.contains(mSelectedAppListItem)) {
					Logger.logError("따로 노는구나");
					mArrayApps.remove(mSelectedAppListItem);
				}
				tv_app_count_3.setText("" + mArrayApps.size());
				refreshSummary();
				msg="딘ㄷ remove?";
			}
			Logger.logError(msg);
			mSelectedAppListItem = null;
		} else {
			Logger.logError("딘ㄷ 있어");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the fragment becomes visible, the views are rebuilt and a scan is started. The
		// pager gives the hint before the first onCreateView, which builds the views itself.
		if(isVisibleToUser && getView() != null){
			initViews();
			startAppsTask();
		}
	}

}
