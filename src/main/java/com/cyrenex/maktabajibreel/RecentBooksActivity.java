/*
 * Lists the books recorded as recently opened, read through the DBHelper singleton, in a list
 * whose adapter also serves as the click listener for opening a book. initData builds a new
 * adapter from the database and binds it; it runs in onCreate and again in onResume, so the list
 * is rebuilt each time the screen comes back to the front. A long press opens a context menu whose
 * entries depend on the book type and the Android version, from which a book can be searched,
 * opened in a viewer or removed from the list. The action bar's remove item asks for confirmation
 * before clearing the whole history in the database and in the adapter together.
 */
package com.cyrenex.maktabajibreel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.adapter.BookInfoAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.LibraryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentBooksActivity extends AppCompatActivity {
    /**
     * Assigned only in initData, so onCreate must call initData before registering the list for
     * the context menu.
     */
    private ListView listView;

    /**
     * Shared by the per-book delete in the context menu and the clear-all dialog.
     */
    private DBHelper db;
    private List<LibraryItem> libraryItems;
    /**
     * Replaced on every initData call, so the delete and clear handlers always act on the adapter
     * currently bound to the list.
     */
    private BookInfoAdapter itemsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, and the locale before setContentView, so the
        // inflated layout picks up both.
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_recent_books);

        //setup action bar
        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.action_recent_books).toUpperCase(Locale.getDefault()));


        //Now we list all libraryItems
        initData();


        // context menu
        registerForContextMenu(listView);
    }

    private void initData() {
        db = DBHelper.getInstance(getApplicationContext());

        // Each call queries the recent books again, so changes made while another screen was in
        // front show up here.
        itemsAdapter = new BookInfoAdapter(this, true, db.getRecentBooks());
        listView = (ListView) findViewById(R.id.list_recent_books);
        listView.setAdapter(itemsAdapter);

        //set opening a book
        listView.setOnItemClickListener(itemsAdapter);
    }


    /**
     * onResume also runs right after onCreate, so on first start the list is queried and bound
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //some recent items could have been deleted, refresh the list
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recent_books, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; everything else goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.action_remove) {
            // Only shows the confirmation dialog; nothing is deleted until its OK button is
            // pressed.
            clearRecent();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        //get the selected book
        Book book = itemsAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        //book type 1 is a unicode book, the pdf viewer needs lollipop
        if(book.getMJBT() == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Reached for every type 1 book, and for all books below Lollipop; for example, a book
            // of type 2 gets this menu on KitKat and the pdf menu on Lollipop.
            getMenuInflater().inflate(R.menu.menu_context_book_unicode, menu);
        }else {
            getMenuInflater().inflate(R.menu.menu_context_book_pdf, menu);
        }

        // Below Lollipop no PDF viewer entry is offered, so the unicode viewer is the one shown.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menu.removeItem(R.id.menu_pdf_viewer);
        }

        // Runs after inflating and removing items, so the font covers exactly the entries that
        // will be shown.
        MaktabaUtils.applyFontForMenu(menu, getApplicationContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the ListView is the only view registered for this context menu,
        // and it supplies the position of the pressed row.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Book book = itemsAdapter.getItem(menuInfo.position);

        //no book found for the selected position, nothing to do
        if (book == null)
            return super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_action_search:
                Intent intentGeneralSearch = new Intent(this, SearchActivity.class);
                // A one-book scope is passed to SearchActivity, which reads it back from the
                // intent as its starting search scope.
                ArrayList<LibraryItem> libraryItems = new ArrayList<>();
                libraryItems.add(book);
                intentGeneralSearch.putExtra(Constants.SEARCH_SCOPE, libraryItems);
                startActivity(intentGeneralSearch);
                return true;
            case R.id.menu_unicode_viewer:
                // Opens at the page stored with the recent entry; no search options are passed
                // because no search led here.
                MaktabaUtils.openUnicodeAcitivty(this, book, book.getPageNo(), null);
                return true;
            case R.id.menu_pdf_viewer:
                MaktabaUtils.openPDFActivity(this, book, book.getPageNo());
                return true;
            case R.id.menu_action_delete:
                // The database row and the adapter item are both removed, so the list matches the
                // database without querying it again before the next onResume.
                db.clearRecent(book.getMJBN());
                itemsAdapter.remove(book);
                itemsAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds a confirmation dialog whose OK button deletes all recent history; Cancel closes it
     * with no change.
     */
    private void clearRecent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.clear_recent_book_msg)) ;
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                //delete all records
                db.clearRecentBookHistory();
                // The adapter is emptied directly rather than re-queried, since the history table
                // has just been cleared.
                itemsAdapter.clear();
                itemsAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog
        final AlertDialog alert = builder.create();

        // The buttons and message view are looked up in onShow, once the dialog is showing and
        // they exist.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Typeface typeface = MaktabaUtils.getUrduFont(getApplicationContext());
                //Apply nastaliq to buttons
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);

                //Apply nastaliq to message
                TextView message = (TextView) alert.findViewById(android.R.id.message);
                message.setTypeface(typeface);
            }
        });

        //show the dialog
        alert.show();
    }
}
