/*
 * RadioButton that sets its typeface to the font from MaktabaUtils.getUrduFont in all three
 * constructors. Because this runs after super has processed any XML attributes, that font wins
 * over a typeface given in the layout.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Class for applying Urdu font to radio button.
 */
public class UrduRadioButton extends RadioButton {
    public UrduRadioButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public UrduRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public UrduRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = MaktabaUtils
                .getUrduFont(context);
        setTypeface(customFont);
    }
}
