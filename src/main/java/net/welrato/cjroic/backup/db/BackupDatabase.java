/*
 * Keeps one SQLite table of backup file records, one row per file with its folder, name,
 * extension, date, size and three status columns: removed flag, completed flag and fail count.
 * getInstance builds the single shared helper and opens the writable database into the static mDb.
 * Inserts, lookups and updates all go through mDb, so getInstance must run before any of them. The
 * count and retry queries open a readable database through the helper instead. Every read turns a
 * row into a BackupItem by column position, following the column order set in onCreate.
 */
package net.welrato.cjroic.backup.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.backup.model.BackupItem;

import java.util.ArrayList;

public class BackupDatabase extends SQLiteOpenHelper {
    /**
     * Created once in getInstance and reused by every later caller.
     */
    private static BackupDatabase sInstance;

    /**
     * Static writable handle shared by every method that writes or looks up rows; it stays null
     * until the first getInstance call.
     */
    private static SQLiteDatabase mDb;

    /**
     * Also passed to the helper as the database file name, so the file and the table share this
     * name.
     */
    private static String TABLE_NAME = "MobileBackup";

    /**
     * A higher value than the one on the device triggers onUpgrade, which drops every stored row.
     */
    private static int DATABASE_VERSION = 2;

    private Context mContext;

    /**
     * Synchronized so two threads cannot both see a null instance and build two helpers. The
     * application context is kept so the singleton does not hold a shorter-lived context.
     */
    public static synchronized BackupDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackupDatabase(context.getApplicationContext());
            mDb = sInstance.getWritableDatabase();
        }

        return sInstance;
    }

    private BackupDatabase(Context p_context) {
        super(p_context, TABLE_NAME, null, DATABASE_VERSION);
        mContext = p_context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase p_db, int p_oldVersion, int p_newVersion) {
        // Upgrading keeps no data: the table is dropped and rebuilt empty.
        p_db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(p_db);
    }

    /**
     * New rows always start not removed, not completed and with a fail count of 0. The schema has
     * no uniqueness rule, so inserting the same folder, name and extension twice stores two rows.
     */
    public void insertItem(String p_path, String p_name, String p_extension, long p_date, long p_size) {
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO " + TABLE_NAME + " ( ")
           .append(" PATH, NAME, EXTENSION, DATE, SIZE, isRemoved, isCompleted, failCount ) ")
           .append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ");

        mDb.execSQL(sql.toString(), new Object[]{ p_path, p_name, p_extension, p_date, p_size, 0, 0, 0 });
        Logger.logError("insert 완료 || " + p_name);
    }

    public BackupItem findItem(String p_path, String p_name, String p_extension) {
        String query = "select * from " + TABLE_NAME + " where PATH = ? and NAME = ? and EXTENSION = ? ;";

        // values are bound as strings; a null value is matched as the text "null"
        Cursor cursor = mDb.rawQuery(query, new String[]{ String.valueOf(p_path), String.valueOf(p_name), String.valueOf(p_extension) });
        // A row is returned from this lookup only when exactly one row has that folder, name and
        // extension. Zero or several matches fall through to the path lookup below.
        if(cursor.getCount() == 1) {
            // Stays null only if the cursor cannot move to its single row.
            BackupItem item = null;
            if(cursor.moveToFirst()) {
                // Positions match onCreate: 0 _ID, 1 PATH, 2 NAME, 3 EXTENSION, 4 DATE, 5 SIZE, 6
                // isRemoved, 7 isCompleted, 8 failCount.
                int index = cursor.getInt(0);
                String path = cursor.getString(1);
                String name = cursor.getString(2);
                String extension = cursor.getString(3);
                long date = cursor.getInt(4);
                long size = cursor.getInt(5);

                boolean isRemoved = cursor.getInt(6) > 0;
                boolean isCompleted = cursor.getInt(7) > 0;
                int failCount = cursor.getInt(8);

                item = new BackupItem(index, path, name, extension, date, size, isRemoved, isCompleted, failCount);
            }

            cursor.close();
            return item;
        } else {
            cursor.close();
            // The fallback always filters by folder and adds the name and extension filters only
            // when they are non-empty. An empty name or extension therefore widens the match, and
            // the first matching row is returned. For example, ("/photos", "", "jpg") runs "where
            // PATH = ? and EXTENSION = ?" and gives the first jpg row in that folder. Duplicate
            // rows with the same full key return their first copy here.
            String query2 = "select * from " + TABLE_NAME + " where PATH = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(p_path));
            if(TextMeasureUtils.isNotEmpty(p_name)) {
                query2 += " and NAME = ?";
                args.add(p_name);
            }
            if(TextMeasureUtils.isNotEmpty(p_extension)) {
                query2 += " and EXTENSION = ?";
                args.add(p_extension);
            }

            query2 += " ;";

            Cursor cursor2 = mDb.rawQuery(query2, args.toArray(new String[0]));
            if(cursor2.moveToFirst()) {
                int index = cursor2.getInt(0);
                String path = cursor2.getString(1);
                String name = cursor2.getString(2);
                String extension = cursor2.getString(3);
                long date = cursor2.getInt(4);
                long size = cursor2.getInt(5);

                boolean isRemoved = cursor2.getInt(6) > 0;
                boolean isCompleted = cursor2.getInt(7) > 0;

                int failCount = cursor2.getInt(8);

                BackupItem item = new BackupItem(index, path, name, extension, date, size, isRemoved, isCompleted, failCount);
                cursor2.close();
                return item;
            } else {
                cursor2.close();
                return null;
            }
        }
    }

    /**
     * Flags every row as removed. restoreItems clears the flag again for the _ID values it is
     * given.
     */
    public void markAllRemoved() {
        ContentValues values = new ContentValues();
        values.put("isRemoved", 1);

        mDb.update(TABLE_NAME, values, null, null);//modify all rows
    }

    /**
     * Targets one row by its _ID. 1 is stored for true and 0 for false.
     */
    public void setCompleted(int index, boolean isCompleted) {
        ContentValues values = new ContentValues();
        values.put("isCompleted", isCompleted ? 1 : 0); // 1이면 true이고 0이면 false

        mDb.update(TABLE_NAME, values, "_ID=?", new String[]{String.valueOf(index) });
    }

    /**
     * Clears the completed flag on every row, so getCompletedCount drops to 0.
     */
    public void resetCompleted() {
        ContentValues values = new ContentValues();
        values.put("isCompleted", 0);

        mDb.update(TABLE_NAME, values, null, null);
    }

    /**
     * Counts by loading every row into a cursor and reading its row count.
     */
    public int getTotalCount() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM " + TABLE_NAME);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts rows whose completed flag is set. Together with getTotalCount it gives progress; for
     * example, 3 of 10.
     */
    public int getCompletedCount() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM " + TABLE_NAME + " where isCompleted > 0");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Keeps rows with fewer than three failures, whatever their removed or completed flags. Rows
     * come back in the order SQLite returns them.
     */
    public ArrayList<BackupItem> getRetryableItems() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM " + TABLE_NAME + " where failCount < 3");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), null);

        ArrayList<BackupItem> array_item = new ArrayList<BackupItem>();

        while(cursor.moveToNext()) {
            int index = cursor.getInt(0);

            String path = cursor.getString(1);
            String name = cursor.getString(2);
            String extension = cursor.getString(3);
            long date = cursor.getInt(4);
            long size = cursor.getInt(5);

            boolean isRemoved = cursor.getInt(6) > 0;
            boolean isCompleted = cursor.getInt(7) > 0;
            int failCount = cursor.getInt(8);

            array_item.add(new BackupItem(index, path, name, extension, date, size, isRemoved, isCompleted, failCount));
        }

        cursor.close();
        return array_item;
    }

    /**
     * Writes the caller's count plus one and does not read the stored value, so the caller must
     * pass the row's current count. After three calls from 0, the count reaches 3 and the row no
     * longer appears in getRetryableItems.
     */
    public void increaseFailCount(int index, int failCount) {
        ContentValues values = new ContentValues();
        values.put("failCount", failCount + 1);

        mDb.update(TABLE_NAME, values, "_ID=?", new String[]{ String.valueOf(index) });
    }

    /**
     * Runs a single UPDATE over all given ids at once.
     */
    public void restoreItems(ArrayList<Integer> p_array) {
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE " + TABLE_NAME + " SET isRemoved=0 WHERE _ID='");

        for(int i = 0; i < p_array.size(); i++) {
            int value = p_array.get(i);

            // Every id but the last ends with an OR clause for the next one, and the last closes
            // the statement. For [4, 7] the SQL is "UPDATE MobileBackup SET isRemoved=0 WHERE
            // _ID='4' OR _ID='7';".
            sb.append(i < p_array.size() - 1 ? value + "' OR _ID='" : value + "';");
        }

        Logger.logError("sb.toString: " + sb.toString());

        mDb.execSQL(sb.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase p_db) {
        StringBuffer sql = new StringBuffer();
        // Column order here fixes the cursor positions used by every read in this class. _ID is
        // the key that setCompleted, increaseFailCount and restoreItems target.
        sql.append(" CREATE TABLE " + TABLE_NAME + "( ")
           .append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
           .append(" PATH TEXT, ")
           .append(" NAME TEXT, ")
           .append(" EXTENSION TEXT, ")
           .append(" DATE INTEGER, ")
           .append(" SIZE INTEGER, ")
           .append(" isRemoved INTEGER, ")
           .append(" isCompleted INTEGER, ")
           .append(" failCount INTEGER ) ");

        p_db.execSQL(sql.toString());
        Logger.logError("테이블 생성 완료");
    }
}
