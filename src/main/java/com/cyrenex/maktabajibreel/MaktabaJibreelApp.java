/*
 * Sets up settings, locale, font and database at process start and runs book downloads through the
 * system DownloadManager. The two download methods enqueue a request and store the returned id
 * with its Book in a static map. A receiver for ACTION_DOWNLOAD_COMPLETE looks each finished id up
 * in that map. For a successful non-PDF download it unzips the archive into the books directory,
 * adds the book to the database, refreshes any registered DownloadAdapter and deletes the zip. A
 * default uncaught-exception handler also writes each crash's stack trace to a timestamped file in
 * the temp directory.
 */
package com.cyrenex.maktabajibreel;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.adapter.DownloadAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MaktabaJibreelApp extends Application {

    private static Context context;
    private DBHelper dbHelper;
    private DownloadManager downloadManager;
    /**
     * Keys are the ids returned by enqueue. The receiver ignores any completion whose id is
     * missing here, so only downloads started by this class are processed.
     */
    private static HashMap<Long, Book> downloadsRunning = new HashMap<>();
    private DownloadAdapter downloadAdapter;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            // getLong gives 0 when the extra is absent; the value is boxed to Long to match the
            // map's keys.
            Long referenceId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            if (!downloadsRunning.containsKey(referenceId)) {
                return;
            }
            q.setFilterById(referenceId);

            Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(q);

            // moveToFirst is false when DownloadManager no longer knows the id, and then nothing
            // is done.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Book book = downloadsRunning.get(referenceId);
                    Uri bookUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    // PDF downloads stay where DownloadManager put them; only zip downloads are
                    // unpacked and imported. Because of short-circuiting, unpackZip is not called
                    // for PDFs.
                    if ((!book.isPDFDownload()) &&
                            unpackZip(bookUri, book.getMJBN() + ".zip")) {
                        importBook(book);
                        // The zip is deleted only after it was unpacked and the book imported; a
                        // failed unpack leaves it in place.
                        new File(bookUri.getPath()).delete();
                    }
                }
            }
            c.close();
        }
    };
    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    public void onCreate() {
        // Settings is initialised first, ahead of the other setup steps.
        Settings.getInstance().initialize(getApplicationContext());
        MaktabaUtils.setLocale(this);
        super.onCreate();
        MaktabaUtils.overrideFont(getApplicationContext(), "serif", "fonts/Urdu.ttf");
        dbHelper = DBHelper.getInstance(getApplicationContext());
        context = getApplicationContext();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
        // The previous handler is kept so handleUncaughtException can pass the crash on to it.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    /**
     * Removes any existing book file, then downloads MJBN.zip into the temp directory; for MJBN 42
     * the destination is tempDir/42.zip. The receiver later looks for that same name.
     */
    public void downloadMJBX(Book book) {
        File bookFile = MaktabaUtils.getBookFile(book.getMJBN());
        if (bookFile != null) {
            bookFile.delete();
        }
        Uri srcUri = Uri.parse("https://storage.example/mjbz/" + book.getMJBN() + ".zip");
        Uri destUri = Uri.parse("file://" + Settings.getInstance().getTempDir() + File.separator + book.getMJBN() + ".zip");
        DownloadManager.Request request = new DownloadManager.Request(srcUri);
        request.setDestinationUri(destUri);
        request.setAllowedOverRoaming(false);
        // Concatenating with an empty string turns the value into the String the title needs.
        request.setTitle(book.getMJBN() + "");
        request.setDescription(book.getName());
        long download_id = downloadManager.enqueue(request);
        downloadsRunning.put(download_id, book);
    }

    /**
     * Proceeds only when MaktabaUtils.canDownload allows it. If getAvailableFreeMBs reports less
     * than 500, a toast is shown and nothing is enqueued.
     */
    public void downloadPDF(Book book) {
        if (MaktabaUtils.canDownload(getApplicationContext(), true)) {
            if(MaktabaUtils.getAvailableFreeMBs() < 500) {
                Toast.makeText(this, R.string.low_memory_msg, Toast.LENGTH_SHORT).show();
            } else {
                File bookFile = MaktabaUtils.getPDFFile(book.getPdf());
                if (bookFile != null) {
                    bookFile.delete();
                }
                // Set before enqueueing so the receiver can tell this is a PDF and skip unzipping.
                book.setPDFDownload(true);
                Uri srcUri = Uri.parse("https://storage.example/pdf/" + book.getPdf());
                Uri destUri = Uri.parse("file://" + Settings.getInstance().getPDFDir() + File.separator + book.getPdf());
                DownloadManager.Request request = new DownloadManager.Request(srcUri);
                request.setDestinationUri(destUri);
                request.setAllowedOverRoaming(false);
                request.setTitle(book.getPdf() + "");
                request.setDescription(book.getName());
                long download_id = downloadManager.enqueue(request);
                downloadsRunning.put(download_id, book);
            }
        }
    }

    /**
     * Lets a screen register the adapter to refresh after an import; importBook accepts a null
     * here.
     */
    public void setDownloadAdapter(DownloadAdapter downloadAdapter) {
        this.downloadAdapter = downloadAdapter;
    }

    /**
     * Output path is the books directory plus the zip name with ".zip" replaced by EXT_BOOK. Every
     * entry goes to that one path, and each new FileOutputStream truncates it, so the file ends up
     * holding the last entry. An IOException returns false, and the receiver then skips the
     * import.
     */
    private boolean unpackZip(Uri fileUri, String zipFileName) {
        String bookFilePath = Settings.getInstance().getBooksDir() + File.separator + zipFileName.replace(".zip", MaktabaUtils.EXT_BOOK);
        try {
            ZipInputStream zis;
            FileInputStream fileInputStream = new FileInputStream(fileUri.getPath());
            zis = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {

                FileOutputStream out = new FileOutputStream(bookFilePath);

                // Copies in 1024-byte chunks until read returns -1 at the end of the current
                // entry.
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, size);
                }

                out.close();

                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void importBook(Book book) {

        dbHelper.addBook(book);
        if (downloadAdapter != null) {
            downloadAdapter.refreshList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MaktabaUtils.changeLocale(this.getBaseContext());
    }

    /**
     * Renders the stack trace to a string and writes it out before the previous handler is called.
     * The process exits if that handler returns.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        writeToFile(stacktrace);
        defaultUEH.uncaughtException(thread, e);
        System.exit(1);
    }

    /**
     * Creates the temp directory if it is missing and names the file from the current time as
     * yyyy_MM_dd_HH_mm_ss.txt. Any failure is only logged, so crash handling still reaches the
     * previous handler.
     */
    private void writeToFile(String stackTrace) {
        try {
            File dir = new File(Settings.getInstance().getTempDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String fileName = sdf.format(new Date()) + ".txt";

            File file = new File(dir, fileName);
            FileWriter writer = new FileWriter(file);
            writer.append(stackTrace);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.e("ExceptionHandler", "" + e.getMessage());
        }
    }
}
