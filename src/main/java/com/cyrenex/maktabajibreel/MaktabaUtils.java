/*
 * Static helpers for the app's storage folders, fonts, locale, opening books, downloads and reader
 * styling. getWritablePaths offers candidate roots, and setStorageLocation creates the subfolders
 * under one of them and records that root in Settings. The thumbnail, book-file, PDF-file and
 * free-space helpers then read their folders back from Settings. openBookViewer picks a viewer
 * from the Android version and the book type, checks the storage folder and the book file, and
 * then either starts the viewer or shows a dialog offering a download. The two Typeface fields
 * cache asset fonts for all font helpers, and getTagCSS, getMatchChars and ignoreOrNot build the
 * reader's HTML head and search patterns.
 */
package com.cyrenex.maktabajibreel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.search.SearchOptions;
import com.cyrenex.maktabajibreel.viewer.PDFViewerActivity;
import com.cyrenex.maktabajibreel.viewer.UnicodeViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MaktabaUtils {

    /**
     * Subfolder names that setStorageLocation creates under the storage root. The extensions below
     * name stored files by id, for example a book with id 42 is 42.mjbz and its thumbnail 42.jpg.
     */
    public static String DIR_BOOKS = "books";
    public static String DIR_TEMP = "temp";
    public static String DIR_IMPORT = "import";
    public static String DIR_THUMBS = "thumbs";
    public static String DIR_PDF = "pdf";
    public static String EXT_BOOK = ".mjbz";
    public static String EXT_IMAGE = ".jpg";
    public static String EXT_PDF = ".pdf";

    /**
     * Each font is loaded from assets on the first call of its getter and kept for the rest of the
     * process.
     */
    private static Typeface urduFont = null;
    private static Typeface arabicFont = null;

    /**
     * Sets both the JVM default locale and the context's resources to Urdu, using a new
     * Configuration that carries only the locale. setLocale below instead changes the current
     * configuration.
     */
    public static void changeLocale(Context context) {
        Locale locale;
        locale = new Locale("ur", "UR");

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds one candidate folder for each external files directory the platform reports, skipping
     * null entries. For /storage/emulated/0/Android/data/com.cyrenex.maktabajibreel/files the root
     * is /storage/emulated/0; if that is writable the result is
     * /storage/emulated/0/MaktabaJibreel. No folders are created here, and because nulls are
     * dropped a list index need not match the platform's index.
     */
    public static List<String> getWritablePaths(Context context) {
        List<String> paths = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir != null) {
                String path = getRootPath(dir.getAbsolutePath());
                if (canWrite(path)) {
                    path = path + File.separator + "MaktabaJibreel";
                } else {
                    // Otherwise it falls back to the app directory without "/files", for example
                    // .../Android/data/com.cyrenex.maktabajibreel/MaktabaJibreel.
                    path = new String(dir.getAbsolutePath());
                    // replace removes every occurrence of "/files" in the path, not only the last
                    // one.
                    path = path.replace("/files", "") + File.separator + "MaktabaJibreel";
                }
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * mkdirs also creates missing parent folders. Nothing happens if something already exists at
     * the path.
     */
    public static void createDirectory(String dirName) {
        File newFolder = new File(dirName);
        if (!newFolder.exists()) {
            newFolder.mkdirs();
        }

    }

    /**
     * replaceAll treats its first argument as a regular expression, so each dot in it matches any
     * character. A path without this suffix comes back unchanged.
     */
    private static String getRootPath(String path) {
        path = path.replaceAll("/Android/data/com.cyrenex.maktabajibreel/files", "");
        return path;
    }

    /**
     * A path that does not exist reports false.
     */
    private static boolean canWrite(String root) {
        return new File(root).canWrite();
    }

    /**
     * Creates the five subfolders under the chosen root, then stores the root in Settings, which
     * the later folder lookups read.
     */
    public static void setStorageLocation(String path) {
        MaktabaUtils.createDirectory(path + File.separator + DIR_BOOKS);
        MaktabaUtils.createDirectory(path + File.separator + DIR_TEMP);
        MaktabaUtils.createDirectory(path + File.separator + DIR_IMPORT);
        MaktabaUtils.createDirectory(path + File.separator + DIR_THUMBS);
        MaktabaUtils.createDirectory(path + File.separator + DIR_PDF);
        Settings.getInstance().setStorageLocation(path);
    }

    /**
     * The context is used only on the first call, when the font is loaded.
     */
    public static Typeface getUrduFont(Context context) {
        if (urduFont == null) {
            urduFont = Typeface.createFromAsset(context.getAssets(), "fonts/Urdu.ttf");
        }
        return urduFont;
    }

    public static Typeface getArabicFont(Context context) {
        if (arabicFont == null) {
            arabicFont = Typeface.createFromAsset(context.getAssets(), "fonts/Arabic.ttf");
        }
        return arabicFont;
    }

    /**
     * Only direct children of the toolbar are checked, so a TextView nested inside another child
     * view keeps its typeface.
     */
    public static void applyFontForToolbarTitle(Toolbar toolbar, Context context) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                textView.setTypeface(getUrduFont(context));
            }
        }
    }

    /**
     * Hides the home icon and the built-in title, then shows the custom layout whose title_text
     * view carries the title in white.
     */
    public static void customizeActionBar(ActionBar actionBar, Context context, String title) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View mCustomView = mInflater.inflate(R.layout.actionbar_maktabajibreel, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText(title);
        mTitleTextView.setTextColor(Color.WHITE);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Thumbnails are cached on disk as <thumbs>/<bookId>.jpg and rendered from the PDF on first
     * request. Existence is checked again after createThumb because that method swallows its
     * errors, so null means no thumbnail could be made.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap getThumbnail(int bookId, String pdfName) {
        String thumbPath = Settings.getInstance().getThumbsDir() + File.separator + bookId + EXT_IMAGE;
        File f = new File(thumbPath);
        Bitmap retVal = null;
        if (!f.exists()) {
            createThumb(bookId, pdfName);
        }
        if (f.exists()) {
            retVal = BitmapFactory.decodeFile(thumbPath);
        }
        return retVal;
    }

    /**
     * Any exception is logged and discarded, so the caller can only tell by checking whether the
     * file appeared.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void createThumb(int bookId, String pdfName) {
        try {
            File pdfFile = MaktabaUtils.getPDFFile(pdfName);
            // getPDFFile already returns null for a missing file. An empty name would make the
            // path the PDF folder itself, which exists, so the isEmpty test keeps a folder from
            // being opened.
            if (pdfFile != null && pdfName.isEmpty() == false && pdfFile.exists()) {
                FileOutputStream out = null;
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                PdfRenderer.Page page = pdfRenderer.openPage(0);

                // Always renders page 0 into a fixed 150x210 bitmap. Pages with another aspect
                // ratio are stretched to fit, and JPEG quality is 80. The page, the renderer (and
                // with it the file) and the output are closed whether or not this succeeds.
                try {
                    Bitmap bmp = Bitmap.createBitmap(150, 210, Bitmap.Config.ARGB_8888);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    // This is the same path getThumbnail reads, joined with "/" here, which equals
                    // File.separator on Android.
                    out = new FileOutputStream(Settings.getInstance().getThumbsDir() + "/" + bookId + EXT_IMAGE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    page.close();
                    pdfRenderer.close();
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.i("EXCEPTION", "" + e.getMessage());
        }
    }

    /**
     * Returns the path whether or not the file exists; getBookFile builds the same path but also
     * checks the file.
     */
    public static String getBookFilePath(int bookId) {
        return Settings.getInstance().getBooksDir() + File.separator + bookId + EXT_BOOK;
    }

    public static File getBookFile(int bookId) {
        File retVal = null;
        String filePath = Settings.getInstance().getBooksDir() + File.separator + bookId + EXT_BOOK;
        File f = new File(filePath);
        // A file of 2048 bytes or less counts as missing and gives null, so openUnicodeAcitivty
        // offers a download for it.
        if (f.exists() && f.length() > 2048) {
            retVal = f;
        }
        return retVal;
    }


    /**
     * Changes the current configuration in place, so its other settings are kept. Unlike
     * changeLocale it leaves Locale.getDefault untouched.
     */
    public static void setLocale(Context context) {
        String lang = "ur";
        Locale locale = new Locale(lang);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.setLocale(locale);
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Returns null rather than a missing File, so callers test for null instead of calling exists.
     */
    public static File getPDFFile(String pdf) {
        String filePath = Settings.getInstance().getPDFDir() + File.separator + pdf;
        File f = new File(filePath);
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    /**
     * Opens at page 1 with no search options.
     */
    public static void openBookViewer(Context context, Book book) {
        openBookViewer(context, book, 1);
    }

    public static void openBookViewer(Context context, Book book, int page) {
        openBookViewer(context, book, page, null);
    }

    /**
     * Returns true only when a viewer activity was started. A null book, a missing storage folder
     * or a missing file all give false, and the last two also show a message.
     */
    public static boolean openBookViewer(Context context, Book book, int page, SearchOptions searchOptions) {
        boolean retVal = false;
        if (book == null) {
            retVal = false;
        } else {
            // PdfRenderer needs API 21, so on older devices every book goes to the Unicode viewer
            // whatever its type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                retVal = openUnicodeAcitivty(context, book, page, searchOptions);
            } else {
                // Types 2, 4, 5 and 6 open the PDF viewer; 1, 3 and any other value open the
                // Unicode viewer. For example, type 4 on API 23 calls openPDFActivity.
                switch (book.getMJBT()) {
                    case 1:
                        retVal = openUnicodeAcitivty(context, book, page, searchOptions);
                        break;
                    case 2:
                        retVal = openPDFActivity(context, book, page);
                        break;
                    case 3:
                        retVal = openUnicodeAcitivty(context, book, page, searchOptions);
                        break;
                    case 4:
                        retVal = openPDFActivity(context, book, page);
                        break;
                    case 5:
                        retVal = openPDFActivity(context, book, page);
                        break;
                    case 6:
                        retVal = openPDFActivity(context, book, page);
                        break;
                    default:
                        retVal = openUnicodeAcitivty(context, book, page, searchOptions);
                }
            }
        }
        return retVal;
    }

    /**
     * Checks the root stored in Settings, which may point to a removed card or a deleted folder.
     */
    public static boolean storageLocExists() {
        File directory = new File(Settings.getInstance().getStorageLocation());
        return directory.exists();
    }

    /**
     * The storage folder is checked before the file, so a missing folder shows the toast instead
     * of the download dialog. Search options are not passed to the PDF viewer.
     */
    public static boolean openPDFActivity(Context context, Book book, int page) {
        boolean retVal = true;
        File file = getPDFFile(book.getPdf());
        if (storageLocExists() == false) {
            Toast.makeText(context, "مکتبہ کا فولڈر اس جگہ موجود نہیں ہے:" + Settings.getInstance().getStorageLocation(), Toast.LENGTH_LONG).show();
            retVal = false;
        } else if (file == null) {
            MaktabaUtils.showBookDownloadMsg(context, book, true);
            retVal = false;
        } else {
            Intent intent = new Intent(context, PDFViewerActivity.class);
            // If an instance of the viewer already exists in the task, it is brought to the front
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(Constants.BOOK, book);
            // A page of 1 or less opens page 1.
            intent.putExtra(Constants.CURRENT_PAGE, page > 1 ? page : 1);
            context.startActivity(intent);
        }
        return retVal;
    }

    /**
     * Looks up the .mjbz file by the book's MJBN, so MJBN 17 needs <books>/17.mjbz larger than
     * 2048 bytes. The result is true only after startActivity is called.
     */
    public static boolean openUnicodeAcitivty(Context context, Book book, int page, SearchOptions searchOptions) {
        boolean retVal = false;
        File file = getBookFile(book.getMJBN());
        if (storageLocExists() == false) {
            Toast.makeText(context, "مکتبہ کا فولڈر اس جگہ موجود نہیں ہے:" + Settings.getInstance().getStorageLocation(), Toast.LENGTH_LONG).show();
        } else if (file == null) {
            MaktabaUtils.showBookDownloadMsg(context, book, false);
        } else {
            Intent intent = new Intent(context, UnicodeViewerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(Constants.BOOK, book);
            // A page of 1 or less opens page 1.
            intent.putExtra(Constants.CURRENT_PAGE, page > 1 ? page : 1);
            if (searchOptions != null) {
                intent.putExtra(Constants.SEARCH_OPTIONS, searchOptions);
            }
            context.startActivity(intent);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Handles one level of submenus: each submenu's items get the font first, then the top-level
     * item itself.
     */
    public static void applyFontForMenu(Menu mi, Context context) {
        for (int i = 0; i < mi.size(); i++) {
            MenuItem mItem = mi.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, context);
                }
            }

            applyFontToMenuItem(mItem, context);
        }
    }

    /**
     * Rebuilds the title as a span across its whole length so the menu draws it in the Urdu font.
     */
    public static void applyFontToMenuItem(MenuItem mi, Context context) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", getUrduFont(context)), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * The context must be an Activity, because the OK handler casts it to reach the application
     * that starts the download. The pdf flag chooses both the message and which download OK
     * starts, and Cancel only closes the dialog.
     */
    public static void showBookDownloadMsg(final Context context, final Book book, final boolean pdf) {
        String message = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (pdf) {
            message = context.getResources().getString(R.string.download_pdf_book);
        } else {
            message = context.getResources().getString(R.string.download_mjb_book);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MaktabaJibreelApp application = (MaktabaJibreelApp) ((Activity) context).getApplication();
                if (pdf) {
                    application.downloadPDF(book);
                } else {
                    application.downloadMJBX(book);
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alert = builder.create();
        // The buttons and the message view exist only once the dialog is shown, so their fonts are
        // set in this listener rather than after create.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Typeface typeface = getUrduFont(context);
                alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setTypeface(typeface);
            }
        });
        alert.show();
    }

    /**
     * Returns -1 when there is no active network or it is not connected. Otherwise it returns the
     * network's ConnectivityManager TYPE_ value.
     */
    private static int getConnectionType(Context context) {
        int result = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            result = activeNetwork.getType();
        }
        return result;
    }

    /**
     * Returns false with no connection, or when the setting is exactly "YES" and the active
     * network is not Wi-Fi; any other setting value allows every connection. For example, mobile
     * data with the setting "YES" gives false and the only_wifi_msg toast when showMessage is
     * true.
     */
    public static boolean canDownload(Context context, boolean showMessage) {
        boolean retVal = true;
        if (getConnectionType(context) == -1) {
            if (showMessage) {
                Toast.makeText(context, R.string.no_internet_conn, Toast.LENGTH_SHORT).show();
            }
            retVal = false;
        } else {
            String onlyWifi = Settings.getInstance().getOnlyWifi();
            boolean onlyWifiYes = "YES".equals(onlyWifi);
            // The connection type is queried again here, so it reflects the network at this
            // moment.
            if (ConnectivityManager.TYPE_WIFI != getConnectionType(context) && onlyWifiYes) {
                if (showMessage) {
                    Toast.makeText(context, R.string.only_wifi_msg, Toast.LENGTH_SHORT).show();
                }
                retVal = false;
            } else {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Integer division rounds down to whole mebibytes, for example 1,310,720 free blocks of 4096
     * bytes is 5,368,709,120 bytes, which gives 5120.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableFreeMBs() {
        long bytesAvailable = 0;
        long megAvailable = 0;
        StatFs fsMb = new StatFs(Settings.getInstance().getStorageLocation());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = fsMb.getAvailableBlocksLong() * fsMb.getBlockSizeLong();
            megAvailable = bytesAvailable / (1024 * 1024);
        } else {
            // The cast to long comes before the multiply, so a large block count times the block
            // size cannot overflow int.
            bytesAvailable = (long) fsMb.getAvailableBlocks() * fsMb.getBlockSize();
            megAvailable = bytesAvailable / (1024 * 1024);
        }
        return megAvailable;
    }

    /**
     * Returns an HTML document opened up to <body dir='rtl'>, leaving the body content and closing
     * tags to the caller. In night mode every rule gets white text, but only the ur and ar rules
     * also get the dark background.
     */
    public static String getTagCSS(String tag) {
        StringBuilder cssStr = new StringBuilder();
        Settings settings = Settings.getInstance();
        boolean isNightMode = settings.getNightModeActive().equals("YES");
        cssStr.append("<html><head> ")
                .append("<style> ")
                .append("@font-face {font-family: 'Urdu'; src: url('file:///android_asset/fonts/Urdu.ttf');} ")
                .append("@font-face {font-family: 'Quran'; src: url('file:///android_asset/fonts/Quran.ttf');} ")
                .append("@font-face {font-family: 'Arabic'; src: url('file:///android_asset/fonts/Arabic.ttf');} ")
                .append("html, body, ");
        // The first rule appended here completes the "html, body, " selector, so with tag "ur" the
        // page and body share the Urdu style, and with "ar" they share the Arabic style. Tag "3"
        // or any other value appends neither rule, so the headings' urh1 rule completes that
        // selector instead.
        if ("1".equals(tag) || "ur".equals(tag)) {
            cssStr.append("ur{font-family: 'Urdu';font-size: ").append(settings.getUrduFontSize())
                    .append("px;color: ").append((isNightMode ? "white" : settings.getUrduColor()))
                    .append(";text-align: justify;").append((isNightMode ? "background-color: #616161" : ""))
                    .append("}");
            cssStr.append("ar{font-family: 'Arabic';font-size: ").append(settings.getArabicFontSize())
                    .append("px;color: ").append((isNightMode ? "white" : settings.getArabicColor()))
                    .append(";text-align: justify;").append((isNightMode ? "background-color: #616161" : "")).append("}");
        } else if ("2".equals(tag) || "ar".equals(tag)) {
            cssStr.append("ar{font-family: 'Arabic';font-size: ").append(settings.getArabicFontSize())
                    .append("px;color: ").append((isNightMode ? "white" : settings.getArabicColor()))
                    .append(";text-align: justify;").append((isNightMode ? "background-color: #616161" : "")).append("}");
            cssStr.append("ur{font-family: 'Urdu';font-size: ").append(settings.getUrduFontSize())
                    .append("px;color: ").append((isNightMode ? "white" : settings.getUrduColor()))
                    .append(";text-align: justify;").append((isNightMode ? "background-color: #616161" : "")).append("}");
        } else if ("3".equals(tag)) {

        }
        // Headings are 2px larger than the base size, so an Urdu size of "18" gives 20px.
        // Integer.parseInt throws if the stored size is not a whole number.
        cssStr.append("urh1{font-family: 'Urdu';font-weight: bold; font-size: ").append(Integer.parseInt(settings.getUrduFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append("; text-align: justify;}")
                .append("urh2{font-family: 'Urdu';font-weight: bold;font-size: ").append(Integer.parseInt(settings.getUrduFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("urh3{font-family: 'Urdu';font-weight: bold;font-size: ").append(Integer.parseInt(settings.getUrduFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("arh1{font-family: 'Arabic';font-weight: bold;font-size: ").append(Integer.parseInt(settings.getArabicFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("arh2{font-family: 'Arabic';font-weight: bold;font-size: ").append(Integer.parseInt(settings.getArabicFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("arh3{font-family: 'Arabic';font-weight: bold;font-size: ").append(Integer.parseInt(settings.getArabicFontSize()) + 2)
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("arref{font-family: 'Arabic';font-size: ").append(settings.getArabicFontSize())
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("qr{font-family: 'Quran';font-weight: bold;font-size: ").append(settings.getQuranFontSize())
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("hd{font-family: 'Arabic';font-weight: bold;font-size: ").append(settings.getHadithFontSize())
                .append("px; color: ").append((isNightMode ? "white" : settings.getHeadingColor())).append(";text-align: justify;}")
                .append("</style>")
                .append("</head>")
                .append("<body dir='rtl'>");
        return cssStr.toString();
    }

    /**
     * A new map is built on each call. Keys are single-character strings, and values are
     * regular-expression character classes listing the letters that should match each other.
     */
    public static HashMap<String, String> getMatchChars() {

        HashMap<String, String> matchChars = new HashMap();

        matchChars.put("ا", "[آإأا]");
        matchChars.put("أ", "[إأا]");
        matchChars.put("إ", "[إأا]");

        matchChars.put("ک", "[كک]");
        matchChars.put("ك", "[كک]");

        matchChars.put("و", "[ئوؤو]");

        matchChars.put("ہ", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");
        matchChars.put("ھ", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");
        matchChars.put("ۂ", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");
        matchChars.put("ة", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");
        matchChars.put("ه", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");
        matchChars.put("ۃ", "[\u06be\u06c1\u06c2\u0629\u0647\u06c3]");

        matchChars.put("ء", "[ئءئۂؤ]");
        // "ۂ" already appears above and "ئ" again below. HashMap.put keeps the last value, so "ۂ"
        // finally maps to "[ءئۂؤ]" and "ئ" to "[یئىي]". Reordering these lines changes which class
        // a search uses.
        matchChars.put("ئ", "[ءئۂؤ]");
        matchChars.put("ۂ", "[ءئۂؤ]");
        matchChars.put("ؤ", "[ئوءئۂؤو]");

        matchChars.put("ی", "[یئىي]");
        matchChars.put("ئ", "[یئىي]");
        matchChars.put("ى", "[یئىي]");
        matchChars.put("ي", "[یئىي]");

        return matchChars;
    }

    /**
     * With the flag off the text is returned as is. With it on, "کتاب" becomes "[كک]ت[آإأا]ب".
     * Characters without an entry are copied unchanged and are not escaped, so any
     * regular-expression symbols in the text keep their meaning.
     */
    public static String ignoreOrNot(String searchText, boolean ignoreCharacters) {
        if (ignoreCharacters) {

            HashMap<String, String> matchChars = MaktabaUtils.getMatchChars();

            // Replaces each character with its class of equivalent characters
            StringBuilder strBuilder = new StringBuilder();
            String replaceStr = "";
            for (int i = 0; i < searchText.length(); i++) {
                replaceStr = searchText.charAt(i) + "";
                if (matchChars.containsKey(replaceStr)) {
                    strBuilder.append(matchChars.get(replaceStr));
                } else {
                    strBuilder.append(searchText.charAt(i));
                }
            }
            searchText = strBuilder.toString();
        }
        return searchText;
    }

    /**
     * Replaces a static Typeface field, named for example "SERIF", through reflection with a font
     * loaded from assets. The null receiver means the field must be static, and any failure is
     * silently ignored, leaving the default font in place.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);

            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
        }
    }


    /**
     * Must run before the activity inflates its views for them to pick up the theme. Any setting
     * other than exactly "YES" selects the light theme.
     */
    public static void applyTheme(Context context) {
        Settings settings = Settings.getInstance();
        boolean isNightMode = settings.getNightModeActive().equals("YES");
        if (isNightMode) {
            context.setTheme(R.style.DarkTheme);
        } else {
            context.setTheme(R.style.LightTheme);
        }
    }

}
