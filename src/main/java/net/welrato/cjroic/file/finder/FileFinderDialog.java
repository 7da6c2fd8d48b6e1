/*
 * Scans storage for files of a chosen category and size option, lists them largest first, and lets
 * the user check items and delete them through ConfirmDeleteDialog. A start click runs
 * restartFind, which slides the size bar off-screen and then calls startFind. There a FileScanTask
 * reports each hit through a listener that posts it to the main thread, and on finish the list is
 * sorted, sizes summed and controls re-enabled. onItemChecked keeps the unchecked total and the
 * checked path set in step and opens or closes an animated delete panel. initViews must run after
 * construction, since it creates the adapter and wires the start button.
 */
package net.welrato.cjroic.file.finder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.typography.TypefaceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.fragment.cache.finder.adapter.FinderAdapater;
import net.welrato.cjroic.k.h.j.file.FileItem;
import net.welrato.cjroic.k.h.j.file.FileUtils;
import net.welrato.cjroic.k.h.j.scan.FileScanListener;
import net.welrato.cjroic.k.h.j.scan.FileScanTask;

public class FileFinderDialog<T> extends CustomDialog {
    /**
     * Set after any successful delete, cleared by create, and passed to the result callback when
     * the dialog is dismissed.
     */
    public static boolean mIsDeleted;
    private static Context mContext;
    private static FileFinderDialog mDialog;
    @CustomAnnontationInterface.FindView
    private Button btn_category;
    @CustomAnnontationInterface.FindView
    private Button btn_delete;
    @CustomAnnontationInterface.FindView
    private Button btn_size;
    @CustomAnnontationInterface.FindView
    private Button btn_start;
    @CustomAnnontationInterface.FindView
    private ImageView iv_type;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_delete;
    /**
     * Current panel state. The timer ticks that resize the panel compare against it and stop when
     * it changes.
     */
    private DeleteLayoutState layout_deleteState;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_empty;
    @CustomAnnontationInterface.FindView
    private LinearLayout layout_loading;
    @CustomAnnontationInterface.FindView
    private RelativeLayout layout_progress;
    @CustomAnnontationInterface.FindView
    private RecyclerView list;
    private FinderAdapater<FileItem> mAdapter;
    /**
     * Absolute paths of checked items. This set is handed to ConfirmDeleteDialog and is what gets
     * deleted.
     */
    private HashSet<String> mArrayChecked;
    private ArrayList<FileItem> mArrayData;
    /**
     * Total bytes of the files that are not checked. mTotalSize minus this is the space a delete
     * would free.
     */
    private long mCalSize;
    private int mCategory;
    /**
     * Measured panel height taken before INIT collapses it to zero. Expansion grows back to this
     * height.
     */
    private int mDeleteLayoutDefaultHeight;
    private int mFindSize;
    /**
     * Non-null from startFind until onScanFinished. restartFind refuses to start another scan
     * while it is still scanning.
     */
    private FileScanTask mFinderTask;
    private boolean mIsLoaded;
    private long mTotalSize;
    @CustomAnnontationInterface.FindView
    private ProgressBar progressBarCal;
    @CustomAnnontationInterface.FindView
    private TextView tv_cal;
    @CustomAnnontationInterface.FindView
    private TextView tv_text;

    enum DeleteLayoutState {
        OPEN,
        CLOSE,
        INIT
    }

    protected FileFinderDialog(Context context, int layoutId, boolean cancelable, DialogResultCallback callback) {
        super(context, layoutId, 2, cancelable, callback);
        TypefaceUtil.applyToChildren((ViewGroup) this.mView, TypefaceUtil.FontType.CONTENTS, 14, View.class);
        new CustomAnnontation(context, this, this.mView);
        findViewById(R.id.btn_close).setOnClickListener(v ->  onCloseClicked(callback, v));
        DialogDragHelper.makeDraggable(getContentView(), findViewById(R.id.layout_title), this);
    }

    /**
     * The posted steps run after layout, when the panel height and content width are known.
     */
    public void initViews() {
        mArrayChecked = new HashSet<>();
        layout_delete.post(() -> initDeleteButton());
        progressBarCal.post(() -> slideOutProgress());
        // Shown but scaled flat and transparent, and restartFind animates both alpha and scale to
        // 1 to reveal it.
        ViewCompat.setAlpha(layout_loading, 0.0f);
        ViewCompat.setScaleY(layout_loading, 0.0f);
        layout_loading.setVisibility(View.VISIBLE);
        TypefaceUtil.setTextSize2(tv_text, 9);
        btn_delete.setOnClickListener(v -> onDeleteClicked(v));
        btn_category.setOnClickListener(v -> onCategoryClicked(v));
        btn_size.setOnClickListener(v -> onSizeClicked(v));
        // Category 1 is the starting choice, and its icon is img_file_2, because icons are
        // numbered from category + 1.
        mCategory = 1;
        mFindSize = 0;
        btn_size.setText(FileUtils.SIZE[0]);
        btn_category.setText(FileUtils.CATEGORY[mCategory]);
        int resId = mContext.getResources().getIdentifier("drawable/img_file_" + (mCategory + 1), "id", mContext.getPackageName());
        iv_type.setBackgroundResource(resId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        mAdapter = new FinderAdapater<>(mContext, this);
        list.setAdapter(mAdapter);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        btn_size = (Button) getContentView().findViewById(R.id.btn_size);
        btn_start.setOnClickListener(v -> onStartClicked(v));
    }

    /**
     * Disables the filter buttons for the scan and clears previous results before a new
     * FileScanTask is built with the current category and size index.
     */
    private void startFind() {
        mTotalSize = 0;
        layout_empty.setVisibility(View.GONE);
        btn_category.setEnabled(false);
        btn_size.setEnabled(false);
        mAdapter.clear(true);
        list.setAdapter(mAdapter);
        mFinderTask = new FileScanTask(mContext, mCategory, mFindSize, new FileScanListener() {
            // Slides the bar back from its off-screen position.
            private void resetProgress() {
                ViewCompat.animate(progressBarCal).x(0);
            }

            // Runs after the fade-out, flattening the panel and restoring its searching text for
            // the next scan.
            private void showSearching() {
                ViewCompat.setScaleY(layout_loading, 0);
                tv_text.setText("검색중");
            }

            // Accumulates the running total and shows the count found so far.
            private void addItem(FileItem item) {
                mTotalSize = mTotalSize + item.getFileSize();
                mAdapter.add(item, false);
                tv_text.setText(mAdapter.getDataCount() + "개 발견됨");
            }

            @Override
            public void onFileFound(final FileItem item) {
                // Items are added on the main thread because the adapter and text view are
                // updated.
                new Handler(Looper.getMainLooper()).post(() -> addItem(item));
            }

            @Override
            public void onScanFinished() {
                ViewPropertyAnimatorCompat animatorComat = ViewCompat.animate(layout_loading);
                animatorComat.alpha(0);
                animatorComat.withEndAction(() -> showSearching());
                // Cleared so restartFind can start another scan.
                mFinderTask = null;
                if (mAdapter.getDataCount() < 1) {
                    layout_empty.setVisibility(View.VISIBLE);
                } else {
                    // Largest files first
                    Collections.sort(mAdapter.getDataList(), (o1, o2) -> {
                        if (o1.getFileSize() > o2.getFileSize()) {
                            return -1;
                        } else {
                            return o1.getFileSize() < o2.getFileSize() ? 1 : 0;
                        }
                    });
                    tv_cal.setText("검색된 파일 총 용량 : " + Formatter.formatFileSize(mContext, mTotalSize));
                    mCalSize = mTotalSize;
                    // Kept in KB so byte totals fit an int. For example, 3.5 MB found gives max
                    // 3584 with the bar full.
                    progressBarCal.setMax((int) (mTotalSize / 1024));
                    progressBarCal.setProgress((int) (mTotalSize / 1024));
                    layout_progress.post(() -> resetProgress());
                }
                mAdapter.notifyDataSetChanged();
                btn_category.setEnabled(true);
                btn_size.setEnabled(true);
                btn_start.setEnabled(true);
            }
        });
        // From API 11 the task runs on the shared thread pool rather than the default serial
        // executor.
        if (Build.VERSION.SDK_INT >= 11) {
            mFinderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            mFinderTask.execute(new Void[0]);
        }
    }

    private void onStartClicked(View v) {
        // Disabled until onScanFinished re-enables it.
        btn_start.setEnabled(false);
        restartFind();
    }

    /**
     * The button is pushed below the panel by its height, and the height is saved before INIT sets
     * the panel to zero.
     */
    private void initDeleteButton() {
        ViewCompat.setTranslationY(btn_delete, layout_delete.getHeight());
        mDeleteLayoutDefaultHeight = layout_delete.getHeight();
        setDeleteLayoutState(DeleteLayoutState.INIT);
    }

    private void slideOutProgress() {
        // Parks the bar one content width to the left, out of view.
        progressBarCal.setTranslationX((float) (-getContentView().getWidth()));
    }

    private void onDeleteClicked(View v) {
        // The label shows the bytes of the checked files, mTotalSize minus mCalSize.
        ConfirmDeleteDialog.confirmDelete(mContext, mArrayChecked, Formatter.formatFileSize(mContext, mTotalSize - mCalSize) + " " + "확보 가능", new DialogResultCallback() {
            @Override
            public <T> void onResult(boolean success, T t) {
                if (success) {
                    mIsDeleted = true;
                    // Read before the set is cleared, so the toast names the number of files that
                    // were checked.
                    int nCount = mArrayChecked.size();
                    CustomToast.showToastAtGravity(mContext, R.layout.layout_custom_toast_black , Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, "선택 파일 " + nCount + "개 삭제완료\n\n" + Formatter.formatFileSize(mContext, mTotalSize - mCalSize) + "의 저장공간을 확보했습니다.");

                    mArrayChecked.clear();
                    // After a removal the next item moves into index i, so i is stepped back to
                    // test it. With checked items at 0 and 1, both are removed.
                    for (int i = 0; i < mAdapter.getDataCount(); i++) {
                        FileItem item = (FileItem) mAdapter.getData(i);
                        if (item != null && item.mIsChecked) {
                            mAdapter.remove(i, false);
                            i--;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // The unchecked total becomes the new full total, so the bar is refilled and
                    // mCalSize equals mTotalSize again.
                    mTotalSize = mCalSize;
                    progressBarCal.setMax((int) (mTotalSize / 1024));
                    progressBarCal.setProgress((int) (mTotalSize / 1024));
                    tv_cal.setText("나머지 파일 총 용량 : " + Formatter.formatFileSize(mContext, mTotalSize));
                    setDeleteLayoutState(DeleteLayoutState.CLOSE);
                    if (mAdapter.getDataCount() < 1) {
                        layout_empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void onCategoryClicked(View v) {
        PopupMenu popup = new PopupMenu(mContext, btn_category);
        // Force the popup menu to show item icons
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            int length = fields.length;
            int i = 0;
            while (i < length) {
                Field field = fields[i];
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    // Calls setForceShowIcon(true) on the popup's helper by reflection. Any
                    // failure is swallowed, and the menu then shows without icons.
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", new Class[]{Boolean.TYPE}).invoke(menuPopupHelper, new Object[]{Boolean.valueOf(true)});
                    break;
                } else {
                    i++;
                }
            }
        } catch (Exception e) {
        }
        popup.getMenuInflater().inflate(R.menu.finder_menu, popup.getMenu());
        // The chosen item's order value becomes the category index.
        popup.setOnMenuItemClickListener(item -> onCategorySelected(item));
        try {
            popup.show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void onSizeClicked(View v) {
        PopupMenu popup = new PopupMenu(mContext, btn_size);
        // Each item's order is its index into FileUtils.SIZE, which onSizeItemSelected stores
        // as mFindSize. All items share id 0, so the order is the only key.
        for (int i = 0; i < FileUtils.SIZE.length; i++) {
            popup.getMenu().add(0, 0, i, FileUtils.SIZE[i]);
        }
        popup.setOnMenuItemClickListener(item -> onSizeItemSelected(item));
        try {
            popup.show();
        } catch (Exception e) {
        }
    }

    private void onCloseClicked(DialogResultCallback callback, View v) {
        dismissWithResult(callback, null);
    }

    /**
     * The order value indexes the category list and picks the img_file_ icon numbered one higher.
     * The choice takes effect on the next scan.
     */
    private boolean onCategorySelected(MenuItem item) {
        mCategory = item.getOrder();
        int resId = mContext.getResources().getIdentifier("drawable/img_file_" + (mCategory + 1), "id", mContext.getPackageName());
        iv_type.setBackgroundResource(resId);
        btn_category.setText(item.getTitle());
        return true;
    }

    private boolean onSizeItemSelected(MenuItem item) {
        mFindSize = item.getOrder();
        btn_size.setText(item.getTitle());
        return true;
    }

    /**
     * Hides the button, then shrinks the panel by 2 px per tick on the main thread. A 60 px panel
     * takes about 30 ticks.
     */
    private void collapseDeleteLayout(final Timer timer, final LinearLayout.LayoutParams params) {
        btn_delete.setVisibility(View.GONE);
        timer.scheduleAtFixedRate(new TimerTask() {
            private void shrink(LinearLayout.LayoutParams params, Timer timer) {
                // A later OPEN stops the shrink where it stands.
                if (layout_deleteState != DeleteLayoutState.CLOSE) {
                    timer.cancel();
                    return;
                }
                params.height -= 2;
                if (params.height <= 0) {
                    params.height = 0;
                    timer.cancel();
                    // Clamped at zero, and the timer ends.
                    timer.purge();
                }
                layout_delete.setLayoutParams(params);
            }

            @Override
            public void run() {
                // The Timer thread only schedules, and layout changes are posted to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> shrink(params, timer));
            }
        }, 0, 1);
    }

    /**
     * The panel height is changed in place through the shared params object, and each open or
     * close starts its own Timer.
     */
    private void setDeleteLayoutState(DeleteLayoutState state) {
        layout_deleteState = state;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_delete.getLayoutParams();
        if (state == DeleteLayoutState.INIT) {
            // INIT collapses at once, with no animation.
            params.height = 0;
            layout_delete.setLayoutParams(params);
            return;
        }
        switch (state) {
            case OPEN:
                final Timer timer = new Timer();
                btn_delete.setVisibility(View.VISIBLE);
                timer.scheduleAtFixedRate(new TimerTask() {
                    private void expand(LinearLayout.LayoutParams params, Timer timer) {
                        if (layout_deleteState != DeleteLayoutState.OPEN) {
                            timer.cancel();
                            return;
                        }
                        // Grows 1 px per tick up to the saved height, then slides the button back
                        // up into view.
                        params.height++;
                        if (params.height >= mDeleteLayoutDefaultHeight) {
                            params.height = mDeleteLayoutDefaultHeight;
                            timer.cancel();
                            timer.purge();
                            ViewCompat.animate(btn_delete).translationY(0);
                        }
                        layout_delete.setLayoutParams(params);
                    }

                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> expand(params, timer));
                    }
                }, 0, 1);
                return;
            // The button slides down by the panel height over 100 ms before the panel itself
            // collapses.
            case CLOSE:
                ViewPropertyAnimatorCompat animatorComat = ViewCompat.animate(btn_delete);
                animatorComat.translationY(layout_delete.getHeight());
                // The panel shrinks only after the button animation ends, so the timer is created
                // for that step.
                animatorComat.withEndAction(() -> {
                    // Skipped if the state changed during the slide, so a quick re-check does not
                    // collapse an opening panel.
                    if (layout_deleteState == DeleteLayoutState.CLOSE) {
                        collapseDeleteLayout(new Timer(), params);
                    }
                });
                animatorComat.setDuration(100);
                return;
            default:
                return;
        }
    }

    private void restartFind() {
        // Does nothing while a scan is still running.
        if (mFinderTask == null || !mFinderTask.isScanning()) {
            mArrayChecked.clear();
            if (layout_deleteState == DeleteLayoutState.OPEN) {
                setDeleteLayoutState(DeleteLayoutState.CLOSE);
            }
            ViewCompat.animate(layout_loading).alpha(1);
            ViewCompat.animate(layout_loading).scaleY(1);
            getContentView().findViewById(R.id.layout_helper).setVisibility(View.GONE);
            ViewPropertyAnimatorCompat animatorComat = ViewCompat.animate(progressBarCal);
            // startFind runs only after the bar has left the screen, and the scan finish slides it
            // back.
            animatorComat.x((float) (-getContentView().getWidth()));
            animatorComat.withEndAction(() -> startFind());
        }
    }

    /**
     * Keeps one live dialog, dismissing any earlier one without a callback. The stored context is
     * the main activity when one is registered, otherwise the application context.
     */
    public static FileFinderDialog create(Context context, DialogResultCallback callback) {
        Context appContext;
        mIsDeleted = false;
        if (mDialog != null) {
            mDialog.dismissWithResult(null, null);
        }
        mDialog = new FileFinderDialog<>(context, R.layout.layout_window_file_finder, false, callback);
        mDialog.setOnCancelListener(dialogInterface -> {
            // Only a cancel of the current dialog is acted on.
            if (mDialog != null && mDialog == dialogInterface) {
                mDialog.dismissWithResult(null, null);
            }
        });
        if (MyApplication.getMainActivity() != null) {
            appContext = MyApplication.getMainActivity();
        } else {
            appContext = context.getApplicationContext();
        }
        mContext = appContext;
        return mDialog;
    }

    /**
     * Expects mIsChecked to already hold the new state. Checking a file subtracts its size from
     * the unchecked total, and unchecking adds it back.
     */
    public void onItemChecked(FileItem item) {
        if (item.mIsChecked) {
            mCalSize -= item.getFileSize();
            mArrayChecked.add(item.getAbsolutePath());
        } else {
            mCalSize += item.getFileSize();
            mArrayChecked.remove(item.getAbsolutePath());
        }
        progressBarCal.setProgress((int) (mCalSize / 1024));
        DeleteLayoutState newState;
        // With 3.5 MB found, checking a 1 MB file drops mCalSize to 2.5 MB and opens the panel.
        // Unchecking it restores equality and closes the panel.
        if (mCalSize == mTotalSize) {
            tv_cal.setText("검색된 파일 총 용량 : " + Formatter.formatFileSize(mContext, mTotalSize));
            if (mArrayChecked.size() < 1 && layout_deleteState != DeleteLayoutState.CLOSE) {
                newState = DeleteLayoutState.CLOSE;
                setDeleteLayoutState(newState);
            }
        } else {
            tv_cal.setText("검색된 파일 총 용량 : " + Formatter.formatFileSize(mContext, mTotalSize) + " / " + Formatter.formatFileSize(mContext, mTotalSize - mCalSize) + " " + "확보 가능");
            // Opens only when something is checked and the panel is not already open.
            if (!(mArrayChecked.size() <= 0 || layout_deleteState == DeleteLayoutState.OPEN)) {
                newState = DeleteLayoutState.OPEN;
                setDeleteLayoutState(newState);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // cancel runs the cancel listener set in create, which dismisses without a callback.
        cancel();
        super.onBackPressed();
    }

    /**
     * Stops any running scan, allowing interruption, and reports mIsDeleted with the given value.
     * Clearing mDialog makes later calls do nothing.
     */
    public void dismissWithResult(DialogResultCallback callback, T t) {
        if (mDialog != null) {
            if (mFinderTask != null) {
                mFinderTask.cancel(true);
            }
            if (callback != null) {
                callback.onResult(mIsDeleted, t);
            }
            cancel();
            mDialog = null;
        }
    }
}
