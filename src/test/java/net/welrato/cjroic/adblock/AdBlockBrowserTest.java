package net.welrato.cjroic.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsUtils;
import host.Host;
import net.welrato.cjroic.NewProcess;
import net.welrato.cjroic.adblock.helper.BookmarkDatabase;
import net.welrato.cjroic.adblock.helper.HomeShortcutHelper;
import net.welrato.cjroic.adblock.model.Bookmark;
import net.welrato.cjroic.adblock2.AdBlockFilter;
import net.welrato.cjroic.fragment.ad_block_webview.activity.Activity_AdView;
import net.welrato.cjroic.fragments.FragmentType;

/**
 * Page 10, the ad-block browser, and its copy Activity_AdView. Under Robolectric a WebView loads
 * nothing: the tests check what the browser asks it to load, what its client answers for
 * requests (as the web engine would ask), and what it keeps (bookmarks, start page, shortcut).
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockBrowserTest {

    /** The bookmark database and the shortcut helper are kept for the process, bound to the first context. */
    @Before
    public void newProcess() throws Exception {
        NewProcess.clear(BookmarkDatabase.class, "sInstance", "mDb");
        NewProcess.clear(HomeShortcutHelper.class, "shortCutUtil", "mContext");
    }

    private Host open(String phone) throws Exception {
        Host host = Host.start();
        host.firstRun(phone);
        host.main().showFragmentByIndex(FragmentType.FRAGMENT_AD_VIEW.ordinal());
        host.settle();
        // Pages load at once and tell the page's client so, as a web engine does.
        shadowOf((WebView) host.view("webView")).performSuccessfulPageLoadClientCallbacks();
        return host;
    }

    private static String loaded(Host host) {
        return shadowOf((WebView) host.view("webView")).getLastLoadedUrl();
    }

    private static void go(Host host, String address) {
        host.type("urlText", address);
        host.click("moveToPage");
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return response.getMimeType() + " " + out.toString("UTF-8");
    }

    @Test
    public void loadsAddressesSearchesTextAndKeepsAStartPage() throws Exception {
        Host host = open("01077720001");
        assertEquals("https://naver.com", loaded(host));
        assertEquals("https://naver.com", PrefsUtils.getString2(host.app, "START_PAGE_TAG"));

        go(host, "https://example.org/a");
        assertEquals("https://example.org/a", loaded(host));
        host.type("urlText", "보안 뉴스");
        ((EditText) host.view("urlText")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
        assertEquals("https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=%EB%B3%B4%EC%95%88%20%EB%89%B4%EC%8A%A4", loaded(host));
        host.click("refreshBtn");
        assertEquals("javascript:window.location.reload(true)", loaded(host));

        go(host, "https://example.org/home");
        host.click("popupMenuBtn");
        host.click("setHomePage");
        host.answer("예");
        assertEquals("시작 페이지가 변경 되었습니다.", host.toast());
        go(host, "https://example.org/b");
        host.click("homeBtn");
        assertEquals("https://example.org/home", loaded(host));
    }

    @Test
    public void blocksListedHostsAndHidesImageAds() throws Exception {
        Host host = open("01077720002");
        WebView web = host.view("webView");
        host.waitUntil("the block list", 5000, () -> AdBlockFilter.isBlocked("https://ads.example/banner"));

        assertTrue(body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://stats.g.doubleclick.net/x.js")))
                .startsWith("text/html <div"));
        assertTrue(body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("http://search.pstatic.net/naverpa-phinf/ad.jpg")))
                .contains("display:none"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://example.org/page")));
        assertEquals("text/html ", body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("market://details?id=x"))));
    }

    @Test
    public void bookmarksThePageListsItAndOpensItFromTheList() throws Exception {
        Host host = open("01077720003");
        go(host, "https://example.org/news/today");
        host.click("popupMenuBtn");
        assertEquals("즐겨찾기 추가하기", host.<android.widget.TextView>view("bookMarkText").getText().toString());
        host.click("addBookMark");
        List<Bookmark> saved = BookmarkDatabase.getInstance(host.app).getBookmarks();
        assertEquals(1, saved.size());
        assertEquals("https://example.org/favicon.ico", saved.get(0).getFaviconUrl());
        assertEquals("https://example.org/news/today", saved.get(0).getUrl());

        go(host, "https://example.org/other");
        host.click("popupMenuBtn");
        host.click("showBookMarkList");
        host.answer("https://example.org/news/today");
        assertEquals("https://example.org/news/today", loaded(host));

        host.click("popupMenuBtn");
        assertEquals("즐겨찾기 제거하기", host.<android.widget.TextView>view("bookMarkText").getText().toString());
        host.click("addBookMark");
        assertEquals(0, BookmarkDatabase.getInstance(host.app).getBookmarks().size());
        host.click("popupMenuBtn");
        host.click("showBookMarkList");
        assertTrue(host.showing("즐겨찾기가 없습니다. 즐겨 찾기를 추가해 보세요!"));
    }

    @Test
    public void pinsOneShortcutThatOpensTheBrowserScreen() throws Exception {
        Host host = open("01077720004");
        host.click("popupMenuBtn");
        host.click("addToShortCut");
        List<ShortcutInfo> pinned = host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        host.click("popupMenuBtn");
        host.click("addToShortCut");
        assertEquals("바로가기가 이미 생성되어 있습니다.", host.toast());

        host.launch(pinned.get(0).getIntent());
        Activity_AdView browser = host.top(Activity_AdView.class);
        WebView web = host.view("webView");
        assertEquals("https://naver.com", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        go(host, "https://example.org/pinned");
        host.click("popupMenuBtn");
        host.click("addBookMark");
        go(host, "보안");
        assertEquals("https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=%EB%B3%B4%EC%95%88", shadowOf(web).getLastLoadedUrl());
        host.click("popupMenuBtn");
        host.click("showBookMarkList");
        host.answer("https://example.org/pinned");
        assertEquals(browser, host.top());
        assertEquals("https://example.org/pinned", shadowOf(web).getLastLoadedUrl());

        // A file asked for here is answered here, though the page 10 browser is open too.
        List<Uri[]> answers = new ArrayList<>();
        host.outsideAnswer = new Intent().setData(Uri.parse("content://media/external/images/8"));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        host.settle();
        assertEquals(1, answers.size());
        assertEquals(Uri.parse("content://media/external/images/8"), answers.get(0)[0]);
    }

    @Test
    public void downloadsAfterConfirmingAndAnswersTheFileChooser() throws Exception {
        Host host = open("01077720005");
        WebView web = host.view("webView");
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.org/files/report.pdf", "Mozilla/5.0",
                "attachment; filename=report.pdf", "application/pdf", 1024);
        host.answer("예");
        DownloadManager downloads = host.app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor download = downloads.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals("https://example.org/files/report.pdf", download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        assertEquals("report.pdf", download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));

        // The page asks for a file; the user picks one in the chooser, and the page gets it.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        host.outsideAnswer = new Intent().setData(Uri.parse("content://media/external/images/7"));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        host.settle();
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());
        assertEquals(1, answers.size());
        assertEquals(Uri.parse("content://media/external/images/7"), answers.get(0)[0]);
    }
}
