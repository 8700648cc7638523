/*
 * A TextView that sets the Arabic typeface from MaktabaUtils in each of its three constructors.
 * Because of this, it gets the font whether it is built in code or inflated from XML, with or
 * without a style.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ArabicTextView extends TextView {
    public ArabicTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public ArabicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public ArabicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = MaktabaUtils.getArabicFont(context);
        setTypeface(customFont);
    }
}
