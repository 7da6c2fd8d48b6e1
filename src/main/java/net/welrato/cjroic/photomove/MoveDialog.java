/*
 * Shows a single confirm dialog that either hides the selected photos in a per-user private folder
 * or restores them, and holds the static file helpers that MoveTask calls. newInstance closes any
 * earlier dialog and keeps the new one and its context in static fields. confirmMove then fills in
 * the text and buttons and shows the dialog. Confirming hides the buttons, starts a MoveTask and
 * feeds its progress into the bar. Completion or Cancel goes through close, which reports the
 * result to the callback once.
 */
package net.welrato.cjroic.photomove;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.FileUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import java.io.File;
import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomDialog;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.photomove.task.MoveListener;
import net.welrato.cjroic.photomove.task.MoveTask;
import net.welrato.cjroic.photomove.storage.MediaFile;
import net.welrato.cjroic.photomove.storage.StoragePaths;
import net.welrato.cjroic.util.DisplayUtils;

public class MoveDialog extends CustomDialog {

    /**
     * Set by newInstance; it is used for the dp conversion and as the MoveTask context.
     */
    private static Context mContext = null;
    private CustomDialog.DialogResultCallback mListener;
    /**
     * The one open dialog. close clears it, so only the first close after newInstance notifies a
     * callback.
     */
    private static MoveDialog mDialog = null;
    /**
     * True once the user has confirmed a move; it is passed as the result when Cancel or
     * dismissCurrent closes the dialog.
     */
    private boolean mMoved;

    /**
     *  Constructor
     * @param context
     * @param layoutId
     * @param cancelable
     * @param listener
     */
    protected MoveDialog(Context context, int layoutId, boolean cancelable, DialogResultCallback listener){
        super(context, layoutId, 0, cancelable, listener);

        mListener = listener;

        // 다이얼로그를 draggable 처리
        DialogDragHelper.makeDraggable(getContentView(), findViewById(R.id.layout_title), this);
        // Runs after super, so the back key and outside touches cannot cancel the dialog, whatever
        // cancelable was passed.
        setCancelable(false);
    }


    /**
     * Close Current Comfirm dialog
     */
    public static void dismissCurrent(){

        if(mDialog != null){
            // Reports whether a move had started, to the callback given at creation.
            mDialog.close(mDialog.mMoved, mDialog.mListener, null);
        }

    }

    /**
     * 비어있는 폴더 삭제
     * @param file
     */
    public static void deleteEmptyDirs(File file) {

        if (file.isDirectory()) {

            if (file.listFiles() != null) {

                // Give all children a chance to delete themselves
                for (File child : file.listFiles()) {
                    // Child directories are handled first and the listing is read again
                    // afterwards, so a folder whose subfolders were all removed is removed too.
                    // Regular files are never deleted, and their folders stay.
                    if(child.isDirectory()){
                        deleteEmptyDirs(child);
                    }
                }

                // after all my children are done deleting, see if I myself am now empty
                if (file.listFiles().length == 0) {
                    file.delete();
                }
            }

        }

    }

    public static MoveDialog newInstance(Context context, DialogResultCallback listener){

        if(mDialog != null){
            // The older dialog is closed without a listener, so its callback is not told.
            mDialog.close(false, null, null);
        }

        mContext = context;
        mDialog = new MoveDialog(context, R.layout.dialog_default_box, true, listener);

        return mDialog;
    }

    /**
     * Hides one photo by moving it under the user root, keeping its absolute folder path and
     * adding SEP_EXT. For path "/a/DCIM" and name "b.jpg" the target is root +
     * "/a/DCIM/b.jpg.pile". Returns true on success.
     */
    public static boolean moveToPrivate(Context context, MediaFile mediaFile){

        File file = new File(mediaFile.getPath(), mediaFile.getName());
        File dstFile = new File(StoragePaths.getUserRootPath(context) + mediaFile.getPath());

        if(!dstFile.exists()) dstFile.mkdirs();

        File targetFile = new File(dstFile.getAbsolutePath(), mediaFile.getName()+ StoragePaths.SEP_EXT);
        Uri targetUri = MediaStore.Images.Media.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();

        boolean state = false;

        // A rename is tried first. If it fails, for example across file systems, the file is
        // copied and the source deleted.
        if(file.renameTo(targetFile) || FileUtils.copyFile(file, targetFile)){
            file.delete();
            state = true;
        }

        if(state){
            // Only after success is the MediaStore image row whose DATA equals the old path
            // removed.
            resolver.delete(targetUri, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()});
        }

        return state;
    }

    /**
     * Reverses moveToPrivate by stripping the user root from the folder path and SEP_EXT from the
     * name. The target File is returned even if the move failed.
     */
    public static File restoreToPublic(Context context, MediaFile mediaFile){

        File file = new File(mediaFile.getPath(), mediaFile.getName());
        String replaceFolder = mediaFile.getPath().replace(StoragePaths.getUserRootPath(context), "");

        if(TextMeasureUtils.isEmpty(PrefsUtils.getString2(context, "USERKEY"))){
            Logger.logError("wwwww : " + replaceFolder.substring(replaceFolder.indexOf("/")+1, replaceFolder.length()));
            // With an empty user key, everything up to and including the first '/' of the
            // remaining path is dropped, so "x/DCIM" becomes "DCIM".
            replaceFolder = replaceFolder.substring(replaceFolder.indexOf("/")+1, replaceFolder.length());
        }

        //원본 폴더 없을경우 생성
        Logger.logError("wwwww move public" + replaceFolder);
        File dstFile = new File(replaceFolder);
        if(!dstFile.exists()) dstFile.mkdirs();

        File targetFile = new File(dstFile.getAbsolutePath(), mediaFile.getName().replace(StoragePaths.SEP_EXT, ""));

        // If the rename fails but a file already sits at the target, the private copy is deleted.
        // Otherwise it stays where it was.
        if(!file.renameTo(targetFile)){
            if(targetFile.exists()){
                file.delete();
            }
        }

        return targetFile;
    }

    /**
     *  Close Move Dialog
     * @param result
     * @param listener
     */
    public <T> void close(boolean result, CustomDialog.DialogResultCallback listener, T data){
        Logger.logError("wwwww start close1");
        if(mDialog != null){
            Logger.logError("wwwww start close2");
            cancel();

            if(listener != null){
                Logger.logError("wwwww start close3");
                listener.onResult(result, data);
            }

            mDialog = null;
        }

    }

    /**
     *  Set layout content
     */
    public void setContent(String title, int contentLayoutId){

        ((TextView)findViewById(R.id.tv_title)).setText(title);

        FrameLayout layout = (FrameLayout)findViewById(R.id.frame_contents);
        // The content is added to the frame without removing earlier children.
        layout.addView(getLayoutInflater().inflate(contentLayoutId, null, false));

        ((ImageView)findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_gal_1);

        // Applies the contents font at size 14 to every view in the dialog, including the content
        // just inflated.
        TypefaceUtil.applyToChildren((ViewGroup)getContentView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
    }


    /**
     * 뒤로 가기 버튼 무시
     */
    @Override
    public void onBackPressed() { }

    /**
     * Confirm Move 보관 / 복원
     * @param isRestore: 보관 or 복원
     * @param selectedFiles: ArrayList<MediaFile>
     */
    public void confirmMove(final boolean isRestore, final ArrayList<MediaFile> selectedFiles){

        Logger.logError("wwwww start");

        String desc = "";
        String title = "";
        final String suffix;

        int selectedPhotoCount = selectedFiles.size();
        // The count phrase is used only for more than one photo ("3개의 " for three). For one photo
        // it is empty and no size span is applied.
        String count = (selectedPhotoCount > 1) ? (selectedPhotoCount+"개의 ") : "";

        desc = "선택한 " + count +"사진을 보관 하시겠습니까?";

        if(isRestore){//is restore
            desc = "선택한 "+ count +" 사진을 복원 하시겠습니까?";
            title = "사진 복원";
            suffix = " 복원 중";
        }else{
            title = "사진 보관";
            suffix = " 보관 중";
        }

        setContent(title, R.layout.frame_move_pgallery);

        //desc & progress
        final TextView desc2tv = ((TextView)findViewById(R.id.desc));
        final ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progressBar));


        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(desc);

        if(TextMeasureUtils.isNotEmpty(count)){
            // Enlarges just the number. The span runs from after the first space to the first '개',
            // which for three photos covers "3".
            stringBuilder.setSpan(new AbsoluteSizeSpan(DisplayUtils.dpToPx(mContext, 18)), desc.indexOf(" ")+1,   desc.indexOf("개"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        desc2tv.setText(stringBuilder);
        // Reset on each call, so Cancel before confirming reports false.
        mMoved = false;

        final Button btnOk = (Button)findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        final LinearLayout layoutButtons = (LinearLayout) findViewById(R.id.layout_bottom_buttons);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desc2tv.setText("잠시만 기다려주세요.");
                progressBar.setVisibility(View.VISIBLE);
                layoutButtons.setVisibility(View.GONE);
                mMoved = true;
                // The bar's max equals the file count, which is the size MoveTask publishes.
                progressBar.setMax(selectedFiles.size());

                final MoveListener listener = new MoveListener() {
                    @Override
                    public void onProgress(int done, int size) {
                        super.onProgress(done, size);
                        Logger.logError("wwwww start : "+done+"/ "+size);
                        progressBar.setProgress(done);
                        desc2tv.setText(done + " / "  + size + suffix);
                    }

                    @Override
                    public void onComplete(int size) {
                        // Closes with result true and data 0.
                        close(true, mListener, 0);
                    }
                };
                // Uses the shared thread pool, so the task does not queue behind other AsyncTasks
                // on the serial executor.
                new MoveTask(mContext, isRestore, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedFiles);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(mMoved, mListener, null);
            }
        });

        this.show();

    }
}
