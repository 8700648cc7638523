/*
 * Drives the book viewers under Robolectric and checks what a reader would see. Each test first
 * stores a book and its page file through openable. It then opens UnicodeViewerActivity or
 * PDFViewerActivity, either from an intent or from the library list, and acts through buttons,
 * menu items and dialogs. Results are read back from the HTML the page adapter loads into a
 * WebView, the number on the go button, and the latest toast, dialog or started activity.
 * shownHtml and pageNo only read state, so they can follow any click; pickContents stands in for
 * the round trip through the contents screen.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;
import com.cyrenex.maktabajibreel.search.SearchType;
import com.cyrenex.maktabajibreel.viewer.BaseViewerActivity;
import com.cyrenex.maktabajibreel.viewer.PDFViewerActivity;
import com.cyrenex.maktabajibreel.viewer.UnicodeViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerTest extends AppTestBase {

    /**
     * Registers book mjbn under one fixed title, sets its type and adds it to db, then writes one
     * page per string to the file path MaktabaUtils gives for mjbn. In these tests type 1 books
     * open in the text viewer and type 4 books in the PDF viewer.
     */
    private Book openable(int mjbn, int type, String... pages) {
        Book b = addLibraryBook(mjbn, "مشکوۃ");
        b.setMJBT(type);
        db.addBook(b);
        writeBookFile(new File(MaktabaUtils.getBookFilePath(mjbn)), b, pages);
        return b;
    }

    /** The HTML the viewer's own adapter builds for the page it shows. */
    private static String shownHtml(UnicodeViewerActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.pager_book);
        // instantiateItem builds a fresh page view for the current index, so its last loaded data
        // is exactly what the adapter produces for that page now, not an older view left in the
        // pager.
        WebView page = (WebView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The go button's label carries the current page number, counted from 1 as the assertions
     * expect.
     */
    private static String pageNo(android.app.Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.button_pagenav_go)).getText().toString();
    }

    @Test
    public void textViewerOpensFromLibraryAndNavigates() throws Exception {
        openable(601, 1, "پہلا صفحہ", "دوسرا صفحہ", "تیسرا صفحہ");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_library);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        UnicodeViewerActivity viewer = next(main);

        assertEquals("1", pageNo(viewer));
        String html = shownHtml(viewer);
        assertTrue(html.contains("پہلا صفحہ"));
        // Font size and colour are read from the Settings singleton rather than written out, so
        // changing their defaults does not break this check.
        assertTrue(html.contains("font-size: " + Settings.getInstance().getUrduFontSize() + "px"));
        assertTrue(html.contains(Settings.getInstance().getUrduColor()));

        viewer.findViewById(R.id.button_pagenav_next).performClick();
        assertTrue(shownHtml(viewer).contains("دوسرا صفحہ"));
        // After the jump to the last of three pages, next stays on page 3 and only shows a toast;
        // in the same way, prev on page 1 after first only shows a toast.
        viewer.findViewById(R.id.button_pagenav_last).performClick();
        assertEquals("3", pageNo(viewer));
        viewer.findViewById(R.id.button_pagenav_next).performClick();
        assertEquals("آپ پہلے ہی آخری صفحہ پہ ہیں", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.button_pagenav_first).performClick();
        viewer.findViewById(R.id.button_pagenav_prev).performClick();
        assertEquals("آپ پہلے ہی اول صفحہ پہ ہیں", ShadowToast.getTextOfLatestToast());

        // The go button opens a dialog whose answer, 2, moves to page 2. The goto menu item with
        // 4, beyond the three pages, gives the wrong_page_no toast and leaves page 2 showing.
        viewer.findViewById(R.id.button_pagenav_go).performClick();
        answerDialog("2");
        assertEquals("2", pageNo(viewer));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_goto));
        answerDialog("4");
        assertEquals(app.getString(R.string.wrong_page_no), ShadowToast.getTextOfLatestToast());
        assertEquals("2", pageNo(viewer));

        // Choosing this action once, from the state the viewer opened in, must leave the
        // navigation layout GONE.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_navigation_show));
        assertEquals(View.GONE, viewer.findViewById(R.id.layout_navigation).getVisibility());
    }

    /** The contents pick reaches the open viewer as the system brings it forward. */
    private static void pickContents(ActivityController<UnicodeViewerActivity> controller, int row) throws Exception {
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        TOCActivity toc = next(controller.get());
        // The viewer is paused before the row click and resumed only after the contents screen's
        // started intent reaches it through newIntent. This keeps Android's order of pause,
        // onNewIntent, resume for an activity already on top.
        controller.pause();
        ((ListView) toc.findViewById(R.id.list_toc)).performItemClick(null, row, 0);
        controller.newIntent(shadowOf(toc).getNextStartedActivity()).resume();
    }

    @Test
    public void openViewerGoesToThePagePicked() throws Exception {
        Book b = openable(606, 1, "ا", "ب", "ج", "د");
        Intent intent = new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, b);
        ActivityController<UnicodeViewerActivity> controller =
                Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup();
        controller.get().findViewById(R.id.button_pagenav_last).performClick();
        // From page 4, contents row 0 must lead back to page 1; later, row 1 must lead to page 2,
        // so a pick overrides whatever page was showing.
        pickContents(controller, 0);
        assertEquals("1", pageNo(controller.get()));

        controller.get().findViewById(R.id.button_pagenav_next).performClick();
        controller.get().findViewById(R.id.button_pagenav_next).performClick();
        // recreate destroys the viewer and builds it again from its saved state, so page 3 must
        // survive the rebuild.
        controller.recreate();
        assertEquals("3", pageNo(controller.get()));
        controller.get().findViewById(R.id.button_pagenav_last).performClick();
        pickContents(controller, 1);
        assertEquals("2", pageNo(controller.get()));
    }

    @Test
    public void newIntentOpensTheOtherBookAndClosesTheFirst() throws Exception {
        Book urdu = openable(607, 1, "اردو متن");
        Book arabic = openable(608, 1, "نص عربي");
        arabic.setLang("ar");
        ActivityController<UnicodeViewerActivity> controller = Robolectric.buildActivity(
                UnicodeViewerActivity.class, new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, urdu)).setup();
        // readerHelper is private in BaseViewerActivity, so reflection is used to hold the first
        // book's database. The database must be closed once the second book's intent arrives.
        Field reader = BaseViewerActivity.class.getDeclaredField("readerHelper");
        reader.setAccessible(true);
        SQLiteDatabase first = ((BookReader) reader.get(controller.get())).getReadableDatabase();

        controller.pause().newIntent(new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, arabic)).resume();
        String html = shownHtml(controller.get());
        // The shown page must start with the CSS MaktabaUtils gives for the "ar" tag, directly
        // followed by the Arabic book's text, so the language set on the Book object reaches the
        // viewer.
        assertTrue(html.startsWith(MaktabaUtils.getTagCSS("ar") + "نص عربي"));
        assertFalse(first.isOpen());
    }

    @Test
    public void diacriticsToggleAndSearchMarks() {
        Book b = openable(602, 1, "بِسْمِ اللہ", "علم (1)");
        SearchOptions options = new SearchOptions();
        options.setSearchText("بسم");
        options.setSearchMatch(SearchMatch.AllWords);
        options.setSearchType(SearchType.CompleteBook);
        Intent intent = new Intent(app, UnicodeViewerActivity.class)
                .putExtra(Constants.BOOK, b).putExtra(Constants.SEARCH_OPTIONS, options);
        UnicodeViewerActivity viewer = Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup().get();

        // The plain search text "بسم" must still find the vowelled word and mark it with its
        // diacritics. After action_ihrab the same word is marked without them.
        assertTrue(shownHtml(viewer).contains("<mark>بِسْمِ</mark>"));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_ihrab));
        assertTrue(shownHtml(viewer).contains("<mark>بسم</mark> اللہ"));

        // The parenthesis is matched as plain text: only "(1" is wrapped and the closing ")" stays
        // outside. CURRENT_PAGE 2 opens the second page, where that text sits.
        options.setSearchText("(1");
        intent.putExtra(Constants.SEARCH_OPTIONS, options).putExtra(Constants.CURRENT_PAGE, 2);
        viewer = Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup().get();
        assertTrue(shownHtml(viewer).contains("علم <mark>(1</mark>)"));
    }

    @Test
    public void emptyFirstPageShowsBookDetails() {
        Book b = openable(603, 1, "", "متن");
        b.setAuthorName("مصنف");
        b.setPublisherName("ناشر ادارہ");
        Intent intent = new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, b);
        UnicodeViewerActivity viewer = Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup().get();
        // An empty first page is replaced by the title, author and publisher lines joined with
        // <br/>, with a label line ahead of the publisher's name.
        assertTrue(shownHtml(viewer).contains("مشکوۃ<br/>مصنف<br/>ناشر<br/>ناشر ادارہ"));
    }

    @Test
    public void pdfViewerShowsPagesAndSwitchesViewer() throws Exception {
        Book b = openable(604, 4, "ا", "ب");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no PDF file on disk yet, openBookViewer returns false and shows the
        // download_pdf_book dialog instead of starting a viewer.
        assertFalse(MaktabaUtils.openBookViewer(main, b, 2, null));
        assertEquals(app.getString(R.string.download_pdf_book),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());

        writePdf(new File(Settings.getInstance().getPDFDir(), b.getPdf()), 300, 400, 200, 100);
        assertTrue(MaktabaUtils.openBookViewer(main, b, 2, null));
        PDFViewerActivity viewer = next(main);
        ViewPager pager = viewer.findViewById(R.id.pager_book);
        // The viewer opens at page 2, so the current item's bitmap takes the page size the
        // renderer reports for the written PDF, 200 by 100.
        ImageView image = (ImageView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        Bitmap page = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(200, page.getWidth());
        assertEquals(100, page.getHeight());

        // Switching finishes the PDF viewer and starts the text viewer on the same page, 2.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch));
        assertTrue(viewer.isFinishing());
        UnicodeViewerActivity text = next(viewer);
        assertEquals("2", pageNo(text));

        // Bytes that are not a PDF make the renderer fail while the activity is created, so the
        // viewer finishes at once and shows its error toast.
        Files.write(new File(Settings.getInstance().getPDFDir(), b.getPdf()).toPath(), "no pdf".getBytes());
        Intent broken = new Intent(app, PDFViewerActivity.class).putExtra(Constants.BOOK, b);
        assertTrue(Robolectric.buildActivity(PDFViewerActivity.class, broken).create().get().isFinishing());
        assertEquals("پی ڈی ایف نہیں کھل سکی", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookInfoAndSharePage() throws Exception {
        Book b = openable(605, 1, "ا", "ب");
        Intent intent = new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, b)
                .putExtra(Constants.CURRENT_PAGE, 2);
        UnicodeViewerActivity viewer = Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup().get();

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_page));
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the book number, the current page and viewer=text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("605&page=2&viewer=text"));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        BookInfoActivity info = next(viewer);
        assertEquals("مشکوۃ", ((TextView) info.findViewById(R.id.tv_book_name)).getText().toString());
        assertEquals("کتاب کا نمبر : 605", ((TextView) info.findViewById(R.id.tv_book_mjbn)).getText().toString());
    }
}
