package net.welrato.cjroic.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.service.AppTrayService;

/** The app tray page and its service: up to four apps, shown in the tray notification (a phone tall enough to list five apps). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AppTrayTest {

    private static final int[] SLOTS = {R.id.iv_tray_app_0, R.id.iv_tray_app_1, R.id.iv_tray_app_2, R.id.iv_tray_app_3};

    /** How many app slots the tray notification shows, or -1 without the notification. */
    private static int traySlots(Host host) {
        Notification tray = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(Constants.APP_TRAY_SERVICE_ID);
        if (tray == null) {
            return -1;
        }
        View view = tray.contentView.apply(host.app, new FrameLayout(host.app));
        int shown = 0;
        for (int slot : SLOTS) {
            shown += view.findViewById(slot).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    private static List<String> saved(Host host) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add(PrefsUtils.getString2(host.app, "APP_TRAY_" + i));
        }
        return names;
    }

    @Test
    public void pickedAppsGoIntoTheTrayUntilItIsTurnedOff() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000009");
        String[] apps = {"Alpha", "Bravo", "Charlie", "Delta", "Echo"};
        for (String app : apps) {
            host.install("com.example." + app.toLowerCase(), app, 1000, 1000, 0);
        }
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_APP_TRAY.ordinal());
        host.settle();

        host.click("btn_enable");
        assertNotNull(host.service(AppTrayService.class));
        assertEquals("Y", PrefsUtils.getString2(host.app, "APP_TRAY_ENABLE"));
        host.waitUntil("the apps", 5000, () -> host.showing("Alpha"));
        assertEquals(0, traySlots(host));

        for (String app : apps) {
            host.answer(app);
        }
        // four slots: the fifth is refused
        assertEquals("더 이상 앱을 담을 수 없습니다.", host.toast());
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta", ""), saved(host));
        assertEquals(4, traySlots(host));

        // unticking one moves the later ones up; the tray reloads
        host.answer("Bravo");
        assertEquals(List.of("Alpha", "Charlie", "Delta", "", ""), saved(host));
        assertEquals(3, traySlots(host));

        host.click("btn_set");
        assertNull(host.service(AppTrayService.class));
        assertFalse(AppTrayService.isServiceRunning(host.app));
        assertEquals("N", PrefsUtils.getString2(host.app, "APP_TRAY_ENABLE"));
        assertEquals(-1, traySlots(host));
        assertTrue(host.showing("btn_enable"));
    }

    @Test
    public void aSavedAppThatIsGoneLeavesTheTray() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000010");
        host.install("com.example.bravo", "Bravo", 1000, 1000, 0);
        PrefsUtils.putValue(host.app, "APP_TRAY_ENABLE", "Y");
        PrefsUtils.putValue(host.app, "APP_TRAY_0", "Removed");
        PrefsUtils.putValue(host.app, "APP_TRAY_1", "Bravo");

        host.main().showFragmentByIndex(FragmentType.FRAGMENT_APP_TRAY.ordinal());
        host.waitUntil("the apps", 5000, () -> host.showing("Bravo"));
        host.waitUntil("the saved apps checked", 10000, () -> saved(host).equals(List.of("Bravo", "", "", "", "")));
        assertTrue(host.<android.widget.CheckBox>view("check").isChecked());
    }
}
