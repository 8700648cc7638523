/*
 * Shows the library as a list and starts a sync with a web service once storage write permission
 * is held. LibraryAdapter, backed by the shared DBHelper, supplies the rows, handles row clicks
 * and tracks the current category, which onBackPressed and onResume read. A long press opens a
 * context menu chosen by item type; its entries open a viewer, start a search limited to that
 * item, or ask before deleting it. Each dialog sets the Urdu font on its buttons and message in an
 * OnShowListener.
 */
package com.cyrenex.maktabajibreel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.adapter.LibraryAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.LibraryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private List<LibraryItem> libraryItems;

    /**
     * Serves as both the list's data source and its item-click listener; its current category
     * decides what back and resume do.
     */
    private LibraryAdapter itemsAdapter;

    private ListView listView;

    /**
     * Shared instance from DBHelper.getInstance; handed to the adapter and used directly for
     * deletions.
     */
    private DBHelper db;

    /**
     * Passed to requestPermissions so onRequestPermissionsResult can recognise the answer to the
     * storage request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 200;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate because Android needs the theme set before
        // the activity's views are created.
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_main);
        // Runs before the adapter exists; init() may start the sync task here, which does not
        // touch the adapter, so the order is harmless.
        grantStoragePermissions();
        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.app_name).toUpperCase(Locale.getDefault()));
        db = DBHelper.getInstance(getApplicationContext());
        itemsAdapter = new LibraryAdapter(this, db);
        listView = (ListView) findViewById(R.id.list_library);
        listView.setEmptyView(findViewById(R.id.tv_empty_lib_msg));
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(itemsAdapter);
        // Without this registration a long press would never reach onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * Compares calendar days by formatting today with dd-MM-yyyy and parsing both strings back,
     * which drops the time of day. A stored date one day earlier gives true, the same day gives
     * false, and any parse failure falls into the empty catch and gives false.
     */
    private boolean shouldSyncToday() {
        boolean retval = false;
        try {
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String lastDateStr = Settings.getInstance().getLastSyncDate();
            String todayDateStr = dateFormat.format(new Date());
            Date lastDate = dateFormat.parse(lastDateStr);
            Date todayDate = dateFormat.parse(todayDateStr);
            // compareTo is above zero only when today is strictly later, so a second call on the
            // same day returns false.
            if (todayDate.compareTo(lastDate) > 0) {
                retval = true;
            }
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * Asks before closing. The dialog is not cancelable, so only OK (which finishes the activity)
     * or Cancel dismisses it.
     */
    private void exitApp() {
        final AlertDialog alert = new AlertDialog.Builder(this).setMessage(R.string.exit_message)
                .setCancelable(false).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                }).setNegativeButton(R.string.action_cancel, null).create();
        // The dialog's buttons and message view exist only after it is shown, so the font is set
        // in the show listener and not right after create().
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Typeface font = MaktabaUtils.getUrduFont(MainActivity.this.getApplicationContext());
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                TextView dlgBody = (TextView) alert.findViewById(android.R.id.message);
                dlgBody.setTypeface(font);
            }
        });
        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu info carries the adapter position of the long-pressed row, used to look up its
        // item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LibraryItem item = itemsAdapter.getItem(info.position);
        if (item instanceof Book) {
            // Books with getMJBT() == 1, and every book below Lollipop, get the unicode menu;
            // other books get the PDF menu. Below Lollipop any PDF viewer entry is then removed.
            if (((Book) item).getMJBT() == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getMenuInflater().inflate(R.menu.menu_context_book_unicode, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_context_book_pdf, menu);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                menu.removeItem(R.id.menu_pdf_viewer);
            }
        } else {
            // Any item that is not a Book gets the category menu.
            getMenuInflater().inflate(R.menu.menu_context_category, menu);
        }
        // Applied after inflation so every entry just added uses the app font.
        MaktabaUtils.applyFontForMenu(menu, getApplicationContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info again gives the row position, mapping the chosen entry back to its list
        // item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final LibraryItem selectedItem = itemsAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.menu_pdf_viewer:
                MaktabaUtils.openPDFActivity(this, (Book) selectedItem, 1);
                return true;
            case R.id.menu_unicode_viewer:
                MaktabaUtils.openUnicodeAcitivty(this, (Book) selectedItem, 1, null);
                return true;
            case R.id.menu_action_search: {
                Intent scope = new Intent(this, SearchActivity.class);
                // The scope holds only the selected item and travels as a Serializable extra under
                // SEARCH_SCOPE.
                ArrayList searchScope = new ArrayList();
                searchScope.add(itemsAdapter.getItem(info.position));
                scope.putExtra(Constants.SEARCH_SCOPE, searchScope);
                startActivity(scope);
                return true;
            }
            case R.id.menu_action_delete:
                // The dialog only asks; deletion happens later in its OK handler, so this call
                // returns at once.
                shouldDeleteItem(selectedItem);
                return super.onContextItemSelected(item);
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks before deleting and puts the item's name in the message. The checkbox in the custom
     * view decides the second argument to deleteItem.
     */
    private void shouldDeleteItem(final LibraryItem item) {
        View dialogView = View.inflate(this, R.layout.dialog_alert_delete, null);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
        checkBox.setText("کیا آپ پی ڈی ایف فائلز بھی ختم کرنا چاہتے ہیں؟");

        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage("کیا آپ واقعی [" + item.getName() + "] ختم کرنا چاہتے ہیں")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The database row goes first; then the item is taken out of the adapter
                        // and the list is redrawn.
                        db.deleteItem(item, checkBox.isChecked());
                        itemsAdapter.remove(item);
                        itemsAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Typeface font = MaktabaUtils.getUrduFont(MainActivity.this.getApplicationContext());
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                TextView dlgBody = (TextView) alert.findViewById(android.R.id.message);
                dlgBody.setTypeface(font);
            }
        });
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // A getMJCN() above zero counts as being inside a category, so back moves the adapter up a
        // level; at zero the exit confirmation is shown instead.
        if (itemsAdapter.getCategory().getMJCN() > 0) {
            itemsAdapter.back();
        } else {
            exitApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated first, then the font is applied to the new entries.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MaktabaUtils.applyFontForMenu(menu, getApplicationContext());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known entry picks the activity to start; the same startActivity call below launches
        // it.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.action_favorite:
                intent = new Intent(this, FavoriteActivity.class);
                break;
            case R.id.action_recent_books:
                intent = new Intent(this, RecentBooksActivity.class);
                break;
            case R.id.action_search:
                intent = new Intent(this, SearchActivity.class);
                break;
            case R.id.action_find_book:
                intent = new Intent(this, FindBookActivity.class);
                break;
            case R.id.action_download:
                intent = new Intent(this, DownloadActivity.class);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                break;
        }
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Rebuilds the list for the category already open each time the screen returns, so the
        // user stays on the same level.
        itemsAdapter.initialize(itemsAdapter.getCategory().getMJCN());
        super.onResume();
    }

    /**
     * Writes today's date in the same dd-MM-yyyy pattern that shouldSyncToday parses.
     */
    private void updateLastSync() {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String todayDateStr = df.format(new Date());
        Settings.getInstance().setLastSyncDate(todayDateStr);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the storage request code is handled. grantResults[0] is the single permission asked
        // for, and a grant starts the same init() as the already-granted path. An interrupted
        // request delivers no results and is ignored.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0) {
            // Check if the only required permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Same entry point as the already-granted path in grantStoragePermissions.
                init();

            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Reached only when the user denied but Android still allows a rationale; a
                // permanent denial ends here with no further action.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage("یہ اجازت کتب ڈاؤن لوڈ کرنے کے لئے ضروری ہے").setTitle("ضروری اجازت");
                builder.setPositiveButton("ٹھیک", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
                // The rationale is shown first; its OK button asks again.
                builder.show();
            }

        }
    }

    /**
     * If the permission is missing, the request is sent and init() waits for
     * onRequestPermissionsResult; if it is held, init() runs at once. Either way, init() runs only
     * once the permission is granted.
     */
    public void grantStoragePermissions() {
        // Check if the Write External Storage permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);

        } else {

            init();

        }
    }

    /**
     * Shows a toast when no storage location is set but still starts the sync.
     */
    private void init() {
        if (Settings.getInstance().getStorageLocation().isEmpty()) {
            Toast.makeText(this, "براہ مہربانی ترتیبات میں سٹوریج کی جگہ منتخب کریں۔", Toast.LENGTH_LONG)
                    .show();
        }
        new HttpRequestTask().execute();
    }

    /**
     * Runs the sync steps on a background thread in the order written: categories, authors,
     * publishers, then removing and adding books. Only addNewBooks' result is used; it decides
     * whether the new-books dialog is offered.
     */
    private class HttpRequestTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            WebServiceRequest req = new WebServiceRequest(getApplicationContext());

            req.addNewCategories();
            req.addNewAutors();
            req.addNewPublishers();
            req.removeBooks();
            final boolean newBooks = req.addNewBooks();

            // Records today's date after all the steps, whatever their results.
            updateLastSync();

            // Building and showing a dialog must happen on the UI thread, so the work is posted
            // from doInBackground.
            MainActivity.this.runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    // A screen closed while the sync ran gets no dialog.
                    if (newBooks && !isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(MainActivity.this.getResources().getString(R.string.books_available_msg));
                        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
                                // REORDER_TO_FRONT brings an existing DownloadActivity to the
                                // front instead of stacking another instance.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        final AlertDialog alert = builder.create();
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Typeface font = MaktabaUtils.getUrduFont(getApplicationContext());
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                                TextView dlgBody = (TextView) alert.findViewById(android.R.id.message);
                                dlgBody.setTypeface(font);
                            }
                        });
                        alert.show();
                    }
                }
            });
            // The result string is empty and this task defines no onPostExecute.
            return "";
        }

    }
}
