/*
 * CheckBox that sets its typeface to the font from MaktabaUtils.getUrduFont in all three
 * constructors. Because this runs after super has processed any XML attributes, it overrides a
 * typeface given in the layout.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Class for applying Urdu font to checkbox.
 */
public class UrduCheckBox extends CheckBox {
    public UrduCheckBox(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public UrduCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public UrduCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = MaktabaUtils
                .getUrduFont(context);
        setTypeface(customFont);
    }
}
