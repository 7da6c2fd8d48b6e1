/*
 * Provides null-safe checks for empty strings plus pixel measurements of text drawn with a Paint.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextMeasureUtils {

	@Deprecated
	public static boolean hasText(String txt) {
		// Gives the same result as isNotEmpty.
		return txt != null && !txt.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static int getTextHeight(Paint paint, String text) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Returns the height of the tight box around the drawn glyphs, so it depends on the
		// letters, for example "a" is shorter than "Ag"; text must not be null.
		return bounds.bottom - bounds.top;
	}

	public static int getTextWidth(Paint paint, String text) {
		// The advance width is rounded up, so 10.2 px becomes 11.
		return (int) (Math.ceil(paint.measureText(text)));
	}

}
