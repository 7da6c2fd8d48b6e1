package net.welrato.cjroic.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import net.welrato.cjroic.network.ResponseParser;
import net.welrato.cjroic.fragments.FragmentType;
import stubs.server.StubServers;

/** Pages 13 and 17: the notices dashboard (getRecentlyFeed) and the list of one feed. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /** The arguments of the list page are kept in its FragmentType constant for the process. */
    @Before
    public void newProcess() {
        FragmentType.FRAGMENT_NOTICE_LIST.mBundle = null;
    }

    /** The first run, then the staff publish the items, then the user opens the page. */
    private Host open(String phone, String[]... items) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        for (String[] item : items) {
            StubServers.publish(item[0], Arrays.copyOfRange(item, 1, item.length));
        }
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_NOTICE.ordinal());
        return host;
    }

    /** Back to the dashboard, which loads again (its request starts 200 ms after it is made). */
    private static void back(Host host) {
        host.back();
        host.pause(300);
        host.waitUntil("the dashboard", 10000, () -> host.dialog() == null);
    }

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void showsTheFeedsOpensAnItemAndTheNoticeList() throws Exception {
        Host host = open("01077730001",
                new String[]{"news", "title", "랜섬웨어 주의보 7721", "contents", "<p>백업을 <b>꼭</b> 하세요</p>",
                        "category", "보안", "article_paper", "보안일보", "article_url", "https://news.example/7721"},
                new String[]{"notice", "title", "서버 점검 안내 7721", "contents", "새벽 2시부터 점검합니다."},
                new String[]{"cast", "title", "보안 알림 7721", "contents", "-"},
                new String[]{"push", "title", "에이전트 업데이트 7721", "contents", "새 버전이 나왔습니다."});
        host.waitUntil("the feeds", 10000, () -> host.showing("에이전트 업데이트 7721"));
        assertTrue(host.showing("서버 점검 안내 7721"));
        assertFalse(host.showing("보안 알림 7721"));

        host.answer("랜섬웨어 주의보 7721");
        assertEquals("보안뉴스", text(host, "tv_type"));
        assertEquals("백업을 꼭 하세요", text(host, "tv_contents").trim());
        assertEquals("보안일보 원문 보러가기", text(host, "tv_link"));
        // the back key closes the item, not the page
        host.back();
        assertEquals(FragmentType.FRAGMENT_NOTICE.ordinal(), host.main().getCurrentIndex());

        host.click("layout_top2");
        host.waitUntil("the notice list", 10000, () -> host.showing("서버 점검 안내 7721") && host.dialog() == null);
        assertEquals(FragmentType.FRAGMENT_NOTICE_LIST.ordinal(), host.main().getCurrentIndex());
        assertEquals("공지사항", text(host, "tv_title"));
        host.answer("서버 점검 안내 7721");
        assertEquals("새벽 2시부터 점검합니다.", text(host, "tv_contents"));
        host.click("btn_close");

        back(host);
        assertEquals(FragmentType.FRAGMENT_NOTICE.ordinal(), host.main().getCurrentIndex());
    }

    @Test
    public void eachHeaderOpensItsOwnListButNotInAirplaneMode() throws Exception {
        Host host = Host.start();
        host.firstRun("01077730002");
        // The settings page, beside the list page, makes it before any list was chosen.
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_SETTING.ordinal());
        host.settle();
        StubServers.publish("push", "title", "PC 점검 완료 7722", "contents", "점검이 끝났습니다.");
        StubServers.publish("news", "title", "피싱 문자 주의 7722", "contents", "링크를 누르지 마세요.");
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_NOTICE.ordinal());
        host.waitUntil("the feeds", 10000, () -> host.showing("PC 점검 완료 7722") && host.dialog() == null);

        host.click("layout_top4");
        host.waitUntil("the push list", 10000, () -> host.showing("PC 점검 완료 7722") && host.dialog() == null);
        assertEquals("스마트 안심케어 에이전트 알림", text(host, "tv_title"));
        assertFalse(host.showing("피싱 문자 주의 7722"));
        back(host);

        host.click("layout_top1");
        host.waitUntil("the news list", 10000, () -> host.showing("피싱 문자 주의 7722") && host.dialog() == null);
        assertEquals("보안뉴스", text(host, "tv_title"));
        back(host);

        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        host.click("layout_top2");
        assertEquals(FragmentType.FRAGMENT_NOTICE.ordinal(), host.main().getCurrentIndex());
        assertTrue(host.showing(ResponseParser.M_NETWORK_ERROR_AIRPLANE));
    }
}
