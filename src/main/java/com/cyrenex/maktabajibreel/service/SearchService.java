/*
 * Runs a search over a set of library books in the background and streams progress to a
 * ResultReceiver. onHandleIntent reads the options and the receiver from the intent and flattens
 * the scope into bookList. search then opens, through BookReader, each book whose file exists. For
 * each opened book it sends a STATUS_RUNNING bundle with any results, the progress and a running
 * total, and it ends with STATUS_FINISHED. The fields are reset on each intent, and IntentService
 * handles intents one at a time on a worker thread, so only one search uses them at a time.
 */
package com.cyrenex.maktabajibreel.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cyrenex.maktabajibreel.Constants;
import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.model.SearchResult;
import com.cyrenex.maktabajibreel.model.SearchResultCollection;
import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.util.ArrayList;
import java.util.List;

public class SearchService extends IntentService {
    /**
     * Result codes sent to the receiver with each bundle.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    private ResultReceiver receiver;
    private SearchOptions options;
    private DBHelper dbHelper;
    private List<Book> bookList;

    public SearchService() {
        super(SearchService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        options = (SearchOptions) intent.getSerializableExtra(Constants.SEARCH_OPTIONS);
        dbHelper = DBHelper.getInstance(getApplicationContext());
        // The receiver is looked up under the key "reciever", so the sender must use that exact
        // spelling.
        receiver = intent.getParcelableExtra("reciever");
        bookList = new ArrayList<>();

        // With no scope, neither a progress nor a finished message is sent.
        if (options.getSearchScope() != null) {
            for (LibraryItem item : options.getSearchScope()) {
                collectAllBooks(item);
            }
            search();
        }
    }

    /**
     * Walks the items depth-first. A category is expanded through dbHelper.getLibraryItems by its
     * MJCN, and nested categories recurse. Books are appended as they are found, with no check for
     * duplicates, so a book reached twice is searched twice.
     */
    private void collectAllBooks(LibraryItem item) {
        if (item instanceof Category) {
            Category category = (Category) item;
            for (LibraryItem l : dbHelper.getLibraryItems(category.getMJCN())) {
                if (l instanceof Category) {
                    collectAllBooks(l);
                } else {
                    bookList.add((Book) l);
                }
            }
        }
        if (item instanceof Book) {
            bookList.add((Book) item);
        }
    }

    private void search()  {

        int totalResults = 0;
        for (int i = 0; i < bookList.size(); i++) {
            Book book = bookList.get(i);

            // A book with no file is skipped and sends no progress message, so the reported
            // progress can skip values.
            if (MaktabaUtils.getBookFile(book.getMJBN()) != null) {

                String path = MaktabaUtils.getBookFilePath(book.getMJBN());
                BookReader reader = new BookReader(getApplicationContext(), path);

                List<SearchResult> results = reader.search(options, book);

                Bundle bundle = new Bundle();
                if (results.size() > 0) {
                    SearchResultCollection searchResultCollection = new SearchResultCollection();
                    searchResultCollection.setBookName(book.getName());
                    searchResultCollection.setAuthorName(book.getAuthorName());
                    searchResultCollection.setResults(results);
                    bundle.putSerializable(Constants.SEARCH_RESULTS, searchResultCollection);

                    totalResults += searchResultCollection.size();
                }

                // Progress counts skipped books as well: with 4 books, after the second (i = 1) it
                // is 2 / 4 * 100 = 50.
                float percentage = ((float) (i + 1) / (float) bookList.size()) * 100f;
                bundle.putFloat(Constants.SEARCH_PROGRESS, percentage);
                // TOTAL_BOOKS carries totalResults, the running sum of each collection's size, not
                // a count of books.
                bundle.putInt(Constants.TOTAL_BOOKS, totalResults);

                receiver.send(STATUS_RUNNING, bundle);
                reader.close();
            }
        }

        // A final bundle at 100 percent, with no results, is sent even when no book file existed.
        Bundle bundle = new Bundle();
        bundle.putFloat(Constants.SEARCH_PROGRESS, 100f);
        bundle.putInt(Constants.TOTAL_BOOKS, totalResults);
        receiver.send(STATUS_FINISHED, bundle);
    }
}
