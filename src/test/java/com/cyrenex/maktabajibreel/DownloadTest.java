/*
 * Drives the download screen, the completion handling and the PDF prompt against Robolectric's
 * DownloadManager, connectivity and StatFs shadows. Each test puts books into the sync tables and
 * triggers an action or a prompt. It then checks the queued requests and the toasts, and after a
 * completed download it checks the unpacked book file, the book's database row and the library
 * list.
 */
package com.cyrenex.maktabajibreel;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** DownloadManager ids count from the shadow's own start. */
    private long firstRequestId() {
        // Scans ids 0 to 9 for the first recorded request; if none is found, the loop stops at 10
        // and returns that.
        long id = 0;
        while (shadowOf(downloads()).getRequest(id) == null && id < 10) {
            id++;
        }
        return id;
    }

    /**
     * Three sync books in one category: 201 of type 1, and 202 and 203 of type 2; two of the names
     * contain مسلم.
     */
    private DownloadActivity openDownloadScreen() {
        db.addSyncCategory(category(1, 0, "حدیث"));
        db.addSyncBook(book(201, 1, 1, "صحیح مسلم"));
        db.addSyncBook(book(202, 1, 2, "سنن ابی داؤد"));
        db.addSyncBook(book(203, 1, 2, "صحیح مسلم شرح"));
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    @Test
    public void filtersSelectsAndQueuesEachSelectedBook() {
        DownloadActivity activity = openDownloadScreen();
        ListView list = activity.findViewById(R.id.list_download_books);
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.tv_search)).setText("مسلم (");
        // Idling the main looper lets any posted filter work finish before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals("a bracket is only a character", 0, list.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.tv_search)).setText("مسلم");
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        ((Spinner) activity.findViewById(R.id.sp_books_filter)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Of the two مسلم books, position 2 of the filter spinner leaves only 203; 201, of type 1,
        // is dropped.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(203, ((Book) list.getAdapter().getItem(0)).getMJBN());

        // Select all marks only the rows the filter shows, so one request is queued, not three.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        ShadowDownloadManager dm = shadowOf(downloads());
        assertEquals(1, dm.getRequestCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertEquals("selection is emptied after queueing", 1, dm.getRequestCount());
    }

    @Test
    public void missingFolderOrNetworkStopsDownload() {
        DownloadActivity activity = openDownloadScreen();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the download stops with the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertEquals(app.getString(R.string.no_internet_conn), ShadowToast.getTextOfLatestToast());

        // The network is still missing on this try, yet the toast names the missing folder, so the
        // folder check wins when both fail.
        String location = Settings.getInstance().getStorageLocation();
        Settings.getInstance().setStorageLocation(location + "-gone");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(location + "-gone"));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void completedDownloadIsUnpackedAddedAndBrowsable() throws Exception {
        db.addSyncCategory(category(1, 0, "حدیث"));
        db.addSyncCategory(category(2, 1, "صحاح"));
        Book book = book(301, 2, 1, "جامع ترمذی");
        db.addSyncBook(book);
        // downloadMJBX queues the request; the test then acts as DownloadManager by writing a zip
        // with one 301.mjbz entry at the request's destination.
        MaktabaJibreelApp application = (MaktabaJibreelApp) app;
        application.downloadMJBX(book);

        ShadowDownloadManager dm = shadowOf(downloads());
        long id = firstRequestId();
        DownloadManager.Request request = dm.getRequest(id);
        File zip = new File(shadowOf(request).getDestination().getPath());
        // A book with two one-letter pages; its length is compared with the unpacked file below.
        File source = writeBookFile(new File(app.getCacheDir(), "b.db"), book, "ا", "ب");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             FileInputStream in = new FileInputStream(source)) {
            out.putNextEntry(new ZipEntry("301.mjbz"));
            in.transferTo(out);
        }
        // Marks the request successful and sends the completion broadcast with its id, as the
        // system would; idling the looper delivers it to the receiver.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        // The unpacked book file has the source's length, the zip is gone, and the book is in the
        // library, whose first root row is its top category.
        assertEquals(source.length(), MaktabaUtils.getBookFile(301).length());
        assertFalse(zip.exists());
        assertEquals("جامع ترمذی", db.findBookByMJBN(301).getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_library);
        assertEquals("حدیث", ((Category) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void pdfPromptQueuesPdfWhenThereIsRoom() {
        Book book = addLibraryBook(401, "تفسیر");
        // The type change is made only on the object handed to the prompt; the stored row keeps
        // type 1.
        book.setMJBT(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String storage = Settings.getInstance().getStorageLocation();

        // registerStats takes the path with total, free and available block counts; 100 available
        // blocks give the low-memory toast and no request.
        ShadowStatFs.registerStats(storage, 1000, 100, 100);
        MaktabaUtils.showBookDownloadMsg(main, book, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.low_memory_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads()).getRequestCount());

        // With 200000 available blocks, the same answer queues the PDF into the PDF folder under
        // the book's pdf file name.
        ShadowStatFs.registerStats(storage, 200000, 200000, 200000);
        MaktabaUtils.showBookDownloadMsg(main, book, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager.Request request = shadowOf(downloads()).getRequest(firstRequestId());
        assertNotNull(request);
        assertEquals(Settings.getInstance().getPDFDir() + "/401.pdf", shadowOf(request).getDestination().getPath());
    }
}
