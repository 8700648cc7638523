/*
 * Shows each book page as an image rendered from the book's PDF file with the platform
 * PdfRenderer, inside a zoomable image view. The adapter opens the renderer once, when the base
 * class asks for an adapter, and renders a page each time the pager creates its item; onDestroy
 * closes the renderer.
 */
package com.cyrenex.maktabajibreel.viewer;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.ortiz.touch.TouchImageView;

import java.io.File;

public class PDFViewerActivity extends BaseViewerActivity {

    public class PDFPageAdapter extends PagerAdapter {
        PdfRenderer renderer;
        File pdfFile;
        public PDFPageAdapter() {
            try {
                pdfFile = MaktabaUtils.getPDFFile(book.getPdf());
                renderer = new PdfRenderer(ParcelFileDescriptor.open(
                        pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (Exception e) {
                // A PDF that cannot be opened closes the viewer instead of leaving it without pages.
                Toast.makeText(PDFViewerActivity.this, "پی ڈی ایف نہیں کھل سکی", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        @Override
        public int getCount() {
            // The count comes from the book reader, not from the PDF, and positions map through
            // the base class's reverse page order.
            return totalPages;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            int pageNo = getPageFromPosition(position);
            TouchImageView img = new TouchImageView(container.getContext());

            // The renderer numbers pages from 0, so page 1 opens index 0.
            PdfRenderer.Page page = renderer.openPage(pageNo - 1);
            // The bitmap takes the page's own size in points, and center-crop scales it into the
            // view.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(),
                    page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            img.setImageBitmap(bitmap);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // PdfRenderer allows only one open page at a time, so each page is closed once its
            // bitmap is drawn.
            page.close();
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
    @Override
    public void initViewer() {
    }

    @Override
    public PagerAdapter getAdapter() {
        return new PDFPageAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the renderer also closes the file it reads.
        PDFPageAdapter adapter = (PDFPageAdapter) viewPager.getAdapter();
        if (adapter != null && adapter.renderer != null) {
            adapter.renderer.close();
        }
    }
}
