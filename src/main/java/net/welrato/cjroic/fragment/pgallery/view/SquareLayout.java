/*
 * A RelativeLayout whose height is always measured with its width spec, so each instance lays out
 * square whatever height its parent offers.
 */
package net.welrato.cjroic.fragment.pgallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 높이에도 너비 측정값을 사용해 정사각형으로 만든다.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
