/*
 * Reads and writes one SharedPreferences file named after the app's package. Each operation has a
 * Mode form that takes the file mode and a short form that passes 0, Context.MODE_PRIVATE. Missing
 * keys read as "", false, 0 or 0L, and writes use commit, so they finish synchronously before
 * returning.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class PrefsUtils {
    public static String getString2(Context context, String key) {
        return PrefsUtils.getStringMode(context, key, 0);
    }

    public static String getStringMode(Context context, String key, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning the default.
        return pref.getString(key, "");
    }

    public static Boolean getBoolean2(Context context, String key) {
        return PrefsUtils.getBooleanMode(context, key, 0);
    }

    public static Boolean getBooleanMode(Context context, String key, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        // The primitive result is boxed, so this is never null; an absent key gives false.
        return pref.getBoolean(key, false);
    }

    public static Integer getInteger(Context context, String key) {
        return PrefsUtils.getIntegerMode(context, key, 0);
    }

    public static Integer getIntegerMode(Context context, String key, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        // An absent key reads as 0, the same as a stored 0, so the two cannot be told apart.
        return pref.getInt(key, 0);
    }

    public static Long getLong2(Context context, String key) {
        return PrefsUtils.getLongMode(context, key, 0);
    }

    public static Long getLongMode(Context context, String key, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        return pref.getLong(key, 0);
    }

    public static boolean removeKey(Context context, String key) {
        return PrefsUtils.removeKeyMode(context, key, 0);
    }

    public static boolean removeKeyMode(Context context, String key, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        // commit blocks until the write is done and reports whether it succeeded; removing an
        // absent key still commits.
        return editor.commit();
    }

    public static void putValue(Context context, String key, Object value) {
        PrefsUtils.putValueMode(context, key, value, 0);
    }

    public static void putValueMode(Context context, String key, Object value, int mode) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), mode);
        SharedPreferences.Editor editor = pref.edit();
        // The store call is chosen by runtime type. A value of any other type, null included, adds
        // nothing but is still committed, and only a HashSet is accepted as a string set.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof HashSet) {
            editor.putStringSet(key, (HashSet<String>) value);
        }
        // Unlike removeKeyMode, this does not return the result of commit to the caller.
        editor.commit();
    }
}
