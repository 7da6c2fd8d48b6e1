/*
 * Runs an in-app web browser screen inside a fragment, with an address bar, back, forward, home
 * and refresh buttons, and a popup menu for bookmarks, the start page and a home-screen shortcut.
 * onCreateView inflates the layout and calls bindViews, which wires the views and then calls
 * setupWebView to configure the WebView and load the saved start page. Page loads feed back
 * through the WebView client, which updates the navigation icons and the address bar. Downloads
 * are confirmed in a dialog and then queued with the system DownloadManager. File-chooser and
 * bookmark-list results come back through onActivityResult. The WebView and the upload callback
 * are static, so they are shared by all instances and by the static goBack/goForward, and they are
 * valid only between bindViews and onDestroyView.
 */
package net.welrato.cjroic.adblock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;
import net.welrato.cjroic.adblock.model.Bookmark;
import net.welrato.cjroic.adblock.helper.BookmarkDatabase;
import net.welrato.cjroic.adblock.helper.HomeShortcutHelper;
import net.welrato.cjroic.adblock2.AdBlockFilter;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.fragment.ad_block_webview.activity.Activity_BookMark;
import net.welrato.cjroic.fragments.BaseFragment;
import net.welrato.cjroic.fragments.FragmentType;
import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.webview.AdWebViewClient;
import net.welrato.cjroic.webview.CustomWebChromeClient;
import app.log.Logger;
import app.typography.TypefaceUtil;
import app.util.PrefsUtils;

public class AdBlockViewFragment extends BaseFragment {
    private static String digTAG  = "AdBlockViewPopUp";
    /**
     * Static so the static goBack/goForward can reach it; assigned in bindViews and destroyed and
     * set to null in onDestroyView, so any use outside that window hits a null reference.
     */
    private static WebView webView;
    private EditText urlText;
    private ImageView moveToForward, moveToBack, moveToPage, homeBtn, refreshBtn, popupMenuBtn;
    /**
     * True from bindViews until onDestroyView; public and static so code outside this fragment can
     * check whether the browser view is alive.
     */
    public static boolean webViewWorking;
    private InputMethodManager imm;
    /**
     * Whether the current page URL is among the saved bookmarks; computed when the popup opens and
     * flipped by toggleBookmark, which uses it to choose between delete and insert.
     */
    private boolean bookMarkFlag;
    /**
     * Set when the popup menu is created and cleared when it is destroyed; every menu action
     * closes the menu through it.
     */
    private Dialog popUpDialog     = null;
    private HomeShortcutHelper shortCutUtil;
    private BookmarkDatabase dbHelper;
    /**
     * Bookmark snapshot loaded each time the popup opens and set to null after a toggle or on
     * dismiss, so it only holds data while the popup is showing.
     */
    private ArrayList<Bookmark> bookMarkArray = new ArrayList<>();
    /**
     * Handed the chosen file in onActivityResult and then set to null, so it is used once per
     * chooser; it is also cleared in onDestroyView.
     */
    public static ValueCallback<Uri[]> mFilePathCallback; // 웹뷰 데이터 콜백 변수 선언 및 생성
    /**
     * Used by getFileUri when the result intent carries no data, which is how a camera capture is
     * told apart from a picked file.
     */
    public static String mCameraPhotoPath;
    /**
     * Given null and cleared in the fallback branch of onActivityResult, together with
     * mFilePathCallback.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * The address-bar text is read once before the switch. Cases that reach the end clear focus
     * and hide the keyboard; the early returns (empty address, no back or forward history) leave
     * both as they are.
     */
    private void onButtonClick(View v) {
        String url = urlText.getText().toString();
        switch (v.getId()) {
            // 홈페이지 이동
            case R.id.homeBtn:
                String startPageData = PrefsUtils.getString2(getContext(), "START_PAGE_TAG");
                // If no start page is saved, the built-in default is loaded without storing it;
                // setupWebView is the place that persists that default.
                if (startPageData.equals("")) {
                    startPageData = "https://naver.com";
                }
                webView.loadUrl(startPageData);
            break;
            // 새로 고침
            case R.id.refreshBtn:
                // The reload runs as script inside the page, so the page reloads its own current
                // location.
                webView.loadUrl("javascript:window.location.reload(true)");
            break;
            case R.id.moveToPage:
                if(urlText.getText().toString().equals("")){
                    return;
                }
                if (!urlText.getText().toString().contains("http://") && !urlText.getText().toString().contains("https://")) {
                    url = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=" + Uri.encode(url);
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url);
                }
            break;
            case R.id.moveToForward:
                // Forward only runs when history exists; otherwise the method returns without
                // touching the keyboard.
                if(webView.canGoForward()) {
                    goForward();
                }else{
                    return;
                }
            break;
            case R.id.popupMenuBtn:
                // A new listener is built on every menu tap, so the bookmark state is worked out
                // again each time the popup opens.
                DialogUtils.DialogListener listener = new DialogUtils.DialogListener() {
                    private void showHomePageDialog(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("홈페이지 설정").setMessage("현재 페이지를 홈페이지로 설정 하시겠습니까?");
                        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the current URL under the key that the home button and
                                // setupWebView read.
                                PrefsUtils.putValue(getContext(), "START_PAGE_TAG", webView.getUrl());
                                CustomToast.showLayoutToast(getContext(), Gravity.BOTTOM, "시작 페이지가 변경 되었습니다.");
                                // Confirming also closes the popup menu underneath the
                                // confirmation dialog.
                                popUpDialog.cancel();
                            }
                        }).setNegativeButton("아니오", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                    private void toggleBookmark(View view) {
                        // The flag and the database are kept in step, with bookmarks keyed by
                        // title and URL. The snapshot is dropped because it no longer matches the
                        // database.
                        if(bookMarkFlag){
                            bookMarkFlag = false;
                            dbHelper.deleteBookmark(webView.getTitle(),webView.getUrl());
                        }else{
                            bookMarkFlag = true;
                            dbHelper.insertBookmark(webView.getTitle(), webView.getUrl());
                        }
                        bookMarkArray = null;
                        popUpDialog.cancel();
                    }

                    private void openBookmarkList(View view) {
                        Intent intent = new Intent(getContext(), Activity_BookMark.class);
                        // This request code is matched in onActivityResult, which loads the URL
                        // that the bookmark list returns.
                        startActivityForResult(intent, 33124);
                        popUpDialog.cancel();
                    }
                    private void addShortcut(View view) {
                        shortCutUtil.addShortcut();
                        popUpDialog.cancel();
                    }
                    @Override
                    public void onViewDestroyed(Dialog dialog, String dialogTag) {
                        popUpDialog = null;
                        bookMarkArray = null;
                    }

                    @Override
                    public void onViewCreated(Dialog dialog, String dialogTag) {
                        popUpDialog = dialog;
                        // Bookmarks are reloaded on every open, so inserts and deletes made
                        // through earlier toggles show up.
                        bookMarkArray = dbHelper.getBookmarks();
                        LinearLayout addBookMark = (LinearLayout) popUpDialog.findViewById(R.id.addBookMark);
                        LinearLayout showBookMarkList = (LinearLayout) popUpDialog.findViewById(R.id.showBookMarkList);
                        LinearLayout addToShortCut = (LinearLayout) popUpDialog.findViewById(R.id.addToShortCut);
                        LinearLayout setHomePageDialog = (LinearLayout) popUpDialog.findViewById(R.id.setHomePage);
                        // Below API level 26 the shortcut row and its divider line are hidden, so
                        // that option is offered only on API 26 and above.
                        if(26 > Build.VERSION.SDK_INT){
                            addToShortCut.setVisibility(View.GONE);
                            ImageView lastLine = (ImageView) popUpDialog.findViewById(R.id.lastLine);
                            lastLine.setVisibility(View.GONE);
                        }
                        TextView bookMarkText = (TextView) popUpDialog.findViewById(R.id.bookMarkText);
                        ImageView bookMarkImage = (ImageView) popUpDialog.findViewById(R.id.addBookMarkStar);
                        TextView homeText = (TextView) popUpDialog.findViewById(R.id.homeText);
                        TextView bookMarkListText = (TextView) popUpDialog.findViewById(R.id.bookMarkListText);
                        TextView homeShortCutText = (TextView) popUpDialog.findViewById(R.id.homeShortCutText);

                        TypefaceUtil.applyFont(bookMarkText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(homeText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(bookMarkListText, TypefaceUtil.FontType.CONTENTS, 14);
                        TypefaceUtil.applyFont(homeShortCutText, TypefaceUtil.FontType.CONTENTS, 14);
                        // Each bookmark that does not match sets the unmarked state; the first
                        // match sets the marked state and stops the loop. The result is marked
                        // only if some URL is equal: with bookmarks [a, b] on page b, a sets
                        // unmarked, then b sets marked and breaks.
                        if (bookMarkArray.size() != 0) {
                            for (Bookmark bookmark : bookMarkArray) {
                                if (webView.getUrl().equals(bookmark.getUrl())) {
                                    Logger.logError("경우 1");
                                    bookMarkFlag = true;
                                    bookMarkImage.setImageResource(R.drawable.img_book_marked);
                                    bookMarkText.setText("즐겨찾기 제거하기");
                                    break;
                                } else {
                                    Logger.logError("경우 2");
                                    bookMarkFlag = false;
                                    bookMarkImage.setImageResource(R.drawable.img_un_book_marked);
                                    bookMarkText.setText("즐겨찾기 추가하기");
                                }
                            }
                        } else {
                            Logger.logError("경우 3");
                            bookMarkFlag = false;
                            bookMarkImage.setImageResource(R.drawable.img_un_book_marked);
                            bookMarkText.setText("즐겨찾기 추가하기");
                        }
                        setHomePageDialog.setOnClickListener(view -> showHomePageDialog(view));
                        addBookMark.setOnClickListener(view -> toggleBookmark(view));
                        showBookMarkList.setOnClickListener(view -> openBookmarkList(view));
                        addToShortCut.setOnClickListener(view -> addShortcut(view));
                    }
                };
                DialogUtils.showDialog(getContext(), R.layout.dialog_ad_view_pop_up, digTAG, listener);
            break;
            case R.id.moveToBack:
                if(webView.canGoBack()) {
                    goBack();
                }else{
                    return;
                }
            break;
            default:
            break;
        }
        urlText.clearFocus();
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
    }
    /**
     * The request carries the cookies for that URL and the WebView's user agent, so the server
     * sees the same session as the page. The file name guessed from the URL and
     * Content-Disposition is used both as the title and as the file name in the public Downloads
     * folder.
     */
    private void startDownload(String url, String mimeType, String userAgent, String contentDisposition, DialogInterface dialog, int which) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setDescription("다운로드 파일...")
                .setTitle(URLUtil.guessFileName(url, contentDisposition, "UTF-8"))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, "UTF-8"));
        DownloadManager downloadManager = (DownloadManager) getParentActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
    /**
     * Every download the WebView reports goes through this yes/no dialog; only "yes" queues the
     * request.
     */
    private void showDownloadConfirm(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("예", (dialog, which) -> startDownload(url, mimetype, userAgent, contentDisposition, dialog, which))
                .setNegativeButton("아니요", null)
                .setTitle("다운로드 안내")
                .setMessage("파일을 다운로드 하시겠습니까?" + "\n" + "출처가 불분명한 파일은 악성 코드가 숨겨져 있을 수 있습니다.");
        builder.create().show();
    }
    /**
     * The activity is cast to MainActivity, so any other activity type throws ClassCastException;
     * the fragment is registered under the FRAGMENT_AD_VIEW ordinal.
     */
    public static AdBlockViewFragment newInstance(Activity activity, Bundle bundle) {
        AdBlockViewFragment fragment  = new AdBlockViewFragment();
        fragment.attach((MainActivity) activity, FragmentType.FRAGMENT_AD_VIEW.ordinal());
        fragment.setArguments(bundle);

        return fragment;
    }


    //WebView 설정
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView () {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Hardware layer rendering is set for the WebView itself, separately from its settings.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //확대 축소 설정
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //캐쉬 사용 금지
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A wide viewport together with overview mode makes the page lay out at its declared width
        // and then zoom out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);

        //글자 크기 100% 고정
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // When a page finishes, the back and forward icons switch to their locked images if there
        // is no history, and the bar shows the final URL, so after redirects it shows the page
        // that was actually loaded.
        webView.setWebViewClient(new AdWebViewClient()  {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!webView.canGoBack()) {
                    moveToBack.setImageResource(R.drawable.img_lock_go_back);
                } else {
                    moveToBack.setImageResource(R.drawable.img_move_to_back);
                }
                if (!webView.canGoForward()) {
                    moveToForward.setImageResource(R.drawable.img_lock_go_forward);
                } else {
                    moveToForward.setImageResource(R.drawable.img_move_to_forward);
                }
                urlText.setText(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

        });
        // Instead of opening download links, the WebView hands them to the confirmation dialog.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            showDownloadConfirm(url, userAgent, contentDisposition, mimetype, contentLength);
        });

        webView.setWebChromeClient(new CustomWebChromeClient(getActivity()));

        //시작 페이지 구성
        String startPageData = PrefsUtils.getString2(getActivity(), "START_PAGE_TAG");
        // If no start page is saved, the default is written to preferences here, so the home
        // button finds it later.
        if (startPageData.equals("")) {
            PrefsUtils.putValue(getParentActivity(), "START_PAGE_TAG", "https://naver.com");
            startPageData = "https://naver.com";
        }
        // This first load triggers the client callbacks, so the icon and text views must already
        // be bound.
        webView.loadUrl(startPageData);
    }

    //이전 페이지
    public static void goBack() {
        // Works on the shared static WebView, so it is valid only while a view exists.
        webView.goBack();
    }
    //다음 페이지
    public static void goForward() {
        webView.goForward();
    }

    /**
     * Returns the URI for the file-chooser callback, or null when there is neither result data nor
     * a camera path.
     */
    private Uri getFileUri(Intent intent) {
        Uri results = null;
        String fileDataString;
        // With no intent, or an empty data string, the result is treated as a camera capture and
        // mCameraPhotoPath is used if it is set.
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            // 결과 URI 가 없으면 사진촬영 결과로 판단
            if (mCameraPhotoPath != null) {
                fileDataString = mCameraPhotoPath;
            } else {
                return results;
            }
        } else {
            // 결과 URI가 있으면 파일 선택 결과로 판단
            fileDataString = intent.getDataString();
        }

        // 파일 결과 URI를 생성합니다.
        results = Uri.parse(fileDataString);

        return results;
    }

    private void bindViews() {
        // 웹뷰와 변수를 연결한다.
        webViewWorking = true;
        // Every view is bound before setupWebView runs, because the client callbacks and the first
        // page load use moveToBack, moveToForward and urlText.
        webView = (WebView) getLayoutView().findViewById(R.id.webView);
        urlText = (EditText) getLayoutView().findViewById(R.id.urlText);
        moveToPage = (ImageView) getLayoutView().findViewById(R.id.moveToPage);
        homeBtn = (ImageView) getLayoutView().findViewById(R.id.homeBtn);
        refreshBtn = (ImageView) getLayoutView().findViewById(R.id.refreshBtn);
        moveToForward = (ImageView) getLayoutView().findViewById(R.id.moveToForward);
        popupMenuBtn = (ImageView) getLayoutView().findViewById(R.id.popupMenuBtn);
        moveToBack = (ImageView) getLayoutView().findViewById(R.id.moveToBack);
        shortCutUtil = HomeShortcutHelper.getInstance(getContext());
        dbHelper = BookmarkDatabase.getInstance(getContext());
        // 클래스 연결
        AdBlockFilter.getInstance(getContext());
        setupWebView();
        // The keyboard manager is used by both the click handler and the editor-action handler to
        // hide the soft keyboard.
        imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows a search action key on the keyboard, which onEditorAction handles.
        urlText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        urlText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        View.OnClickListener onClickListener = v -> onButtonClick(v);
        homeBtn.setOnClickListener(onClickListener);
        refreshBtn.setOnClickListener(onClickListener);
        moveToPage.setOnClickListener(onClickListener);
        moveToForward.setOnClickListener(onClickListener);
        popupMenuBtn.setOnClickListener(onClickListener);
        moveToBack.setOnClickListener(onClickListener);
    }

    /**
     * Only the search action loads a page, using the same scheme check as the go button. Empty
     * text is not rejected here and is sent as an empty search. Returning true consumes every
     * action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url = urlText.getText().toString();
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:     // 검색 엔터키 동작
                if (!url.contains("http://") && !url.contains("https://")) {
                    url = "https://m.search.naver.com/search.naver?sm=mtp_hty.top&where=m&query=" + Uri.encode(url);
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url);
                }
            break;
            default:
            break;
        }
        urlText.clearFocus();
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
        return true;
    }

    @Override
    protected View getLayoutView () {
        return super.getLayoutView();
    }
    @Override
    public void onReady () {
        super.onReady();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Logger.logError("requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // A successful file pick with a waiting callback is passed on as a one-element array. The
        // callback is then cleared so that the next chooser can set its own.
        if (requestCode == Constants.FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = {getFileUri(data)};

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }else if(requestCode == 33124 && data != null){
                webView.loadUrl(data.getStringExtra("url"));
        } else {
            Logger.logError("파일 업로드 테스트2222");
            if (null != mFilePathCallback) {
                mFilePathCallback.onReceiveValue(null);
            }
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(null);
            }
            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        // Any earlier layout is removed before inflating again, so repeated view creation starts
        // from a fresh tree. Fonts are applied after binding to every child view.
        removeLayoutView();
        inflateLayout(inflater , container , R.layout.activity_ad_view);
        bindViews();
        //All 폰트
        TypefaceUtil.applyToChildren((ViewGroup) getLayoutView(), TypefaceUtil.FontType.CONTENTS, 14, View.class);
        return getLayoutView();
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // Resets the shared static state. The WebView's cache, form data and history are cleared
        // before it is destroyed and the static reference is set to null.
        webViewWorking = false;
        mFilePathCallback = null;
        mCameraPhotoPath = null;
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();
        webView = null;
    }
}
