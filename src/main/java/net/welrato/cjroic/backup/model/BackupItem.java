/*
 * Holds one backup file record as read from the database, with its folder, name, extension, date,
 * size and status flags. getColumnSize gives a fixed byte width for each field, and TOTAL is their
 * sum, computed once when the class loads. The constructor takes the date in seconds and keeps
 * milliseconds, which getDateString formats. loadPieces splits the file at getFullPath into
 * FilePiece ranges. markCompleted updates both the in-memory flag and the given MediaIndexer.
 */
package net.welrato.cjroic.backup.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.log.Logger;

import net.welrato.cjroic.backup.db.MediaIndexer;

public class BackupItem implements Serializable {
    private int INDEX;
    private String PATH;
    private String NAME;
    private String EXTENSION;
    private long DATE;
    private long SIZE;

    private ArrayList<FilePiece> ARRAY_PIECE_OF_DATA;

    private boolean mIsRemoved;
    private boolean mIsCompleted;
    private int mFailCount;

    /**
     * Sum of the field widths: 4 + 512 + 256 + 128 + 8 + 8 = 916.
     */
    private static int TOTAL_SIZE;
    public enum ItemField { TOTAL, INDEX, PATH, NAME, EXTENSION, DATE, SIZE };

    static {
        TOTAL_SIZE = BackupItem.getColumnSize(ItemField.INDEX) + BackupItem.getColumnSize(ItemField.PATH) + BackupItem.getColumnSize(ItemField.NAME) + BackupItem.getColumnSize(ItemField.EXTENSION) + BackupItem.getColumnSize(ItemField.DATE) + BackupItem.getColumnSize(ItemField.SIZE);
    }

    public BackupItem(int p_index, String p_path, String p_name, String p_extension, long p_date, long p_size, boolean p_isRemoved, boolean isCompleted, int p_failCount) {
        INDEX = p_index;

        try {
            PATH = p_path;
            NAME = p_name;
            EXTENSION = p_extension;
            // The stored date is treated as seconds and kept as milliseconds; 60 becomes 60000.
            DATE = p_date * 1000;
            SIZE = p_size;

            mIsRemoved = p_isRemoved;
            mIsCompleted = isCompleted;
            mFailCount = p_failCount;
        } catch(Exception p_ex) {
            Logger.logError("backup item >> exception path: " + getFullPath());
            Logger.logError("backup item >> exception name: " + p_name);
            Logger.logError("backup item >> exception: " + p_ex.toString());
        }
    }

    public static int getColumnSize(ItemField p_field) {
        switch (p_field) {
            case TOTAL:
                return TOTAL_SIZE;
            case INDEX:
                return 4;
            case PATH:
                return 512;
            case NAME:
                return 256;
            case EXTENSION:
                return 128;
            case DATE:
            case SIZE:
                return 8;
        }

        return 0;
    }

    /**
     * Reads the whole file through FilePiece.splitIntoPieces and keeps the list in this item as
     * well as returning it. Each call rebuilds the list.
     */
    public ArrayList<FilePiece> loadPieces() {

        ARRAY_PIECE_OF_DATA = FilePiece.splitIntoPieces(getFullPath());
        return ARRAY_PIECE_OF_DATA;

    }

    public long getDate() {
        return DATE;
    }

    public String getExtension() {
        return EXTENSION;
    }

    /**
     * Joins the parts with "/" and "."; for example, "/a", "b" and "jpg" give "/a/b.jpg". A null
     * part appears as the text "null".
     */
    public String getFullPath() {
        return PATH + "/" + NAME + "." + EXTENSION;
    }

    public int getFailCount() {
        return mFailCount;
    }

    public int getIndex() {
        return INDEX;
    }

    public String getName() {
        return NAME;
    }

    public String getPath() {
        return PATH;
    }

    /**
     * Formats the millisecond date in the device's default time zone.
     */
    public String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(DATE));
    }

    public long getSize() {
        return SIZE;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isRemoved() {
        return mIsRemoved;
    }

    /**
     * The index passed to the indexer is taken from the argument, not from this item's INDEX.
     */
    public void markCompleted(MediaIndexer p_indexer, int p_index, boolean p_isCompleted) {
        mIsCompleted = p_isCompleted;
        p_indexer.setItemFlag(p_index, p_isCompleted);
    }
}
