/*
 * Shows the device's images as a grid, first as a list of albums and then as the photos of one
 * chosen album, and lets the user select several photos and hand them to MoveDialog. loadBucket is
 * the hub: it requeries the media store, rebuilds the album map and a fresh GalleryAdapter, and
 * refreshes the path title and the empty view. Album clicks, back presses, completed moves, panel
 * refreshes and child results all call it. mBucket holds the current album, and an empty string
 * means the album list. mbCanLock decides whether a pause closes the screen, and a screen-off
 * broadcast closes it with result 0x1f46.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import app.util.TextMeasureUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.TreeMap;

import net.welrato.annontation.CustomAnnontationInterface;
import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.pgallery.adapter.GalleryAdapter;
import net.welrato.cjroic.fragment.pgallery.view.SpaceItemDecoration;
import net.welrato.cjroic.fragment.pgallery.view.SpanPanel;
import net.welrato.cjroic.photomove.MoveDialog;
import net.welrato.cjroic.photomove.storage.MediaFile;

public class Activity_Gallery extends PermissionGateActivity {
	@CustomAnnontationInterface.FindView private RecyclerView list;
	@CustomAnnontationInterface.FindView private TextView tv_count;
	@CustomAnnontationInterface.FindView private Spinner spinner;
	@CustomAnnontationInterface.FindView private FloatingActionButton btn_add_photo;
	@CustomAnnontationInterface.FindView private Button btn_move;
	@CustomAnnontationInterface.FindView private LinearLayout layout_move;
	@CustomAnnontationInterface.FindView private TextView tv_title;
	@CustomAnnontationInterface.FindView private LinearLayout layout_top;
	@CustomAnnontationInterface.FindView private ImageView btn_option;
	@CustomAnnontationInterface.FindView private TextView tv_path;
	@CustomAnnontationInterface.FindView private LinearLayout list_empty;
	@CustomAnnontationInterface.FindView private LinearLayout layout_progress;

	private GalleryAdapter mAdapter;
	private Context mContext;

	private SpanPanel mShareView;
	/**
	 * Current album name; an empty string selects album-list mode in loadBucket, onBackPressed and
	 * the item click handler.
	 */
	public String mBucket = "";
	/**
	 * Maps each album name to its photos and is rebuilt on every loadBucket; keys compare
	 * case-insensitively, so names that differ only in case share one list.
	 */
	private TreeMap<String, ArrayList<MediaFile>> mMap;
	/**
	 * True while a pause should close the screen: set in onResume and after child results, and
	 * cleared just before the photo viewer opens so that leaving for it does not finish this
	 * activity.
	 */
	private boolean mbCanLock;
	BroadcastReceiver screenOffReceiver;

	private void initView() {
		TypefaceUtil.setTextSize2(tv_path, 13);

		tv_title.setText("갤러리 사진 선택");
		layout_top.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.main_blue, null));

		list.setItemAnimator(new DefaultItemAnimator());
		list.addItemDecoration(new SpaceItemDecoration(2));
		btn_add_photo.setVisibility(View.GONE);

		// SpanPanel is built after the layout pass via post; loadBucket reads
		// mShareView.getSpan(), so it must not run before this runnable has executed.
		layout_progress.post(() -> initShareView());

		btn_option.setOnClickListener(view -> onOptionClick(view));
		tv_path.setOnClickListener(view -> onAlbumClick(view));

		btn_move.setText("보관");
		btn_move.setOnClickListener(view -> onMoveClick(view));

	}

	// Groups the device images by album; an empty bucket shows the album list.
	private void loadBucket(String str) {
		mBucket = str;
		mMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		// loadInBackground is called directly, so the query runs synchronously on the calling
		// thread; rows arrive newest first by datetaken, and each album's list keeps that order.
		Cursor query = new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				"_data",
				"_display_name",
				"bucket_display_name"
		}, null, null, "datetaken DESC").loadInBackground();
		if (query != null) {
			int columnIndexOrThrow = query.getColumnIndexOrThrow("_data");
			int columnIndexOrThrow2 = query.getColumnIndexOrThrow("_display_name");
			int columnIndexOrThrow3 = query.getColumnIndexOrThrow("bucket_display_name");
			if (query.moveToFirst()) {
				do {
					// Images with no album name are filed under "0", and rows with an empty
					// display name are skipped below.
					String string = query.getString(columnIndexOrThrow3) == null ? "0" : query.getString(columnIndexOrThrow3);
					String string2 = query.getString(columnIndexOrThrow);
					String string3 = query.getString(columnIndexOrThrow2);
					if (!TextUtils.isEmpty(string3)) {
						ArrayList<MediaFile> arrayList = (ArrayList)this.mMap.get(string);
						if (!this.mMap.containsKey(string)) {
							arrayList = new ArrayList<>();
						}
						arrayList.add(new MediaFile(string, string3, string2));
						this.mMap.put(string, arrayList);
					}
				} while (query.moveToNext());
			}
			query.close();
		}

		// updateTitle reads mMap, so it has to follow the map rebuild.
		updateTitle();
		this.mAdapter = new GalleryAdapter(this, this.mBucket, this.mMap, tv_count, mShareView.getSpan(), Glide.with(this.mContext), new GalleryAdapter.ItemListener() {

			@Override
			public void onMultiSelectChanged(int i) {
				Activity_Gallery.this.mShareView.toggle();
			}

			@Override
			public void onItemClick(int i) {
				// In album-list mode a click drills into the clicked album; inside an album it
				// opens the viewer at position i.
				if (TextMeasureUtils.isEmpty(Activity_Gallery.this.mBucket)) {
					Activity_Gallery gallery = Activity_Gallery.this;
					gallery.loadBucket(gallery.mAdapter.getBucketName(i));
					return;
				}
				// Cleared so that the pause caused by opening the viewer does not trigger the
				// finish in onPause; onActivityResult sets it back.
				Activity_Gallery.this.mbCanLock = false;
				Activity_Gallery.this.mAdapter.openPhotoViewer(Activity_Gallery.this, false, i);
			}
		});

		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, mShareView.getSpan());
		this.list.setLayoutManager(gridLayoutManager);
		this.list.setAdapter(this.mAdapter);
		this.mAdapter.notifyDataSetChanged();

		// In album-list mode the empty view shows only when there are no albums at all. Inside an
		// album it shows when that album is missing or empty, for example mBucket "Camera" after
		// its last photo was moved away.
		this.list_empty.setVisibility(!TextMeasureUtils.isEmpty(this.mBucket) ? (mMap == null || !mMap.containsKey(mBucket) || mMap.get(mBucket).size() <= 0) ? View.VISIBLE : View.GONE : this.mMap.size() > 0 ? View.GONE : View.VISIBLE);
	}

	private void initShareView() {
		mShareView = new SpanPanel(mContext, layout_progress, layout_move, btn_move, tv_count, spinner, span -> onShareRefresh(span));
		mShareView.setState(SpanPanel.PanelState.INIT);
		layout_progress.setVisibility(View.VISIBLE);
	}

	private void onOptionClick(View view) {
		finish();
	}

	private void onAlbumClick(View view) {
		loadBucket("");
	}

	/**
	 * Does nothing when the selection is empty. After a confirmed move it leaves multi-select,
	 * reloads the same album and reports 0x1f44, which is 8004, the value onActivityResult also
	 * treats as a reload.
	 */
	private void onMoveClick(View view) {
		ArrayList<MediaFile> mediaFiles = mAdapter.getMultiSelected();
		if (mediaFiles.size() > 0) {
			MoveDialog.newInstance(mContext, new CustomDialog.DialogResultCallback() {
				@Override
				public <T> void onResult(boolean success, T data) {
					if(success) {
						CustomToast.showLayoutToast(mContext, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, "보관이 완료되었습니다.");
						mAdapter.cancelMultiSelectMode();
						mShareView.toggle();
						loadBucket(mBucket);
						setResult(0x1f44);
						updateTitle();
					}
				}
			}).confirmMove(false, mediaFiles);
		}
	}

	/**
	 * The span argument is unused here; loadBucket reads the new span from mShareView when it
	 * builds the grid.
	 */
	private void onShareRefresh(int span) {
		setResult(0x1f44);
		loadBucket(mBucket);
	}

	@Override
	public void onBackPressed() {
		// Back steps out one level at a time: first multi-select, then from an album to the album
		// list, and it closes only from the album list.
		if (mAdapter.IsMultiSelectMode()) {
			mAdapter.cancelMultiSelectMode();
			mShareView.toggle();
		} else if (TextMeasureUtils.isEmpty(mBucket)) {
			finish();
		} else {
			loadBucket("");
		}
	}

	@Override
	public void onActivityResult(int i, int i2, Intent intent) {
		super.onActivityResult(i, i2, intent);
		if (i2 == 8004) {
			mbCanLock = true;
			setResult(0x1f44);
			loadBucket(mBucket);
		} else if (i2 == 8005) {
			mbCanLock = true;
			setResult(0x1f44);
			loadBucket("");
		} else if (i2 == 8006) {
			mbCanLock = true;
			MoveDialog.dismissCurrent();
			setResult(0x1f46);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.layout_gallery, null);
		setContentView(view);
		init(this, true, false);

		mContext = this;

		TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);
		initView();
		// 0x1f41 is the result reported unless a later setResult replaces it.
		setResult(0x1f41);
		registerScreenOffReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Finishes only when mbCanLock is set, so going to the photo viewer from onItemClick keeps
		// this screen alive.
		if (mbCanLock) {
			MoveDialog.dismissCurrent();
			setResult(0x1f46);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterScreenOffReceiver();
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, so every return to the foreground re-arms the close-on-pause
		// rule.
		mbCanLock = true;
		super.onResume();
	}

	/**
	 * With five albums and twelve photos in Camera this builds "앨범(5)  >  Camera(12)"; album-list
	 * mode shows only the first part.
	 */
	private void updateTitle() {

		String strBucket = "";
		if (mBucket.length() > 0) {
			strBucket = "  >  " + mBucket + "(" + ((mMap != null && mMap.containsKey(mBucket)) ? mMap.get(mBucket).size() : "없음") + ")";
		}
		tv_path.setText("앨범(" + mMap.size() + ")" + strBucket);
	}

	// Leaves the gallery as soon as the screen turns off.
	private void registerScreenOffReceiver() {
		// The null check keeps repeated calls from registering a second receiver.
		if (screenOffReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					intent.getAction();
					MoveDialog.dismissCurrent();
					Activity_Gallery.this.setResult(0x1f46);
					Activity_Gallery.this.finish();
				}
			};
			mContext.registerReceiver(screenOffReceiver, filter);
		}
	}

	private void unregisterScreenOffReceiver() {
		// Clearing the field lets registerScreenOffReceiver register again and avoids a second
		// unregister.
		if (screenOffReceiver != null && mContext != null) {
			mContext.unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}
}
