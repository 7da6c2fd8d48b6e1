/*
 * Array adapter for a spinner of strings that uses Android's stock spinner layouts. It
 * right-aligns the text with a 30dp right padding and uses the CONTENTS font at size 13. The
 * closed view and the drop-down rows are styled the same way, except that drop-down rows also get
 * a fixed 40dp height.
 */
package net.welrato.cjroic.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.typography.TypefaceUtil;
import net.welrato.cjroic.util.DisplayUtils;

public class StringSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * The same array handed to the superclass; both views read their text from it by position, so
     * position must be within its bounds.
     */
    String[] items = new String[]{};
    Context context;

    public StringSpinnerAdapter(Context context, int textViewResourceId,
                         String[] objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // A recycled row is fully restyled each time, so the result does not depend on whether
        // convertView was reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        TextView tv = (TextView) convertView
                .findViewById(android.R.id.text1);
        tv.setText(items[position]);
        TypefaceUtil.applyFont(tv, TypefaceUtil.FontType.CONTENTS, 13);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setPadding(0, 0, DisplayUtils.dpToPx(context, 30), 0);
        // This height is converted from dp, like the padding.
        tv.setHeight(DisplayUtils.dpToPx(context, 40));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView tv = (TextView) convertView
                .findViewById(android.R.id.text1);
        tv.setText(items[position]);
        TypefaceUtil.applyFont(tv, TypefaceUtil.FontType.CONTENTS, 13);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setPadding(0, 0, DisplayUtils.dpToPx(context, 30), 0);
        return convertView;
    }
}
