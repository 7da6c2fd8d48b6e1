/*
 * Stores browser bookmarks (favicon URL, title, URL) in a single SQLite table through a
 * process-wide singleton. getInstance must run first because it opens the shared writable handle
 * that the query, insert and delete methods use. Bookmarks are read back as Bookmark objects in
 * insertion order.
 */
package net.welrato.cjroic.adblock.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.log.Logger;
import net.welrato.cjroic.adblock.model.Bookmark;
import net.welrato.cjroic.adblock2.AdBlockFilter;

public class BookmarkDatabase extends SQLiteOpenHelper {

    private static BookmarkDatabase sInstance;
    /**
     * Static handle opened once in getInstance; the other instance methods use it rather than the
     * db passed to the helper callbacks.
     */
    private static SQLiteDatabase mDb;
    /**
     * Raising this runs onUpgrade, which drops the table and every stored bookmark.
     */
    private static int DATABASE_VERSION = 1;
    private static String TABLE_NAME = "AdBlockBookMark";
    private Context mContext;

    private BookmarkDatabase(Context context) {
        // The database file takes the table's name.
        super(context, TABLE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static synchronized BookmarkDatabase getInstance(Context c) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding an Activity alive.
            sInstance = new BookmarkDatabase(c.getApplicationContext());
            mDb = sInstance.getWritableDatabase();
        }
        return sInstance;
    }

    public ArrayList<Bookmark> getBookmarks() {
        String sql = "SELECT * FROM " + TABLE_NAME + ";";

        Cursor c = mDb.rawQuery(sql, null);

        ArrayList<Bookmark> bookmarks = new ArrayList<>();

        try {
            while (c.moveToNext()) {
                // Column 0 is _INDEX, so indexes 1 to 3 map to favicon, title and URL in the
                // Bookmark constructor's order.
                bookmarks.add(new Bookmark(c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }

        return bookmarks;
    }

    public void deleteBookmark(String title, String url) {
        // Every row matching both title and URL is removed, so duplicates go together.
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE TITLE=? AND URL=?;";

        Logger.logError(sql);

        mDb.execSQL(sql, new Object[]{title, url});

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE " + TABLE_NAME + "( ");
        buffer.append(" _INDEX INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append("FAVICON_URL TEXT, ");
        buffer.append("TITLE TEXT, ");
        buffer.append("URL TEXT) "
        );

        db.execSQL(buffer.toString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }


    public void insertBookmark(String title, String url) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("INSERT INTO " + TABLE_NAME);
        buffer.append("(FAVICON_URL, TITLE, URL) VALUES" );
        buffer.append("(?, ?, ?)");

        Logger.logError(buffer.toString());

        mDb.execSQL(buffer.toString(), new Object[]{AdBlockFilter.extractBaseUrl(url) + "/favicon.ico", title, url});
    }
}
