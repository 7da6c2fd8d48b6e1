/*
 * Creates an empty, uniquely named JPEG file in the app's external pictures directory for a camera
 * capture (type 1). Any other type creates nothing and returns null, and the result is logged
 * either way.
 */
package net.welrato.cjroic.adblock.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.Logger;

public class ImageFileFactory {

    public static File createImageFile(int type, Context context) throws IOException {

        File file = null;
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName;

        // type 1: camera capture
        if (type == 1) {
            imageFileName = "JPEG_" + timeStamp + "_";
            // createTempFile puts random digits between the timestamped prefix and ".jpg", so two
            // captures in the same second still get distinct names.
            file = File.createTempFile(imageFileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        }

        Logger.logError(file);
        return file;
    }


}
