/*
 * Searches books by name from a SearchView in the action bar and lists the matches. Nothing is
 * listed until a query is submitted. Each submit builds a new BookInfoAdapter from DBHelper and
 * registers the list for a context menu. That menu offers a Unicode or PDF viewer opening at page
 * 1, with delete and search hidden.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrenex.maktabajibreel.adapter.BookInfoAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindBookActivity extends AppCompatActivity implements SearchView
        .OnQueryTextListener {

    private BookInfoAdapter bookAdapter;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_find_book);
        ActionBar actionBar = getSupportActionBar();
        MaktabaUtils.customizeActionBar(actionBar,
                this,
                getString(R.string.action_book_find).toUpperCase(Locale.getDefault()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_search, menu);
        // The action view of the search menu item is a SearchView, and this activity listens to
        // its queries.
        final MenuItem myActionMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView)
                MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu
            .ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView
                .AdapterContextMenuInfo) menuInfo;
        // bookAdapter is only assigned in onQueryTextSubmit, which is also where the context menu
        // is registered. This menu can therefore only appear after a search.
        Book book = bookAdapter.getItem(info.position);

        // The menu is chosen the same way as on the favorites screen: MJBT 1 or API below 21 gives
        // the Unicode menu.
        if (book.getMJBT() == 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            getMenuInflater().inflate(R.menu.menu_context_book_unicode, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_context_book_pdf, menu);
        }

        // The delete and search items are hidden rather than removed, so only the viewer entries
        // are shown.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_action_delete || menu.getItem
                    (i).getItemId() == R.id.menu_action_search) {
                menu.getItem(i).setVisible(false);
            }
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            menu.removeItem(R.id.menu_pdf_viewer);
        }

        MaktabaUtils.applyFontForMenu(menu, this.getApplicationContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView
                .AdapterContextMenuInfo) item.getMenuInfo();
        Book book = bookAdapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.menu_unicode_viewer:
                // Search results have no saved page, so both viewers open at page 1.
                MaktabaUtils.openUnicodeAcitivty(this, book, 1, null);
                return true;

            case R.id.menu_pdf_viewer:
                MaktabaUtils.openPDFActivity(this, book, 1);
                return true;

            case R.id.menu_action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                ArrayList<Book> searchScope = new ArrayList<>();
                searchScope.add(book);
                intent.putExtra(Constants.SEARCH_SCOPE, searchScope);
                startActivity(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Each submit queries the database by name and replaces the adapter. Returning false lets the
     * SearchView also perform its default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        DBHelper dbHelper = DBHelper.getInstance(this.getApplicationContext());
        List<Book> foundBooks = dbHelper.findBooksByName(query);
        bookAdapter = new BookInfoAdapter(this, false, foundBooks);
        listView = findViewById(R.id.list_found_books);
        listView.setAdapter(bookAdapter);
        listView.setOnItemClickListener(bookAdapter);
        registerForContextMenu(listView);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
