/*
 * Runs the settings screen's book import from the import folder and checks which books reach the
 * library, which import files are removed and which stay. The import runs off the main thread, so
 * importAll waits for it before reading results.
 */
package com.cyrenex.maktabajibreel;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ImportTest extends AppTestBase {

    /**
     * The file name carries an in prefix, while the copy asserted in the books folder is named by
     * the number alone.
     */
    private File importFile(Book b) {
        String dir = Settings.getInstance().getStorageLocation() + File.separator + MaktabaUtils.DIR_IMPORT;
        return writeBookFile(new File(dir, "in" + b.getMJBN() + MaktabaUtils.EXT_BOOK), b, "ا");
    }

    @Test
    public void importsNewAndNewerBooksFromImportFolder() throws Exception {
        db.addSyncCategory(category(1, 0, "حدیث"));
        Book fresh = book(501, 1, 1, "نئی کتاب");
        Book newer = book(502, 1, 1, "پرانی کتاب");
        Book same = book(503, 1, 1, "وہی کتاب");
        Book unknown = book(504, 1, 1, "نامعلوم");
        for (Book b : new Book[]{fresh, newer, same}) {
            db.addSyncBook(b);
        }
        // Stored rows: 502 at version 0 and 503 at version 1; 501 is only in SyncBook, and 504 is
        // in neither.
        Book stored = book(502, 1, 1, "پرانی کتاب");
        stored.setVersion(0);
        db.addBook(stored);
        db.addBook(same);
        // Raised after its sync row was added, so only the file says 2; the version 2 read back
        // below comes from the file.
        newer.setVersion(2);
        File[] files = {importFile(fresh), importFile(newer), importFile(same), importFile(unknown)};

        importAll();

        assertEquals(1, db.findBookByMJBN(501).getVersion());
        assertEquals(2, db.findBookByMJBN(502).getVersion());
        assertTrue(new File(Settings.getInstance().getBooksDir(), "501.mjbz").exists());
        assertTrue(new File(Settings.getInstance().getBooksDir(), "502.mjbz").exists());
        // An equal version is not copied in, yet its import file is removed like the new one's;
        // the file of the book missing from SyncBook stays.
        assertFalse(new File(Settings.getInstance().getBooksDir(), "503.mjbz").exists());
        assertFalse(files[0].exists() || files[2].exists());
        assertTrue("not in SyncBook: left alone", files[3].exists());
        assertNull(db.findBookByMJBN(504));
    }

    private void importAll() throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_import_books).performClick();
        // Import threads are classes nested in SettingsActivity; each is joined for up to ten
        // seconds before posted UI work runs.
        for (Thread importer : Thread.getAllStackTraces().keySet()) {
            if (importer.getClass().getName().startsWith(SettingsActivity.class.getName())) {
                importer.join(10000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookThatCannotBeMovedStaysInImportFolder() throws Exception {
        db.addSyncCategory(category(1, 0, "حدیث"));
        Book b = book(505, 1, 1, "نئی کتاب");
        db.addSyncBook(b);
        File file = importFile(b);
        // The books folder is replaced by a plain file of that name, so moving the book there
        // fails.
        File books = new File(Settings.getInstance().getBooksDir());
        for (File f : books.listFiles()) {
            f.delete();
        }
        books.delete();
        assertTrue("books folder is a file now", books.createNewFile());

        importAll();
        assertTrue(file.exists());
        assertNull(db.findBookByMJBN(505));
    }

    @Test
    public void emptyImportFolderGivesToast() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_import_books).performClick();
        // The toast is read right after the click, with no wait for a thread.
        assertEquals("امپورٹ کے فولڈر میں کوئی کتاب موجود نہیں ہے۔", ShadowToast.getTextOfLatestToast());
    }
}
