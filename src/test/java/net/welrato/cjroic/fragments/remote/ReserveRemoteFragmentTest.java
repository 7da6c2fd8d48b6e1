package net.welrato.cjroic.fragments.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/**
 * Page 14, the remote-check reservation: the list (getReserveTraceByPcNo, view 1), the offered
 * days (getReserveHopeYMD) and hours (getReserveHopeHHmm) and the booking (saveReserveRegist).
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveRemoteFragmentTest {

    private Host open(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_REMOTE.ordinal());
        host.pause(300);
        host.waitUntil("the list", 10000, () -> host.dialog() == null);
        return host;
    }

    private static void openForm(Host host) {
        host.click("btn_1");
        host.waitUntil("the days and hours", 10000,
                () -> host.<Spinner>view("spinner1").getCount() > 0 && host.<Spinner>view("spinner2").getCount() > 0);
    }

    @Test
    public void booksAnOfferedHourAndListsTheReservation() throws Exception {
        Host host = open("01077750001");
        openForm(host);
        String day = host.<Spinner>view("spinner1").getSelectedItem().toString().substring(0, 10);
        String hour = host.<Spinner>view("spinner2").getSelectedItem().toString();
        host.type("editText1", "홍길동");
        host.type("editText2", "01077750001");
        host.<Spinner>view("spinner3").setSelection(1);
        host.type("editText3", "PC가 느려요 7751");
        host.click("btn_1");
        host.waitUntil("the answer", 10000, () -> host.showing("정상 접수되었습니다."));
        host.answer("확인");
        host.waitUntil("the list", 10000, () -> host.showing("바이러스 치료") && host.dialog() == null);

        host.answer("바이러스 치료");
        assertEquals("바이러스 치료\n예약일시 " + day + " " + hour + "\nPC가 느려요 7751", host.<TextView>view("tv_q").getText().toString());

        // The hour is taken now: the form offers the day's next free hour.
        openForm(host);
        if (host.<Spinner>view("spinner1").getSelectedItem().toString().startsWith(day)) {
            assertTrue(!hour.equals(host.<Spinner>view("spinner2").getSelectedItem().toString()));
        }
        host.click("btn_close");

        // The staff carry the check out; the page shows it done when opened again.
        assertTrue(StubServers.answer("PC가 느려요 7751", "점검 완료"));
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_SUMMARY.ordinal());
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_REMOTE.ordinal());
        host.waitUntil("the list", 10000, () -> host.showing("바이러스 치료") && host.dialog() == null);
        host.answer("바이러스 치료");
        host.pause(600);
        assertTrue(host.<TextView>view("tv_a").getText().toString().endsWith("에 상담/점검 완료"));
    }

    @Test
    public void checksTheFormInOrderAndNeedsANetwork() throws Exception {
        Host host = open("01077750002");
        openForm(host);
        host.type("editText1", "홍길동#");
        assertEquals("", host.<EditText>view("editText1").getText().toString());
        host.type("editText1", "가".repeat(30));
        assertEquals(20, host.<EditText>view("editText1").getText().length());

        String[][] steps = {{"editText1", "", "성함을 입력하세요."}, {"editText1", "홍길동", "연락처를 입력하세요."},
                {"editText2", "0107", "연락처를 입력하세요."}, {"editText2", "01077750002", "상세 문의내용을 입력하세요."}};
        for (String[] step : steps) {
            host.type(step[0], step[1]);
            host.click("btn_1");
            assertTrue(step[2], host.showing(step[2]));
            host.answer("확인");
        }
        host.click("btn_close");

        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.click("btn_1");
        assertTrue(host.showing(ResponseParser.M_NETWORK_ERROR));
        assertTrue(!host.showing("spinner1"));
    }
}
