/*
 * Holds the display data for one file found by a scan: its name, absolute path, size, a shortened
 * parent path, and an icon resource id chosen from its category.
 */
package net.welrato.cjroic.k.h.j.file;

import android.content.Context;

import java.io.File;

public class FileItem {

    private int nIconRes;
    private String mFilePath;
    private String mFileName;
    private String mFileAbsolutePath;

    private long mFileSize;
    public boolean mIsChecked;

    public FileItem(Context context, File file, int category) {
        mFileAbsolutePath = file.getAbsolutePath();
        String path = file.getPath();
        int nameStart = path.lastIndexOf("/" + file.getName());
        // Strips "/name" from the path and shortens the storage prefix, so
        // /storage/emulated/0/Download/a.pdf shows SDCard:0/Download. If the name cannot be found,
        // the whole path is used.
        mFilePath = (nameStart >= 0 ? path.substring(0, nameStart) : path).replace("/storage/emulated/", "SDCard:");
        mFileSize = file.length();
        mFileName = file.getName();

        // Categories are zero-based, so category 0 maps to img_file_1. getIdentifier returns 0
        // when no resource matches.
        String drawable = "drawable/img_file_" + (category + 1);
        nIconRes = context.getResources().getIdentifier(drawable, "id", context.getPackageName());
    }

    public String getAbsolutePath() {
        return mFileAbsolutePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public int getIconRes() {
        return nIconRes;
    }
}
