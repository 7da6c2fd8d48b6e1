package net.welrato.cjroic.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/** Page 15, the inquiry: my inquiries (getReserveTraceByPcNo, view 2) and a new one (saveReserveRegist). */
@RunWith(RobolectricTestRunner.class)
public class InquiryFragmentTest {

    /** Shows the page and waits for its list (the request starts 200 ms after the page is made). */
    private static void show(Host host, FragmentType page) {
        host.main().showFragmentByIndex(page.ordinal());
        host.pause(300);
        host.waitUntil("the page", 10000, () -> host.dialog() == null);
    }

    @Test
    public void sendsAnInquiryAndShowsTheAnswer() throws Exception {
        Host host = Host.start();
        host.firstRun("01077740001");
        show(host, FragmentType.FRAGMENT_INQUIRY);

        host.click("btn_1");
        host.<Spinner>view("spinner1").setSelection(3);
        host.type("editText3", "알림이 오지 않아요. 7741");
        host.waitUntil("the form", 10000, () -> host.showing("btn_1"));
        host.click("btn_1");
        host.waitUntil("the answer", 10000, () -> host.showing("정상 접수되었습니다."));
        host.answer("확인");
        host.waitUntil("the list", 10000, () -> host.showing("앱 이용방법") && host.dialog() == null);

        assertTrue(StubServers.answer("알림이 오지 않아요. 7741", "설정에서 <b>알림 받기</b>를 켜 주세요."));
        show(host, FragmentType.FRAGMENT_SUMMARY);
        show(host, FragmentType.FRAGMENT_INQUIRY);
        host.waitUntil("the list", 10000, () -> host.showing("앱 이용방법"));
        host.answer("앱 이용방법");
        host.pause(600);
        assertEquals("앱 이용방법\n알림이 오지 않아요. 7741", host.<TextView>view("tv_q").getText().toString());
        assertEquals("설정에서 알림 받기를 켜 주세요.", host.<TextView>view("tv_a").getText().toString());

        host.answer("앱 이용방법");
        host.pause(300);
        assertFalse(host.showing("tv_q"));
    }

    @Test
    public void refusesAnEmptyInquiryAndSpecialCharacters() throws Exception {
        Host host = Host.start();
        host.firstRun("01077740002");
        show(host, FragmentType.FRAGMENT_INQUIRY);
        host.click("btn_1");

        host.type("editText3", "안녕하세요!");
        assertEquals("", host.<EditText>view("editText3").getText().toString());
        assertEquals("특수문자/이모티콘은 입력하실 수 없습니다.", host.toast());
        host.type("editText3", "가".repeat(250));
        assertEquals(200, host.<EditText>view("editText3").getText().length());

        host.type("editText3", "");
        host.click("btn_1");
        assertTrue(host.showing("내용을 입력하세요."));
        host.answer("확인");
        host.click("btn_close");
        assertTrue(host.dialog() == null);
    }
}
