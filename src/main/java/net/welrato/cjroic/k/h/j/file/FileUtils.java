/*
 * Provides the category and size filter tables used by FileScanTask, extension matching against
 * those tables, and a way to open a file in another app through a FileProvider URI. CATEGORY and
 * CATEGORY_VALUE are parallel by index, as are SIZE and SIZE_VALUE.
 */
package net.welrato.cjroic.k.h.j.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import app.log.Logger;
import net.welrato.cjroic.custom.CustomToast;

public class FileUtils {

    public static final String[] CATEGORY = {"전체", "동영상", "이미지", "음악", "문서", "압축파일", "설치파일", "기타"};
    /**
     * Byte thresholds that FileScanTask indexes by FIND_SIZE. Index 0 is not used for filtering,
     * index 1 is an upper bound, and the rest are lower bounds. For example, 10 * 1024 * 1024 is
     * 10,485,760.
     */
    public static final Long[] SIZE_VALUE = {0L, 10 * 1024 * 1024L, (10 * 1024 * 1024L), (50 * 1024 * 1024L), (100 * 1024 * 1024L), 500 * 1024 * 1024L, 1024 * 1024 * 1024L};
    public static final String[] SIZE = {"전체", "10MB 미만", "10MB 이상", "50MB 이상", "100MB 이상", "500MB 이상", "1GB 이상 "};
    /**
     * Each entry joins dotted extensions. Entries 0 and 7 are empty and therefore never match,
     * which lets 7 collect files that fit no list.
     */
    public static final String[] CATEGORY_VALUE = {"", ".avi.mp4.wmv.asf.mkv.ts.k3g.mpg.mpeg", ".jpg.png.gif.bmp.raw.ttf.jpeg", ".mp3.wav.aac.ogg.flac", ".txt.hwp.doc.docx.ppt.xls.xlsx.pptx.xml.html.pdf", ".rar.zip.cab.alz.egg.jar", ".apk", ""};

    /**
     * Matching is by whole extension, so the first category whose list contains it wins. An empty
     * extension returns -1.
     */
    public static int getCategoryIndex(String extension) {
        for (int i = 0; i < CATEGORY_VALUE.length; i++) {
            String value = CATEGORY_VALUE[i];
            // Adding a trailing dot to both sides forces a whole-extension match. ".ts." is found
            // in the video list, but ".mp." matches nothing even though ".mp3" and ".mpg" exist.
            if (CATEGORY_VALUE.length  >= 1 && value.length() >= 1 && extension.length() >= 1 && (value + ".").contains(extension + "."))
                return i;
        }

        return -1;
    }

    /**
     * category must be between 0 and 7. For 0 or 7 the list is empty, so the result is always
     * false.
     */
    public static boolean isExtensionInCategory(int category, String extension) {
        if (extension.length() < 1)
            return false;
        return (CATEGORY_VALUE[category] + ".").contains(extension + ".");
    }

    public static void openFile(Context context, String filePath, String mFileName) {
        if (mFileName.lastIndexOf(".") < 0) { //확장자가 없는 경우
            CustomToast.showTopToast(context, mFileName + " 확인할 수 없는 파일입니다.");
            return;
        }

        File file = new File(filePath);
        // ext has no leading dot. The MIME type is null for extensions that MimeTypeMap does not
        // know.
        String ext = mFileName.substring(mFileName.lastIndexOf(".") + 1, mFileName.length());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The authority must match the FileProvider declared for this package. A file outside
            // the provider's configured paths throws, which lands in the catch and shows the
            // toast.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.logError("exception: " + e);
            CustomToast.showTopToast(context, mFileName + " 확인할 수 없는 파일입니다.");
        }
    }
}
