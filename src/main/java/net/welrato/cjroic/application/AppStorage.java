/*
 * Builds the app's storage paths under the external storage path returned by FileUtils and creates
 * them on demand. ensureDirectories creates the root first, then Cache/, then Profile/, and stops
 * at the first directory that neither exists nor can be created.
 */
package net.welrato.cjroic.application;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;

public class AppStorage {
  /**
   * Returns false as soon as one directory fails. Directories created before that point are left
   * in place.
   */
  public static boolean ensureDirectories(Context context) {
    String rootDir = getRootDirectory(context);

    File root = new File(rootDir);

    if (!root.exists() && !root.mkdirs()) {
      return false;
    }

    String cacheDir = getCacheDirectory(context);
    File cacheFile = new File(cacheDir);

    if (!cacheFile.exists() && !cacheFile.mkdirs()) {
      return false;
    }

    String profileDir = getProfileDirectory(context);
    File profileFile = new File(profileDir);

    if (!profileFile.exists() && !profileFile.mkdirs()) {
      return false;
    }

    return true;
  }

  public static String getCacheDirectory(Context context) {
    return getRootDirectory(context) + "Cache/";
  }

  public static String getProfileDirectory(Context context) {
    return getRootDirectory(context) + "Profile/";
  }

  /**
   * The root ends with a slash so the other getters can append names directly. For example, a
   * storage path /x gives /x/AppData/ and /x/AppData/Cache/.
   */
  public static String getRootDirectory(Context context) {
    String sdCardPath = FileUtils.getExternalStoragePath(context);

    return sdCardPath + "/AppData/";
  }
}
