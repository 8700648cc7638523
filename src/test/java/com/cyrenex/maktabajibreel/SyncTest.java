/*
 * Tests catalogue sync through WebServiceRequest against an UpdateServiceStub serving
 * catalogue.json, with the Settings service URL pointed at the stub. Starting MainActivity runs a
 * sync that fills the catalogue tables, removes deleted books and records the highest category,
 * book and deleted versions in Settings; later requests ask only for rows above those versions.
 * Each stub is stopped at the end of its test, and row counts are read straight from the tables
 * with count.
 */
package com.cyrenex.maktabajibreel;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.host.UpdateServiceStub;
import com.cyrenex.maktabajibreel.model.Book;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {

    /**
     * Runs a raw count(*) on the given table and closes the cursor before returning the value.
     */
    private int count(String table) {
        Cursor c = db.getReadableDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void startSyncsCatalogueRemovesDeletedAndOffersDownload() throws Exception {
        UpdateServiceStub service = new UpdateServiceStub(Paths.get("stubs/host/catalogue.json"));
        Settings.getInstance().setServiceURL(service.baseUrl());
        // Book 104 is stored locally with a file, and the test expects sync to remove both, which
        // gives the deleted version of 1.
        Book deleted = book(104, 2, 1, "الادب المفرد");
        db.addSyncBook(deleted);
        db.addBook(deleted);
        File file = writeBookFile(new File(MaktabaUtils.getBookFilePath(104)), deleted, "ص");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the sync started by MainActivity finish before the tables
        // are counted.
        ShadowLooper.idleMainLooper();

        assertEquals(3, count("SyncCategory"));
        assertEquals(2, count("Author"));
        assertEquals(1, count("Publisher"));
        assertEquals(3, count("SyncBook"));
        assertNull(db.findBookByMJBN(104));
        assertFalse(file.exists());
        // The stub records request paths in order, and the sixth path is "book/2".
        assertEquals("book/2", service.requests.get(5));
        assertEquals(3, Settings.getInstance().getMaxBook());
        assertEquals(3, Settings.getInstance().getMaxCategory());
        assertEquals(1, Settings.getInstance().getMaxDeleted());
        // The last sync date is stored as today's date in dd-MM-yyyy form.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), Settings.getInstance().getLastSyncDate());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the download offer opens DownloadActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second sync asks only for rows above the stored versions and finds nothing new.
        service.requests.clear();
        WebServiceRequest again = new WebServiceRequest(app);
        again.addNewCategories();
        assertFalse(again.addNewBooks());
        assertEquals("[category/3, book/3]", service.requests.toString());
        service.stop();
    }

    @Test
    public void screenClosedDuringSyncGetsNoDialog() throws Exception {
        UpdateServiceStub service = new UpdateServiceStub(Paths.get("stubs/host/catalogue.json"));
        Settings.getInstance().setServiceURL(service.baseUrl());
        List<Runnable> sync = new ArrayList<>();
        // Sync work is held until the activity has finished, so the data is still stored but no
        // dialog is shown on the closed screen.
        ShadowPausedAsyncTask.overrideExecutor(sync::add);
        Robolectric.buildActivity(MainActivity.class).setup().get().finish();
        new ArrayList<>(sync).forEach(Runnable::run);
        ShadowLooper.idleMainLooper();

        assertEquals(3, count("SyncBook"));
        assertNull(ShadowDialog.getLatestDialog());
        service.stop();
    }

    @Test
    public void newBooksOnlyWhenMissingOrOfHigherVersion() throws Exception {
        UpdateServiceStub service = new UpdateServiceStub(Paths.get("stubs/host/catalogue.json"));
        Settings.getInstance().setServiceURL(service.baseUrl());
        // With every catalogue book up to 103 present at its catalogue version, addNewBooks
        // reports nothing new.
        for (int mjbn = 101; mjbn <= 103; mjbn++) {
            db.addBook(book(mjbn, 2, 1, "x"));
        }
        assertFalse(new WebServiceRequest(app).addNewBooks());

        // Resetting the stored book version and storing 103 at version 0 makes the catalogue copy
        // newer, so addNewBooks reports true.
        Settings.getInstance().setMaxBook(0);
        Book old = book(103, 3, 1, "x");
        old.setVersion(0);
        db.addBook(old);
        assertTrue(new WebServiceRequest(app).addNewBooks());
        service.stop();
    }

    @Test
    public void unreachableServiceKeepsStoredVersions() {
        // No stub is started here, so the calls reach no service and the stored versions must keep
        // their values of 7 and 0.
        Settings.getInstance().setMaxBook(7);
        WebServiceRequest request = new WebServiceRequest(app);
        request.removeBooks();
        assertFalse(request.addNewBooks());
        assertEquals(7, Settings.getInstance().getMaxBook());
        assertEquals(0, Settings.getInstance().getMaxDeleted());
    }
}
