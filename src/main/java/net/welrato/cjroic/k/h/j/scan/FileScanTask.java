/*
 * Recursively walks external storage in the background, filters each file by category and size,
 * and passes every match to FileScanListener.onFileFound as a FileItem. Note that onFileFound runs
 * on the background thread, while onScanStarted and onScanFinished run from the UI-thread hooks.
 * CATEGORY and FIND_SIZE are indexes into the tables in the file package's FileUtils, and
 * mIsScanning is true between onPreExecute and onPostExecute.
 */
package net.welrato.cjroic.k.h.j.scan;

import android.content.Context;
import android.os.AsyncTask;

import app.util.FileUtils;
import net.welrato.cjroic.k.h.j.file.FileItem;

import java.io.File;

public class FileScanTask extends AsyncTask<Void, Integer, Integer> {

    private boolean mIsScanning = false;

    /**
     * 0 means every file tagged with its own category, 7 means only files that match no list, and
     * any other value means that one category.
     */
    private int CATEGORY;
    private int FIND_SIZE;

    private FileScanListener mOnListener;
    private int mAppCount = 0;
    private Context mContext;

    public FileScanTask(Context context, int category, int find_size, FileScanListener listener) {
        CATEGORY = category;
        FIND_SIZE = find_size;
        mOnListener = listener;
        mContext = context;
    }

    /**
     * FIND_SIZE 0 accepts every file and 1 accepts files strictly smaller than sizeMatch. Higher
     * values accept files of at least sizeMatch: with FIND_SIZE 3 a 52,428,800-byte file passes,
     * but one byte less does not.
     */
    private void addFileIfSizeMatches(File file, long sizeMatch, int category) {
        if (FIND_SIZE == 0) {

            if (mOnListener != null)
                mOnListener.onFileFound(new FileItem(mContext, file, category));

        } else if (FIND_SIZE == 1) {

            if (file.length() >= sizeMatch)
                return;

            if (mOnListener != null)
                mOnListener.onFileFound(new FileItem(mContext, file, category));

        } else {

            if (file.length() < sizeMatch)
                return;

            if (mOnListener != null)
                mOnListener.onFileFound(new FileItem(mContext, file, category));
        }
    }

    protected Integer doInBackground(Void... voids) {
        // The fully qualified name is needed because app.util.FileUtils is the imported class.
        // FIND_SIZE 2, for example, gives 10,485,760.
        final long SIZE = net.welrato.cjroic.k.h.j.file.FileUtils.SIZE_VALUE[FIND_SIZE];
        scanDirectory(FileUtils.getExternalStoragePath(mContext), SIZE);
        return 0;
    }

    public void scanDirectory(String directoryName, long SIZE) {
        File directory = new File(directoryName);

        if (!directory.exists())
            return;

        // get all the files from a directory
        File[] fList = directory.listFiles();

        if (fList == null)
            return;

        for (File file : fList) {

            // Lowercasing makes the skip checks case-insensitive. A skipped directory's whole
            // subtree is left out because continue runs before the recursion.
            String path = file.getAbsolutePath().toLowerCase();

            // skip app-private and system folders and this app's own files
            if (path.contains("android/data/") ||
                    path.contains("system/data/") ||
                    path.contains("android/obb/") ||
                    path.contains("system/odd/") ||
                    path.contains("cjroic")
            ) {
                continue;
            }


            // This check runs before the directory test, so it applies to directories as well as
            // to empty files.
            if (file.length() < 1){
                continue;
            }

            if (file.isDirectory()) {
                scanDirectory(file.getAbsolutePath(), SIZE);
            } else {

                String fileName = file.getName().toLowerCase();
                int index = fileName.lastIndexOf('.');
                String extension = "";

                // The extension keeps its dot and is lowercase, so Movie.MP4 gives .mp4 and
                // archive.tar.gz gives .gz. A name with no dot gives "", which matches no
                // category.
                if (index >= 0)
                    extension = fileName.substring(index, fileName.length());

                if (CATEGORY == 0) {
                    int category = net.welrato.cjroic.k.h.j.file.FileUtils.getCategoryIndex(extension);
                    // Unlisted or missing extensions are filed under the last category.
                    if (category == -1) category = 7;//기타

                    addFileIfSizeMatches(file, SIZE, category);
                }
                else if (CATEGORY != 7) {
                    if (net.welrato.cjroic.k.h.j.file.FileUtils.isExtensionInCategory(CATEGORY, extension))
                        addFileIfSizeMatches(file, SIZE, CATEGORY);
                }
                else {
                    // Only files whose extension appears in no list are accepted.
                    if (net.welrato.cjroic.k.h.j.file.FileUtils.getCategoryIndex(extension) == -1) {
                        addFileIfSizeMatches(file, SIZE, 7);
                    }
                }
            }
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }


    @Override
    protected void onPostExecute(Integer result) {
        if (mOnListener != null)
            mOnListener.onScanFinished();
        // Cleared after the listener has been told, so isScanning still reports true during
        // onScanFinished.
        mIsScanning = false;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mOnListener != null) {
            mOnListener.onScanProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPreExecute() {
        mIsScanning = true;
        if (mOnListener != null)
            mOnListener.onScanStarted();
    }

}
