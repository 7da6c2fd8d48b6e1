/*
 * Keeps a backup database in step with the images and videos that MediaStore lists on external
 * storage. refreshItems calls markAllRemoved, then indexImages and indexVideos, then reads
 * getRetryableItems, optionally sorts them newest first and keys them by index in insertion order.
 * Each indexing pass looks a file up by folder, base name and extension. It inserts the file when
 * the lookup finds nothing, and otherwise queues its index in arrUpdateINDEX for restoreItems in
 * batches of MAX_SIZE. The other public methods forward straight to the database for counts and
 * flags.
 */
package net.welrato.cjroic.backup.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import app.log.Logger;
import net.welrato.cjroic.backup.model.BackupItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class MediaIndexer {
    private BackupDatabase dbHelper;
    private Context mContext;
    /**
     * Indexes of files already in the database, shared by both indexing passes; each pass hands
     * them to restoreItems when the list reaches MAX_SIZE and again after its loop.
     */
    private ArrayList<Integer> arrUpdateINDEX = new ArrayList<>();
    /**
     * Batch size for restoreItems: with 65 known files a pass flushes at 30 and 60, then the last
     * 5 after the loop.
     */
    private int MAX_SIZE = 30;

    public MediaIndexer(Context context) {
        mContext = context;
        if (dbHelper == null)
            dbHelper = BackupDatabase.getInstance(context);
    }

    /**
     * 이미지 데이터를 인덱싱
     */
    private void indexImages() {
        Uri collection;
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]
                {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATE_ADDED
                };
        // No selection is given, so every external image row is returned, ordered by the DATA path
        // descending.
        Cursor cursor = mContext.getContentResolver().query(collection, projection, null, null, MediaStore.Images.Media.DATA + " desc");
        // A null cursor or one without columns ends the pass before any database call; in the
        // column case the cursor is closed first.
        if (cursor != null) {
            if (cursor.getColumnCount() == 0) {
                Logger.logError("ImageCursor.getCount();: nulllll");
                cursor.close();
                return;
            }
        } else {
            Logger.logError("ImageCursor.getCount();: nulllll");
            return;
        }

        Logger.logError("ImageCursor.getCount();: " + cursor.getCount());
        Logger.logError("ImageCursor.getCount();: " + cursor.getCount());
        Logger.logError("ImageCursor.getCount();: " + cursor.getCount());
        Logger.logError("ImageCursor.getCount();: " + cursor.getCount());
        Logger.logError("ImageCursor.getCount();: " + cursor.getCount());
        // Each row has its own try, so one bad row is logged and skipped: a display name without a
        // dot makes lastIndexOf return -1 and substring(0, -1) throw, and a null DATA path throws
        // at the replace.
        while (cursor.moveToNext()) {
            try {
                //file full path
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                // DATA "/sdcard/DCIM/a.b.jpg" with display name "a.b.jpg" gives folder
                // "/sdcard/DCIM", base name "a.b" and extension "jpg", split at the last dot.
                String filePath = fileName.replace("/" + displayName, "");
                String fileNameOnly = displayName.substring(0, displayName.lastIndexOf('.'));
                String fileExt = displayName.substring(displayName.lastIndexOf('.') + 1);
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                // 300MB 이하의 파일만 인덱싱
                if(!TextUtils.isEmpty(fileName) &&fileName.contains(".") && size > 0 && size <= 314572800L) {
                    // Folder, base name and extension together form the lookup key, so the same
                    // name in another folder is a separate item.
                    BackupItem item = dbHelper.findItem(filePath, fileNameOnly, fileExt);
                    if (item == null) {
                        // New files are stored with their DATE_ADDED and size; known files only
                        // have their index queued.
                        dbHelper.insertItem(filePath, fileNameOnly, fileExt, date, size);
                    } else {
                        arrUpdateINDEX.add(item.getIndex());
                        if(arrUpdateINDEX.size() >= MAX_SIZE) {
                            dbHelper.restoreItems(arrUpdateINDEX);
                            arrUpdateINDEX.clear();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError(" 이미지 추출 e: " + e.toString());
            }
        }

        // Flushes the final partial batch so the next pass starts with an empty list.
        if(arrUpdateINDEX.size() > 0){
            dbHelper.restoreItems(arrUpdateINDEX);
            arrUpdateINDEX.clear();
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     *
     * 비디오 데이터를 인덱싱
     */
    private void indexVideos() {
        Uri collection;
        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_ADDED
                };
        Cursor cursor = mContext.getContentResolver().query(collection, projection, null, null, MediaStore.Video.Media.DATA + " desc");
        // Unlike the image pass there is no column-count check; a null cursor simply ends the
        // pass.
        if (cursor == null) {
            return;
        }

        Log.e("VideoCursor", " VideoCursor.getCount();: " + cursor.getCount());
        // Rows are handled as in indexImages: the same key split, the same size bound and the same
        // batching through the shared arrUpdateINDEX.
        while (cursor.moveToNext()) {
            try {
                //file full path
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                String filePath = fileName.replace("/" + displayName, "");
                String fileNameOnly = displayName.substring(0, displayName.lastIndexOf('.'));
                String fileExt = displayName.substring(displayName.lastIndexOf('.') + 1);
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // 300MB 이하의 파일만 인덱싱
                if(!TextUtils.isEmpty(fileName) && fileName.contains(".") && size > 0 &&  size <= 314572800L) {
                    BackupItem item = dbHelper.findItem(filePath, fileNameOnly, fileExt);
                    if (item == null) {
                        dbHelper.insertItem(filePath, fileNameOnly, fileExt, date, size);
                        item = dbHelper.findItem(filePath, fileNameOnly, fileExt);
                    } else {
                        arrUpdateINDEX.add(item.getIndex());
                        if(arrUpdateINDEX.size() >= MAX_SIZE) {
                            dbHelper.restoreItems(arrUpdateINDEX);
                            arrUpdateINDEX.clear();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError(" 동영상 추출 e: " + e.toString());
            }
        }

        if (arrUpdateINDEX.size() > 0) {
            dbHelper.restoreItems(arrUpdateINDEX);
            arrUpdateINDEX.clear();
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 데이터가 있는지 확인한다.
     */
    public boolean hasItems() {
        // True when getTotalCount is above zero; no rescan happens here.
        return dbHelper.getTotalCount() > 0;
    }

    /**
     * 데이터를 새로고침 한다.
     */
    public LinkedHashMap<Integer, BackupItem> getItems() {
        return refreshItems(true);
    }

    /**
     * 데이터를 새로고침 한다.
     *
     * @param sort 날짜 기준 내림차순 정렬 여부
     * @return 인덱스별 항목
     */
    public LinkedHashMap<Integer, BackupItem> refreshItems(boolean sort) {
        // markAllRemoved runs before both scans, and getRetryableItems is read only after both
        // passes have inserted rows and flushed their batches, so the list reflects this scan.
        dbHelper.markAllRemoved();
        indexImages();
        indexVideos();
        ArrayList<BackupItem> result = dbHelper.getRetryableItems();
        if (sort) {
            Logger.logError("정렬");
            // The comparator puts f2's date in i1 and f1's in i2, giving descending order: dates
            // 100 and 200 compare as 200 against 100 and return 1, so the 200 item comes first.
            // Equal dates return 0 and Collections.sort is stable, so they keep the database
            // order.
            Collections.sort(result, new Comparator<BackupItem>() {
                @Override
                public int compare(BackupItem f1, BackupItem f2) {
                    long i1 = f2.getDate();
                    long i2 = f1.getDate();
                    if (i1 < i2) {
                        return -1;
                    } else if (i1 > i2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // LinkedHashMap keeps the sorted order for iteration; a repeated index would replace the
        // value but keep its first position.
        LinkedHashMap<Integer, BackupItem> items = new LinkedHashMap<>();
        for (BackupItem item : result) {
            items.put(item.getIndex(), item);
        }

        return items;
    }


    // 완료 처리된 항목 수
    public int getItemCount() {
        // Reports getCompletedCount, not the total row count.
        return dbHelper.getCompletedCount();
    }


    /**
     * 전체 인덱스 데이터 갯수
     *
     * @return 전체 인덱스 데이터 갯수
     */
    public int getTotalCount() {
        return dbHelper.getTotalCount();
    }

    /**
     * 업데이트 인덱스를 증가시킨다.
     */
    public void updateItemIndex(int index, int weight) {
        // Passes index and weight unchanged to increaseFailCount.
        dbHelper.increaseFailCount(index, weight);
    }

    /**
     * 전체 인덱스 완료 플래그 False 업데이트
     *
     */
    public void clearIndex() {
       dbHelper.resetCompleted();
    }

    /**
     * 업데이트 플래그 설정
     */
    public void setItemFlag(int index, boolean isCompleted){
        dbHelper.setCompleted(index, isCompleted);
    }

}
