package com.cyrenex.maktabajibreel;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Class responsible for loading thumbnail in background thread
 */
public class ThumbLoaderTask extends AsyncTask<String, Void, Bitmap> {

    // Reference for imageview on which thumbnail will be applied
    private final WeakReference<ImageView> imageViewReference;

    /**
     * Constructor
     * @param imageView ImageView on which thumbnail will be applied
     */
    public ThumbLoaderTask(ImageView imageView) {
        // The reference is weak so a pending task does not keep a discarded view alive.
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    protected Bitmap doInBackground(String... params) {
        // params[0] is the MJBN as decimal text and params[1] the PDF file name. A non-numeric first
        // value throws NumberFormatException.
        return getThumb(Integer.parseInt(params[0]),params[1]);
    }

    /**
     * Once the image is processed, associates it to the imageView
     */
    @Override
    protected void onPostExecute(Bitmap value) {
        // A cancelled task's result is dropped. A null bitmap or a collected view leaves the image
        // unchanged.
        if (isCancelled()) {
            value = null;
        }

        if (imageViewReference != null) {
            if (value != null){
                    final ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(value);
                    }
            }
        }
    }

    /**
     * Creates thumbnail of book
     * @param MJBN book identification number
     * @return thumbnail image
     */
    private Bitmap getThumb(int MJBN, String pdfName) {
        return MaktabaUtils.getThumbnail(MJBN,pdfName);
    }
}
