/*
 * Draws a two-character string as two large white glyphs, one centered at a quarter of the view's
 * width and the other at three quarters, on a baseline 10 px above the bottom. setText splits the
 * string into its first and second characters and requests a redraw, and onDraw skips any empty
 * half. Callers must pass at least two characters, which MemoryCleanView ensures by zero-padding.
 */
package net.welrato.cjroic.fragment.memory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.typography.TypefaceUtil;
import app.util.TextMeasureUtils;

import net.welrato.cjroic.util.DisplayUtils;

public class NumberView extends View {

    Paint paint;

    String leftDigit, rightDigit;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(DisplayUtils.dpToPx(context, 140));

        Typeface tf=TypefaceUtil.getFont(TypefaceUtil.FontType.NUMBER);
        paint.setTypeface(tf);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(canvas == null)
            return;

        if(TextMeasureUtils.isNotEmpty(leftDigit)) {
            // For a 400 px wide view, the left digit is centered at x = 100 and the right digit at
            // x = 300.
            canvas.drawText(leftDigit, getWidth()/2-getWidth()/4, getHeight() - 10, paint);
        }

        if(TextMeasureUtils.isNotEmpty(rightDigit)) {
            canvas.drawText(rightDigit, getWidth() / 2 + getWidth()/4, getHeight() - 10, paint);
        }
    }

    public void setText(String strNumber) {
        // Characters after the second are ignored. A shorter string makes substring throw.
        leftDigit = strNumber.substring(0, 1);
        rightDigit = strNumber.substring(1, 2);
        invalidate();
    }
}
