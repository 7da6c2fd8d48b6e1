/*
 * Moves the selected photos off the UI thread, hiding or restoring each one through MoveDialog's
 * static helpers. Each handled file raises the shared done counter and publishes (done, size).
 * onProgressUpdate passes this to the listener on the UI thread and calls onComplete once done
 * reaches size. Restored files are announced to the media scanner, and after a restore, empty
 * folders under the user root are removed.
 */
package net.welrato.cjroic.photomove.task;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import app.log.Logger;

import java.io.File;
import java.util.ArrayList;

import net.welrato.cjroic.photomove.MoveDialog;
import net.welrato.cjroic.photomove.storage.MediaFile;
import net.welrato.cjroic.photomove.storage.StoragePaths;

public class MoveTask extends AsyncTask<ArrayList<MediaFile>, Integer, Integer> {

    MoveListener listener;
    Context context;
    int done;
    boolean restore;
    /**
     * 사진 media scan
     */
    private MediaScannerConnection mMediaScanner;
    private String mPath;
    private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerClient;

    public MoveTask(Context context, boolean isRestore, MoveListener listener){
        this.context = context;
        this.listener = listener;
        this.restore = isRestore;
        done = 0;
    }

    /**
     * Broadcasts a scan request for the restored file, then counts it as done and publishes
     * progress.
     */
    public void scanFile(Context context, File file, int size) {

        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        done = done + 1;

        publishProgress(done, size);
    }

    @Override
    protected Integer doInBackground(ArrayList<MediaFile>... arrayLists) {

        done = 0;

        final ArrayList<MediaFile> selectedFiles =  arrayLists[0];
        int size = selectedFiles.size();
        if(size == 0){
            publishProgress(0, 0);
        }

        for(MediaFile mediaFile : selectedFiles){

            if(restore){ //is restore
                Logger.logError("wwwww mIsRestore true");
                File file = MoveDialog.restoreToPublic(context, mediaFile);
                if(file != null){
                    Logger.logError("wwwww file not null");
                    scanFile(context, file, size);
                }
            }else{
                MoveDialog.moveToPrivate(context, mediaFile);
                // Counted even when moveToPrivate returns false, so progress still reaches size.
                publishProgress(++done, size);
            }
        }

        if(restore){
            // 복원 후 비어있는 폴더 정리
            File userRootPath = new File(StoragePaths.getUserRootPath(context));
            // Removes the folders the restore emptied, bottom-up. The user root itself goes too if
            // it ends up empty.
            MoveDialog.deleteEmptyDirs(userRootPath);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        Logger.logError("wwwww onProgressUpdate: "+values[0]+" / "+values[1]);

        if(listener != null){
            // With three files the updates are (1,3), (2,3) and (3,3), and only the last calls
            // onComplete(3).
            listener.onProgress(values[0], values[1]);

            // For an empty list (0, 0) is published, so onComplete still fires.
            if(values[0] >= values[1]){
                listener.onComplete(values[0]);
            }
        }
    }

}
