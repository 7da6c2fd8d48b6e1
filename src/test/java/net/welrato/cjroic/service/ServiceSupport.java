package net.welrato.cjroic.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import host.Host;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;
import net.welrato.cjroic.util.MemoryCleaner;

/** What the service's tests share: a new process, the phone's memory, the status-bar shortcut switched on. */
public class ServiceSupport {
    /**
     * Robolectric keeps the app's classes, with their static fields, from one test to the next: a
     * test clears the services' before it starts the program and after, as a new process has them.
     */
    public static void newProcess() throws IllegalAccessException {
        for (Class<?> cls : new Class<?>[]{AppService.class, AppTrayService.class, AppServiceConnector.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
    }

    /** The phone: another app installed (a game, whose process the clean ends) and a quarter of the memory free, so 75 % used. */
    public static void phone(Host host) {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        shadowOf(host.app.getPackageManager()).installPackage(game);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = new MemoryCleaner(host.app).getTotalMemory() * 1024 * 1024 / 4;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    public static final String GAME = "com.example.game";

    /** The package whose process was last ended, if any. */
    public static String ended(Host host) {
        return shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    /** The service's notification, if shown. */
    public static Notification notification(Host host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(300);
    }

    /** The first run, then the settings' status-bar shortcut on (drawing over other apps allowed). */
    public static Host withNotification(String phone) throws Exception {
        Host host = Host.start();
        phone(host);
        host.firstRun(phone);
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        SettingFragmentTest.settings(host);
        host.click("btn_set11");
        return host;
    }
}
