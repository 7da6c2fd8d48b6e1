package net.welrato.cjroic.fragments.remote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragment.remote_consultation.activity.RemoteConsultationActivity;
import net.welrato.cjroic.fragment.remote_consultation.activity.RemoteFinishActivity;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/**
 * Mobile remote consultation from the program's start: the consultant's code, the agent's address
 * from the server, the screen capture the user allows, the screen sent to the consultation agent,
 * and the end.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConsultationTest {
    private Host host;

    private void showPage(String phone) {
        host.firstRun(phone);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_REMOTE_CONSULTATION.ordinal());
        host.settle();
    }

    /** Types the code and confirms; the server's answer leads to the system's capture dialog. */
    private void connect(String code) {
        host.type("editCertificationNum", code);
        host.click("btnOk");
        host.answer("연결하기");
    }

    private boolean captureAsked() {
        return !host.outside.isEmpty() && host.outside.get(host.outside.size() - 1).getComponent() != null
                && host.outside.get(host.outside.size() - 1).getComponent().getClassName().endsWith("MediaProjectionPermissionActivity");
    }

    /** Waits for the capture dialog, allows it and waits until the agent has the screen. */
    private void allowCapture(String commandsBefore) throws Exception {
        host.waitUntil("the capture dialog", 10000, this::captureAsked);
        host.answerCapture(true);
        host.waitUntil("a screen at the agent", 10000,
                () -> commands().length() > commandsBefore.length() && commands().substring(commandsBefore.length()).contains("501"));
    }

    private static String commands() {
        try {
            return StubServers.consultationCommands();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Notification notification() {
        return host.notification("모바일 원격 상담");
    }

    private boolean overlayShown() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof TextView && "원격 상담 중".contentEquals(((TextView) window).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theConsultantSeesThePhoneUntilTheUserStops() throws Exception {
        host = Host.start();
        showPage("01077013001");
        String before = commands();

        connect(StubServers.openConsultation(null));
        allowCapture(before);
        // introduced (500), then the screen in tiles (501)
        assertTrue(commands().substring(before.length()), commands().substring(before.length()).matches(",?500,501(,501)*"));
        assertTrue(notification() != null);
        // the page asks to draw over other apps; granted in the settings, the mark shows
        assertTrue(host.showing("다른 앱 위에 그리기"));
        host.grant(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        host.answer("확인");
        assertTrue(overlayShown());
        assertTrue(host.showing("원격 상담 중입니다."));

        host.click("btnFinish");
        host.answer("확인");
        host.waitUntil("the end notice", 5000, () -> host.top() instanceof RemoteFinishActivity);
        assertTrue(host.showing("모바일 원격 상담 종료"));
        assertFalse(overlayShown());
        assertTrue(notification() == null);
        host.answer("확인");
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.screen(), host.showing("btnOk"));
    }

    @Test
    public void fromTheCertificationIntroAndStoppedFromTheNotification() throws Exception {
        host = Host.start();
        host.click("btn");
        host.grantAsked();
        // drawing over other apps was allowed before: no question about it
        host.grant(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        host.click("btn_remote_consultation");
        String before = commands();

        connect(StubServers.openConsultation(null));
        allowCapture(before);
        // the screen opens again in its connected state
        host.top(RemoteConsultationActivity.class);
        assertTrue(host.showing("btnFinish"));

        // the notification opens the screen at the stop question
        host.tapNotification("모바일 원격 상담");
        assertTrue(host.screen(), host.showing("진행중인 원격 상담을 강제로 종료하시겠습니까?"));
        host.answer("확인");
        host.waitUntil("the end notice", 5000, () -> host.top() instanceof RemoteFinishActivity);
    }

    @Test
    public void theConsultantEndsTheConsultation() throws Exception {
        host = Host.start();
        showPage("01077013002");
        connect(StubServers.openConsultation(null));
        allowCapture(commands());

        StubServers.endConsultation();
        host.waitUntil("the end notice", 5000, () -> host.top() instanceof RemoteFinishActivity);
        host.answer("확인");
        assertTrue(host.showing("btnOk"));
        assertTrue(notification() == null);
    }

    @Test
    public void aCodeHandedOutAtCertificationConnectsWhenThePageShows() throws Exception {
        String code = StubServers.openConsultation("01077013003");
        host = Host.start();
        showPage("01077013003");

        // the stored code fills the field and the connect question opens
        assertEquals(code, ((TextView) host.top().findViewById(R.id.editCertificationNum)).getText().toString());
        host.answer("연결하기");
        host.waitUntil("the capture dialog", 10000, this::captureAsked);
        host.answerCapture(false);
    }

    @Test
    public void wrongCodesAndARefusedCaptureConnectNothing() throws Exception {
        host = Host.start();
        showPage("01077013004");
        String before = commands();

        connect("");
        assertEquals("인증번호를 입력해주세요", host.toast());
        connect("123");
        assertEquals("인증번호를 확인해주세요.", host.toast());
        // a code no consultant opened: the server refuses, and its message shows
        connect("abcd");
        host.waitUntil("the server's refusal", 10000, () -> host.dialog() != null);
        assertFalse(captureAsked());
        host.answer("확인");

        // the capture refused, the page stays at the code and the agent hears nothing
        connect(StubServers.openConsultation(null));
        host.waitUntil("the capture dialog", 10000, this::captureAsked);
        host.answerCapture(false);
        assertTrue(host.showing("btnOk"));
        assertTrue(host.top() instanceof MainActivity);
        host.pause(500);
        assertEquals(before, commands());
    }
}
