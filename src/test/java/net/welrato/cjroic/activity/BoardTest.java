package net.welrato.cjroic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import net.welrato.cjroic.R;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.fragments.setting.SettingFragmentTest;
import stubs.server.StubServers;

/** The information pages that the settings open (Activity_Board): version with the store's lookup, terms, privacy, help, licences. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private static Host settings(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        SettingFragmentTest.settings(host);
        return host;
    }

    /** The board's page, behind its loading dialog: the WebView never finishes loading here. */
    private static WebView page(Host host) {
        return (WebView) ((LinearLayout) host.top(Activity_Board.class).findViewById(R.id.layout_list)).getChildAt(0);
    }

    private static String title(Host host) {
        return ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void versionShowsTheStoresNewerVersionAndOpensTheStore() throws Exception {
        Host host = settings("01075000001");
        StubServers.release("net.welrato.cjroic", "1.1");
        host.click("layout_ver");
        host.waitUntil("the store's version", 10000, () -> host.showing("Version 1.0 (최신버전 : 1.1)"));
        host.click("tv_store");
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=net.welrato.cjroic"), store.getData());
        host.back();
        assertEquals(FragmentType.FRAGMENT_SETTING.ordinal(), host.main().getCurrentIndex());
    }

    @Test
    public void infoPagesOpenTheirAddressesAndAFailedPageReportsTheNetwork() throws Exception {
        Host host = settings("01075000002");
        String[][] rows = {{"layout_tos1", "이용약관", "https://www.service.example/rules/app/service"},
                {"layout_tos2", "개인정보 처리방침", "https://www.service.example/rules/app/privacyinfo"},
                {"layout_help", "PhoneCare 도움말", "https://www.service.example/app/guide"},
                {"layout_open_source", "오픈소스 라이선스 안내", "https://www.apache.org/licenses/LICENSE-2.0.txt"}};
        for (String[] row : rows) {
            host.click(row[0]);
            assertEquals(row[1], title(host));
            assertEquals(row[2], shadowOf(page(host)).getLastLoadedUrl());
            host.back();
        }

        host.click("layout_tos1");
        WebView web = page(host);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, ReflectionHelpers.callConstructor(SslErrorHandler.class), null);
        host.settle();
        assertTrue(host.screen().contains("인터넷을 연결하지 못했습니다."));
    }
}
