package net.welrato.cjroic.fragments.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.service.AppService;
import stubs.server.StubServers;

/** The settings page: push categories kept by the service, the switches kept on the phone, the permission notes. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    public static Host settings(Host host) {
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_SETTING.ordinal());
        host.waitUntil("the settings", 5000, () -> host.showing("layout_pcn"));
        return host;
    }

    private static String pref(Host host, String key) {
        return PrefsUtils.getString2(host.app, key);
    }

    private static int icon(Host host, String id) {
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushCategoriesAreSetAtTheService() throws Exception {
        Host host = Host.start();
        host.firstRun("01073000001");
        settings(host);

        host.click("btn_set0");
        host.waitUntil("news off", 20000, () -> pref(host, "N00").equals("D"));
        assertEquals(R.drawable.btn_set_off, icon(host, "btn_set0"));
        assertTrue(StubServers.pushSettings("01073000001").contains("N00=D"));

        // the advertising category: off at once, on only with consent
        host.click("btn_set6");
        host.waitUntil("the notice", 20000, () -> host.showing("확인"));
        host.answer("확인");
        assertEquals("D", pref(host, "S02"));
        host.click("btn_set6");
        host.answer("수신거부");
        assertEquals("D", pref(host, "S02"));
        host.click("btn_set6");
        host.answer("수신동의");
        host.waitUntil("the notice", 20000, () -> host.showing("확인"));
        host.answer("확인");
        assertEquals("C", pref(host, "S02"));
        assertEquals(R.drawable.btn_set_on, icon(host, "btn_set6"));
        assertTrue(StubServers.pushSettings("01073000001").contains("S02=C"));
    }

    @Test
    public void withoutNetworkAPushSwitchOnlyTellsSo() throws Exception {
        Host host = Host.start();
        host.firstRun("01073000002");
        settings(host);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        host.click("btn_set1");
        assertTrue(host.screen().contains("인터넷 연결 상태를 확인해 주세요."));
        host.answer("확인");
        host.pause(500);
        assertEquals("C", pref(host, "N01"));
        assertEquals("{all=C}", StubServers.pushSettings("01073000002").split(" ")[0]);
    }

    @Test
    public void switchesKeptOnThePhone() throws Exception {
        Host host = Host.start();
        host.firstRun("01073000003");
        settings(host);

        host.click("btn_set15");
        assertEquals("N", pref(host, "LIVE_DETECT"));
        host.click("btn_set15");
        assertEquals("Y", pref(host, "LIVE_DETECT"));

        // the notification menu asks for drawing over other apps first, then turns on once granted
        host.click("btn_set11");
        ShadowSettings.setCanDrawOverlays(true);
        host.click("btn_right");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.outside.get(host.outside.size() - 1).getAction());
        assertEquals("Y", pref(host, "NOTIFICATION_MENU"));
        assertNotNull(shadowOf(host.service(AppService.class)).getLastForegroundNotification());

        host.click("btn_set13");
        assertEquals("Y", pref(host, "SCREEN_ON_CLEAR"));
        assertEquals("Y", pref(host, "SCREEN_ON_CLEAR_MSG"));
        host.click("btn_set11");
        assertEquals("N", pref(host, "NOTIFICATION_MENU"));
        assertEquals("N", pref(host, "SCREEN_ON_CLEAR"));
        assertEquals("N", pref(host, "SCREEN_ON_CLEAR_MSG"));

        host.click("layout_permission1");
        assertTrue(host.showing("기능 이용을 위한 필수 접근권한입니다."));
        host.click("btn_left");
        host.click("layout_permission2");
        assertTrue(host.showing("기능 이용을 위한 선택적 접근권한을 설정합니다."));
    }
}
