/*
 * Covers the library's menus and screens: finding books, the search and delete context actions,
 * plain deletion, the About and Research screens, and the crash-log handler. Books come from
 * addLibraryBook, and withFiles adds their book file and a one-page PDF so the viewers and deletes
 * have files to act on.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.viewer.PDFViewerActivity;
import com.cyrenex.maktabajibreel.viewer.UnicodeViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryMenusTest extends AppTestBase {

    /**
     * Writes the book file where getBookFilePath expects it, and a 100 by 100 point PDF in the PDF
     * folder under the book's pdf name.
     */
    private Book withFiles(Book b) throws Exception {
        writeBookFile(new File(MaktabaUtils.getBookFilePath(b.getMJBN())), b, "ا");
        writePdf(new File(Settings.getInstance().getPDFDir(), b.getPdf()), 100, 100);
        return b;
    }

    @Test
    public void findBookByBookAuthorOrPublisherName() throws Exception {
        Book book = withFiles(addLibraryBook(901, "الأدب"));
        FindBookActivity find = Robolectric.buildActivity(FindBookActivity.class).setup().get();
        ListView list = find.findViewById(R.id.list_found_books);

        // The query ادب finds الأدب, the author's name also finds the book, and an unknown name
        // empties the list.
        searchField(find).setQuery("ادب", true);
        assertEquals(901, ((Book) list.getItemAtPosition(0)).getMJBN());
        searchField(find).setQuery("نووی", true);
        assertEquals(1, list.getCount());
        searchField(find).setQuery("غزالی", true);
        assertEquals(0, list.getCount());

        // After a query for الادب, row 0 opens in the Unicode viewer on a click and in the PDF
        // viewer from the context menu.
        searchField(find).setQuery("الادب", true);
        list.performItemClick(null, 0, 0);
        assertEquals(UnicodeViewerActivity.class.getName(),
                shadowOf(find).getNextStartedActivity().getComponent().getClassName());
        find.onContextItemSelected(contextItem(R.id.menu_pdf_viewer, 0));
        assertEquals(PDFViewerActivity.class.getName(),
                shadowOf(find).getNextStartedActivity().getComponent().getClassName());
        assertEquals(book.getName(), db.findBookByMJBN(901).getName());
    }

    @Test
    public void deleteCategoryRemovesSubtreeWithFilesAfterConfirm() throws Exception {
        Book first = withFiles(addLibraryBook(902, "اول"));
        // The second book sits directly in category 1, while the first is in its child category 2.
        Book second = withFiles(book(903, 1, 1, "دوم"));
        db.addBook(second);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_library);

        // The search action passes a serializable scope list whose first item is the clicked
        // category.
        main.onContextItemSelected(contextItem(R.id.menu_action_search, 0));
        Intent search = shadowOf(main).getNextStartedActivity();
        List<?> scope = (List<?>) search.getSerializableExtra(Constants.SEARCH_SCOPE);
        assertEquals("حدیث", ((LibraryItem) scope.get(0)).getName());

        // Dismissing the first confirmation deletes nothing, so the category row stays.
        main.onContextItemSelected(contextItem(R.id.menu_action_delete, 0));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, list.getCount());
        main.onContextItemSelected(contextItem(R.id.menu_action_delete, 0));
        // Ticking the dialog's checkbox before OK makes the delete also remove both PDFs, along
        // with both books, all categories and the book file.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        answerDialog(null);

        assertEquals(0, list.getCount());
        assertNull(db.findBookByMJBN(902));
        assertNull(db.findBookByMJBN(903));
        assertEquals(0, db.getCategories(0).size());
        assertNull(MaktabaUtils.getBookFile(902));
        assertNull(MaktabaUtils.getPDFFile(first.getPdf()));
        assertNull(MaktabaUtils.getPDFFile(second.getPdf()));
    }

    @Test
    public void deleteBookKeepsPdfUnlessAsked() throws Exception {
        Book book = withFiles(addLibraryBook(904, "کتاب"));
        // Deleting with false removes the row but leaves the PDF in place.
        db.deleteItem(book, false);
        assertNull(db.findBookByMJBN(904));
        assertTrue(MaktabaUtils.getPDFFile(book.getPdf()).exists());
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label shows 1.0, and each of the three icons starts a VIEW intent; the hosts
        // of the first and third are checked.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        List<Uri> opened = new ArrayList<>();
        for (int id : new int[]{R.id.image_website, R.id.image_facebook, R.id.image_youtube}) {
            about.findViewById(id).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            opened.add(view.getData());
        }
        assertEquals("www.library.example", opened.get(0).getHost());
        assertEquals("www.youtube.com", opened.get(2).getHost());

        ResearchActivity research = Robolectric.buildActivity(ResearchActivity.class).setup().get();
        // The Research screen's title is read from the title_text view inside its custom action
        // bar view.
        TextView title = research.getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        assertEquals(app.getString(R.string.action_research), title.getText().toString());
    }

    @Test
    public void uncaughtExceptionIsWrittenToTempFolder() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException, so the handler
        // cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the app's default handler directly; it writes one .txt log into the temp
            // folder whose text starts with the exception's string form, and any runtime exception
            // escaping afterwards, such as one from the blocked exit, is ignored.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } catch (RuntimeException ignored) {
            // then it hands on to the previous handler, which is none here
        } finally {
            // The previous security manager is put back even if the handler throws.
            System.setSecurityManager(previous);
        }
        File[] logs = new File(Settings.getInstance().getTempDir()).listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.startsWith("java.lang.IllegalStateException: boom"));
    }
}
