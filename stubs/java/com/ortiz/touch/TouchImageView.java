package com.ortiz.touch;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the outside library's zoomable image view, which the registry does not serve:
 * a plain ImageView with the constructor PDFViewerActivity calls. It does not zoom or pan.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }
}
