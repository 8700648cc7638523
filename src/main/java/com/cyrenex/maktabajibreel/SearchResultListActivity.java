package com.cyrenex.maktabajibreel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.adapter.SearchResultListAdapter;
import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.model.SearchResult;
import com.cyrenex.maktabajibreel.model.SearchResultHolder;
import com.cyrenex.maktabajibreel.model.SearchStatus;
import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches every book in the scope on a background task. Results live in the SearchResultHolder
 * singleton, so a recreated activity can show them again without searching.
 */
public class SearchResultListActivity extends AppCompatActivity {

    private ListView listView;
    private DBHelper dbHelper;

    /**
     * The background task writes these fields and the UI-thread runnables read them.
     */
    private float progress = 0f;
    private int foundBooks = 0;
    private SearchStatus searchStatus = SearchStatus.NOT_STARTED;

    private SearchResultListAdapter itemsAdapter;
    private SearchOperation searchOperation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_search_result_collection);

        // A saved status other than NOT_STARTED keeps the held results and skips starting a new
        // search.
        if (savedInstanceState != null) {
            searchStatus = (SearchStatus) savedInstanceState.getSerializable(Constants.SEARCH_RUNNING);
        }

        dbHelper = DBHelper.getInstance(getApplicationContext());

        // The adapter wraps the holder's result list itself, so additions to that list appear
        // after notifyDataSetChanged.
        itemsAdapter = new SearchResultListAdapter(this, SearchResultHolder.getInstance().getResults());

        listView = (ListView) findViewById(R.id.list_search_result_collection);

        listView.setAdapter(itemsAdapter);

        //set opening a book
        listView.setOnItemClickListener(itemsAdapter);

        // A new search starts from an empty holder so results from an earlier search are not mixed
        // in.
        if (searchStatus == SearchStatus.NOT_STARTED) {
            SearchResultHolder.getInstance().clearResults();
            startSearch();
        }

        // The only menu this screen inflates is the PDF one, which needs Lollipop, so older
        // versions get no context menu at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // context menu
            registerForContextMenu(listView);
        }

        //setup action bar
        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, SearchResultHolder.getInstance().getTitle());
    }



    /**
     * Orientation is pinned while the task runs so a sensor rotation does not recreate the
     * activity mid-search. It is released again when search() ends or when the user stops the
     * search.
     */
    private void startSearch() {
        //keep the orientation from following the sensor during the search
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //get all search options
        SearchOptions searchOptions = (SearchOptions) getIntent().getSerializableExtra(Constants.SEARCH_OPTIONS);

        //search in all books one by one. The status is saved, so a re-created screen starts no
        //second search.
        searchStatus = SearchStatus.RUNNING;
        searchOperation = new SearchOperation();
        // The options arrive in doInBackground as params[0].
        searchOperation.execute(searchOptions);
    }

    @Override
    public void onBackPressed() {
        //if search running, show an dialog of stopping the search
        //if search is completed, exit this activity
        if (searchOperation != null && searchOperation.getStatus() == AsyncTask.Status.RUNNING) {
            stopSearch();
        }else {
            SearchResultHolder.getInstance().clearResults();
            super.onBackPressed();
        }
    }


    private void stopSearch() {
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(R.string.stop_running_search)
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) marks the task cancelled, and the loop in search() also
                        // checks isCancelled after each book. Status, held results and orientation
                        // are reset before leaving.
                        searchOperation.cancel(true);
                        searchStatus = SearchStatus.COMPLETE;

                        //we have to reset all search result in our model
                        SearchResultHolder.getInstance().clearResults();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        //exit this activity
                        finish();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();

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


    /**
     * Below 100 the title shows the percentage with two decimals, e.g. 3 of 8 books gives 37.50.
     * At 100 it shows totals: the list holds one summary entry per found book, so 12 entries from
     * 3 books reads as 9 results in 3 books. The title is kept in the holder so onCreate can
     * restore it.
     */
    private void showProgress(float progress, int foundBooks) {
        if (progress < 100) {
            String title = getString(R.string.action_search_result).toUpperCase(Locale.getDefault())
                                              + "   [" + String.format("%.2f", progress) + "]";
            SearchResultHolder.getInstance().setTitle(title);
        }else{
            int found = SearchResultHolder.getInstance().getResults().size();

            //the result list holds one summary item per found book
            String title = foundBooks + " کتب میں " + (found - foundBooks) + " نتائج حاصل ہوئے";
            SearchResultHolder.getInstance().setTitle(title);
        }

        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, SearchResultHolder.getInstance().getTitle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the status is saved; the results themselves survive in the holder singleton.
        super.onSaveInstanceState(outState);
        outState.putSerializable(Constants.SEARCH_RUNNING, searchStatus);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        SearchResult searchResult = itemsAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        // context menu
        Book book = DBHelper.getInstance(getApplicationContext()).findBookByMJBN(searchResult.getMJBN());

        //book type 1 is a unicode book, the pdf viewer needs lollipop
        if (book != null && book.getMJBT() != 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getMenuInflater().inflate(R.menu.menu_search_result_pdf, menu);
        }

        //hide search and delete menu items
        for(int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_action_delete || menu.getItem(i).getItemId() == R.id.menu_action_search) {
                menu.getItem(i).setVisible(false);
            }
        }

        MaktabaUtils.applyFontForMenu(menu, getApplicationContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SearchResult searchResult = itemsAdapter.getItem(menuInfo.position);

        // Summary rows head a book's results and have no page to open.
        if (searchResult.isSummary()) {
            return super.onContextItemSelected(item);
        }

        //the book of this result may not be found
        Book book = DBHelper.getInstance(getApplicationContext()).findBookByMJBN(searchResult.getMJBN());
        if (book == null) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_action_search:
                Intent intentGeneralSearch = new Intent(this, SearchActivity.class);
                ArrayList<LibraryItem> libraryItems = new ArrayList<>();
                libraryItems.add(book);
                intentGeneralSearch.putExtra(Constants.SEARCH_SCOPE, libraryItems);
                startActivity(intentGeneralSearch);
                return true;
            case R.id.menu_unicode_viewer:
                MaktabaUtils.openUnicodeAcitivty(this, book, searchResult.getPageNo(), searchResult.getSearchOptions());
                return true;

            case R.id.menu_pdf_viewer:
                MaktabaUtils.openPDFActivity(this, book, searchResult.getPageNo());
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * doInBackground runs off the UI thread, so every change to the shared result list and the
     * title is posted with runOnUiThread.
     */
    private class SearchOperation extends AsyncTask<SearchOptions, Integer, String> {
        private SearchOptions options;
        List<Book> bookList;

        @Override
        protected String doInBackground(SearchOptions... params) {
            //keep the options for our search to be in scope
            this.options = params[0];
            bookList = new ArrayList<>();

            // With no scope nothing is searched.
            if (options.getSearchScope() != null) {
                //add all books into one bookList
                for(LibraryItem libraryItem : options.getSearchScope()) {
                    collectAllBooks(libraryItem);
                }

                //now search in all books
                search();
            }

            return "";
        }

        /**
         * Categories are expanded recursively through the database, and every non-category child
         * is taken as a Book. A book reachable from two scope entries is added, and searched,
         * twice.
         */
        private void collectAllBooks(LibraryItem libraryItem) {
            if (libraryItem instanceof Category) {
                Category category = (Category) libraryItem;
                List<LibraryItem> libraryItems = dbHelper.getLibraryItems(category.getMJCN());
                //add books into bookList
                //perhaps subcategories, so we have to iterate over all subcategories
                for(LibraryItem item : libraryItems) {
                    if (item instanceof Category) {
                        collectAllBooks(item);
                    } else {
                        bookList.add((Book) item);
                    }
                }
            }

            if (libraryItem instanceof Book) {
                bookList.add((Book) libraryItem);
            }
        }



        private void search() {
            //here we search all books in the bookList
            int counter = 0;

            for(int i = 0; i < bookList.size(); i++) {
                final Book book = bookList.get(i);


                //if book file does not exist, skip it
                if (MaktabaUtils.getBookFile(book.getMJBN()) == null) {
                    continue;
                }

                //search the given book
                final List<SearchResult> results = findInBook(MaktabaUtils.getBookFilePath(book.getMJBN()), book);

                // Null means the book could not be read; see findInBook.
                if (results == null) {
                    continue;
                }

                //now add results to the items adapter
                for(SearchResult result : results) {
                    // Numbering runs across all books. For example, 3 results in the first book
                    // and 2 in the next give 1–3 and 4–5.
                    counter ++;

                    //set counter values for our new list
                    result.setCounter(counter);
                }

                if (results.size() > 0) {
                    //add a special item for book summary
                    final SearchResult summaryResult = new SearchResult();
                    summaryResult.setBookName(book.getName());
                    summaryResult.setResultCount(results.size());
                    summaryResult.setSummary(true);


                    // The results list is posted whole and is not touched again by the background
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Results that arrive after the user stopped the search are dropped.
                            if (isCancelled()) {
                                return;
                            }
                            SearchResultHolder.getInstance().getResults().add(summaryResult);
                            SearchResultHolder.getInstance().addResults(results);
                            itemsAdapter.notifyDataSetChanged();
                        }
                    });

                    foundBooks++;
                }


                // For example, the third of 8 books gives (2+1)/8*100 = 37.5. Only the last book
                // reaches 100 and switches the title to totals; when it is skipped, the check after
                // the loop does that. Stopping early at the result limit or on cancel leaves the
                // percentage showing.
                progress = (float)(i+1) / bookList.size() * 100;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(progress, foundBooks);
                    }
                });

                // The limit is checked only after a whole book is added, so the total can pass it.
                // With a limit of 100, a count of 95 plus a book with 20 results shows 115.
                if (counter >= Settings.getInstance().getMaxResults()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchResultListActivity.this,
                                    "ترتیبات میں متعین تلاش کے نتائج کی حد تک تلاش مکمل ہوگئی",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }

                // Cancellation is checked once per book, after its results are posted.
                if (isCancelled()) {
                    break;
                }
            }

            // Skipped last books post no progress, so a search that went through every book still
            // ends with the totals.
            if (progress < 100 && !isCancelled() && counter < Settings.getInstance().getMaxResults()) {
                progress = 100;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(progress, foundBooks);
                    }
                });
            }

            //at the end update search status
            searchStatus = SearchStatus.COMPLETE;

            //let the sensor drive the screen orientation again
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }


        /**
         * Any exception from opening or searching a book becomes null, so one unreadable book is
         * skipped instead of ending the search.
         */
        private List<SearchResult> findInBook(String bookFilePath, Book book) {
            List<SearchResult> results;
            try {
                BookReader bookReader = new BookReader(getApplicationContext(), bookFilePath);

                //search in each book. Perhaps no result has been found..
                results = bookReader.search(options, book);
            } catch (Exception ex) {
                return null;
            }

            return results;
        }
    }

}
