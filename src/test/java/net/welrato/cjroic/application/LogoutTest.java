package net.welrato.cjroic.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;
import stubs.server.StubServers;

/**
 * Logout: from the settings of a paid customer, and on a changed USIM. The app then ends its
 * process; under Robolectric killProcess only records the pid (ShadowProcess.wasKilled), so the
 * test run goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static void assertLoggedOut(Host host) {
        host.waitUntil("the app to end", 20000, () -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("", PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO"));
        assertEquals("", PrefsUtils.getString2(host.app, "CERTIFICATION_NM"));
        assertEquals("", PrefsUtils.getString2(host.app, "NOTIFICATION_MENU"));
        assertNull(host.main());
    }

    @Test
    public void aPaidCustomerLogsOutInTheSettings() throws Exception {
        Host.start().firstRun("01074000001");
        assertTrue(StubServers.makePaid("01074000001"));
        Host host = Host.start();
        host.signUp("01074000001");
        SettingFragmentTest.settings(host);
        assertEquals("PhoneCare 유료가입자 : 인증 완료 (로그아웃)", ((TextView) host.view("tv_pcn")).getText().toString());

        host.click("layout_pcn");
        host.answer("예");
        assertLoggedOut(host);
    }

    @Test
    public void aChangedUsimLogsOutAtTheNextStart() throws Exception {
        TelephonyManager phone = (TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("SKTelecom");
        Host first = Host.start();
        first.firstRun("01074000002");
        assertEquals("SK", PrefsUtils.getString2(first.app, "USIM_INFO"));

        shadowOf(phone).setNetworkOperatorName("olleh");
        Host host = Host.start();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text);
        assertTrue(toast.getText().toString().startsWith("USIM 변경이 감지되어"));
        assertLoggedOut(host);
    }

    @Test
    public void aSimStateBroadcastLogsOut() throws Exception {
        Host host = Host.start();
        host.firstRun("01074000003");
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertLoggedOut(host);
    }
}
