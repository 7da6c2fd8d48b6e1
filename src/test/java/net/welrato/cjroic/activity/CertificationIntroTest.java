package net.welrato.cjroic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.include.Constants;
import stubs.server.StubServers;

/** The first run (permission agreement, certification intro, sign-up) and the paid-subscriber gate at each start. */
@RunWith(RobolectricTestRunner.class)
public class CertificationIntroTest {

    @Test
    public void firstRunSignsUpAndTheIntroComesBackWhileUnpaid() throws Exception {
        Host host = Host.start();
        host.firstRun("01071000001");

        assertTrue(PrefsUtils.getBoolean2(host.app, "PERMISSION_AGREE"));
        assertFalse(PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO").isEmpty());
        assertEquals("ACN", PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO_TYPE"));
        assertEquals("Y", PrefsUtils.getString2(host.app, "LIVE_DETECT"));
        for (String category : Constants.PUSH_CAT) {
            assertEquals("C", PrefsUtils.getString2(host.app, category));
        }
        // the push consent reached the service with the device's push token
        assertEquals("{all=C} " + FirebaseInstanceId.getInstance().getToken(), StubServers.pushSettings("01071000001"));

        assertFalse(Activity_Certification.isCertified(host.app));
        assertTrue(Host.start().top() instanceof Activity_Certification);
    }

    @Test
    public void aPaidCustomerIsCertifiedAndNotAskedAtTheNextStart() throws Exception {
        Host.start().firstRun("01071000002");
        assertTrue(StubServers.makePaid("01071000002"));

        Host again = Host.start();
        again.signUp("01071000002");
        assertEquals("PCN", PrefsUtils.getString2(again.app, "CERTIFICATION_PCNO_TYPE"));
        assertTrue(Activity_Certification.isCertified(again.app));

        assertTrue(Host.start().top() instanceof MainActivity);
    }

    /** The terms agreed and a number typed: the service's lookup of the customer. */
    private static void lookUp(Host host, String phone) {
        host.click("btn_check");
        host.click("check1");
        host.click("check2");
        host.click("btn_agree");
        host.type("editText2", phone);
        host.click("btn_1");
    }

    @Test
    public void introRefusesUnagreedTermsFailedLookupsAndAClosedSignUp() throws Exception {
        Host host = Host.start();
        host.click("btn");
        host.grantAsked();
        host.click("btn_check");
        host.click("check1");
        host.click("btn_agree");
        assertTrue(host.showing("약관에 모두 동의하셔야 서비스 이용이 가능합니다."));
        host.answer("확인");
        host.click("btn_close");

        // no number: the service's refusal is shown
        lookUp(host, "");
        host.waitUntil("the refusal", 20000, () -> host.showing("휴대폰 번호가 없습니다."));
        host.answer("확인");

        // a number shorter than ten digits is shown as typed
        lookUp(host, "021234567");
        host.waitUntil("the sign-up", 20000, () -> host.showing("가입하기"));
        assertTrue(((TextView) host.view("tv_name")).getText().toString().endsWith("(021234567) 고객님,"));
        host.click("btn_0");

        // closing the sign-up dialog signs nobody up
        lookUp(host, "01071000003");
        host.waitUntil("the sign-up", 20000, () -> host.showing("가입하기"));
        host.click("btn_0");
        // and leaves the intro usable, with no loading dialog left over it
        assertTrue(host.showing("btn_check"));
        assertFalse(StubServers.makePaid("01071000003"));
        assertTrue(PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO").isEmpty());

        // leaving the intro leaves the app
        host.back();
        assertNull(host.top());
    }

    @Test
    public void leavingThePermissionAgreementLeavesTheApp() throws Exception {
        Host host = Host.start();
        assertTrue(host.top() instanceof Activity_Permission);
        host.back();
        host.answer("확인");
        assertNull(host.top());
        assertFalse(PrefsUtils.getBoolean2(host.app, "PERMISSION_AGREE"));
    }
}
