/*
 * An in-app browser screen built on one WebView, with a URL bar, back, forward, refresh and home
 * buttons, and a popup menu for bookmarks and the start page. onCreate inflates the layout,
 * initViews looks up the views and wires their listeners, and initWebView configures the WebView
 * and loads the saved start page. The WebView and the file-chooser callback are static, so the
 * static helpers can reach them. Bookmark picks and file-chooser results return through
 * onActivityResult, and downloads pass through a confirm dialog before reaching the system
 * DownloadManager.
 */
package net.welrato.cjroic.fragment.ad_block_webview.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PrefsUtils;
import app.log.Logger;
import app.typography.TypefaceUtil;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.adblock.AdBlockViewFragment;
import net.welrato.cjroic.adblock.helper.BookmarkDatabase;
import net.welrato.cjroic.adblock2.AdBlockFilter;
import net.welrato.cjroic.adblock.model.Bookmark;
import net.welrato.cjroic.webview.AdWebViewClient;
import net.welrato.cjroic.webview.CustomWebChromeClient;
import net.welrato.cjroic.include.Constants;

public class Activity_AdView extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set true in initViews and false in onDestroy; onKeyDown reads it before delegating Back to
     * AdBlockViewFragment.
     */
    public static boolean webViewWorking = false;

    private static String digTAG = "AdBlockViewPopUp";
    /**
     * Static so that canWebGoBack, webGoBack and webGoForward work without an instance. It holds
     * the WebView from the most recent initViews call.
     */
    private static WebView webView = null;
    private EditText urlText = null;
    private ImageView moveToPage = null;
    private ImageView homeBtn = null;
    private ImageView refreshBtn = null;
    private ImageView moveToForward = null;
    private ImageView moveToBack = null;
    private InputMethodManager imm;
    private BookmarkDatabase dbHelper;
    private ArrayList<Bookmark> bookMarkArray = new ArrayList<Bookmark>();
    private Dialog popUpDialog = null;
    private ImageView popupMenuBtn = null;
    private boolean bookMarkFlag = false;

    /**
     * Pending reply to the WebView file chooser. This class never sets it; onActivityResult hands
     * it the chosen Uri, or null on any other result, and then clears it so each request is
     * answered once.
     */
    public static ValueCallback<Uri[]> mFilePathCallback = null;
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * Camera capture path that parseResultUri falls back to when the chooser returns no data
     * string.
     */
    public static String mCameraPhotoPath = null;

    // 현재 웹화면이 뒤로 갈수 있는 상태 인지 여부 확인 [ true : can go back, false : can't go back ]
    public static boolean canWebGoBack() {
        // Reads the static WebView, so initViews must have run before any of these helpers is
        // called.
        return webView.canGoBack();
    }

    public static void webGoBack() {
        webView.goBack();
    }

    public static void webGoForward() {
        webView.goForward();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static state so that a later screen does not see a stale working flag
        // or a finished file request.
        webViewWorking = false;
        mFilePathCallback = null;
        mCameraPhotoPath = null;
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout.
     * initWebView runs only after all the buttons are found, because its page-finished callback
     * updates moveToBack and moveToForward.
     */
    void initViews() {
        webViewWorking = true;
        webView = (WebView) findViewById(R.id.webView);
        urlText = (EditText) findViewById(R.id.urlText);
        moveToPage = (ImageView) findViewById(R.id.moveToPage);
        homeBtn = (ImageView) findViewById(R.id.homeBtn);
        refreshBtn = (ImageView) findViewById(R.id.refreshBtn);
        moveToForward = (ImageView) findViewById(R.id.moveToForward);
        popupMenuBtn = (ImageView) findViewById(R.id.popupMenuBtn);
        moveToBack = (ImageView) findViewById(R.id.moveToBack);
        dbHelper = BookmarkDatabase.getInstance(this);
        initWebView();
        // The returned filter instance is not kept here.
        AdBlockFilter.getInstance(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        urlText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                String url = urlText.getText().toString();

                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    if (url.contains("http://") || url.contains("https://")) {
                        webView.loadUrl(url);
                    } else {
                        url = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=" + Uri.encode(url);
                        webView.loadUrl(url);
                    }
                }

                // Focus is dropped and the keyboard hidden for every editor action, not only
                // search. Returning true marks the action as consumed.
                urlText.clearFocus();
                imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
                return true;
            }
        });

        homeBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        moveToPage.setOnClickListener(this);
        moveToForward.setOnClickListener(this);
        popupMenuBtn.setOnClickListener(this);
        moveToBack.setOnClickListener(this);
    }

    /**
     * Chooses the Uri to return: the intent's data string when it is present, otherwise the camera
     * path, or null when neither exists. For example, a null intent with mCameraPhotoPath set
     * returns that path parsed as a Uri.
     */
    private Uri parseResultUri(Intent data) {
        String path;

        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            if (mCameraPhotoPath == null) {
                return null;
            }

            path = mCameraPhotoPath;
        } else {
            path = data.getDataString();
        }

        return Uri.parse(path);
    }

    /**
     * Sends the page's cookies and the WebView user agent with the request, so the server sees the
     * same session as the page. The file is saved to the public Downloads folder under a name
     * guessed from the URL and the Content-Disposition header. The dialog and id arguments are not
     * used.
     */
    private void startDownload(String url, String contentType, String userAgent, String contentDisposition, DialogInterface dialog, int id) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(contentType);
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("다운로드 파일...");
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, "UTF-8"));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, "UTF-8"));
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 파일 선택 결과 전달
        if (requestCode == Constants.FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // The array always has exactly one element, and that element is null when
            // parseResultUri finds no path.
            Uri[] result = {parseResultUri(data)};
            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        } else if (requestCode == 33124) {
            if (data != null) {
                webView.loadUrl(data.getStringExtra("url"));
            }
        } else {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Read before the switch, but only the moveToPage case uses it.
        String url = urlText.getText().toString();

        switch (view.getId()) {
            case R.id.moveToPage:
                // An empty field returns early, which also skips the focus clearing and keyboard
                // hiding at the end of onClick.
                if (urlText.getText().toString().equals("")) {
                    return;
                }

                if (!urlText.getText().toString().contains("http://") && !urlText.getText().toString().contains("https://")) {
                    url = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=" + Uri.encode(url);
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url);
                }

                break;

            case R.id.refreshBtn:
                // Reloads through a javascript: URL, so it depends on setJavaScriptEnabled in
                // initWebView.
                webView.loadUrl("javascript:window.location.reload(true)");
                break;

            case R.id.homeBtn:
            {
                // Uses the saved start page, or the default one when the stored value is empty.
                String startPage = PrefsUtils.getString2(this, "START_PAGE_TAG");

                if (startPage.equals("")) {
                    startPage = "https://naver.com";
                }

                webView.loadUrl(startPage);
            }

            break;

            case R.id.moveToBack:
                // With no history the method returns early, which also skips the keyboard hiding
                // at the end of onClick.
                if (webView.canGoBack()) {
                    webGoBack();
                } else {
                    return;
                }

                break;

            case R.id.moveToForward:
                if (webView.canGoForward()) {
                    webGoForward();
                } else {
                    return;
                }

                break;

            case R.id.popupMenuBtn:
                // Builds the popup menu each time the button is pressed. onViewCreated reloads the
                // bookmarks from the database, hides the shortcut row, and wires the remaining
                // three rows. Each row action ends by cancelling the dialog.
                DialogUtils.showDialog(Activity_AdView.this, R.layout.dialog_ad_view_pop_up, digTAG, new DialogUtils.DialogListener() {
                    @Override
                    public void onViewCreated(Dialog dialog, String tag) {
                        popUpDialog = dialog;
                        bookMarkArray = dbHelper.getBookmarks();

                        LinearLayout addBookMarkLayout, showBookMarkListLayout, addToShortCutLayout, setHomePageLayout;
                        addBookMarkLayout = (LinearLayout) popUpDialog.findViewById(R.id.addBookMark);
                        showBookMarkListLayout = (LinearLayout) popUpDialog.findViewById(R.id.showBookMarkList);
                        addToShortCutLayout = (LinearLayout) popUpDialog.findViewById(R.id.addToShortCut);
                        setHomePageLayout = (LinearLayout) popUpDialog.findViewById(R.id.setHomePage);
                        addToShortCutLayout.setVisibility(View.GONE);

                        ImageView lastLine = (ImageView) popUpDialog.findViewById(R.id.lastLine);
                        lastLine.setVisibility(View.GONE);

                        TextView bookMarkText = (TextView) popUpDialog.findViewById(R.id.bookMarkText);
                        ImageView addBookMarkStar = (ImageView) popUpDialog.findViewById(R.id.addBookMarkStar);
                        TextView homeText = (TextView) popUpDialog.findViewById(R.id.homeText);
                        TextView bookMarkListText = (TextView) popUpDialog.findViewById(R.id.bookMarkListText);
                        TextView homeShortCutText = (TextView) popUpDialog.findViewById(R.id.homeShortCutText);

                        TypefaceUtil.applyFont(bookMarkText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(homeText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(bookMarkListText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(homeShortCutText, TypefaceUtil.FontType.CONTENTS, 14);

                        // Decides the star and label by scanning the saved bookmarks for the
                        // current page URL. The loop breaks on the first match with bookMarkFlag
                        // true, and each miss before it resets the flag to false. For example,
                        // with bookmarks [A, B] while B is shown, A sets "add" and then B sets
                        // "remove" and stops the loop.
                        if (bookMarkArray.size() != 0) {
                            for (Bookmark bookmark : bookMarkArray) {
                                if (webView.getUrl().equals(bookmark.getUrl())) {
                                    Logger.logError("경우 1");

                                    bookMarkFlag = true;
                                    addBookMarkStar.setImageResource(R.drawable.img_book_marked);
                                    bookMarkText.setText("즐겨찾기 제거하기");
                                    break;
                                } else {
                                    Logger.logError("경우 2");

                                    bookMarkFlag = false;
                                    addBookMarkStar.setImageResource(R.drawable.img_un_book_marked);
                                    bookMarkText.setText("즐겨찾기 추가하기");
                                }
                            }
                        } else {
                            Logger.logError("경우 3");

                            bookMarkFlag = false;
                            addBookMarkStar.setImageResource(R.drawable.img_un_book_marked);
                            bookMarkText.setText("즐겨찾기 추가하기");
                        }

                        setHomePageLayout.setOnClickListener(view -> showSetHomePageDialog(view));
                        addBookMarkLayout.setOnClickListener(view -> toggleBookMark(view));
                        showBookMarkListLayout.setOnClickListener(view -> openBookMarkList(view));
                    }

                    @Override
                    public void onViewDestroyed(Dialog dialog, String tag) {
                        // Releases the dialog and the list when the popup goes away.
                        // toggleBookMark also clears the list itself before it cancels the dialog.
                        popUpDialog = null;
                        bookMarkArray = null;
                    }

                    /** 시작 화면 설정 Dialog 표시 */
                    private void showSetHomePageDialog(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AdView.this);
                        builder.setTitle("홈페이지 설정").setMessage("현재 페이지를 홈페이지로 설정 하시겠습니까?");
                        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saves the URL of the page shown now. initWebView and the home
                                // button read this same key.
                                PrefsUtils.putValue(Activity_AdView.this, "START_PAGE_TAG", webView.getUrl());
                                CustomToast.showLayoutToast(Activity_AdView.this, 80, "시작 페이지가 변경 되었습니다.");
                                popUpDialog.cancel();
                            }
                        }).setNegativeButton("아니오", null);
                        builder.create().show();
                    }

                    /** 즐겨찾기 토글 실행 */
                    private void toggleBookMark(View view) {
                        // The flag set when the popup opened decides the action: the current title
                        // and URL are deleted if the page was bookmarked, and inserted otherwise.
                        if (bookMarkFlag) {
                            bookMarkFlag = false;
                            dbHelper.deleteBookmark(webView.getTitle(), webView.getUrl());
                        } else {
                            bookMarkFlag = true;
                            dbHelper.insertBookmark(webView.getTitle(), webView.getUrl());
                        }

                        // The list is dropped so that the next popup rebuilds it from the
                        // database.
                        bookMarkArray = null;
                        popUpDialog.cancel();
                    }

                    /** 즐겨찾기 리스트 오픈 */
                    private void openBookMarkList(View view) {
                        Intent intent = new Intent(Activity_AdView.this, Activity_BookMark.class);
                        // onActivityResult matches this request code and loads the URL of the
                        // bookmark that was picked.
                        startActivityForResult(intent, 33124);
                        popUpDialog.cancel();
                    }
                });

                break;
        }

        urlText.clearFocus();
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
    }

    /**
     * Behaves the same as the anonymous listener in initViews. onCreate installs this method as
     * the editor listener, which replaces that earlier one.
     */
    private boolean handleUrlEditorAction(TextView view, int actionId, KeyEvent event) {
        String url = urlText.getText().toString();

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (url.contains("http://") || url.contains("https://")) {
                webView.loadUrl(url);
            } else {
                url = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=" + Uri.encode(url);
                webView.loadUrl(url);
            }
        }

        urlText.clearFocus();
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
        return true;
    }

    /**
     * contentLength is accepted but not shown to the user. The download starts only when the
     * positive button is chosen.
     */
    private void showDownloadConfirmDialog(String url, String contentType, String userAgent, String contentDisposition, long contentLength) {
        AlertDialog.Builder build = new AlertDialog.Builder(Activity_AdView.this);
        build.setPositiveButton("예", (dialog, id) -> startDownload(url, contentType, userAgent, contentDisposition, dialog, id))
                .setNegativeButton("아니요", null)
                .setTitle("다운로드 안내")
                .setMessage("파일을 다운로드 하시겠습니까?\n출처가 불분명한 파일은 악성 코드가 숨겨져 있을 수 있습니다.");
        AlertDialog alertDialog = build.create();
        alertDialog.show();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // JavaScript must stay enabled, because the refresh button reloads the page through a
        // javascript: URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(2);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCachePath(this.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        // After each page finishes loading, the back and forward icons switch between their active
        // and locked images based on the current history, and the URL bar shows the address that
        // loaded.
        webView.setWebViewClient(new AdWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.canGoBack()) {
                    moveToBack.setImageResource(R.drawable.img_move_to_back);
                } else {
                    moveToBack.setImageResource(R.drawable.img_lock_go_back);
                }

                if (webView.canGoForward()) {
                    moveToForward.setImageResource(R.drawable.img_move_to_forward);
                } else {
                    moveToForward.setImageResource(R.drawable.img_lock_go_forward);
                }

                urlText.setText(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        // Every download the page starts goes through the confirm dialog first. The WebView's
        // mimeType is passed in as contentType.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> showDownloadConfirmDialog(url, mimeType, userAgent, contentDisposition, contentLength));
        webView.setWebChromeClient(new CustomWebChromeClient(this));
        // On first run the stored value is empty, so the default page is saved and then loaded.
        // Later runs load whatever showSetHomePageDialog last stored.
        String startPage = PrefsUtils.getString2(this, "START_PAGE_TAG");
        Logger.logError(startPage + "|startPage");

        if (startPage.equals("")) {
            PrefsUtils.putValue(this, "START_PAGE_TAG", "https://naver.com");
            startPage = "https://naver.com";
        }

        webView.loadUrl(startPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because the view lookups there read this layout.
        setContentView(R.layout.activity_ad_view);
        initViews();

        // These fonts are loaded before any popup can open. The popup later applies the CONTENTS
        // font to its labels.
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.TITLE, "LGSmHaotfTB.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.SUB_TITLE, "LGSmHaotfTSB.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.CONTENTS, "LGSmHaotfTR.otf");
        TypefaceUtil.loadFont(this, TypefaceUtil.FontType.NUMBER, "LGSmHaotfTL.otf");

        // onPageFinished overwrites this text with the loaded URL each time a page finishes
        // loading.
        urlText.setText(webView.getUrl());

        // These repeat the registrations in initViews with the same listener, so each button still
        // has one handler. moveToBack keeps the handler set in initViews.
        homeBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        moveToPage.setOnClickListener(this);
        moveToForward.setOnClickListener(this);
        popupMenuBtn.setOnClickListener(this);
        urlText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        urlText.setOnEditorActionListener((view, actionId, event) -> handleUrlEditorAction(view, actionId, event));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the WebView has history, Back returns to the previous page and the key is consumed.
        // Otherwise the key reaches the checks below and then the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        if (webViewWorking && (keyCode == KeyEvent.KEYCODE_BACK) && this.canWebGoBack()) {
            AdBlockViewFragment.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
