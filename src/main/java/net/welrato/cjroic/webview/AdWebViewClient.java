/*
 * Screens every resource request a WebView makes and substitutes a canned response for ads.
 * shouldInterceptRequest passes each http or https URL through classifyAdUrl. That method checks a
 * fixed marker string first and then the shared list in AdBlockFilter. Its result picks a hiding
 * script, a stub page or the normal load.
 */
package net.welrato.cjroic.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import net.welrato.cjroic.adblock2.AdBlockFilter;

public class AdWebViewClient extends WebViewClient {

    private String[] _tagList = { "0", "1","2","3","4","5","6","7","8","9" };
    private List<String> addressList = new ArrayList<>();
    private boolean checkPageStart = false;

    public AdWebViewClient() { }

    // 2: Naver image ad, 1: entry of the block list, 0: not an ad
    private int classifyAdUrl(String _string) {
        // The marker test runs first, so a URL holding it gets 2 even when a block-list entry
        // matches too.
        if (_string.contains("naverpa-phinf")) return 2;
        return (AdBlockFilter.isBlocked(_string)) ? 1 : 0;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // WebView calls this off the UI thread while the list may still be loading, which is why
        // AdBlockFilter.isBlocked locks its list.
        String urlString = request.getUrl().toString();
        if (urlString.startsWith("http://")) {
            // A 2 answers with a script that hides every img whose src contains the marker and
            // sets its alt text; a 1 answers with a small HTML stub. classifyAdUrl can run twice
            // here, each time scanning the whole list.
            if (classifyAdUrl(urlString) == 2) return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(("var ccc = document.getElementsByTagName(\"img\"); for(var i=0; i<ccc.length; i++){ var tagging = ccc[i].getAttribute(\"src\"); if(!(tagging.indexOf('naverpa-phinf') == -1)){ ccc[i].setAttribute(\"alt\",\"광고가 제거됨\"); ccc[i].setAttribute(\"style\",\"display:none\");}}").getBytes()));
            else if (classifyAdUrl(urlString) == 1) return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(("<div style=\"width: 100%; height: 100%; text-align: center\"><img alt=\"광고가 제거 되었습니다.\"/></div>").getBytes()));
            // Category 0 falls through to the default, which returns null so the WebView loads the
            // resource itself.
            return super.shouldInterceptRequest(view, request);
        }
        else if (urlString.startsWith("https://")) {
            if (classifyAdUrl(urlString) == 2) return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(("var ccc = document.getElementsByTagName(\"img\"); for(var i=0; i<ccc.length; i++){ var tagging = ccc[i].getAttribute(\"src\"); if(!(tagging.indexOf('naverpa-phinf') == -1)){ ccc[i].setAttribute(\"alt\",\"광고가 제거됨\"); ccc[i].setAttribute(\"style\",\"display:none\");}}").getBytes()));
            else if (classifyAdUrl(urlString) == 1) return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(("<div style=\"width: 100%; height: 100%; text-align: center\"><img alt=\"광고가 제거 되었습니다.\"/></div>").getBytes()));
            return super.shouldInterceptRequest(view, request);
        }
        // Any other scheme gets an empty page.
        else return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(("").getBytes()));
    }
}
