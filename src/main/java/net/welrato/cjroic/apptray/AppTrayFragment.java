/*
 * Lets the user switch an app tray service on and off and choose up to APP_MAX apps whose icons
 * fill a row of slots, saving the choice in preferences under "APP_TRAY_0", "APP_TRAY_1" and so
 * on, with the on/off flag under "APP_TRAY_ENABLE". onCreateView binds the views and calls
 * refreshLayout, which applies the saved mode: ENABLE runs initAppList, which reads the saved
 * names and starts an AppScanTask, and DISABLE builds a tutorial pager with radio indicators. When
 * the scan finishes, the listener fills and sorts the adapter, then refreshAppIcons matches saved
 * names to scanned entries and rewrites the preferences without any name that no longer matches.
 * The mFirst flag connects these steps: it decides when the saved mode is re-applied and when a
 * scan starts. Changes to the selection send the "net.welrato.cjroic.app_tray_renew" broadcast
 * when the service is running.
 */
package net.welrato.cjroic.apptray;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;

import app.log.Logger;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface.FindView;
import net.welrato.annontation.CustomAnnontationInterface.FindViewArray;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.apps.model2.AppEntry;
import net.welrato.cjroic.apps.scan2.AppScanListener;
import net.welrato.cjroic.apps.scan2.AppScanTask;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragment.tray.adapter.AppsAdapter;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.service.AppTrayService;
import net.welrato.cjroic.util.DisplayUtils;

public class AppTrayFragment extends BaseFragment {

	/**
	 * Single shared instance, handed back by newInstance while it is still attached to the same
	 * activity.
	 */
	private static AppTrayFragment mFragment = null;
	
	private Context mContext;
	
	/**
	 * Scan in progress or last started; it is cancelled and cleared when the view is destroyed or
	 * the tray is disabled.
	 */
	private AppScanTask mAppsTask;
	
	@FindView private ViewPager viewpager;
	/**
	 * The tutorial page count and the indicator count both come from this array's length.
	 */
	final int[] tutorialImages = {
			R.drawable.img_tray_ex_1,
			R.drawable.img_tray_ex_2
	};
	
	/**
	 * Entries collected by the current scan, replaced with a new list each time loadAppList starts
	 * one.
	 */
	private ArrayList<AppEntry> mArrayApps;
	
	@FindView private Button btn_permission;
	@FindView private Button btn_enable;
	@FindView private LinearLayout layout_disable;
	@FindView private LinearLayout layout_enable;
	@FindView private LinearLayout layout_permission_frame;
	@FindView private RadioGroup layout_progress;
	@FindView private LinearLayout layout_permission_list;
	@FindView private ImageView btn_set;
	@FindView private ImageView img_line;
	@FindView private TextView tv_grant_desc;
	
	@FindView private RecyclerView list;
	
	private AppsAdapter<AppEntry> mAdapter;
	
	private boolean mIsRunning;
	
	private PackageManager mPackageManager;
	
	/**
	 * The mode values are the standard View.INVISIBLE (4) and View.VISIBLE (0), so ENABLE shows
	 * layout_enable and hides layout_disable, and DISABLE does the reverse.
	 */
	public enum TrayMode {
		DISABLE(4),
		ENABLE(0)
		;
		private int mode;
		
		TrayMode(int mode) {
			this.mode = mode;
		}
		public int getHiddenVisibility() {
			return this.mode == 0 ? 4 : 0;
		}
		public int getVisibility() {
			return this.mode;
		}
	}
	
	private TrayMode mMode;
	
	/**
	 * app entry
	 */
	@FindViewArray(ids={R.id.img_app_0,R.id.img_app_1,R.id.img_app_2,R.id.img_app_3,R.id.img_setting})
	private  View[] mBtnApp;
	
	/**
	 * Saved app names in slot order; index i mirrors preference key "APP_TRAY_" + i and icon slot
	 * mBtnApp[i].
	 */
	private ArrayList<String> mArrSavedAppName;
	
	/**
	 * Number of app slots: every mBtnApp view except the last one, which is the settings button,
	 * so five views give 4.
	 */
	public int APP_MAX;
	
	/**
	 * Builds one page per tutorial image, and each page is its own key object.
	 */
	private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(getParentActivity()).inflate(R.layout.item_pager_cert_tutorial, container, false);

            ((ImageView) view.findViewById(R.id.iv_img)).setImageResource(tutorialImages[position]);

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself, so identity is the right match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }
    }

	/**
	 * Sets up the ENABLE state: loads the saved names, starts the scan on the first pass, and
	 * attaches the app list adapter.
	 */
	private void initAppList() {
		viewpager.setVisibility(View.GONE);
		mPackageManager = mContext.getPackageManager();
		mArrSavedAppName = new ArrayList<String>();
		
		// With the five bound views this gives 4, so keys APP_TRAY_0 to APP_TRAY_3 are read.
		APP_MAX = mBtnApp.length - 1;
		
		for (int i = 0; i < APP_MAX; i++) {
			ImageView imgApp = (ImageView)mBtnApp[i];
			
			String name = PrefsUtils.getString2(mContext, "APP_TRAY_" + i);
			// Empty keys are skipped, so gaps close up: if key 1 is empty and key 2 holds a name,
			// that name lands at index 1.
			if (TextMeasureUtils.isNotEmpty(name)) {
				mArrSavedAppName.add(name);
			}
			
		}
		// The scan tags each app with its saved key, so it starts once the saved names are read.
		if (mFirst) loadAppList();
		// The last view is the settings button; tapping it only shows an informational toast.
		mBtnApp[mBtnApp.length-1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomToast.showLayoutToast(mContext, android.view.Gravity.CENTER, "알림창 위젯에서 설정으로 이동할 수 있는 버튼입니다.");
			}
		});
		LinearLayoutManager manager = new LinearLayoutManager(getParentActivity());
		manager.setOrientation(RecyclerView.VERTICAL);
		manager.scrollToPosition(0);
		list.setLayoutManager(manager);
		list.setItemAnimator(new DefaultItemAnimator());
		mAdapter = new AppsAdapter<AppEntry>(getParentActivity(), this);
		list.setAdapter(mAdapter);
	}
	
	/**
	 * Re-applies the saved mode only while mFirst is set, but checks the overlay permission on
	 * every call.
	 */
	private void refreshLayout() {
		Logger.logError("initLayout");
		//최초에 init를 진행한 후, 뷰 비지블 처리 한다.
		if (mFirst) {
			// Any value other than "Y", including a missing key, counts as DISABLE.
			String enable = PrefsUtils.getString2(mContext, "APP_TRAY_ENABLE");
			if(TextMeasureUtils.isNotEmpty(enable) && enable.equals("Y")) {
				mMode = TrayMode.ENABLE;
			} else {
				mMode = TrayMode.DISABLE;
			}
			applyMode(mMode);
			btn_set.setOnClickListener(view -> onSetButtonClick(view));
		}

		// The draw-over-apps permission only exists from API 23, so below that the permission
		// frame is left as it is.
		if (Build.VERSION.SDK_INT >= 23) {
	        if (!Settings.canDrawOverlays(getParentActivity())) {
	        	layout_permission_frame.setVisibility(View.VISIBLE);
	        	viewpager.setVisibility(View.GONE);

	        	// Clears earlier rows so that repeated refreshes leave just one permission row.
	        	layout_permission_list.removeAllViews();
				PermissionListView v = new PermissionListView(mContext, false, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION);
				
				btn_permission.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						i2.setData(Uri.parse("package:"+getParentActivity().getPackageName()));
						// Request code 1001 is the one onActivityResult checks before refreshing.
						getParentActivity().startActivityForResult(i2, 1001);
					}
				});
				layout_permission_list.addView(v);
	        } else {
	        	if (layout_permission_frame == null) {
	        		Logger.logError("layout_permission_frame null");
	        	} else {
		        	layout_permission_frame.setVisibility(View.GONE);
	        	    // The tutorial pager belongs to the disabled state only.
	        	    viewpager.setVisibility(mMode == TrayMode.DISABLE ? View.VISIBLE : View.GONE);
	        	}
	        }
		}
	}
	
	/**
	 * On change viewgroup state
	 */
	private void applyMode(TrayMode mode) {
		Logger.logError("setLayout");
		switch (mode) {
		// DISABLE hands the whole state change to showDisabledState, which also persists "N".
		case DISABLE : {
			showDisabledState();
		} break;
		case ENABLE : {
			mMode = TrayMode.ENABLE;
			PrefsUtils.putValue(getParentActivity(), "APP_TRAY_ENABLE", "Y");
			img_line.setVisibility(View.INVISIBLE);
			btn_set.setImageResource(R.drawable.btn_set_on);

			// Runs after the mode and preference are set, so the scan it may start belongs to the
			// enabled state.
			initAppList();

			layout_enable.setVisibility(mMode.getVisibility());
			layout_disable.setVisibility(mMode.getHiddenVisibility());
		} break;
		}
	}
	
	/**
	 * Toggles by asking whether the service is actually running rather than by reading mMode, then
	 * applies the matching mode.
	 */
	private void onSetButtonClick(View v) {
		// Blocks further taps for 700 ms so a double tap cannot start and then stop the service
		// straight away.
		btn_set.setClickable(false);
		btn_set.postDelayed(new Runnable() {
			@Override
			public void run() {
				btn_set.setClickable(true);
			}
		}, 700);
		TrayMode mode;
		Logger.logError("AppTrayService.getIsServiceRunning(mContext)1: " + AppTrayService.isServiceRunning(mContext));
		if (AppTrayService.isServiceRunning(mContext)) {
			AppTrayService.stopAppTrayService(mContext);
			mode = TrayMode.DISABLE;
		} else {
			AppTrayService.startAppTrayService(mContext);
			mode = TrayMode.ENABLE;
		}
		applyMode(mode);
		Logger.logError("AppTrayService.getIsServiceRunning(mContext)2: " + AppTrayService.isServiceRunning(mContext));
	}

	/**
	 * True until a scan has been started for the current enabled state; onCreateView and
	 * showDisabledState set it again, and loadAppList clears it.
	 */
	private boolean mFirst;
	
	private void onIndicatorClick(int pos, View v) {
		viewpager.setCurrentItem(pos);
	}
	
	private void onEnableButtonClick(View v) {
		AppTrayService.startAppTrayService(mContext);
		applyMode(TrayMode.ENABLE);
	}
	
	/**
	 * Returns the existing instance when it is attached to the same activity; otherwise creates
	 * one, attaches it to the activity as FRAGMENT_APP_TRAY and stores it as the shared instance.
	 */
	public static AppTrayFragment newInstance(Activity activity, Bundle args) {
		if(mFragment != null && isFragmentAttached() && mFragment.getParentActivity() == activity) {
			return mFragment;
		}
		mFragment = new AppTrayFragment();
		mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_APP_TRAY.ordinal());
		
		// Append Args to fragment
		mFragment.setArguments(args);
		
		return mFragment;
	}
	
	/**
	 * Removes the name in slot pos and moves every later icon and preference key down by one.
	 * Example: with names [A,B,C], removing pos 1 gives slot 1 C's icon, slot 2 the plus image,
	 * names [A,C], APP_TRAY_1=C, and APP_TRAY_2 deleted.
	 */
	private void removeAppAt(int pos, boolean clearAdapter) {
		for (int i = pos; i < mArrSavedAppName.size(); i++) {
			final ImageView imgApp = (ImageView)mBtnApp[i];
			if (i == (mArrSavedAppName.size() - 1)) { //is last
				imgApp.setImageResource(R.drawable.btn_tray_plus);	
			} else {
				Drawable icon = ((ImageView)mBtnApp[i+1]).getDrawable();
				imgApp.setImageDrawable(icon);
			}
		}
		// clear the saved key of the matching entry in the app list
		if (clearAdapter) {
			// Must run before the name is removed, because it reads the name at pos.
			for (AppEntry entry : mArrayApps) {
				String entryName = entry.getApplicationName();
				if (entryName.equals(mArrSavedAppName.get(pos))) {
					entry.setSavedLocalKey("");
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		mArrSavedAppName.remove(pos);
		// shift the remaining keys down
		for (int i = pos; i < mArrSavedAppName.size(); i++) {
			// Rewrites from pos onward only, since keys below pos are unchanged.
			PrefsUtils.putValue(mContext, "APP_TRAY_" + i, mArrSavedAppName.get(i));
		}
//		마지막 키 삭제
		PrefsUtils.removeKey(mContext, "APP_TRAY_" + mArrSavedAppName.size());
	}
	
	/**
	 * Looks up the first slot with this name and removes it, then sends the renew broadcast
	 * whenever the service runs. It returns true whether or not the name was found.
	 */
	private boolean removeAppByName(String pkg, boolean clearAdapter) {
		int index = -1;
		for (int i = 0; i < mArrSavedAppName.size(); i++) {
			String name = mArrSavedAppName.get(i);
			if (name.equals(pkg)) {
				index = i;
				break;
			}
		}
		if (index >= 0) removeAppAt(index, false);
		
		
		if (AppTrayService.isServiceRunning(mContext)) {
			Intent i2 = new Intent("net.welrato.cjroic.app_tray_renew");
			mContext.sendBroadcast(i2);
		}
		return true;
	}
	
	/**
	 * Any exception, for example when mFragment is still null, counts as not attached.
	 */
	public static boolean isFragmentAttached() {
		try {
			if(mFragment.getLayoutView().getContext() != null) {
				return true;
			}
		} catch (Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Receives scan results: entries build up in mArrayApps, and the adapter and icons are
	 * refreshed once at the end.
	 */
	private AppScanListener mListener = new AppScanListener() {
		private void refreshIcons() {
			refreshAppIcons();
		}
		
		@Override
		public void onAppFound(AppEntry entry) {
			mArrayApps.add(entry);
		}
		@Override
		public void onScanFinished() {
			//전체 AppList 를 서치 했을 때, adapter 갱신
			mAdapter.clear(false);
			mAdapter.addAll(mArrayApps, false);
			
			// Sorts by application name with case-sensitive String order, reducing compareTo to
			// -1, 0 or 1.
			Collections.sort(mAdapter.getDataList(), (item1, item2) -> {
				int ret = 0;
				String n1 = item1.getApplicationName();
				String n2 = item2.getApplicationName();
				
				if((ret = n1.compareTo(n2))> 0) {
					ret = 1;
				} else if(ret < 0) {
					ret = -1;
				} else {
					ret = 0;
				}
				
				return ret;
			});
			
			mAdapter.notifyDataSetChanged();
			Logger.logError("mArrayApps size: " + mArrayApps.size());
			// Posted to the view's queue, so the icons are redrawn on the main thread after the
			// adapter update.
			layout_enable.post(() -> refreshIcons());

			mIsRunning = false;
			LoadingDialogUtils.showLoading(getParentActivity(), false);
		}
	};
	
	/**
	 * Starts a scan unless one is still running. The onResume call that follows the first scan
	 * therefore does nothing while that scan is still going.
	 */
	private void loadAppList() {
		mIsRunning = true;
		if (mAppsTask != null && mAppsTask.isScanning() ) {
			return;
		}
		if (mFirst) {
			// The loading dialog is hidden and then shown, and only on the first scan of an
			// enabled state.
			LoadingDialogUtils.showLoading(getParentActivity(), false);
			LoadingDialogUtils.showLoading(getParentActivity(), true);
		}
		mArrayApps = new ArrayList<AppEntry>();
		mAppsTask = new AppScanTask(getParentActivity(), this, mListener);
		mAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		// Cleared here, so later onResume calls rescan and pick up apps that were installed or
		// removed.
		mFirst = false;
	}
	
	/**
	 * Fills each slot with the icon of the scanned app matching its saved name, or the plus image
	 * when the slot is empty, and collects saved names that no scanned app matches.
	 */
	public void refreshAppIcons() {
		ArrayList<String> toRemoveArr = new ArrayList<>();
		int successCount = 0;
		int size = APP_MAX;
		for (int i = 0; i < size; i++) {
			ImageView imgApp = (ImageView)mBtnApp[i];
			if (i < mArrSavedAppName.size()) {
				String name = mArrSavedAppName.get(i);
				boolean notMatched = true;
				for (AppEntry entry : mArrayApps) {
					String entryName = entry.getApplicationName();
					if (name.equals(entryName)) {
						// The icon comes from the matching scanned entry through the
						// PackageManager.
						Drawable icon = entry.loadIcon(mPackageManager);
						imgApp.setImageDrawable(icon);
						notMatched = false;
						successCount++;
						break;
					}
					
					if (successCount == mArrSavedAppName.size()) {
						break;
					}
				}
				if (notMatched) {
					toRemoveArr.add(name);
				}
			} else {
				imgApp.setImageResource(R.drawable.btn_tray_plus);
			}
		}
		
		//삭제 해야할 패키지명을 가진 리스트 
		if (toRemoveArr.size() > 0) {
			// Example: saved [A,X,B] where X no longer scans: names become [A,B], keys 0 and 1 are
			// rewritten, keys 2 and 3 are removed, and the redraw moves B to slot 1.
			for (int i = 0; i < toRemoveArr.size(); i++) {
				mArrSavedAppName.remove(toRemoveArr.get(i));
			}
			int max=APP_MAX;
			for (int i = 0; i < max; i++) {
				if (i < mArrSavedAppName.size() && TextMeasureUtils.isNotEmpty(mArrSavedAppName.get(i))) {
					PrefsUtils.putValue(mContext, "APP_TRAY_" + i, mArrSavedAppName.get(i));
				} else {
					PrefsUtils.removeKey(mContext, "APP_TRAY_" + i);
				}
			}
			// The second pass finds every remaining name matched, so it does not recurse again;
			// the broadcast below comes from this outer call only.
			refreshAppIcons();
			if (AppTrayService.isServiceRunning(mContext)) {
				Intent i2 = new Intent("net.welrato.cjroic.app_tray_renew");
				mContext.sendBroadcast(i2);
			}
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		removeLayoutView();
		inflateLayout(inflater, container, R.layout.layout_fragment_app_tray);
		//view binder(annotation)
		CustomAnnontation binder = new CustomAnnontation(getParentActivity(), this, getLayoutView());
		// Set before refreshLayout so the saved mode is applied and, when enabled, the first scan
		// starts.
		mFirst = true;
		// mContext must be set before refreshLayout, which reads preferences through it.
		mContext = getParentActivity();
		refreshLayout();
		
		return getLayoutView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a scan that is still running so its results do not reach a view that is gone.
		if (mAppsTask != null) {
			LoadingDialogUtils.showLoading(getParentActivity(), false);
			mAppsTask.cancel(true);
			mAppsTask = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logError("requestCode appTray " + requestCode + " / " + resultCode);
		// Refreshes only when the permission was granted in the settings screen opened with code
		// 1001.
		if (requestCode == 1001) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.canDrawOverlays(getParentActivity())) {
					refreshLayout();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rescans only in the enabled state after the first scan; while disabled, mFirst stays set
		// and nothing loads.
		if (!mFirst) {
			loadAppList();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager gives the hint before the first onCreateView, which runs refreshLayout itself.
		if (isVisibleToUser && getView() != null) refreshLayout();
	}
	
	/**
	 * Appends the app to the next free slot, saves it under the key for that index, and shows its
	 * icon. The new index selects the icon view, so a free slot below APP_MAX is needed.
	 */
	public void addApp(AppEntry entry) {
		String localKey = "APP_TRAY_" + mArrSavedAppName.size();
		entry.setSavedLocalKey(localKey);
		PrefsUtils.putValue(mContext, entry.getSavedLocalKey(), entry.getApplicationName());
		mArrSavedAppName.add(entry.getApplicationName());
		final ImageView imgApp = (ImageView)mBtnApp[mArrSavedAppName.size()-1];
		imgApp.setBackground(null);
		Drawable icon = entry.loadIcon(mPackageManager);
		imgApp.setImageDrawable(icon);
		
		if (AppTrayService.isServiceRunning(mContext)) {
			Intent i2 = new Intent("net.welrato.cjroic.app_tray_renew");
			mContext.sendBroadcast(i2);
		}
	}
	
	public boolean removeApp(String pkg) {
		return removeAppByName(pkg, false);
	}
	
	/**
	 * Returns the live list itself, so changes made by a caller change this fragment's selection.
	 */
	public ArrayList<String> getSavedAppNames() {
		return mArrSavedAppName;
	}
	
	/**
	 * Persists "N", cancels any scan, and shows the tutorial pager with one radio indicator per
	 * page.
	 */
	public void showDisabledState() {
		Logger.logError("setAppTrayDisable");
		mMode = TrayMode.DISABLE;
		PrefsUtils.putValue(getParentActivity(), "APP_TRAY_ENABLE", "N");
		img_line.setVisibility(View.VISIBLE);
		btn_set.setImageResource(R.drawable.btn_set_off);
		// Set again so that a later enable re-reads the saved names and starts a fresh scan.
		mFirst = true;
		if (mAppsTask != null) {
			LoadingDialogUtils.showLoading(getParentActivity(), false);
			mAppsTask.cancel(true);
			mAppsTask = null;
		}
		layout_enable.setVisibility(mMode.getVisibility());
		layout_disable.setVisibility(mMode.getHiddenVisibility());
        Logger.logError("mPagerAdapter is null");
        viewpager.setVisibility(View.VISIBLE);
        viewpager.setAdapter(new TutorialPagerAdapter());
        viewpager.setClipToPadding(false);
        // Keeps all tutorial pages alive, as the limit equals the page count.
        viewpager.setOffscreenPageLimit(tutorialImages.length);
        
        // Indicators are rebuilt from scratch each time, so repeated calls do not pile up buttons.
        layout_progress.removeAllViews();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < tutorialImages.length; i++) {
        	RadioButton enterText2 = new RadioButton(getParentActivity());
        	enterText2.setBackgroundResource(R.drawable.xml_tutorial_indicate);
        	enterText2.setButtonDrawable(android.R.color.transparent);
        	// Each indicator is a 15 dp square, with a spacer of the same width between neighbours
        	// but none after the last.
        	int size2 = DisplayUtils.dpToPx(getParentActivity(), 15);
            WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams();
            layoutParams2.width = size2;
            layoutParams2.height = size2;
        	enterText2.setLayoutParams(layoutParams2);
        	final int pos = i;
        	enterText2.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			onIndicatorClick(pos, v);
        		}
        	});
        	layout_progress.addView(enterText2);
        	if (i < tutorialImages.length-1) {
            	Space spaceView = new Space(getParentActivity());
            	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.width = size2;
            	spaceView.setLayoutParams(layoutParams);
            	layout_progress.addView(spaceView);
        	}
        	// Read after addView, because RadioGroup gives an added RadioButton without an id a
        	// generated one.
        	ids.add(enterText2.getId());
        }
        // Removes earlier listeners so that repeated disables do not stack them.
        viewpager.clearOnPageChangeListeners();
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
            	layout_progress.check(ids.get(arg0));
            }
        });
        
        // Starts with the first indicator checked, matching page 0.
        layout_progress.check(ids.get(0));
		btn_enable.setOnClickListener(v -> onEnableButtonClick(v));
	}
}
