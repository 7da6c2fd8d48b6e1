/*
 * Fixed storage locations and name markers for hidden photos.
 */
package net.welrato.cjroic.photomove.storage;

import android.content.Context;
import android.os.Environment;

import app.log.Logger;
import app.util.PrefsUtils;

public class StoragePaths {

	// '/' 로 끝나면 안됨!!!
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	// '/' 로 시작하면 안됨!!!
	public static final String BUCKET_ROOT_PATH = "";

	/**
	 * Added to hidden file names by moveToPrivate and removed on restore.
	 */
	public static final String SEP_EXT = ".pile";
	public static final String FILE_SEP = "file://";

	/**
	 * 사용자별 Private Root Path
	 * @return context가 null이면 빈 문자열
	 */
	public static String getUserRootPath(Context context) {

		if(context == null){
			Logger.logError("strUserKey22: null");

			return "";
		}else{

			String strUserKey = PrefsUtils.getString2(context, "USERKEY");

			Logger.logError("strUserKey22: "+strUserKey);

			Logger.logError("strUserKey23: "+SDCARD_PATH + "/SafeAlbum/Private/" + strUserKey);
			// External storage + "/SafeAlbum/Private/" + the stored user key, so each key gets its
			// own folder.
			return SDCARD_PATH + "/SafeAlbum/Private/" + strUserKey;
		}

	}
}
