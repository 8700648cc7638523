/*
 * Button that sets its typeface to the font from MaktabaUtils.getUrduFont in all three
 * constructors. Because this runs after super has applied any XML attributes, that font replaces a
 * typeface given in the layout.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Class for applying Urdu font to button.
 */
public class UrduButton extends Button {
    public UrduButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public UrduButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public UrduButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = MaktabaUtils
                .getUrduFont(context);
        setTypeface(customFont);
    }
}
