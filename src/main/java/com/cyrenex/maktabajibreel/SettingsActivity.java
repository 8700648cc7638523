/*
 * Settings screen that loads each stored preference from the Settings singleton into its labels,
 * color buttons and switches when created, and writes each change straight back through that
 * singleton as the user acts. Font sizes step by one through the plus and minus handlers. Colors
 * go through ColorDialog, with colorCaller remembering which button asked. The search result limit
 * is edited in a numeric dialog. Importing moves book files from the import folder into the books
 * folder on a worker thread that drives a cancelable progress dialog and records each accepted
 * book through DBHelper.
 */
package com.cyrenex.maktabajibreel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.dialog.ColorDialog;
import com.cyrenex.maktabajibreel.dialog.StorageLocationDialog;
import com.cyrenex.maktabajibreel.model.Book;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Show setting screen for user. This screen provide option to import new
 * books, set storage location for books and other settings for application
 */
public class SettingsActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Labels showing current values read from Settings. The font size labels are also what the
     * plus and minus handlers parse and rewrite, so each label holds the live value.
     */
    private TextView tvQuranFontSize;
    private TextView tvHadithFontSize;
    private TextView tvUrduFontSize;
    private TextView tvArabicFontSize;
    private TextView tvStorageLoc;
    private TextView tvMaxResults;

    /**
     * Color swatch buttons whose background shows the stored color; colorSelected picks the
     * setting to update by matching the caller's id against these buttons' ids.
     */
    private Button btnQuranColor;
    private Button btnHadithColor;
    private Button btnUrduColor;
    private Button btnArabicColor;
    private Button btnHeadingColor;
    private Button btnReferenceColor;
    private Button btnImportBooks;

    /**
     * Button most recently tapped for a color choice; colorSelected paints and saves for whichever
     * button is held here, so it only makes sense after colorButtonClick has stored one.
     */
    private Button colorCaller;

    private Switch switchNightMode, switchWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        MaktabaUtils.setLocale(this);

        setContentView(R.layout.activity_settings);
        initViews();

        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.action_settings).toUpperCase(Locale.getDefault()));
    }

    /**
     * Create controls on screen
     */
    private void initViews() {
        // Each stored color string goes through Color.parseColor, which accepts the "#RRGGBB" form
        // that colorSelected writes and throws IllegalArgumentException for text it cannot parse.
        btnQuranColor = (Button) findViewById(R.id.btn_quran_color);
        btnQuranColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getQuranColor()));

        btnHadithColor = (Button) findViewById(R.id.btn_hadith_color);
        btnHadithColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getHadithColor()));

        btnImportBooks = (Button) findViewById(R.id.btn_import_books);
        btnImportBooks.setOnClickListener(this);

        btnUrduColor = (Button) findViewById(R.id.btn_urdu_color);
        btnUrduColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getUrduColor()));

        btnArabicColor = (Button) findViewById(R.id.btn_arabic_color);
        btnArabicColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getArabicColor()));

        btnHeadingColor = (Button) findViewById(R.id.btn_heading_color);
        btnHeadingColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getHeadingColor()));

        btnReferenceColor = (Button) findViewById(R.id.btn_reference_color);
        btnReferenceColor.setBackgroundColor(Color
                .parseColor(Settings.getInstance().getReferenceColor()));

        tvQuranFontSize = (TextView) findViewById(R.id.tv_quranfontsize);
        tvQuranFontSize.setText(Settings.getInstance().getQuranFontSize());

        tvHadithFontSize = (TextView) findViewById(R.id.tv_hadithfontsize);
        tvHadithFontSize.setText(Settings.getInstance().getHadithFontSize());

        tvUrduFontSize = (TextView) findViewById(R.id.tv_urdufontsize);
        tvUrduFontSize.setText(Settings.getInstance().getUrduFontSize());

        tvArabicFontSize = (TextView) findViewById(R.id.tv_arabicfontsize);
        tvArabicFontSize.setText(Settings.getInstance().getArabicFontSize());

        tvStorageLoc = (TextView) findViewById(R.id.tv_storageloc);
        tvStorageLoc.setText(Settings.getInstance().getStorageLocation());
        tvStorageLoc.setPaintFlags(tvStorageLoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvMaxResults = (TextView) findViewById(R.id.tv_max_results);
        // The limit is shown as text by concatenation; tapping the label opens
        // setMaxSearchResults, which rewrites this label after saving.
        tvMaxResults.setText(""+Settings.getInstance().getMaxResults());
        tvMaxResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMaxSearchResults();
            }
        });
        tvMaxResults.setPaintFlags(tvMaxResults.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        switchNightMode = (Switch) findViewById(R.id.switch_night_mode);
        // Only the exact string "YES" counts as on; any other stored value, including null, leaves
        // the switch off.
        switchNightMode.setChecked((("YES")).equals(Settings.getInstance().getNightModeActive()));
        switchNightMode.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The choice is saved as "YES" or "NO" at once and a short Urdu toast follows;
                // nothing here re-applies the theme, which this class applies only in onCreate.
                if (isChecked)
                    Settings.getInstance().setNigthModeActive("YES");
                else
                    Settings.getInstance().setNigthModeActive("NO");
                Toast.makeText(SettingsActivity.this, "مکتبہ کو بند کرکے دوبارہ چلائیں", Toast.LENGTH_SHORT).show();
            }
        });

        switchWifi = (Switch) findViewById(R.id.switch_wifi);
        switchWifi.setChecked(("YES").equals(Settings.getInstance().getOnlyWifi()));
        switchWifi.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stored the same way as night mode, "YES" when checked and "NO" otherwise, with
                // no toast.
                if (isChecked)
                    Settings.getInstance().setOnlyWifi("YES");
                else
                    Settings.getInstance().setOnlyWifi("NO");
            }
        });
    }

    /**
     * Display and save maximum number of results to be displayed for search
     */
    private void setMaxSearchResults()
    {
        // Builds a dialog around a numeric EditText prefilled with the current limit; Cancel does
        // nothing, so the stored value changes only on OK.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);
        alertBuilder.setMessage("نتائج کے نتائج کی حد متعین فرمائیں:");
        final EditText input = new EditText(SettingsActivity.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(""+Settings.getInstance().getMaxResults());
        alertBuilder.setView(input);
        alertBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: typing 50 saves 50 through setMaxResults and sets the label to "50",
                // keeping the stored value and the label equal.
                String searchResults = input.getText().toString();
                int maxResults;
                try {
                    maxResults = Integer.parseInt(searchResults);
                } catch (NumberFormatException e) {
                    // Empty or out-of-range input keeps the current value
                    return;
                }
                Settings.getInstance().setMaxResults(maxResults);
                tvMaxResults.setText(""+maxResults);
            }
        });

        alertBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alert = alertBuilder.create();

        // Fonts are set in onShow because getButton returns null until the dialog has been shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Feed the urdu font to buttons and message of dialogue
                Typeface type = MaktabaUtils.getUrduFont(getApplicationContext());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(type);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(type);
                TextView textView = (TextView) alert
						.findViewById(android.R.id.message);
                textView.setTypeface(type);
            }
        });

        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Only the import button registers this activity as its click listener in initViews, so
        // the switch has a single case.
        switch (v.getId()) {
            case R.id.btn_import_books: {
                importBooks();
                break;
            }
        }
    }

    /**
     * Import books from import folder to book storage folder
     */
    private void importBooks() {
        // Orientation is fixed to NOSENSOR for the length of the import; the worker thread sets it
        // back to SENSOR after its loop, whether every file ran or cancel stopped it early.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        String importDirPath = Settings.getInstance().getStorageLocation()
                + File.separator + MaktabaUtils.DIR_IMPORT;

        // Only names ending in MaktabaUtils.EXT_BOOK are listed; listFiles returns null when the
        // folder is missing or cannot be read, and the next check treats that the same as an empty
        // folder.
        final File[] files = new File(importDirPath)
                .listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.endsWith(MaktabaUtils.EXT_BOOK))
                            return true;
                        else
                            return false;
                    }
                });

        if (files == null || files.length == 0) {
            Toast.makeText(this, "امپورٹ کے فولڈر میں کوئی کتاب موجود نہیں ہے۔",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The bar counts files. Its maximum is the number of matched files, and the worker sets
        // progress to i + 1 after each one, so with three files it reads 1, 2, then 3.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(files.length);
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.setTitle(getString(R.string.import_books));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        final DBHelper helper = DBHelper
                .getInstance(getApplicationContext());

        final Thread thread = new Thread() {
            public void run() {
                // Cancel interrupts this thread, which stops before the next file.
                for (int i = 0; i < files.length && !isInterrupted(); i++) {
                    try{
                        // Each file is opened with BookReader to read its Book information; a file
                        // that yields null or an MJBN of zero or less is left in the import folder
                        // untouched.
                        BookReader bookReader = new BookReader(getApplicationContext(),
                                files[i].getAbsolutePath());
                        Book tempBook = bookReader.getInformation();

                        if(tempBook != null && tempBook.getMJBN() > 0)
                        {
                            if (helper.shouldAddBook(tempBook)) {
                                Book book = helper.findBookByMJBN(tempBook
                                        .getMJBN());
                                // The target is the books folder plus the MJBN followed by the
                                // book extension, so MJBN 42 becomes "42" plus EXT_BOOK.
                                File bookfile = new File(Settings.getInstance()
                                        .getBooksDir(), tempBook
                                        .getMJBN()
                                        + MaktabaUtils.EXT_BOOK);

                                // Only a new book or a higher version replaces the stored one; an
                                // equal or older version is not added. A file that cannot be moved
                                // is skipped like any failing file and stays in the import folder.
                                if (book == null || book.getVersion() < tempBook.getVersion()) {
                                    if (!files[i].renameTo(bookfile)) {
                                        throw new IOException("cannot move " + files[i]);
                                    }
                                    helper.addBook(tempBook);
                                }
                                // Whether or not the book was moved, the import path and any file
                                // beside it named with "-journal" appended are deleted, so an
                                // equal or older version leaves the import folder without being
                                // stored.
                                files[i].delete();
                                File bookfilelog = new File(files[i].getAbsolutePath() + "-journal");
                                if(bookfilelog.exists())
                                {
                                    bookfilelog.delete();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    // Progress advances even for a file that was skipped or threw, since the empty
                    // catch lets the loop continue.
                    progressDialog.setProgress(i + 1);
                }

                progressDialog.dismiss();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };

        // Cancel interrupts the worker and closes the dialog. The loop checks isInterrupted only
        // before each file, so files already moved stay moved.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        thread.interrupt();
                        dialog.dismiss();
                    }
                });
        progressDialog.show();
        thread.start();
    }

    /**
     * Perform operation when plus button is clicked
     */
    public void plusButtonClick(View v) {
        // Each case increments the matching label and saves the new text as that font size; a
        // Quran label of "20" becomes "21" and setQuranFontSize receives "21". Ids not listed fall
        // to default and change nothing.
        String fontsize = null;
        switch (v.getId()) {
            case R.id.btn_quranfontsize_plus: {
                fontsize = incrementViewValue(tvQuranFontSize);
                Settings.getInstance().setQuranFontSize(
                        fontsize);
            }
                break;
            case R.id.btn_hadithfontsize_plus: {
                fontsize = incrementViewValue(tvHadithFontSize);
                Settings.getInstance().setHadithFontSize(fontsize);
            }
                break;
            case R.id.btn_urdufontsize_plus: {
                fontsize = incrementViewValue(tvUrduFontSize);
                Settings.getInstance().setUrduFontSize(fontsize);
            }
                break;
            case R.id.btn_arabicfontsize_plus: {
                fontsize = incrementViewValue(tvArabicFontSize);
                Settings.getInstance().setArabicFontSize(fontsize);
            }
                break;

            default:
                break;
        }
    }

    /**
     * Perform operation when minus button is clicked
     */
    public void minButtonClick(View v) {
        // Mirrors plusButtonClick using decrementViewValue, so a Hadith label of "18" becomes "17"
        // and setHadithFontSize receives "17".
        String fontsize = null;
        switch (v.getId()) {
            case R.id.btn_quranfontsize_min: {
                fontsize = decrementViewValue(tvQuranFontSize);
                Settings.getInstance().setQuranFontSize(fontsize);
            }
                break;
            case R.id.btn_hadithfontsize_min: {
                fontsize = decrementViewValue(tvHadithFontSize);
                Settings.getInstance().setHadithFontSize(fontsize);
            }
                break;
            case R.id.btn_urdufontsize_min: {
                fontsize = decrementViewValue(tvUrduFontSize);
                Settings.getInstance().setUrduFontSize(fontsize);
            }
                break;
            case R.id.btn_arabicfontsize_min: {
                fontsize = decrementViewValue(tvArabicFontSize);
                Settings.getInstance().setArabicFontSize(fontsize);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Increment font by one.
     *
     * @param tv TextView containing font size
     * @return incremented value
     */
    private String incrementViewValue(TextView tv) {
        // The label text is the only source of the current size; it must hold a decimal integer or
        // Integer.parseInt throws NumberFormatException. The label and the returned string always
        // end up holding the same new value.
        String value = tv.getText().toString();
        int num = Integer.parseInt(value);
        num = num + 1;

        value = String.valueOf(num);
        tv.setText(value);

        return value;
    }

    /**
     * Decrement font by one.
     *
     * @param tv TextView containing font size
     * @return decremented value
     */
    private String decrementViewValue(TextView tv) {
        // Same steps as incrementViewValue with one subtracted instead, e.g. "12" becomes "11".
        String value = tv.getText().toString();
        int num = Integer.parseInt(value);
        num = num - 1;

        value = String.valueOf(num);
        tv.setText(value);

        return value;
    }

    /**
     * Show dialog containing list of folders to change storage location for
     * book.
     */
    public void changeStorageClick(View v) {
        // The dialog receives this activity through setData; setStorageLocation below updates the
        // label and hands the path to MaktabaUtils.
        StorageLocationDialog dialog = new StorageLocationDialog();
        dialog.setData(SettingsActivity.this);
        dialog.show(getFragmentManager(), "Storage Locations");
    }

    /**
     * Create button click listener for color selection
     */
    public void colorButtonClick(View v) {
        // The tapped view is cast to Button and kept in colorCaller before the dialog opens, so
        // colorSelected can tell which setting the chosen color belongs to.
        colorCaller = (Button) v;
        ColorDialog dialog = new ColorDialog();
        dialog.setCaller(SettingsActivity.this);
        dialog.show(getFragmentManager(), "Color");
    }

    /**
     * Set storage location for books
     *
     * @param location path of directory on file system which will hold books
     */
    public void setStorageLocation(String location) {
        // Both the visible path and the stored location are updated; saving it is left to
        // MaktabaUtils.setStorageLocation.
        tvStorageLoc.setText(location);
        MaktabaUtils.setStorageLocation(location);
    }

    /**
     * Save selected color value for specific component
     *
     * @param color color value
     */
    public void colorSelected(int color) {
        colorCaller.setBackgroundColor(color);
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six hex digits, so
        // 0xFF3366CC becomes "#3366CC" and 0xFF00000A becomes "#00000A"; initViews parses this
        // form back with Color.parseColor.
        String hexColor = String.format("#%06X", (0xFFFFFF & color));

        // The button is recolored before this switch, so an id with no matching case changes the
        // swatch but saves nothing.
        switch (colorCaller.getId()) {
            case R.id.btn_urdu_color: {
                Settings.getInstance().setUrduColor(hexColor);
            }
            break;
            case R.id.btn_arabic_color: {
                Settings.getInstance().setArabicColor(hexColor);
            }
            break;
            case R.id.btn_heading_color: {
                Settings.getInstance().setHeadingColor(hexColor);
            }
            break;
            case R.id.btn_quran_color: {
                Settings.getInstance().setQuranColor(hexColor);
            }
            break;
            case R.id.btn_hadith_color: {
                Settings.getInstance().setHadithColor(hexColor);
            }
            break;
            case R.id.btn_reference_color: {
                Settings.getInstance().setReferenceColor(hexColor);
            }
            break;
            default:
                break;
        }
    }
}
