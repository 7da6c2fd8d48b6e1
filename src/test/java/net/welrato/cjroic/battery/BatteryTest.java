package net.welrato.cjroic.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.fragments.FragmentType;

/** The battery page: the battery's state, the settings rows and the four modes. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    private static void battery(Host host, int level, int status, int health) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
        host.settle();
    }

    private static String text(Host host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    @Test
    public void showsTheBatteryAndTheTimeLeft() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000005");
        battery(host, 45, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_BATTERY.ordinal());
        host.settle();

        assertEquals("45", text(host, "tv_battery_per_1"));
        assertEquals("사용 예상 시간", text(host, "tv_bettery2"));
        assertTrue(text(host, "tv_bettery1").contains("분"));
        assertEquals("좋음", text(host, "tv_battery_status_1"));
        assertEquals("31℃", text(host, "tv_battery_status_2"));
        assertEquals("3.85V", text(host, "tv_battery_status_3"));
        assertTrue(text(host, "tv_battery_status_4").matches("[1-9][0-9]*mAh"));

        battery(host, 80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertEquals("80", text(host, "tv_battery_per_1"));
        assertEquals("남은 충전 시간", text(host, "tv_bettery2"));
        assertTrue(host.showing("iv_charging_icon"));
        assertEquals("과열", text(host, "tv_battery_status_1"));
        battery(host, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("충전완료", text(host, "tv_bettery1"));
    }

    @Test
    public void modesWriteTheirSettingsAndCustomRestoresTheUsersOwn() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000006");
        ContentResolver settings = host.app.getContentResolver();
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // the user's own settings, which match no preset
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ContentResolver.setMasterSyncAutomatically(true);

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_BATTERY.ordinal());
        host.settle();
        assertEquals("사용자 설정 모드", text(host, "tv_mode_title"));
        assertEquals("75%", text(host, "tv_user_set_1"));
        assertEquals("ON", text(host, "tv_user_set_3"));
        assertEquals("소리", text(host, "tv_user_set_5"));

        // without the do-not-disturb access the mode asks for it and changes nothing
        host.click("btn_mode1");
        assertTrue(host.showing("방해 금지 권한 허용(OS 7.0 이상)"));
        host.allow(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        host.click("btn_right");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        assertEquals(200, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));

        host.click("btn_mode1");
        assertEquals("절전 모드", text(host, "tv_mode_title"));
        assertEquals(63, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(15000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(false, ContentResolver.getMasterSyncAutomatically());

        host.click("btn_mode2");
        assertEquals("충전 모드", text(host, "tv_mode_title"));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        host.click("btn_mode4");
        assertEquals("사용자 설정 모드", text(host, "tv_mode_title"));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(75 * 255 / 100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(true, ContentResolver.getMasterSyncAutomatically());

        // a settings row steps its setting on: the screen timeout to the next value, sync off
        host.click("btn_frame3");
        assertEquals(120000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
        host.click("btn_frame5");
        assertEquals(false, ContentResolver.getMasterSyncAutomatically());
        assertEquals("OFF", text(host, "tv_user_set_3"));
    }
}
