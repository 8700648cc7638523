/*
 * TextView that sets its typeface to the font from MaktabaUtils.getUrduFont in all three
 * constructors. Because this runs after super has processed any XML attributes, that font replaces
 * any typeface the layout gives.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Class for applying Urdu font to text view.
 */
public class UrduTextView extends TextView {

    public UrduTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public UrduTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public UrduTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface urduFont = MaktabaUtils
                .getUrduFont(context);
        setTypeface(urduFont);
    }
}
