/*
 * Runs a storage-cleaning screen: once the fragment is ready it measures external storage, adds a
 * usage graph and starts a background scan whose listener fills the graph and reveals the start
 * and file-finder buttons. Pressing start, or receiving a one-click broadcast, puts the graph into
 * its step-2 drain; the graph then calls onCleanAnimationFinished, which runs the clean task with
 * the scanned size, and the same listener records the result. mIsRunning is set while a scan or
 * drain is under way and gates the finder button and incoming broadcasts. mRunOneClick chains scan
 * completion into a clean, and clean completion into a hand-off to the memory page. One static
 * instance is shared through newInstance and cleared when its view is destroyed.
 */
package net.welrato.cjroic.cache.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.file.finder.FileFinderDialog;
import net.welrato.cjroic.k.h.cache.CacheListener;
import net.welrato.cjroic.k.h.cache.CacheScanTask;
import net.welrato.cjroic.k.h.cache.ClearCacheTask;
import net.welrato.cjroic.cache.ui2.CacheUsageView;
import net.welrato.cjroic.util.DateUtils;

/**
 * Screen state lives in instance fields shared by the button handlers, the broadcast receiver and
 * the scan/clean listener, so all of them must run against the same view created in onCreateView.
 */
public class CacheCleanFragment extends BaseFragment
{
    @CustomAnnontationInterface.FindView
    private TextView tv_total_size;

    @CustomAnnontationInterface.FindView
    public Button btn_start;

    @CustomAnnontationInterface.FindView(textsize=13)
    public Button btn_finder;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_bottom;

    /**
     * Set true in onCreateView and cleared by onReady, so initViews runs once per created view.
     */
    private boolean mIsFirst;
    /**
     * True from onScanStarted, startClean or restartCalculation until onScanComplete or
     * onCleanFinished.
     */
    private boolean mIsRunning;

    /**
     * Listens for the cache-clean action registered in onCreateView. The extra buttonId=1 acts
     * like a tap on start, and oneclick=1 asks for the full one-click chain.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int extra_start = intent.getIntExtra("buttonId", 0);
            int extra_onclick = intent.getIntExtra("oneclick", 0);

            // While idle, a buttonId request wins over a oneclick request when both extras are 1.
            if(!mIsRunning)
            {
                if(extra_start==1)
                    btn_start.performClick();
                else
                {
                    // restartCalculation sets mIsRunning before returning, so a second oneclick
                    // broadcast arriving during that drain only sets the flag again.
                    if(extra_onclick==1)
                    {
                        mRunOneClick.set(true);
                        startOneClickCleaning();
                    }
                }
            }
            else
            {
                // While busy, the flag alone is set. The listener picks it up: onScanComplete
                // starts a clean with it, and onCleanFinished clears it and hands off to the
                // memory page.
                if(extra_onclick==1)
                    mRunOneClick.set(true);
            }
        }};

    private CacheUsageView mGraphView;

    private ClearCacheTask mCleanTask;
    private CacheScanTask mScanTask;

    /**
     * Total and free bytes of external storage from measureStorage. mFreeMemory also includes
     * oreoCacheSize while that is positive.
     */
    public long mTotalMemory;
    public long mFreeMemory;

    /**
     * mUsageMemory is the size reported by the last scan and is handed to the clean task.
     * mUsageAfterMemory holds a non-negative clean result.
     */
    public long mUsageMemory;
    public long mUsageAfterMemory;

    private AtomicBoolean mRunOneClick;

    /**
     * Any exception, such as a null shared instance or layout view, is treated as not attached.
     */
    public static boolean isAttached() {
        try {
            if (mFragment.getLayoutView().getContext() != null)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Byte totals are block count times block size. On API 18+ the long getters are used; below
     * that each int is cast first, since 1,000,000 blocks of 4096 bytes is 4,096,000,000, past the
     * int maximum.
     */
    private void measureStorage() {
        final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());

        final long totalSize;
        final long availSize;

        if (Build.VERSION.SDK_INT >= 18) {
            totalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            availSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();

        } else {
            totalSize = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
            availSize = (long) statFs.getAvailableBlocks()
                    * (long) statFs.getBlockSize();
        }

        mTotalMemory = totalSize;

        mFreeMemory = availSize;

        // Example: a clean that returned negative after a 300 MB scan leaves oreoCacheSize at 300
        // MB, so 2 GB of free space is reported as 2.3 GB until onScanFinished resets it.
        if(oreoCacheSize >0)
        {
            mFreeMemory+=oreoCacheSize;
            Logger.logError("더해");
        }

        Logger.logError("externalTotal : " + totalSize);
        Logger.logError("externalFree  : " + mFreeMemory);
    }

    /**
     * Runs once per view from onReady. The finder button starts collapsed to zero height and only
     * grows back when a scan completes.
     */
    private void initViews() {
        measureStorage();

        btn_start.setOnClickListener(v -> startClean(v));

        ViewCompat.setScaleY(btn_finder, 0);

        btn_finder.setOnClickListener(v->onFinderClick(v));

        // Posted so layout_bottom has a measured height when addGraphView uses it.
        getLayoutView().post(() -> addGraphView());
    }

    /**
     * Starts only the animation side of a clean: the clean task itself starts when the graph calls
     * onCleanAnimationFinished after its step-2 drain. setSubtitle here is paired with setTitle2
     * using the same code.
     */
    private void startClean(View v)
    {
        setSubtitle("221");

        // The finder collapses and is hidden only when its animation ends, so it cannot be tapped
        // during the clean.
        final ViewPropertyAnimatorCompat btn_finder_move = ViewCompat.animate(btn_finder);
        btn_finder_move.scaleY(0f);
        btn_finder_move.withEndAction(() -> onCleanAnimationEnd());
        btn_start.setEnabled(false);
        mIsRunning = true;

        mGraphView.setStatusText("저장공간 정리 중");
        mGraphView.mRunningCleaning.set(true);
        mGraphView.mStep = 2;
        mGraphView.invalidate();

        setTitle2("221");
    }

    /**
     * Without overlay permission on API 23+, a dialog explains it and its right button opens the
     * system overlay setting for this package with request code 1001. onActivityResult then retaps
     * this button once it is granted.
     */
    private void onFinderClick(View v) {
        setSubtitle("222");
        if(Build.VERSION.SDK_INT>=23 && !Settings.canDrawOverlays(getParentActivity()))
        {
            DialogUtils.showDialog(getParentActivity(), R.layout.dialog_permission_frame, "PERMISSION", new DialogUtils.DialogListener() {
                @Override
                public void onViewDestroyed(Dialog dialog, String s) {
                }

                @Override
                public void onViewCreated(final Dialog dialog, String s) {
                    // Marks that the request came from this dialog, so onActivityResult only
                    // reacts to results it expects.
                    bOpenedPermissionDlg = true;
                    dialog.setCanceledOnTouchOutside(false);
                    PermissionListView permissionListView = new PermissionListView(getParentActivity(), false, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION);

                    TextView tv_desc = (TextView) dialog.findViewById(R.id.tv_grant_desc);
                    Button btn_left = (Button) dialog.findViewById(R.id.btn_left);
                    Button btn_right = (Button) dialog.findViewById(R.id.btn_right);

                    TypefaceUtil.applyFont(tv_desc, TypefaceUtil.FontType.CONTENTS, 14);
                    TypefaceUtil.applyFont(btn_left, TypefaceUtil.FontType.CONTENTS, 14);
                    TypefaceUtil.applyFont(btn_right, TypefaceUtil.FontType.CONTENTS, 14);

                    LinearLayout l = (LinearLayout) dialog.findViewById(R.id.layout_permission_list);

                    btn_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }});

                    btn_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            i.setData(Uri.parse("package:" + getParentActivity().getPackageName()));
                            getParentActivity().startActivityForResult(i, 1001);
                            dialog.cancel();
                        }});
                    l.addView(permissionListView);
                }
            });
        }
        else
        {
            // The file finder is not opened while a scan or drain is running.
            if(mIsRunning)
                return;
            // Confirming the finder means files may be gone, so free space is recalculated.
            FileFinderDialog fileFinder = FileFinderDialog.create(getParentActivity(), new CustomDialog.DialogResultCallback() {
                @Override
                public <T> void onResult(boolean confirm, T data) {
                    if(confirm)
                    {
                        restartCalculation();
                    }
                }
            });
            // Cancelling also recalculates, but only when the finder reports that it deleted
            // something.
            fileFinder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(FileFinderDialog.mIsDeleted)
                    {
                        restartCalculation();
                    }
                }
            });
            fileFinder.initViews();
            fileFinder.show();
            setTitle2("222");
        }
    }

    private void addGraphView()
    {
        // Pushes start below by the bottom layout's height; onScanComplete slides it back to 0
        // over one second.
        ViewCompat.setTranslationY(btn_start, layout_bottom.getHeight());
        measureStorage();

        FrameLayout layout_frame = (FrameLayout) getLayoutView().findViewById(R.id.layout_frame);
        ViewCompat.setAlpha(layout_frame, 0f);

        // The graph keeps a reference to this fragment, which it uses to call
        // onCleanAnimationFinished.
        mGraphView = new CacheUsageView(getActivity(), this);
        layout_frame.addView(mGraphView);

        mGraphView.setVisible(true);
        mGraphView.invalidate();

        // The scan starts while the frame is still transparent, and the frame fades in alongside
        // it.
        startScanTask();
        final ViewPropertyAnimatorCompat bgAnim = ViewCompat.animate(layout_frame);
        bgAnim.alpha(1.0f);
    }

    /**
     * Called by the graph when the step-2 drain ends; step 3 rescans once the clean reports back.
     */
    public void onCleanAnimationFinished() {
        startCleanTask();
    }

    private void onCleanAnimationEnd() {
        btn_finder.setVisibility(View.GONE);
    }

    private void onRecleanAnimationEnd() {
        btn_finder.setVisibility(View.GONE);
    }

    /**
     * Shared instance read by isAttached and newInstance and cleared in onDestroyView.
     */
    private static CacheCleanFragment mFragment;

    /**
     * Reuses the shared instance while it still has a view context in this activity (a relaunched
     * main screen is made before the finishing one lets go of its pages). Otherwise it creates and
     * attaches a new one. args apply only to a newly created instance.
     */
    public static CacheCleanFragment newInstance(final Activity activity,
                                                  final Bundle args)
    {
        if (mFragment == null || !isAttached() || mFragment.getParentActivity() != activity) {
            mFragment = new CacheCleanFragment();
            mFragment.attach((MainActivity) activity, FragmentType.FRAGMENT_CACHE.ordinal());
            mFragment.setArguments(args);
            return mFragment;
        }
        return mFragment;
    }

    /**
     * One-click cleaning begins with the same recalculation path as a file deletion.
     */
    public void startOneClickCleaning()
    {
        restartCalculation();
    }

    /**
     * Like startClean but it first remeasures storage, sets the graph's file-deleted flag and
     * shows a recalculation status instead of the clean status.
     */
    public void restartCalculation()
    {
        measureStorage();

        mGraphView.mIsFileDeleted = true;

        final ViewPropertyAnimatorCompat btn_finder_move = ViewCompat.animate(btn_finder);
        btn_finder_move.scaleY(0f);
        btn_finder_move.withEndAction(() -> onRecleanAnimationEnd());
        btn_start.setEnabled(false);
        mIsRunning = true;

        mGraphView.setStatusText("사용가능 공간을 다시 계산합니다");
        mGraphView.mRunningCleaning.set(true);
        mGraphView.mStep = 2;
        mGraphView.invalidate();
    }

    /**
     * Gives the clean task the last scanned size. Results come back through
     * mScanListener.onCleanFinished.
     */
    public void startCleanTask() {
        mCleanTask = new ClearCacheTask(getParentActivity(), mScanListener, mUsageMemory);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mCleanTask.execute();
        }
    }

    /**
     * The start button stays disabled until onScanComplete. A positive oreoCacheSize switches the
     * scan into its alternate mode.
     */
    public void startScanTask() {
        btn_start.setEnabled(false);

        Logger.logError("oreoCleaning: "+ (oreoCacheSize>0));
        mScanTask = new CacheScanTask(getParentActivity(), oreoCacheSize>0, mScanListener);
        mScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean bOpenedPermissionDlg;

    /**
     * One listener serves both tasks: the onScan methods come from CacheScanTask and
     * onCleanFinished from ClearCacheTask.
     */
    private CacheListener mScanListener = new CacheListener() {
        // As the start button does: the drain, the clean, then the rescan that deletes the apps'
        // cache folders from API 26 on.
        private void onOneClickReady() {
            startClean(btn_start);
        }

        // Switches the main activity to the memory page and sends it a oneclick=1 broadcast so the
        // one-click chain continues there.
        private void startOneClickOnUi() {
            MyApplication.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getMainActivity().showFragmentByIndex(FragmentType.FRAGMENT_MEMORY.ordinal());

                    Intent extra = new Intent("MSG_RS_SVC_MEMORYCLEAN_SYN");
                    extra.putExtra("oneclick", 1);
                    LocalBroadcastManager.getInstance(MyApplication.getMainActivity()).sendBroadcast(extra);
                }});
        }

        // Restores the idle layout: the finder grows back, start slides up and mIsRunning clears,
        // so broadcasts can act again.
        private void onScanComplete() {
            mGraphView.invalidate();

            ViewCompat.animate(btn_finder).scaleY(1f);

            final ViewPropertyAnimatorCompat btn_start_move = ViewCompat.animate(btn_start);
            btn_start_move.translationY(0f);
            btn_start_move.setDuration(1000);
            btn_finder.setVisibility(View.VISIBLE);
            mIsRunning = false;
            // The flag stays set here and is cleared in onCleanFinished, so the same request runs
            // both the clean and the hand-off.
            if (mRunOneClick.get()) {
                new Handler().postDelayed(() -> onOneClickReady(), 1500);
            }
        }

        @Override
        public void onCleanFinished(long usage) {
            // A negative result keeps the scanned size; measureStorage() then adds it to the free space
            if(usage<0)
            {
                oreoCacheSize = mUsageMemory;
                Logger.logError("oreoCacheSize: " + oreoCacheSize);
                Logger.logError("mUsageAfterMemory: " + mUsageAfterMemory);
            }
            else
            {
                mUsageAfterMemory = usage;
            }

            Logger.logError("mUsageAfterMemory: " + mUsageAfterMemory);

            mGraphView.mRunningCleaning.set(false);
            mIsRunning = false;

            // The last clean time is recorded for every result, including a negative one.
            PrefsUtils.putValue(getParentActivity(), "LAST_CACHE_DATE", DateUtils.getCurrentTimestamp());

            mGraphView.invalidate();

            // Cleared before the delayed hand-off so the memory page is only opened once per
            // request.
            if (mRunOneClick.get()) {
                mRunOneClick.set(false);
                new Handler().postDelayed(() -> startOneClickOnUi(), 1500);
            }
        }

        @Override
        public void onScanProgress(int ratio, int index) {
            mGraphView.setBackPercentage(index, ratio);
            mGraphView.invalidate();
        }

        @Override
        public void onScanStarted() {
            Logger.logError("여기입니까?");
            mIsRunning = true;
            String total = android.text.format.Formatter.formatShortFileSize(getParentActivity(), mTotalMemory).replace(" ", "");
            tv_total_size.setText("전체 공간 "+total);
            mGraphView.setStatusText("확보 가능한 저장공간을 분석 중입니다.");
        }

        @Override
        public void onScanFinished(List<Object> files, long allocationMemory) {
            Logger.logError("여기입니다?");
            // Zeroed before measuring so the free space drawn comes from the file system alone.
            if(oreoCacheSize>0)
                oreoCacheSize = 0;

            measureStorage();

            // Used bytes are total minus free, for example 64 GB total and 20 GB free draws 44 GB
            // used.
            mGraphView.setUsagePercentage(mTotalMemory, mTotalMemory - mFreeMemory);

            Activity a = getParentActivity();
            String s = android.text.format.Formatter.formatShortFileSize(a, mTotalMemory - mFreeMemory).replace(" ", "");
            mGraphView.setPercentUsageTotalSize(s + " 사용 중");

            // The button and animation work in onScanComplete is routed to the UI thread.
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onScanComplete();
                }});

            // This scan size is what a later startCleanTask passes on, and what oreoCacheSize
            // copies when a clean returns negative.
            mUsageMemory = allocationMemory;
        }};

    @Override
    public void onReady() {
        if (mIsFirst) {
            initViews();
            mIsFirst = false;
        }
    }

    /**
     * Menu code passed to setSubtitle and setTitle2 when visibility changes.
     */
    private String samMenu = "220";

    @Override
    public void onActivityResult(int requestCode ,int resultCode ,Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.logError("cache permission requestCode111 : " + requestCode + " , resultCode: " + resultCode);

        Logger.logError("cache activityResult: "+requestCode+" // "+resultCode);

        // Only the overlay-settings request from onFinderClick is handled.
        if (requestCode == 1001)
        {
            Logger.logError("Hing");
            if(bOpenedPermissionDlg)
            {
                bOpenedPermissionDlg = false;
                // Permission is checked again because the user may return from settings without
                // granting it.
                if(Build.VERSION.SDK_INT>=23 && Settings.canDrawOverlays(getParentActivity()))
                {
                    btn_finder.callOnClick();
                }
            }
        }
    }

    /**
     * Bytes credited as freed when a clean reports a negative result. They are added in
     * measureStorage, select the scan mode in startScanTask and are reset by onScanFinished.
     */
    private long oreoCacheSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any old layout view is dropped before inflating, so an instance that creates its view
        // again starts fresh.
        removeLayoutView();

        inflateLayout(inflater, container, R.layout.layout_fragment_cache);

        // Binds the annotated view fields by name from the inflated layout, so they are null
        // before this line runs.
        new CustomAnnontation(getParentActivity(), this, getLayoutView());
        TypefaceUtil.applyToChildren((ViewGroup)getLayoutView() , TypefaceUtil.FontType.CONTENTS, 13 ,View.class );

        mIsFirst = true;
        // A new flag per view means a one-click request does not carry over to a recreated view.
        mRunOneClick = new AtomicBoolean(false);
        LocalBroadcastManager.getInstance(getParentActivity()).registerReceiver(mMessageReceiver, new IntentFilter("MSG_RS_SVC_CACHECLEAN_SYN"));

        return getLayoutView();
    }

    /**
     * Counts visible transitions. setTitle2 only runs on hide after the page has been shown at
     * least once.
     */
    int visibleCount = 0;
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Running tasks are cancelled so they do not report to a listener whose views are gone.
        if (mCleanTask != null) {
            mCleanTask.cancel(true);
        }
        if (mScanTask != null) {
            mScanTask.cancel(true);
        }

        // Clears the shared instance, when it is this one, so the next newInstance builds a fresh fragment.
        if (mFragment == this)
            mFragment = null;
        // Balances the registration in onCreateView.
        LocalBroadcastManager.getInstance(getParentActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visibleCount++;
            setSubtitle(samMenu);
        } else {
            if(visibleCount!=0)
            {
                setTitle2(samMenu);
            }
        }
    }

}
