package net.welrato.cjroic.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.activity.Activity_Certification;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;
import stubs.server.StubServers;

/** Certification by a texted code (page 18), opened by the settings page for a customer who is not paid. */
@RunWith(RobolectricTestRunner.class)
public class CertFragmentTest {
    private static final int SETTING = FragmentType.FRAGMENT_SETTING.ordinal();

    /** After the first run, the settings page's certification row opens the certification page. */
    private static Host certificationPage(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        SettingFragmentTest.settings(host);
        host.click("layout_pcn");
        assertEquals(FragmentType.FRAGMENT_CERT.ordinal(), host.main().getCurrentIndex());
        host.waitUntil("the certification page", 5000, () -> host.showing("btn_goto_cert"));
        host.click("btn_goto_cert");
        return host;
    }

    private static void requestCode(Host host, String phone) {
        host.type("editPhone", phone);
        host.click("btn_1");
        host.click("check1");
        host.click("check2");
        host.click("btn_agree");
        host.waitUntil("the code", 20000, () -> host.showing("인증번호가 발송되었습니다."));
        host.answer("확인");
    }

    private static void confirm(Host host, String code) {
        host.type("editCert", code);
        host.click("btn_2");
    }

    @Test
    public void theTextedCodeCertifiesAPaidCustomerAndReturnsToTheSettings() throws Exception {
        Host host = certificationPage("01072000001");
        assertTrue(StubServers.makePaid("01072000001"));
        requestCode(host, "01072000001");
        confirm(host, StubServers.smsCode("01072000001"));
        host.waitUntil("the push question", 20000, () -> host.showing("수신동의"));
        host.answer("수신동의");
        host.waitUntil("the push answer", 20000, () -> host.screen().contains("알림 수신 허용 처리완료"));
        host.answer("확인");

        assertTrue(host.showing("정상 인증되었습니다."));
        assertEquals(SETTING, host.main().getCurrentIndex());
        assertEquals("PCN", PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO_TYPE"));
        assertTrue(Activity_Certification.isCertified(host.app));
        assertEquals("{all=C} " + FirebaseInstanceId.getInstance().getToken(), StubServers.pushSettings("01072000001"));
        host.answer("확인");
        assertEquals("PhoneCare 유료가입자 : 인증 완료 (로그아웃)", ((TextView) host.view("tv_pcn")).getText().toString());
    }

    @Test
    public void checksFailuresAndTheLockoutAfterFiveWrongCodes() throws Exception {
        Host host = certificationPage("01072000002");
        host.type("editPhone", "0107");
        host.click("btn_1");
        assertTrue(host.showing("올바른 전화번호가 아닙니다."));
        host.answer("확인");
        host.type("editPhone", "01072000002");
        host.click("btn_1");
        host.click("btn_agree");
        assertTrue(host.showing("약관에 모두 동의하셔야 서비스 이용이 가능합니다."));
        host.answer("확인");
        host.click("btn_close");
        // a number that is no customer's gets the sign-up page's address instead of a code
        host.type("editPhone", "01072999999");
        host.click("btn_1");
        host.click("check1");
        host.click("check2");
        host.click("btn_agree");
        host.waitUntil("the sign-up offer", 20000, () -> host.showing("btn_web"));
        host.click("btn_close");
        requestCode(host, "01072000002");
        confirm(host, "1234");
        assertTrue(host.showing("올바른 인증번호가 아닙니다."));
        host.answer("확인");

        for (int i = 1; i <= 4; i++) {
            confirm(host, "00000");
            String count = "(" + i + "/5)";
            host.waitUntil("failure " + i, 20000, () -> host.screen().contains(count));
            host.answer("확인");
        }
        confirm(host, "00000");
        host.waitUntil("the lockout", 20000, () -> host.showing("10분 동안 인증을 진행하실 수 없습니다."));
        host.answer("확인");
        assertEquals(SETTING, host.main().getCurrentIndex());

        // within the ten minutes even the right code is not sent
        host.waitUntil("the lockout to count", 5000, () -> PrefsUtils.getInteger(host.app, "LEAVE_TIME") > 0);
        host.click("layout_pcn");
        host.waitUntil("the certification page", 5000, () -> host.showing("btn_goto_cert"));
        host.click("btn_goto_cert");
        confirm(host, StubServers.smsCode("01072000002"));
        assertTrue(host.showing("10분 동안 인증을 진행하실 수 없습니다."));
        assertEquals("ACN", PrefsUtils.getString2(host.app, "CERTIFICATION_PCNO_TYPE"));
    }

    @Test
    public void aLockoutLeftByAnEarlierRunEnds() throws Exception {
        Host host = Host.start();
        host.firstRun("01072000003");
        PrefsUtils.putValue(host.app, "CERTIFICATION_COUNT", 5);
        PrefsUtils.putValue(host.app, "LEAVE_TIME", 2000);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_CERT.ordinal());
        host.waitUntil("the lockout to end", 10000, () -> PrefsUtils.getInteger(host.app, "CERTIFICATION_COUNT") == 0);
        assertEquals(0, (int) PrefsUtils.getInteger(host.app, "LEAVE_TIME"));
    }
}
