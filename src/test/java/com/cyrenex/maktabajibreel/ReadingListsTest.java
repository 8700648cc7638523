/*
 * Robolectric tests for the reading aids built around UnicodeViewerActivity: the table of
 * contents, favourites, recent books and PDF thumbnails. Most tests open a viewer on a three-page
 * book file and follow the activities it launches, reading each launch's page extra. The database
 * (db) and dialog helpers come from AppTestBase, and favourites and recent rows written by one
 * activity are read back through db or a freshly built list activity.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Favorite;
import com.cyrenex.maktabajibreel.model.Title;
import com.cyrenex.maktabajibreel.viewer.PDFViewerActivity;
import com.cyrenex.maktabajibreel.viewer.UnicodeViewerActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingListsTest extends AppTestBase {

    /**
     * Adds the book to the library, writes a three-page file where MaktabaUtils expects it for
     * this mjbn, and starts the viewer on the requested page through intent extras.
     */
    private UnicodeViewerActivity openViewer(int mjbn, int page) {
        Book b = addLibraryBook(mjbn, "ریاض الصالحین");
        writeBookFile(new File(MaktabaUtils.getBookFilePath(mjbn)), b, "ا", "ب", "ج");
        Intent intent = new Intent(app, UnicodeViewerActivity.class).putExtra(Constants.BOOK, b)
                .putExtra(Constants.CURRENT_PAGE, page);
        return Robolectric.buildActivity(UnicodeViewerActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls read successive
     * launches; a missing page extra reads as 1.
     */
    private static int openedPage(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getIntExtra(Constants.CURRENT_PAGE, 1);
    }

    @Test
    public void tableOfContentsExpandsClimbsAndOpensPage() throws Exception {
        UnicodeViewerActivity viewer = openViewer(701, 1);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        TOCActivity toc = next(viewer);
        ListView list = toc.findViewById(R.id.list_toc);
        // populateItems makes the ListView create its child rows, which getChildAt needs below.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("باب دوم", ((Title) list.getItemAtPosition(1)).getTitle());

        // Tapping the expand image of the second row ("باب دوم") shows its child titles, so row 0
        // becomes "فصل".
        list.getChildAt(1).findViewById(R.id.toc_item_image).performClick();
        assertEquals("فصل", ((Title) list.getItemAtPosition(0)).getTitle());
        // The first back press climbs from the child titles to the top level rather than closing
        // the screen; the second back press finishes it.
        toc.onBackPressed();
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 0);
        assertEquals(2, openedPage(toc));
        toc.onBackPressed();
        assertTrue(toc.isFinishing());
    }

    @Test
    public void favouritesAreAddedListedOpenedDeletedAndCleared() throws Exception {
        UnicodeViewerActivity viewer = openViewer(702, 2);
        // The first favourite is taken on page 2 and named "نماز"; the next-page button then moves
        // to page 3 for "زکوۃ".
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        answerDialog("نماز");
        viewer.findViewById(R.id.button_pagenav_next).performClick();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        answerDialog("زکوۃ");

        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.list_recent_books);
        assertEquals(2, list.getCount());
        // The later favourite is listed first, so position 0 is "زکوۃ" on page 3 and position 1 is
        // "نماز" on page 2.
        assertEquals("زکوۃ", ((Favorite) list.getItemAtPosition(0)).getTitle());
        list.performItemClick(null, 0, 0);
        assertEquals(3, openedPage(favorites));
        // contextItem targets a row by position, so position 1 opens the page 2 favourite.
        favorites.onContextItemSelected(contextItem(R.id.menu_unicode_viewer, 1));
        assertEquals(2, openedPage(favorites));

        favorites.onContextItemSelected(contextItem(R.id.menu_action_search, 0));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
        // Deleting position 0 removes "زکوۃ", which leaves only "نماز" in the database.
        favorites.onContextItemSelected(contextItem(R.id.menu_action_delete, 0));
        assertEquals(1, db.getFavorites().size());
        assertEquals("نماز", db.getFavorites().get(0).getTitle());
        // With the book itself deleted, the remaining favourite points at a missing book, and
        // building its context menu must add no items.
        db.deleteItem(db.findBookByMJBN(702), false);
        ContextMenuBuilder menu = new ContextMenuBuilder(favorites);
        favorites.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals("no menu for a book that is gone", 0, menu.size());

        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        // The clear action asks for confirmation first; only after the dialog is answered are both
        // the table and the adapter empty.
        answerDialog(null);
        assertEquals(0, db.getFavorites().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void leavingBookStoresRecentPage() throws Exception {
        UnicodeViewerActivity viewer = openViewer(703, 3);
        // The viewer needs two back presses before it finishes, and leaving stores page 3 as the
        // recent position.
        viewer.onBackPressed();
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());

        RecentBooksActivity recent = Robolectric.buildActivity(RecentBooksActivity.class).setup().get();
        ListView list = recent.findViewById(R.id.list_recent_books);
        shadowOf(list).populateItems();
        assertEquals("صفحہ : 3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_book_page)).getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(3, openedPage(recent));

        recent.onContextItemSelected(contextItem(R.id.menu_action_delete, 0));
        assertEquals(0, db.getRecentBooks().size());

        // Reopening the same book on page 2 and leaving through the exit menu item overwrites the
        // stored page with 2.
        UnicodeViewerActivity again = openViewer(703, 2);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit_book));
        assertEquals(2, db.getRecentBooks().get(0).getPageNo());
        recent = Robolectric.buildActivity(RecentBooksActivity.class).setup().get();
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove));
        answerDialog(null);
        assertEquals(0, db.getRecentBooks().size());
    }

    @Test
    public void thumbnailIsMadeFromFirstPdfPage() throws Exception {
        // The PDF page is 300 wide and 400 high, and the thumbnail assertion below expects a
        // bitmap 150 wide drawn from it.
        writePdf(new File(Settings.getInstance().getPDFDir(), "704.pdf"), 300, 400);
        ImageView image = new ImageView(app);
        new ThumbLoaderTask(image).execute("704", "704.pdf");
        // Idling the main looper lets the task deliver its result, which sets the image and leaves
        // 704.jpg in the thumbs folder.
        ShadowLooper.idleMainLooper();
        assertTrue(new File(Settings.getInstance().getThumbsDir(), "704.jpg").exists());
        assertEquals(150, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Each entry in /proc/self/fd is an open file descriptor of the test process, so none may
        // still resolve to the PDF once the task is done; this check needs a host that has /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("PDF left open", fd.getCanonicalPath().endsWith("704.pdf"));
        }
    }
}
