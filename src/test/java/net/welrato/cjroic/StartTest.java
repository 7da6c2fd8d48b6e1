package net.welrato.cjroic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.activity.Activity_Certification;
import net.welrato.cjroic.activity.Activity_Permission;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.service.AppServiceConnector;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunReachesTheMainScreenWhereEveryPageOpens() throws Exception {
        Host host = Host.start();
        host.top(Activity_Permission.class);
        host.firstRun("01020000001");

        MainActivity main = host.top(MainActivity.class);
        assertTrue(PrefsUtils.getBoolean2(main, "PERMISSION_AGREE"));
        assertNotNull(AppServiceConnector.getService());
        for (FragmentType type : FragmentType.values()) {
            main.showFragmentByIndex(type.ordinal());
            host.settle();
            assertEquals(type.ordinal(), host.main().getCurrentIndex());
        }
    }

    @Test
    public void leavingThePermissionAgreementEndsTheApp() throws Exception {
        Host host = Host.start();
        host.back();
        host.answer("확인");
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    @Test
    public void backGoesToTheSummaryThenOut() throws Exception {
        Host host = Host.start();
        host.firstRun("01020000002");
        MainActivity main = host.main();
        main.showFragmentByIndex(FragmentType.FRAGMENT_MEMORY.ordinal());
        host.settle();

        host.back();
        assertEquals(FragmentType.FRAGMENT_SUMMARY.ordinal(), main.getCurrentIndex());
        host.back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageThatANotificationAsksForIsShown() throws Exception {
        Host host = Host.start();
        host.firstRun("01020000003");
        PrefsUtils.putValue(host.app, "AUTO_RUN", String.valueOf(FragmentType.FRAGMENT_SETTING.ordinal()));
        host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        host.settle();

        assertEquals(FragmentType.FRAGMENT_SETTING.ordinal(), host.main().getCurrentIndex());
        assertEquals("", PrefsUtils.getString2(host.app, "AUTO_RUN"));
    }

    @Test
    public void anUnpaidCustomerSeesTheIntroAgainAtTheNextStart() throws Exception {
        Host host = Host.start();
        host.firstRun("01020000004");
        assertEquals("ACN", PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO_TYPE"));

        Host again = Host.start();
        again.top(Activity_Certification.class);
    }
}
