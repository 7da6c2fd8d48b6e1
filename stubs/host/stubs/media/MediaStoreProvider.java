// Stand-in for Android's media provider (authority "media": the images and video tables that a
// camera app fills and galleries read through MediaStore.Images and MediaStore.Video) and for its
// media scanner (the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast indexes a file again, or drops the
// row of a file that is gone). Robolectric has neither. Only the columns the app reads are kept.
package stubs.media;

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

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Makes the provider and the scanner answer in this run, as the system's do. */
    public static void install(Context app) {
        final MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                provider.scan(new File(intent.getData().getPath()));
            }
        }, filter);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                    + " bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER, _size INTEGER)");
        }
        return true;
    }

    /** content://media/external/images/media or .../video/media. */
    private static String table(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    private void scan(File file) {
        String[] where = {file.getPath()};
        db.delete("images", "_data = ?", where);
        db.delete("video", "_data = ?", where);
        String name = file.getName().toLowerCase();
        Uri uri = name.matches(".*\\.(jpe?g|png|gif)") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : name.matches(".*\\.(mp4|3gp|mkv)") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
        if (file.isFile() && uri != null) {
            ContentValues row = new ContentValues();
            row.put("_data", file.getPath());
            row.put("datetaken", file.lastModified());
            insert(uri, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider fills in what it reads from the file, as Android's does: name, album (the
        // folder), size and the time it was added (seconds).
        File file = new File(values.getAsString("_data"));
        if (!values.containsKey("_display_name")) {
            values.put("_display_name", file.getName());
        }
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("_size", file.length());
        values.put("date_added", System.currentTimeMillis() / 1000);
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
        return "vnd.android.cursor.dir/" + (table(uri).equals("video") ? "video" : "image");
    }
}
