/*
 * Keeps loaded typefaces in a static map keyed by FontType and applies them, with sizes in dip, to
 * a TextView or to the TextViews inside a view tree. It also wraps text in bold or underline HTML.
 */
package app.typography;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class TypefaceUtil {
    /**
     * Created by the first loadFont. Before that, getFont, applyFont on a TextView, and
     * applyToChildren with a non-null type all throw NullPointerException.
     */
    private static HashMap<FontType, Typeface> mFont = null;

    public static void loadFont(final Context context, final FontType type, final String path) {
        if (mFont == null) mFont = new HashMap<>();

        // Loading the same FontType again replaces the earlier typeface.
        mFont.put(type, Typeface.createFromAsset(context.getAssets(), path));
    }

    public static Typeface getFont(final FontType type) {
        return mFont.get(type);
    }

    public static Spanned boldHtml(final String txt) {
        // txt is inserted unescaped, so any markup in it is interpreted too.
        return Html.fromHtml("<b>" + txt + "</b>");
    }

    /**
     * Objects that are not TextViews are ignored; Button and EditText qualify because they extend
     * TextView.
     */
    public static void applyFont(final Object obj, final FontType type, final int size) {
        if (obj instanceof TextView) {
            ((TextView) obj).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            ((TextView) obj).setTypeface(TypefaceUtil.getFont(type));
        }
    }

    public static void setTextSize2(final Object obj, final int size) {
        if (obj instanceof TextView) {
            ((TextView) obj).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public static Spanned underlineHtml(final String txt) {
        return Html.fromHtml("<u>" + txt + "</u>");
    }

    public static void applyToChildren(final ViewGroup view, final FontType type, final int size, final Class<?>... exceptions) {
        if (view == null || !(view instanceof ViewGroup)) return;

        int childCount = view.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            boolean isException = false;

            // Each child is checked once per entry in exceptions: with no entries nothing is
            // changed, and a child ViewGroup is walked again for every entry. A TextView child is
            // styled once any entry is View, Button, CompoundButton, TextView or EditText, and the
            // flag is not reset between entries.
            for (Class<?> except : exceptions) {
                if (child instanceof TextView) {
                    if (except == View.class
                            || except == Button.class
                            || except == CompoundButton.class
                            || except == TextView.class
                            || except == EditText.class
                    ) isException = true;

                    if (isException) {
                        // A null type keeps the current typeface, and a size of 0 or less keeps
                        // the current size.
                        if (type != null) {
                            ((TextView) child).setTypeface(getFont(type));
                        }

                        if (size > 0) {
                            ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                        }
                    }
                } else if (child instanceof ViewGroup) {
                    applyToChildren((ViewGroup) child, type, size, exceptions);
                }
            }
        }
    }

    public enum FontType {
        CONTENTS("content"), TITLE("title"), SUB_TITLE("sub_title"), NUMBER("number");

        private final String value;

        FontType(final String value) {
            this.value = value;
        }
    }
}
