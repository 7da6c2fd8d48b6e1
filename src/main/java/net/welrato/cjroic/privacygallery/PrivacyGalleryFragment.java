/*
 * Runs a pattern-locked media gallery screen that lists ".pile" files found under the user root
 * path, grouped into buckets named after the folder holding them. onCreateView calls
 * initPatternLock, which builds a PatternLockPanel over the layout; each pattern result is posted
 * to a server and, on success, saved in preferences before refreshGallery does its one-time setup,
 * including a screen-off receiver and a posted initShareView that creates the SpanPanel.
 * loadBucket rescans storage and rebuilds the adapter, and an empty mBucket means the bucket list
 * is shown rather than one bucket's files. The lock is shown again on screen off, on pause when
 * mbCanLock allows, and from several activity results.
 */
package net.welrato.cjroic.privacygallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import net.welrato.annontation.CustomAnnontation;
import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.custom.PermissionListView;
import net.welrato.cjroic.fragment.pgallery.activity.Activity_Gallery;
import net.welrato.cjroic.fragment.pgallery.adapter.GalleryAdapter;
import net.welrato.cjroic.fragment.pgallery.view.SpaceItemDecoration;
import net.welrato.cjroic.fragment.pgallery.view.SpanPanel;
import net.welrato.cjroic.fragment.pgallery.view.pattern.PatternLockPanel;
import net.welrato.cjroic.fragment.pgallery.view.pattern.PatternLockPanel.PatternMode;
import net.welrato.cjroic.fragment.pgallery.view.pattern.PatternStateListener;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.photomove.MoveDialog;
import net.welrato.cjroic.photomove.storage.MediaFile;
import net.welrato.cjroic.photomove.storage.StoragePaths;
import net.welrato.cjroic.util.Decryptor;
import net.welrato.cjroic.network.ResponseParser;
import app.typography.TypefaceUtil;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.json.JsonUtils;
import app.log.Logger;
import app.util.AnimationHelper;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;
import app.ui.dialog.MessageDialogs;

public class PrivacyGalleryFragment extends BaseFragment {

    /**
     * Single shared instance that newInstance reuses while it stays attached to the same activity;
     * isFragmentAttached reads it statically.
     */
    private static PrivacyGalleryFragment mFragment;
    // View Initialize var

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_main;

    @CustomAnnontationInterface.FindView
    private FrameLayout layout_frame;

    @CustomAnnontationInterface.FindView
    private FloatingActionButton btn_add_photo;

    @CustomAnnontationInterface.FindView
    private TextView tv_grant_desc;

    @CustomAnnontationInterface.FindView
    private RecyclerView list;

    @CustomAnnontationInterface.FindView
    private Button btn_permission;

    @CustomAnnontationInterface.FindView
    private LinearLayout list_empty;

    @CustomAnnontationInterface.FindView
    private TextView tv_count;

    @CustomAnnontationInterface.FindView
    private Spinner spinner;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_move;

    @CustomAnnontationInterface.FindView
    private Button btn_move;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_progress;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_permission_frame;

    @CustomAnnontationInterface.FindView
    private LinearLayout layout_permission_list;

    @CustomAnnontationInterface.FindView
    private ImageView btn_option;

    @CustomAnnontationInterface.FindView
    private TextView tv_path;

    PopupMenu popupMenu;

    private Context mContext;
    /**
     * Recreated on every loadBucket call with the current bucket, map and span.
     */
    private GalleryAdapter mAdapter;
    /**
     * Maps a bucket name to its files, keyed case-insensitively, so folders named "Trip" and
     * "trip" anywhere under the root merge into one entry.
     */
    private TreeMap<String, ArrayList<MediaFile>> mMap;
    /**
     * Created only in initShareView, which refreshGallery posts on first setup; loadBucket reads
     * its span, so it must exist before any loadBucket call.
     */
    private SpanPanel mShareView;
    /**
     * Static, so it is shared across instances; onCreateView resets it to false so the next
     * refreshGallery repeats the one-time setup, and the exit paths in onActivityResult clear it
     * too.
     */
    public static boolean mInitLayout = false;
    private String samMenu = "130";
    /**
     * An empty string means the root bucket list; any other value names the bucket whose files are
     * shown.
     */
    public String mBucket = "";
    /**
     * Counts successful pattern saves since the last pause; onPause resets it to 0, and
     * initPatternLock only shows the lock itself when this and patternRetryCount are both 0.
     */
    int patternChangeCount =0;
    /**
     * Incremented when result 99998 arrives while a non-LOCK panel is showing after a save; once
     * it is non-zero, initPatternLock hides the lock instead of showing it.
     */
    int patternRetryCount=0;
    PatternLockPanel lockView;
    /**
     * Mirrors the last setLockVisible call; onActivityResult reads it to decide whether 99998 acts
     * on the lock or on the gallery.
     */
    boolean lockShown=false;
    String pcNo;
    BroadcastReceiver screenOffReceiver;
    /**
     * Cleared before opening the picker or photo viewer so the resulting onPause does not lock;
     * set again by onResume and by results 8004 to 8006.
     */
    public boolean mbCanLock;

    /**
     * Any exception, such as a NullPointerException when no instance or layout view exists yet, is
     * treated as not attached.
     */
    public static boolean isFragmentAttached()
    {
        try
        {
            if(mFragment.getLayoutView().getContext() != null){
                return true;
            }else {
                return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Sets the bucket, rescans storage into a fresh map, then rebuilds the adapter and grid using
     * the SpanPanel's span. Passing "" returns to the bucket list.
     */
    private void loadBucket(String bucketName) {
        mBucket = bucketName;

        // A fresh map on each call matters because scanBuckets only appends, so reusing the old
        // map would add every file twice.
        mMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        scanBuckets(StoragePaths.getUserRootPath(mContext));

        updatePathText();

        // The stored span is 1-based while the spinner index is 0-based: a stored 3 selects index
        // 2, and a stored 0 gives -1, which is replaced by index 1.
        int span = PrefsUtils.getInteger(getParentActivity(), "PRIVACY_GALLERY_SPAN") - 1;

        if (span < 0) {
            span = 1;
        }

        spinner.setSelection(span);

        // The adapter receives tv_count and a Glide manager bound to the application context, and
        // reports selection changes and item clicks back through the listener below.
        mAdapter = new GalleryAdapter(mContext, mBucket, mMap, tv_count, mShareView.getSpan(), Glide.with(getParentActivity().getApplicationContext()), new GalleryAdapter.ItemListener() {
            @Override
            public void onMultiSelectChanged(int position) {
                Logger.logError("mShareView onLongClick"+mShareView.getState());

                // toggle returns the new state; when it is CLOSE the add button slides back to 0,
                // otherwise it moves down by the panel's open height, both over 500 ms.
                if (mShareView.toggle() == SpanPanel.PanelState.CLOSE) {

                    ViewCompat.animate(btn_add_photo)
                            .translationY(0)
                            .setInterpolator(AnimationHelper.loadInterpolator(mContext, android.R.anim.accelerate_interpolator))
                            .setDuration(500L)
                            .start();
                } else {

                    ViewCompat.animate(btn_add_photo)
                            .translationY(mShareView.getOpenHeight())
                            .setInterpolator(AnimationHelper.loadInterpolator(mContext, android.R.anim.decelerate_interpolator))
                            .setDuration(500L)
                            .start();
                }
            }

            @Override
            public void onItemClick(int position) {
                // At the root a click opens that bucket by name; inside a bucket mbCanLock is
                // cleared first so the pause caused by the viewer does not show the lock.
                if (TextMeasureUtils.isEmpty(mBucket)) {
                    loadBucket(mAdapter.getBucketName(position));
                } else {
                    mbCanLock = false;
                    mAdapter.openPhotoViewer(getParentActivity(), true, position);
                }
            }
        });

        list.setLayoutManager(new GridLayoutManager(mContext, mShareView.getSpan()));
        list.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();

        // At the root the empty view shows only when no bucket was found; inside a bucket it shows
        // when that name is absent from the rescanned map or its list is empty.
        if (TextMeasureUtils.isEmpty(mBucket)) {
            list_empty.setVisibility(mMap.size() > 0 ? View.GONE : View.VISIBLE);
        } else {
            if (mMap == null || !mMap.containsKey(mBucket)) {
                list_empty.setVisibility(View.VISIBLE);
            } else {
                list_empty.setVisibility(mMap.get(mBucket).size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }


    /**
     * The first call after onCreateView does one-time setup; later calls only hide the lock and
     * refresh the adapter, which stays null until a loadBucket call.
     */
    private void refreshGallery(){
        if (mInitLayout){
            Logger.logError("확인1");

            setLockVisible(false);
            if(mAdapter!=null)
            mAdapter.notifyDataSetChanged();
        }else {
            Logger.logError("확인2");
            // The animator, decoration and receiver are added only here, since this branch runs
            // once per created view while mInitLayout is false.
            list.setItemAnimator(new DefaultItemAnimator());
            list.addItemDecoration(new SpaceItemDecoration(2));

            registerScreenOffReceiver();

            btn_option.setImageResource(R.drawable.btn_app_more);
            btn_option.setOnClickListener((View view) -> {
                // 팝업메뉴 오픈
                showOptionMenu(view);
            });

            // Posted so the SpanPanel is built after layout_progress is laid out; initShareView
            // then sets mInitLayout, switching later calls to the short branch.
            layout_progress.post(() -> {

                initShareView();
            });

            btn_add_photo.setOnClickListener((View view) -> {
                openGalleryPicker(view);
            });

            tv_path.setOnClickListener((View view) -> {
                onPathClick(view);
            });

            btn_move.setOnClickListener((View view) -> {
                // 이동처리
                onMoveClick(view);
            });
        }


    }

    /**
     * Rebuilds the lock panel from the saved pattern. The counters decide visibility: a fresh view
     * with both at 0 shows the lock, a non-zero retry count hides it, and after a save (change 1,
     * retry 0) visibility is left as the caller set it.
     */
    private void initPatternLock(){
        TypefaceUtil.setTextSize2(tv_path,13);
        pcNo=PrefsUtils.getString2(getParentActivity(), "CERTIFICATION_PCNO");
        Logger.logError("initPatternLock mStrPCNO: "+ pcNo);
        Logger.logError("patternChangeFlag: "+ patternChangeCount);
        final String savedPattern = PrefsUtils.getString2(mContext, "SaferPatternLock");
        if(patternChangeCount==0 && patternRetryCount ==0) {
            setLockVisible(true);
        }
        if(patternRetryCount != 0){
            setLockVisible(false);
        }


        // Posted so layout_frame has a measured width and height when the panel is constructed
        // with them.
        layout_frame.post(new Runnable() {
            @Override
            public void run() {
                int width=layout_frame.getWidth();
                int height=layout_frame.getHeight();
                PatternMode myMode;
                // With no saved pattern the panel starts in MODIFICATION_LOCK so a pattern can be
                // defined; otherwise it starts in LOCK against the saved value.
                if(TextMeasureUtils.isEmpty(savedPattern)){
                    myMode = PatternMode.MODIFICATION_LOCK;
                }else{
                    myMode = PatternMode.LOCK;
                }
                // Removing old children first leaves a single panel in the frame after each call.
                layout_frame.removeAllViews();
                lockView =new PatternLockPanel(mContext, layout_frame,width,height, myMode ,savedPattern);
                lockView.setCallback(new PatternStateListener() {
                    @Override
                    public void onStart() {

                    }
                    @Override
                    public void onResult(String patternResult) {
                        // Every pattern result is sent with pcno, the pattern, the encoded device
                        // serial and the phone number; the loading dialog stays up until
                        // onComplete.
                        LoadingDialogUtils.showLoading(getParentActivity(), true);
                        String url = "https://api.service.example/api/Apps/setGallaryPattern_test";

                        Logger.logError("url: "+url);

                        ParamBuilder params = new ParamBuilder();
                        params.add("pcno", pcNo);
                        params.add("patt_num", patternResult);

                        params.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));

                        String phoneNum= MyApplication.getPhoneNumber(mContext);

                        // When the application returns an empty phone number, the value stored
                        // under PHONE_NUM_NOT_READ is sent instead.
                        if(phoneNum.length()==0){
                            phoneNum=PrefsUtils.getString2(mContext, "PHONE_NUM_NOT_READ");
                        }
                        params.add("ctn", phoneNum);

                        params.logParams();
                        RequestTask rt = new RequestTask("POST", url, params.getQuery(), new RequestTask.ResultListener() {
                            @Override
                            public void onComplete(boolean success, int errorId, String response) {
                                LoadingDialogUtils.showLoading(getParentActivity(), false);
                                String[] result = ResponseParser.parseStringResponse(success, getParentActivity(), response, true, "");
                                // result[0] equal to "1" marks success; result[1] holds JSON whose
                                // obj_id is stored as USERKEY.
                                if (result[0].equals("1")) {
                                    String userKey = JsonUtils.getJsonString(result[1], "obj_id");
                                    PrefsUtils.putValue(mContext,"USERKEY",userKey);
                                    PrefsUtils.putValue(mContext,"SaferPatternLock",patternResult);
                                    CustomToast.showLayoutToast(mContext, Gravity.CENTER, "패턴이 저장 되었습니다.");
                                    setLockVisible(false);
                                    // Incrementing before initPatternLock keeps the rebuild from
                                    // showing the lock again, and the rebuilt panel starts in LOCK
                                    // because the pattern was just saved.
                                    patternChangeCount++;


                                    initPatternLock();
                                    refreshGallery();

                                }else{
                                    // Any other result shows the lock again with the saved
                                    // pattern.
                                    lockScreen();
                                }
                            }
                        });
                        rt.execute();
                    }
                    @Override
                    public void onReset() {

                        setLockVisible(false);

                            refreshGallery();


                    }
                });
            }
        });
    }

    /**
     * The popup is kept in a field so onPause can dismiss it; item clicks go to
     * onOptionItemSelected.
     */
    private void showOptionMenu(View view) {
        popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenuInflater().inflate(R.menu.pgallery_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener((MenuItem mi) -> {
            return onOptionItemSelected(mi);
        });
        popupMenu.show();
    }


    /**
     * The SpanPanel manages the move panel, count and span spinner; its index callback reloads the
     * current bucket through onShareItemChanged.
     */
    private void initShareView() {
        mInitLayout = true;
        btn_move.setText("복원하기");
        mShareView = new SpanPanel(mContext, layout_progress, layout_move, btn_move, tv_count, spinner, (int index) -> {
            onShareItemChanged(index);
        });
        mShareView.setState(SpanPanel.PanelState.INIT);
        layout_progress.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1000 is the one onActivityResult handles for 99998 and 8004 to 8006. Clearing
     * mbCanLock stops onPause from locking while the picker is in front.
     */
    private void openGalleryPicker(View view) {
        mbCanLock = false;
        Intent intent = new Intent(getParentActivity(), Activity_Gallery.class);
        startActivityForResult(intent, 1000);
    }

    /**
     * Returns to the bucket list, setting the subtitle before and the title after the reload.
     */
    private void onPathClick(View view) {
        setSubtitle("132");
        loadBucket("");
        setTitle2("132");
    }

    /**
     * Only a non-empty multi-selection opens the move dialog; on a positive result selection mode
     * ends, the panel is toggled, the add button slides back and the bucket is rescanned to
     * reflect the move.
     */
    private void onMoveClick(View view) {
        setSubtitle("132");
        ArrayList<MediaFile> list = mAdapter.getMultiSelected();
        if (list.size() > 0) {
            MoveDialog.newInstance(getParentActivity(), new CustomDialog.DialogResultCallback() {
                @Override
                public <T> void onResult(boolean result, T item) {
                    if (result) {
                        CustomToast.showLayoutToast(mContext,Gravity.CENTER,"복원이 완료되었습니다.");
                        mAdapter.cancelMultiSelectMode();
                        mShareView.toggle();

                        btn_add_photo
                                .animate()
                                .translationY(0)
                                .setInterpolator(AnimationHelper.loadInterpolator(mContext, android.R.anim.accelerate_interpolator))
                                .setDuration(500);

                        loadBucket(mBucket);
                    }
                }
            }).confirmMove(true, list);
        }
        setTitle2("132");
    }


    /**
     * btn_1 switches the existing panel into MODIFICATION_LOCK with an empty pattern and shows it,
     * so the next onResult saves a new pattern; btn_2 shows a help message. Returning false leaves
     * the event unconsumed.
     */
    private boolean onOptionItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.btn_1:
                lockView.showState(mContext,PatternMode.MODIFICATION_LOCK, "",1);
                setLockVisible(true);
                break;

            case R.id.btn_2:
                MessageDialogs.showMessage(mContext,"도움말");
                break;
        }

        return false;
    }

    /**
     * loadBucket reads the new span from the SpanPanel itself, so reloading the current bucket is
     * enough.
     */
    private void onShareItemChanged(int span) {
        loadBucket(mBucket);
    }

    /**
     * Returns the existing instance only when it is attached and belongs to the same activity;
     * otherwise it creates and attaches a new one with the privacy gallery type ordinal. The cast
     * requires parentActivity to be a MainActivity.
     */
    public static PrivacyGalleryFragment newInstance(Activity parentActivity, Bundle args) {
        if (mFragment != null && isFragmentAttached() && mFragment.getParentActivity() == parentActivity) {
            return mFragment;
        }
        mFragment = new PrivacyGalleryFragment();
        mFragment.attach((MainActivity) parentActivity, FragmentType.FRAGMENT_PRIVACY_GALLERY.ordinal());
        mFragment.setArguments(args);
        return mFragment;
    }
    /**
     * The null check prevents a second registration; the receiver stays registered until
     * onDestroy.
     */
    private void registerScreenOffReceiver() {
        if (screenOffReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every screen-off broadcast locks, regardless of mbCanLock.
                lockScreen();
            }
        };

        mContext.registerReceiver(screenOffReceiver, filter);
    }
    /**
     * Does nothing until initPatternLock's posted runnable has created the panel; after that it
     * resets the panel to LOCK against the current saved pattern and shows it.
     */
    private void lockScreen() {
        if (lockView == null) {
            return;
        }

        final String savedPattern = PrefsUtils.getString2(mContext, "SaferPatternLock");
        lockView.showState(mContext,PatternMode.LOCK, savedPattern,0);
        setLockVisible(true);
    }
    /**
     * The lock frame and the gallery (main layout and add button) are always shown oppositely, and
     * restartInput runs on every call, whether showing or hiding.
     */
    private void setLockVisible(boolean visible) {
        if (layout_frame != null) {

           layout_frame.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (btn_add_photo != null) {

            btn_add_photo.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (layout_main != null) {

            layout_main.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (lockView != null) {
            lockView.restartInput();
        }

        lockShown = visible;
    }
    /**
     * The reference is cleared only after a successful unregister, so a call with no context
     * leaves it for a later attempt.
     */
    private void unregisterScreenOffReceiver() {
        if (screenOffReceiver == null) {
            return;
        }

        if (mContext != null) {
            mContext.unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }
    /**
     * Example: 3 buckets with "Trip" open holding 5 files gives the album label with (3) followed
     * by "  >  Trip(5)"; a selected bucket missing from the map shows a fallback word instead of
     * the count. mMap must be set first, which loadBucket does before calling this.
     */
    private void updatePathText() {
        String foldername = "";
        if (mBucket.length() > 0) {
            foldername = "  >  " + mBucket + "(" + (mMap != null && mMap.containsKey(mBucket) ? mMap.get(mBucket).size() : "없음") + ")";
        }

        tv_path.setText("안심 보관 앨범(" + mMap.size() + ")" + foldername);
    }

    /**
     * Recursively walks the directory, adding each qualifying file to mMap under the name of the
     * folder that directly contains it; a path that does not exist or cannot be listed adds
     * nothing.
     */
    public void scanBuckets(String directorie) {
        File dir = new File(directorie);

        if (dir.exists()) {

            File[] ls = dir.listFiles();

            if (ls == null) {
                return;
            }

            for (File f : ls) {
                // Entries with a length below 1 are skipped.
                if (f.length() < 1) {
                    continue;
                }

                if (f.isDirectory()) {
                    scanBuckets(f.getAbsolutePath());
                } else {
                    String filename = f.getName();
                    int ext = filename.lastIndexOf('.');

                    // A file is kept only when ".pile" occurs after its first character:
                    // "a.jpg.pile" is kept, while "photo.jpg" and ".pile" are skipped.
                    if (ext <= 0 || filename.lastIndexOf(".pile") <= 0) {
                        continue;
                    }

                    String tmp = directorie;
                    // The bucket is the last segment of the containing directory, so "/root/Trip"
                    // gives "Trip".
                    String bucketname = tmp.substring(tmp.lastIndexOf('/') + 1, tmp.length());
                    ArrayList<MediaFile> lurl = mMap.get(bucketname);

                    // A list is created only for a new name; otherwise the file is appended to the
                    // existing list before it is put back.
                    if (!mMap.containsKey(bucketname)) {
                        lurl = new ArrayList<>();
                    }

                    lurl.add(new MediaFile(bucketname, filename, f.getAbsolutePath()));
                    mMap.put(bucketname, lurl);
                }
            }
        }
    }
    /**
     * Request 1001 returns from the overlay settings screen: when permission is granted the frame
     * hides and control falls through to initPatternLock, otherwise nothing happens. For request
     * 1000 only the 99998 path that increments patternRetryCount reaches initPatternLock.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logError("requestCode privacy " + requestCode +" / "+ resultCode);
        switch (requestCode) {
            case 1001:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Android Marshmallow 이상에서는
                    // 시스템 창 권한 획득 동의 여부를 확인한다.
                    if (Settings.canDrawOverlays(getParentActivity())){
                        layout_permission_frame.setVisibility(View.GONE);


                        break;
                    }
                }
                return;
            case 1000:

                if (resultCode == 99998) {

                    // With the lock up in LOCK mode the screen exits; in other modes it hides the
                    // lock, and exits only when no pattern has been saved since the last pause.
                    if (lockShown) {

                        if(lockView.getMode() == PatternMode.LOCK){
                            mInitLayout=false;
                            MyApplication.getMainActivity().goBack();
                            return;

                        }

                            setLockVisible(false);

                            if(patternChangeCount==0) {
                                mInitLayout=false;
                                MyApplication.getMainActivity().goBack();
                                return;
                            }
                            patternRetryCount++;



                    } else {

                        // Without the lock, 99998 first ends multi-select if it is active, then
                        // leaves a bucket for the root, and exits from the root.
                        if (mAdapter != null && mAdapter.IsMultiSelectMode()) {
                            mAdapter.cancelMultiSelectMode();
                            mShareView.toggle();

                            btn_add_photo
                                    .animate()
                                    .translationY(0)
                                    .setInterpolator(AnimationHelper.loadInterpolator(mContext, android.R.anim.accelerate_interpolator))
                                    .setDuration(500);
                            return;
                        }
                        if (TextMeasureUtils.isEmpty(mBucket)) {
                            mInitLayout=false;
                            MyApplication.getMainActivity().goBack();
                        } else {

                            loadBucket("");

                        }
                        return;
                    }

                    break;
                } else if (resultCode == 8004) {

                    // 8004 and 8006 reload the current bucket and 8005 the root list; all three
                    // re-enable locking, and 8006 also shows the lock.
                    mbCanLock = true;
                    loadBucket(mBucket);
                    return;
                } else if (resultCode == 8005) {
                    mbCanLock = true;
                    loadBucket("");
                    return;
                }else  if (resultCode == 8006) {

                    mbCanLock = true;
                    loadBucket(mBucket);
                    lockScreen();
                }

                return;
            default:
                return;
        }
        initPatternLock();
    }
    /**
     * The FindView fields are not assigned elsewhere in this class, so the CustomAnnontation call
     * must fill them before initPatternLock and setUserVisibleHint use them. mContext is set
     * before initPatternLock because the lock setup reads preferences through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        removeLayoutView();

        inflateLayout(inflater, container, R.layout.layout_gallery);
        new CustomAnnontation(getParentActivity(), PrivacyGalleryFragment.this, getLayoutView());
        mInitLayout = false;

        mContext = getParentActivity();
        Logger.logError("privacy gallery");
        initPatternLock();
        setSubtitle(samMenu);
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return getLayoutView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenOffReceiver();

    }

    @Override
    public void onDestroyView() {
        setTitle2(samMenu);
        super.onDestroyView();

    }

    /**
     * Locks only when mbCanLock is set, dismisses the popup and spinner window, and resets
     * patternChangeCount so a later initPatternLock with no retries shows the lock again.
     */
    @Override
    public void onPause() {

        super.onPause();

        if(mbCanLock) {
            lockScreen();
        }

        if (popupMenu != null) {

            popupMenu.dismiss();
        }

        SpanPanel.detachSpinnerWindow(spinner);

        patternChangeCount = 0;

    }

    /**
     * Re-enables locking on return from the picker or viewer, which cleared it.
     */
    @Override
    public void onResume() {
        mbCanLock = true;
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Logger.logError("hinthint onResume"+Settings.canDrawOverlays(getParentActivity()));

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // The pager can mark this page visible before its view exists; onCreateView then runs
        // this check.
        if(isVisible && layout_permission_frame != null){

            // Without the overlay permission the permission panel replaces the add button, and its
            // button opens the system overlay settings for this package under request 1001; with
            // the permission, or below API 23, the panel hides and the lock is shown when
            // mbCanLock allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Logger.logError("hinthint"+Settings.canDrawOverlays(getParentActivity()));
                // 시스템 창 권한 얻기 동의 상태 점검

                if (!Settings.canDrawOverlays(getParentActivity())) {

                    layout_permission_frame.setVisibility(View.VISIBLE);
                    btn_add_photo.setVisibility(View.GONE);

                    // Clearing the list first keeps repeated visibility calls from stacking
                    // permission rows.
                    layout_permission_list.removeAllViews();
                    PermissionListView permission_list = new PermissionListView(mContext, false, PermissionListView.PermissionType.ACTION_MANAGE_OVERLAY_PERMISSION);

                    btn_permission.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 사용자가 시스템 동의 상태를 On/Off하도록 시스템 설정 호출 (시스템창 권한 획득 동의 설정 화면)


                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + getParentActivity().getPackageName()));
                            getParentActivity().startActivityForResult(intent, 1001);

                        }
                    });
                    layout_permission_list.addView(permission_list);

                }else{


                    layout_permission_frame.setVisibility(View.GONE);

                    btn_add_photo.setVisibility(View.VISIBLE);

                    String savedPattern = PrefsUtils.getString2(mContext, "SaferPatternLock");
                    if (mbCanLock) {
                        lockScreen();
                    }




                }


            }else{

                layout_permission_frame.setVisibility(View.GONE);

                btn_add_photo.setVisibility(View.VISIBLE);

                String savedPattern = PrefsUtils.getString2(mContext, "SaferPatternLock");
                if (mbCanLock) {
                    lockScreen();
                }

            }
        }
    }

}
