package net.welrato.cjroic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;

/** The background service: its notification with the memory figure and buttons, the binder, the clean on unlock, the tray. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Before
    @After
    public void newProcess() throws Exception {
        ServiceSupport.newProcess();
    }

    private static String usedMemory(Host host) {
        return ((TextView) ServiceSupport.notification(host).contentView.apply(host.app, new FrameLayout(host.app)).findViewById(R.id.tv_mem)).getText().toString();
    }

    @Test
    public void theNotificationShowsUsedMemoryAndItsButtonsAct() throws Exception {
        Host host = ServiceSupport.withNotification("01081000001");
        AppService service = host.service(AppService.class);
        assertEquals(300, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("75%", usedMemory(host));

        // optimise memory: the processes of other apps end, the result is shown and the date kept
        host.tapNotification(300, "btn_memory");
        host.waitUntil("the optimisation", 5000, () -> ShadowToast.getLatestToast() != null);
        assertTrue(host.toast().endsWith("메모리 최적화 완료"));
        assertEquals(ServiceSupport.GAME, ServiceSupport.ended(host));
        assertEquals(14, PrefsUtils.getString2(host.app, "LAST_MEMEORY_DATE").length());

        // the app: the main screen comes up as it was left
        host.tapNotification(300, "btn_launcher");
        assertTrue((host.top().getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(FragmentType.FRAGMENT_SETTING.ordinal(), host.top(MainActivity.class).getCurrentIndex());
        // settings: the main screen comes up on the settings page
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_SUMMARY.ordinal());
        host.tapNotification(300, "btn_setting");
        assertEquals(FragmentType.FRAGMENT_SETTING.ordinal(), host.top(MainActivity.class).getCurrentIndex());

        // the switch off reaches the service through its binder: the notification goes
        host.waitUntil("the settings", 5000, () -> host.showing("layout_pcn"));
        host.click("btn_set11");
        assertNull(ServiceSupport.notification(host));
        assertFalse(AppServiceConnector.getService().isForegroundService());
        assertTrue(AppServiceConnector.getService().isRunning());
    }

    @Test
    public void theScreenOffHidesTheNotificationAndTheUnlockCleansMemoryAsSet() throws Exception {
        Host host = ServiceSupport.withNotification("01081000002");

        // the clean off: the unlock brings the notification back and cleans nothing
        broadcast(host, Intent.ACTION_SCREEN_OFF);
        assertNull(ServiceSupport.notification(host));
        unlock(host);
        assertNotNull(ServiceSupport.notification(host));
        host.pause(500);
        assertNull(ServiceSupport.ended(host));

        // the clean on, its message off: cleaned, nothing shown
        host.click("btn_set12");
        unlock(host);
        host.waitUntil("the clean", 5000, () -> ServiceSupport.GAME.equals(ServiceSupport.ended(host)));
        host.pause(200);
        assertNull(ShadowToast.getLatestToast());

        // the message on too: the result is shown
        host.click("btn_set13");
        unlock(host);
        host.waitUntil("the clean's message", 5000, () -> ShadowToast.getLatestToast() != null);
        assertTrue(host.toast().endsWith("메모리 최적화 완료"));
    }

    private static void broadcast(Host host, String action) {
        host.app.sendBroadcast(new Intent(action));
        host.settle();
    }

    /** The screen turns on and the user unlocks the phone. */
    private static void unlock(Host host) {
        broadcast(host, Intent.ACTION_SCREEN_ON);
        broadcast(host, Intent.ACTION_USER_PRESENT);
    }

    @Test
    public void theServiceStartBringsBackTheAppTrayTurnedOn() throws Exception {
        Host host = Host.start();
        host.firstRun("01081000003");
        host.allow(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_APP_TRAY.ordinal());
        host.waitUntil("the tray page", 5000, () -> host.showing("btn_set"));
        host.click("btn_set");
        assertNotNull(host.service(AppTrayService.class));
        host.stop(AppTrayService.class);
        assertNull(host.service(AppTrayService.class));

        SettingFragmentTest.settings(host);
        host.click("btn_set11");
        assertNotNull(host.service(AppTrayService.class));
    }
}
