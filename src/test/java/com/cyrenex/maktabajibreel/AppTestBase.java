package com.cyrenex.maktabajibreel;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Author;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test on the app as the manifest creates it, with the storage permission granted,
 * AsyncTasks run in place and the update service pointed at a closed local port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected DBHelper db;

    @Before
    public void startApp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = DBHelper.getInstance(app);
        Settings.getInstance().setServiceURL("http://127.0.0.1:9/");
    }

    /** The app keeps its helpers in statics; each test starts a new app, so they start anew. */
    @After
    public void resetStatics() throws Exception {
        db.close();
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Object[] f : new Object[][]{{DBHelper.class, "dbHelper"}, {Settings.class, "instance"},
                {MaktabaUtils.class, "urduFont"}, {MaktabaUtils.class, "arabicFont"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected static Category category(int mjcn, int parent, String name) {
        Category c = new Category();
        c.setMJCN(mjcn);
        c.setParentMJCN(parent);
        c.setName(name);
        return c;
    }

    protected static Book book(int mjbn, int mjcn, int type, String name) {
        Book b = new Book();
        b.setMJBN(mjbn);
        b.setMJCN(mjcn);
        b.setMJBT(type);
        b.setMJAN(1);
        b.setMJPN(1);
        b.setVersion(1);
        b.setPageCount(3);
        b.setName(name);
        b.setPdf(mjbn + ".pdf");
        b.setLang("ur");
        b.setDescription("");
        return b;
    }

    /** A book in the library: its category chain in SyncCategory, then DBHelper.addBook. */
    protected Book addLibraryBook(int mjbn, String name) {
        db.addSyncCategory(category(1, 0, "حدیث"));
        db.addSyncCategory(category(2, 1, "صحاح"));
        Author author = new Author();
        author.setMjan(1);
        author.setName("امام نووی");
        author.setBiography("");
        db.addAuthor(author);
        Book b = book(mjbn, 2, 1, name);
        db.addBook(b);
        return b;
    }

    /**
     * Writes a book file with Information, Content and Title tables; page n holds pages[n-1] as
     * ContentF and the same text without diacritics (U+064B..U+0652) as ContentP.
     */
    protected static File writeBookFile(File file, Book b, String... pages) {
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(file, null);
        d.execSQL("create table Information (Key text, Value text)");
        d.execSQL("create table Content (PageNo integer, ContentF text, ContentP text)");
        d.execSQL("create table Title (TitleID integer, PageNo integer, ParentID integer, Title text, SortKey integer)");
        String[][] info = {{"MJBN", "" + b.getMJBN()}, {"MJCN", "" + b.getMJCN()}, {"MJAN", "1"},
                {"MJBT", "" + b.getMJBT()}, {"MJPN", "1"}, {"Name", b.getName()},
                {"Version", "" + b.getVersion()}, {"PageCount", "" + pages.length},
                {"PDF", b.getPdf()}, {"Language", "ur"}, {"SortKey", "1"}, {"Description", "x"}};
        for (String[] kv : info) {
            d.execSQL("insert into Information values (?, ?)", kv);
        }
        for (int i = 0; i < pages.length; i++) {
            d.execSQL("insert into Content values (?, ?, ?)",
                    new Object[]{i + 1, pages[i], pages[i].replaceAll("[\u064b-\u0652]", "")});
        }
        d.execSQL("insert into Title values (1, 1, 0, 'کتاب', 1)");
        d.execSQL("insert into Title values (2, 1, 1, 'باب اول', 1)");
        d.execSQL("insert into Title values (3, 2, 1, 'باب دوم', 2)");
        d.execSQL("insert into Title values (4, 3, 3, 'فصل', 1)");
        d.execSQL("create table Padding (Data blob)");
        d.execSQL("insert into Padding values (zeroblob(4096))");
        d.close();
        return file;
    }

    /** Writes a PDF whose pages have the given sizes in points: {width, height, ...}. */
    protected static File writePdf(File file, int... sizes) throws Exception {
        file.getParentFile().mkdirs();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < sizes.length; i += 2) {
                pdf.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
            }
            pdf.save(file);
        }
        return file;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The search field of the activity's own options menu, as the action bar shows it. */
    protected static SearchView searchField(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
    }

    /** A context-menu item for the list row at position. */
    protected static MenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The latest dialog, after the given input is typed into its text field (if any) and OK pressed. */
    protected static AlertDialog answerDialog(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }
}
