/*
 * Reads the current display, Wi-Fi, timeout, ringer and sync settings in one synchronous pass and
 * hands them to a callback. It also holds fixed option tables for brightness, screen timeout,
 * ringer labels and battery-mode titles.
 */
package net.welrato.cjroic.battery;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import net.welrato.cjroic.R;

public class SettingsReader {
    /**
     * Five levels from 0 to 100 in steps of 25, unlike the 0–255 scale the platform uses for
     * SCREEN_BRIGHTNESS.
     */
    public static final int[] BRIGHT_VALUE = {
            0, 25, 50, 75, 100
    };

    /**
     * Timeout choices in milliseconds, the unit of SCREEN_OFF_TIMEOUT: 15 s, 30 s, then 1, 2, 5
     * and 10 minutes.
     */
    public static final int[] TIMEOUT_VALUE = {
            15 * 1000, 30 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000
    };

    /**
     * The three labels follow AudioManager's ringer-mode values: silent 0, vibrate 1, normal 2.
     */
    public static final String[] SOUND_NAME = {
            "무음", "진동", "소리"
    };

    public static final int[] BATTERY_MODE_TITLE = {
            R.string.battery_mode_title1,
            R.string.battery_mode_title2,
            R.string.battery_mode_title3,
            R.string.battery_mode_title4
    };

    public static void readSettings(Context context, ContentResolver cr, SettingsCallback callback) {
        // Falls back to 30 when the setting is absent. For the mode, 0 means manual brightness and
        // 1 means automatic.
        final int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 30);
        final int brightnessMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        final int wifiState;
        // From API 26 the Wi-Fi flag is read from the global table, and on earlier releases from
        // the secure table; 0 means off or missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wifiState = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.WIFI_ON, 0);
        } else {
            wifiState = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Global.WIFI_ON, 0);
        }
        final int screenOffTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0);
        Settings.System.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);

        final int bluetoothMode = 0;
        final int soundMode = ( (AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // Turns the master auto-sync switch into 1 or 0 so that every value passes as an int.
        final int syncMode = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;

        // The callback runs exactly once, on the caller's thread, before readSettings returns.
        callback.onSettingsRead(brightness, brightnessMode, wifiState, screenOffTimeout, bluetoothMode, soundMode, syncMode);
    }

    public interface SettingsCallback {
        void onSettingsRead(int brightness, int brightnessMode, int wifiState, int screenOffTimeout, int bluetoothMode, int soundMode, int syncMode);
    }
}
