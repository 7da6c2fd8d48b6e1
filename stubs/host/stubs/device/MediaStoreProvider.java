package stubs.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stands in for the phone's media provider (authority "media", MediaStore), which Robolectric
 * lacks: the external images and videos tables, with the columns the app reads (_id, _data,
 * _display_name, _size, date_added, datetaken, bucket_display_name). Rows are what the phone's
 * camera or media scanner inserted through the ContentResolver; queries take the projection,
 * selection and sort order as given. The album (bucket_display_name) is the file's folder, as the
 * provider sets it. Also the media scanner: ACTION_MEDIA_SCANNER_SCAN_FILE for a file lists it
 * again (a photo or video that is there) or drops its row (a file that is gone).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("create table " + table + " (_id integer primary key autoincrement, _data text,"
                    + " _display_name text, _size integer, date_added integer, datetaken integer, bucket_display_name text)");
        }
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(new File(intent.getData().getPath()));
            }
        }, scan);
        return true;
    }

    /** content://media/external/images/media and content://media/external/video/media. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private void scan(File file) {
        String[] path = {file.getAbsolutePath()};
        db.delete("images", "_data = ?", path);
        db.delete("video", "_data = ?", path);
        String name = file.getName().toLowerCase();
        Uri table = name.matches(".*\\.(jpe?g|png|gif)") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : name.matches(".*\\.(mp4|3gp)") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
        if (table != null && file.isFile()) {
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", file.getName());
            row.put("_size", file.length());
            row.put("date_added", System.currentTimeMillis() / 1000);
            row.put("datetaken", file.lastModified());
            insert(table, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString("_data");
        if (data != null) {
            values.put("bucket_display_name", new File(data).getParentFile().getName());
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
