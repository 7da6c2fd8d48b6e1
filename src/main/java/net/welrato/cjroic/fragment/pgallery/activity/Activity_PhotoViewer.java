/*
 * Pages through photos one at a time and moves the shown photo through MoveDialog, then removes it
 * from the pager once the move succeeds. onCreate fills mList either from a list passed in the
 * intent (restore mode) or by grouping the media store by album and taking the album named in the
 * intent. It then maps that list to URIs for PhotoPagerAdapter. mList and the adapter's paths stay
 * index-aligned. updateTitle shows position and name and runs again on every page change. Any
 * pause or screen-off dismisses the current MoveDialog and finishes with 0x1f46.
 */
package net.welrato.cjroic.fragment.pgallery.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.permission.PermissionGateActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.pgallery.adapter.PhotoPagerAdapter;
import net.welrato.cjroic.photomove.MoveDialog;
import net.welrato.cjroic.photomove.storage.MediaFile;

public class Activity_PhotoViewer extends PermissionGateActivity {
    @CustomAnnontationInterface.FindView private Button btn_move;
    @CustomAnnontationInterface.FindView private ImageView btn_close;
    @CustomAnnontationInterface.FindView private ViewPager pager;
    @CustomAnnontationInterface.FindView private TextView tv_title;

    private Context mContext;
    /**
     * Photos in pager order; index i here is page i in the adapter, and removeItem deletes from
     * both at the same index.
     */
    private ArrayList<MediaFile> mList;
    private PhotoPagerAdapter mAdapter;
    /**
     * Read from the "type" extra. It chooses the list source, the button label, the flag passed to
     * confirmMove and the ".pile" trimming in updateTitle.
     */
    private boolean mIsRestoreMode;
    BroadcastReceiver screenOffReceiver;

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Moves only the page shown at click time. The index is captured then, so the success callback
     * removes that same entry; str is the action word used in the toast.
     */
    private void onMoveClick(final String str, View view) {
        int currentItem = pager.getCurrentItem();
        ArrayList arrayList = new ArrayList();
        arrayList.add(mList.get(currentItem));

        if(arrayList.size() > 0) {
            final int finalCurrentItem = currentItem;
            MoveDialog.newInstance(mContext, new CustomDialog.DialogResultCallback() {
                @Override
                public <T> void onResult(boolean success, T data) {
                    if(success) {
                        removeItem(finalCurrentItem, str);
                    }
                }
            }).confirmMove(mIsRestoreMode, arrayList);
        }

    }

    public void removeItem(int i, String str) {
        CustomToast.showLayoutToast(mContext, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, str + "이 완료되었습니다.");
        mAdapter.removeImagePath(i);
        mList.remove(i);
        // Setting the adapter again makes the pager drop and rebuild its pages. setCurrentItem(i)
        // then shows the photo that slid into slot i, and after removing the last page ViewPager
        // clamps to the new last index: removing index 4 of 5 shows index 3.
        pager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        pager.setCurrentItem(i);
        updateTitle();
        // An emptied list sets 0x1f45 and closes the viewer.
        if (mList.size() < 1) {
            setResult(0x1f45);
            finish();
        }
        setResult(0x1f44);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_acitvity_photoviewer);
        init(this, true, false);
        mContext = this;

        // Restore mode receives its list directly; otherwise the album named by "data" is read from the media store.
        mIsRestoreMode = getIntent().getBooleanExtra("type", false);
        if (mIsRestoreMode) {
            mList = ((ArrayList) getIntent().getExtras().get("data"));
        } else {
            // Uses the same grouping as the gallery: case-insensitive album keys, missing album
            // names filed under "0", rows with an empty display name skipped, newest first.
            TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Cursor cursor = new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "bucket_display_name"}, null, null, "datetaken DESC").loadInBackground();
            if (cursor != null) {
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
                int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("_display_name");
                int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("bucket_display_name");
                if (cursor.moveToFirst()) {
                    while (true) {
                        String string = cursor.getString(columnIndexOrThrow3) == null ? "0" : cursor.getString(columnIndexOrThrow3);
                        String string2 = cursor.getString(columnIndexOrThrow);
                        String string3 = cursor.getString(columnIndexOrThrow2);
                        if (!TextUtils.isEmpty(string3)) {
                            ArrayList arrayList = (ArrayList) treeMap.get(string);
                            if (!treeMap.containsKey(string)) {
                                arrayList = new ArrayList();
                            }
                            Logger.logError("strFolderName: " + string);
                            arrayList.add(new MediaFile(string, string3, string2));
                            treeMap.put(string, arrayList);
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                cursor.close();
            }
            // Here "data" is a path, and only the text after its last slash is used as the album
            // key: "/storage/emulated/0/DCIM/Camera" gives "Camera", matched case-insensitively.
            String string4 = getIntent().getExtras().getString("data");
            String substring = string4.substring(string4.lastIndexOf("/") + 1, string4.length());
            Logger.logError("strFolderName: " + substring);
            mList = (ArrayList) treeMap.get(substring);
        }

        // The pager gets URIs while mList keeps the MediaFile objects, both in the same order.
        ArrayList arrayList2 = new ArrayList();
        Iterator<MediaFile> it = mList.iterator();
        while (it.hasNext()) {
            arrayList2.add(it.next().getUri());
        }
        mAdapter = new PhotoPagerAdapter(this, arrayList2);
        pager.setAdapter(mAdapter);
        // Opens at the "index" extra, or at the first photo when that extra is absent.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        final String str = mIsRestoreMode ? "복원" : "보관";
        btn_move.setText(str + "하기");
        btn_close.setOnClickListener(view -> Activity_PhotoViewer.this.onCloseClick(view));

        updateTitle();

        btn_move.setOnClickListener(view -> Activity_PhotoViewer.this.onMoveClick(str, view));
        registerScreenOffReceiver();
    }

    private void updateTitle() {
        int currentItem = pager.getCurrentItem();

        // For the third of ten photos named "a.jpg" the title is "(3/10) a.jpg". In restore mode
        // the text from the last ".pile" onward is cut off first, so "a.jpg.pile" also shows
        // "a.jpg".
        if (mList.size() > 0) {
            String name = mList.get(currentItem).getName();
            Logger.logError("str: " + name);
            if (mIsRestoreMode) {
                String substring = name.substring(0, name.lastIndexOf(".pile"));
                name = substring;
            }
            tv_title.setText("(" + (currentItem+1) + "/" + mList.size() + ") " + name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes without setting a result here, so whatever result was set last is reported.
        finish();
    }

    @Override
    public void onPause() {
        // Unlike the gallery there is no flag: every pause dismisses any open MoveDialog and
        // closes the viewer with 0x1f46.
        super.onPause();
        MoveDialog.dismissCurrent();
        setResult(0x1f46);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        unregisterScreenOffReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Leaves the viewer as soon as the screen turns off.
    private void registerScreenOffReceiver() {
        // Registered at most once per instance; the receiver closes the viewer the same way
        // onPause does.
        if (screenOffReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    intent.getAction();
                    MoveDialog.dismissCurrent();
                    Activity_PhotoViewer.this.setResult(0x1f46);
                    Activity_PhotoViewer.this.finish();
                }
            };
            mContext.registerReceiver(screenOffReceiver, filter);
        }
    }

    private void unregisterScreenOffReceiver() {
        // Clearing the field lets registration happen again and avoids a second unregister.
        if (screenOffReceiver != null && mContext != null) {
            mContext.unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }
}
