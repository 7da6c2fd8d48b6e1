/*
 * Shows one kind of content chosen by the "type" intent extra. Airplane mode is checked first and
 * connectivity second, and either failure shows a dialog whose button finishes the activity.
 * Otherwise loadContent either inflates a version panel that asks a store endpoint for the latest
 * version name, or builds a WebView through loadWebPage for terms, policy, licence, help, event or
 * authentication pages. For authentication, the WebViewClient watches each started URL for a
 * result marker, stores AUTH_YN and finishes. Main-frame load errors and SSL errors finish through
 * finishWithError with another result code. The loading indicator is shown before each web load
 * and hidden when the page finishes or fails.
 */
package net.welrato.cjroic.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.json.JsonUtils;
import app.log.Logger;
import app.network.RequestTask;
import app.permission.PermissionGateActivity;
import app.typography.TypefaceUtil;
import app.ui.dialog.MessageDialogs;
import app.util.DeviceUtils;
import app.util.PrefsUtils;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.CustomToast;
import net.welrato.cjroic.custom.LoadingDialogUtils;
import net.welrato.cjroic.market.StoreLauncher;

public class Activity_Board extends PermissionGateActivity {

    /**
     * These values are read from the "type" extra, which defaults to TYPE_VERSION when absent.
     */
    public static final int TYPE_VERSION = 0; //버전정보
    public static final int TYPE_TOS = 1; //이용약관
    public static final int TYPE_POLICY = 2; //개인정보처리방침
    public static final int TYPE_OPENSOURCE = 3; //오픈소스 라이선스
    public static final int TYPE_HELP = 4; //도움말

    public static final int TYPE_AUTH = 5; //인증 URL
    public static final int TYPE_EVENT = 6; //이벤트 URL

    public static final int TYPE_FIRST = 7; //첫실행시 도움말 URL

    /**
     * TYPE_MODE and INTENT_VALUE are read from the intent only after the network checks pass, and
     * loadContent depends on them.
     */
    private int TYPE_MODE;
    private String INTENT_VALUE;
    /**
     * Set at the start of loadContent and used in help titles, JavaScript alert titles and the
     * authentication failure toast.
     */
    private String mAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        View root = View.inflate(this, R.layout.layout_activity_popup, null);
        setContentView(root);
        init(this, true, false);
        TypefaceUtil.applyToChildren((ViewGroup) root, TypefaceUtil.FontType.CONTENTS, 14, View.class);

        // When airplane mode is on, nothing is loaded and the dialog's only button finishes the
        // activity.
        if (Settings.System.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
            MessageDialogs.createMessageDialog(this, "비행기 모드에서는 이용하실 수 없습니다.\n(비행기 모드시 해제 후 이용가능ek합니다.)\n\n지속적인 문제 발생시\n기술문의(1600-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.").setPositiveButton("확인", (dialogInterface, i) -> onAirplaneDialogConfirmed(dialogInterface, i)).show();
        } else {
            // Both connectivity checks must pass before the intent extras are read and content is
            // loaded.
            if (MyApplication.networkCheck.isConnectedToWifiOrMobile() && MyApplication.networkCheck.isNetworkConnected()) {
                TYPE_MODE = getIntent().getIntExtra("type", TYPE_VERSION);
                INTENT_VALUE = getIntent().getStringExtra("value");
                loadContent();
            } else {
                MessageDialogs.createMessageDialog(this, "인터넷 연결 상태를 확인해 주세요.\n\n지속적인 문제 발생시\n기술문의(1600-0000) (평일: 09~22시, 토요일: 09~17시, 일요일/공휴일 휴무)를 통해 문의해주세요.").setPositiveButton("확인", (dialogInterface, i) -> onNetworkDialogConfirmed(dialogInterface, i)).show();
            }
        }
    }

    private void loadContent() {
        mAppName = getResources().getString(R.string.app_name);
        LinearLayout layout_list = findViewById(R.id.layout_list);
        LinearLayout layout_popuptop = findViewById(R.id.layout_top);
        FrameLayout frameLayout = findViewById(R.id.layout_view);

        ((ImageView) findViewById(R.id.btn_close)).setOnClickListener((View.OnClickListener) v -> onCloseClicked(v));

        switch (TYPE_MODE) {
            case TYPE_AUTH: //인증
                // Session cookies are removed and synced before loading, so the authentication
                // page starts without cookies from an earlier session.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeSessionCookie();
                cookieSyncManager.sync();

                // The authentication URL comes from the stored "AUTH_URL" preference, and the
                // title bar is hidden for this page.
                String authurl = PrefsUtils.getString2(this, "AUTH_URL");
                layout_popuptop.setVisibility(View.GONE);
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, "", authurl);
                break;

            case TYPE_TOS: //이용약관
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, "이용약관", "https://www.service.example/rules/app/service");
                break;

            case TYPE_HELP: //도움말
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, mAppName + " 도움말", "https://www.service.example/app/guide");
                break;

            case TYPE_FIRST: //첫실행시 도움말
                LoadingDialogUtils.showLoading(this, true);
                // The URL comes from the "value" extra, which is null if the caller did not supply
                // it; TYPE_EVENT reads the same extra.
                loadWebPage(layout_list, mAppName + " 도움말", INTENT_VALUE);
                break;

            case TYPE_POLICY: //개인정보
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, "개인정보 처리방침", "https://www.service.example/rules/app/privacyinfo");
                break;

            case TYPE_OPENSOURCE: //오픈소스 라이선스
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, "오픈소스 라이선스 안내", "https://www.apache.org/licenses/LICENSE-2.0.txt");
                break;

            case TYPE_EVENT: //이벤트 URL
                layout_popuptop.setVisibility(View.GONE);
                LoadingDialogUtils.showLoading(this, true);
                loadWebPage(layout_list, "", INTENT_VALUE);
                break;

            // No WebView is built here, so the loading indicator is not shown and no page
            // callbacks run.
            case TYPE_VERSION: //버전정보
                layout_popuptop.setVisibility(View.GONE);

                frameLayout.addView(View.inflate(this, R.layout.frame_app_version, null));

                String currentVerName = DeviceUtils.getAppVersion(Activity_Board.this);

                LinearLayout layout_parent = findViewById(R.id.layout_parent);

                TextView tv_app_name = findViewById(R.id.tv_app_name);
                TextView tv_app_version = findViewById(R.id.tv_ver);
                TextView tv_app_store = findViewById(R.id.tv_store);

                TypefaceUtil.applyToChildren(layout_parent, TypefaceUtil.FontType.CONTENTS, 14, TextView.class);
                TypefaceUtil.applyFont(tv_app_name, TypefaceUtil.FontType.SUB_TITLE, 18);

                tv_app_version.setText("Version " + currentVerName);
                tv_app_store.setText(TypefaceUtil.underlineHtml("스토어로 가기"));
                tv_app_store.setOnClickListener((View.OnClickListener) view -> onStoreClicked(view));

                // The query carries the device model and OS release, and the JSON response is read
                // for its "verNm" field.
                String url = "http://m.onestore.co.kr/mobilepoc/api/getAppVersion.omp?pkgNm=net.welrato.cjroic&deviceModelCd=" + Build.MODEL + "&osVer=" + Build.VERSION.RELEASE;
                RequestTask requestTask1 = new RequestTask("GET", url, "", new RequestTask.ResultListener() {
                    @Override
                    public void onComplete(boolean success, int resultCode, String resultMessage) {
                        if (TextMeasureUtils.isNotEmpty(resultMessage)) {
                            String store_version = JsonUtils.getJsonString(resultMessage, "verNm");

                            // The store version is appended only when it differs from the
                            // installed one. For example, installed 1.2.0 and store 1.3.0 show
                            // "Version 1.2.0 (최신버전 : 1.3.0)", while equal versions leave the text
                            // unchanged.
                            if (TextMeasureUtils.isNotEmpty(store_version) && !store_version.equals(currentVerName)) {
                                tv_app_version.setText("Version " + currentVerName + " (최신버전 : " + store_version + ")");
                            }
                        }
                    }
                });
                requestTask1.execute();

                tv_app_store.setOnClickListener((View.OnClickListener) view -> onVersionClicked(view));
                break;

            default:
                break;
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onStoreClicked(View v) {
        StoreLauncher.open(this);
    }

    private void onVersionClicked(View v) {
        StoreLauncher.open(this);
    }

    private void onAirplaneDialogConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onNetworkDialogConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Sets the title text, then appends a fresh WebView to the given layout, so each call adds
     * another WebView.
     */
    private void loadWebPage(LinearLayout linearLayout, String title, String page) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        WebView baseWeb = new WebView(this);
        linearLayout.addView(baseWeb);

        WebSettings webSettings = baseWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With no cache, each visit fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(true);
        // A wide viewport together with overview mode fits the page to the screen width, starting
        // at 100% scale with zoom controls available.
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setLoadWithOverviewMode(true);
        baseWeb.setInitialScale(100);
        baseWeb.setHorizontalScrollBarEnabled(false);
        baseWeb.loadUrl(page);
        baseWeb.setWebViewClient(new WebViewClient() {
            // Set once an auth result URL has been handled
            boolean handled;

            @Override
            public void onPageFinished(WebView webView, String url) {
                LoadingDialogUtils.showLoading(Activity_Board.this, false);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // After a result URL has been handled, later page starts are ignored, so redirects
                // arriving after finish() cannot store the flag or show the toast a second time.
                if (handled) {
                    return;
                } else {
                    // A URL containing "result=Y" stores AUTH_YN as "Y", shows a success toast and
                    // finishes with result 8001.
                    if (url.contains("result=Y") && !handled) {
                        handled = true;

                        PrefsUtils.putValue(Activity_Board.this, "AUTH_YN", "Y");

                        CustomToast.showLayoutToast(Activity_Board.this, Gravity.CENTER, "인증이 완료되었습니다.");
                        setResult(8001);
                        finish();

                    } else if (url.contains("result=F") && !handled) {
                        // On "result=F", session cookies are cleared again and AUTH_YN is stored
                        // as "N". The same result code 8001 is set as on success, so only the
                        // stored flag differs between the two outcomes.
                        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(Activity_Board.this);
                        CookieManager.getInstance().removeSessionCookie();
                        cookieSyncManager.sync();

                        handled = true;

                        PrefsUtils.putValue(Activity_Board.this, "AUTH_YN", "N");

                        CustomToast.showLayoutToast(Activity_Board.this, Gravity.CENTER, mAppName + " 가입자에 한해 제공됩니다.");
                        setResult(8001);
                        finish();
                    } else {
                        // Any other URL, such as an intermediate page, gets default handling and
                        // the page keeps loading.
                        super.onPageStarted(webView, url, bitmap);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                LoadingDialogUtils.showLoading(Activity_Board.this, false);
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // Only main-frame failures close the screen; a failed image or script only hides
                // the loading indicator.
                if (webResourceRequest.isForMainFrame()) {
                    finishWithError();
                }
            }

            // HTTP error responses only hide the indicator, and the page stays open showing
            // whatever the server returned.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                LoadingDialogUtils.showLoading(Activity_Board.this, false);
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                Logger.logError("onReceivedSslError");
                LoadingDialogUtils.showLoading(Activity_Board.this, false);
                // The default WebViewClient handling cancels the load, after which the activity
                // finishes with the error result.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                finishWithError();
            }
        });

        baseWeb.setWebChromeClient(new WebChromeClient() {

            // The WebView's default alert is replaced with a non-cancelable dialog titled with the
            // app name.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // result.confirm() on OK lets the page's script continue past the alert.
                new androidx.appcompat.app.AlertDialog.Builder(Activity_Board.this)
                        .setTitle(mAppName)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (DialogInterface dialog, int which) -> result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();
                // Returning true tells the WebView that the alert has been handled, so it shows no
                // dialog of its own.
                return true;
            }

        });

    }

    /**
     * Sets result code 8007 and finishes; it is called for main-frame load errors and for any SSL
     * error.
     */
    private void finishWithError() {
        setResult(8007);
        finish();
    }

}
