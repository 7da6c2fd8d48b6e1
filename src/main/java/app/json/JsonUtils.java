/*
 * Reads values out of JSON text with org.json and turns every parse or lookup failure into a
 * neutral result: an empty string for a key, or a list holding whichever strings were read before
 * the failure.
 */
package app.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Caught exceptions print a stack trace only while this is true; it starts false, so failures
	 * are silent by default.
	 */
	private static boolean mPrintTrace = false;

	public static String getJsonString(String json, String key) {
		try {
			if (json != null) {
				JSONObject j_obj = new JSONObject(json);
				if (!j_obj.isNull(key)) {
					String str = j_obj.getString(key);
					if (str != null)
						return str;
				}
			}
		} catch (Exception e) {
			if (mPrintTrace)
				e.printStackTrace();
		}
		// Reached for null input, a null or absent key, or any exception thrown while parsing.
		return "";
	}

	public static ArrayList<String> parseStringList(String json) {
		ArrayList<String> imgIds = new ArrayList<String>();
		try {
			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				imgIds.add(jsonArr.getString(i));
			}
		} catch (Exception e) {
			if (mPrintTrace)
				e.printStackTrace();
		}
		return imgIds;
	}
}
