/*
 * Provides file helpers that return booleans instead of throwing. copyFile opens the source and
 * hands it to writeStream, which streams it into the destination; each stream is closed in its own
 * finally. deleteFile and the external-storage lookup stand alone.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * srcFile が指すファイルを destFile の指す場所にコピーします。
     *
     * @param srcFile このファイルの内容が destFile に書き込まれます。
     * @param destFile このファイル指すファイルに srcFile からの内容が書き込まれます。
     * @return 成功時は true 、失敗時は false を返します。
     */
    public static boolean copyFile(final File srcFile, final File destFile) {
        try {
            // A missing or unreadable source throws here, so the method returns false before the
            // destination is touched.
            final InputStream in = new FileInputStream(srcFile);
            try {
                return writeStream(in, destFile);
            } finally {
                // If close throws after a successful copy, the catch below turns the result into
                // false.
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean writeStream(final InputStream in, final File destFile) {
        try {
            // This creates or truncates the destination, so a failed copy can leave it empty or
            // partly written.
            final OutputStream out = new FileOutputStream(destFile);
            try {
                final byte[] buf = new byte[4096];
                int si;
                // read returns -1 only at end of stream, which ends the loop; any other count,
                // including 0, is written and the loop reads again.
                while ((si = in.read(buf)) >= 0) {
                    out.write(buf, 0, si);
                }
                return true;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(final String filePath) {
        File file = new File(filePath);
        try {
            if (file.exists()) {
                return file.delete();
            } else {
                // A file that does not exist counts as success, so true means no file remains at
                // that path.
                return true;
            }
        } catch (final Exception e) {
            return false;
        }
    }

    public static String getExternalStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().toString();
    }

}
