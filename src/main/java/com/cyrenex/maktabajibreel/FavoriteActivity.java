/*
 * Lists the user's saved favorites from DBHelper, each pointing at a book by its MJBN and at a
 * saved page. A long press looks up the book and offers a viewer, a search limited to that book,
 * or deletion. The options menu clears all favorites after a confirmation dialog. The list and its
 * adapter are rebuilt from the database on every resume.
 */
package com.cyrenex.maktabajibreel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.adapter.FavoriteAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Favorite;

import java.util.ArrayList;
import java.util.Locale;

public class FavoriteActivity extends AppCompatActivity {

    private FavoriteAdapter itemsAdapter;

    private ListView listView;

    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        // This screen reuses the recent-books layout and its list view.
        setContentView(R.layout.activity_recent_books);
        ActionBar actionBar = getSupportActionBar();
        MaktabaUtils.customizeActionBar(actionBar,
                this,
                getString(R.string.action_favorites).toUpperCase(Locale.getDefault()));
        initData();
        // initData must run first, because it is what finds and assigns listView.
        registerForContextMenu(listView);
    }

    /**
     * Each call creates a new FavoriteAdapter from a fresh database read and attaches it as both
     * the list's adapter and its item click listener.
     */
    private void initData() {
        db = DBHelper.getInstance(getApplicationContext());
        itemsAdapter = new FavoriteAdapter(this, db.getFavorites(), db);
        listView = findViewById(R.id.list_recent_books);
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(itemsAdapter);
    }

    /**
     * Favorites changed on other screens show up when the user returns. On first start both
     * onCreate and onResume run, so the list is built twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recent_books, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            clearFavotires();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu
            .ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView
                .AdapterContextMenuInfo) menuInfo;
        // info.position indexes the adapter. The favorite only holds the MJBN, so the book must be
        // fetched from the database.
        Favorite favorite = itemsAdapter.getItem(info.position);
        Book book = db.findBookByMJBN(favorite.getMjbn());
        // A favorite whose book is no longer found gets no menu.
        if (book == null) {
            return;
        }
        // A book with MJBT 1, or any book below API 21, gets the Unicode-only menu. For example, a
        // book with MJBT 2 on API 23 gets the PDF menu.
        if (book.getMJBT() == 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            getMenuInflater().inflate(R.menu.menu_context_book_unicode, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_context_book_pdf, menu);
        }

        // Below API 21 the PDF viewer entry is removed from whichever menu was inflated.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            menu.removeItem(R.id.menu_pdf_viewer);
        }

        MaktabaUtils.applyFontForMenu(menu, this.getApplicationContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView
                .AdapterContextMenuInfo) item.getMenuInfo();
        Favorite favorite = itemsAdapter.getItem(info.position);
        // The lookup is repeated because the context menu info only carries the list position. A
        // missing book falls through to the superclass.
        Book book = db.findBookByMJBN(favorite.getMjbn());
        if (book == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_unicode_viewer:
                // Favorites open at the page saved with the favorite, not at page 1.
                MaktabaUtils.openUnicodeAcitivty(this, book, favorite.getPageNo(), null);
                return true;
            case R.id.menu_pdf_viewer:
                MaktabaUtils.openPDFActivity(this, book, favorite.getPageNo());
                return true;
            case R.id.menu_action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                // The search scope is a one-book ArrayList, passed as a serializable extra under
                // SEARCH_SCOPE.
                ArrayList<Book> searchScope = new ArrayList<>();
                searchScope.add(book);
                intent.putExtra(Constants.SEARCH_SCOPE, searchScope);
                startActivity(intent);
                return true;

            case R.id.menu_action_delete:
                // The favorite is removed from the database first and then from the adapter, so
                // the screen matches storage without reloading.
                db.clearFavorite(favorite.getFavoriteID());
                itemsAdapter.remove(favorite);
                itemsAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds a confirmation dialog. Only the positive button clears the database and the adapter,
     * and the negative button does nothing.
     */
    private void clearFavotires() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(getResources().getString(R.string.clear_favorite_msg));
        builder.setPositiveButton(R.string.action_ok, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        db.clearFavorites();
                        itemsAdapter.clear();
                        itemsAdapter.notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton(R.string.action_cancel, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog alert = builder.create();

        // The fonts are set in the show listener because the dialog's buttons and message view
        // exist only once the dialog is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Typeface urduFont = MaktabaUtils.getUrduFont(getApplicationContext());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(urduFont);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(urduFont);

                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setTypeface(urduFont);
            }
        });

        alert.show();
    }
}
