/*
 * A WebView for use inside a scrolling parent that decides, on each touch event, whether the
 * parent may take over the gesture. onScrollChanged records whether the page sits at its top or
 * bottom. onTouchEvent lets the parent intercept only when the finger pushes past that edge, and
 * otherwise keeps the scroll for the WebView.
 */
package net.welrato.cjroic.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.log.Logger;

public class WebViewInScrollView extends WebView {

    private boolean bScrollBottom;
    private boolean bScrollTop;

    private float Y_Point;
    private float beforeY_Point;

    /**
     * Scaled content height and view height in pixels, refreshed on each touch and read by
     * onScrollChanged.
     */
    private int contentsHeight;
    private int webViewHeight;

    public WebViewInScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Bottom when the visible area reaches the end of the content: content 2000 px, view 800
        // px and scrollY 1200 give 2000 >= 2000.
        if (getScrollY() + webViewHeight >= contentsHeight) {
            Logger.logErrorWithTag("THE END", "reached");
            bScrollBottom = true;
        } else if(getScrollY() < 1){
            Logger.logErrorWithTag("THE 섌ㅖ"  , "top");
            bScrollTop = true;
        } else{
            bScrollBottom = false;
            bScrollTop = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // getContentHeight is not in view pixels, so it is multiplied by the scale before being
        // compared with the measured view height.
        contentsHeight = (int)Math.floor(getContentHeight() * getScale());
        webViewHeight = getMeasuredHeight();

        boolean bScrollDirection = false;

        beforeY_Point = Y_Point;

        Y_Point = ev.getY();

        // A drop in Y since the previous touch event means the finger moved up, which pushes the
        // page toward its bottom.
        if (beforeY_Point - Y_Point > 0) {
            bScrollDirection = true;
        } else {
            bScrollDirection = false;
        }

        // When the content fits within the view, no request is made, and the parent keeps its
        // current intercept setting.
        if (contentsHeight - webViewHeight > 0) {
            // At the bottom moving up, or at the top moving down, the WebView can't scroll
            // further, so the parent is allowed to intercept and scroll. In every other case the
            // parent is asked not to intercept.
            if ((bScrollBottom && bScrollDirection) || (bScrollTop && !bScrollDirection)) {
                requestDisallowInterceptTouchEvent(false);
            } else {
                requestDisallowInterceptTouchEvent(true);
            }
        }

        
        return super.onTouchEvent(ev);
    }

}
