/*
 * Tests full-text search end to end: the SearchActivity form, the scope dialog,
 * SearchResultListActivity, SearchService and the SQL that SearchTask builds. Most tests put two
 * books holding the same three Urdu pages into the library, which makes hit counts easy to trace:
 * "نماز" is on pages 1 and 3 of each book, so it matches four pages in total. Results pass through
 * the SearchResultHolder singleton, which the activity fills and the tests read back. AsyncTask
 * executors are overridden in some tests to hold or capture search work, so that back presses and
 * re-creation can be checked while a search is pending.
 */
package com.cyrenex.maktabajibreel;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.model.SearchResult;
import com.cyrenex.maktabajibreel.model.SearchResultCollection;
import com.cyrenex.maktabajibreel.model.SearchResultHolder;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;
import com.cyrenex.maktabajibreel.search.SearchTask;
import com.cyrenex.maktabajibreel.search.SearchType;
import com.cyrenex.maktabajibreel.service.SearchService;
import com.cyrenex.maktabajibreel.viewer.UnicodeViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {
    /**
     * Page 1 has "نماز" and "روزہ", page 2 has "روزہ کا", and page 3 has "زکوۃ", "نماز" and "ذکر"
     * in that order; the query cases below depend on this layout.
     */
    private static final String[] PAGES = {"نماز اور روزہ", "روزہ کا بیان", "زکوۃ اور نماز کا ذکر"};

    /** Two books in category 2 (below category 1), each with the three pages above. */
    private void library() {
        Book first = addLibraryBook(801, "کتاب الصلوۃ");
        // The second book is built and stored directly rather than through addLibraryBook.
        Book second = book(802, 2, 1, "کتاب الصوم");
        db.addBook(second);
        writeBookFile(new File(MaktabaUtils.getBookFilePath(801)), first, PAGES);
        writeBookFile(new File(MaktabaUtils.getBookFilePath(802)), second, PAGES);
    }

    /**
     * The search type defaults to CompleteBook; the scope may be null when only the generated SQL
     * is tested.
     */
    private static SearchOptions options(String text, SearchMatch match, List<LibraryItem> scope) {
        SearchOptions o = new SearchOptions();
        o.setSearchText(text);
        o.setSearchMatch(match);
        o.setSearchType(SearchType.CompleteBook);
        o.setSearchScope(scope);
        return o;
    }

    /**
     * Starting the result list with these options through setup() begins the search as soon as the
     * activity is created.
     */
    private SearchResultListActivity results(SearchOptions options) {
        Intent intent = new Intent(app, SearchResultListActivity.class).putExtra(Constants.SEARCH_OPTIONS, options);
        return Robolectric.buildActivity(SearchResultListActivity.class, intent).setup().get();
    }

    @Test
    public void searchFromMainMenuWithScopeDialogListsHitsAndOpensViewer() throws Exception {
        library();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchActivity search = next(main);
        SearchView query = searchField(search);

        // Submitting before any scope is chosen only shows a toast and starts nothing.
        query.setQuery("نماز", true);
        assertEquals("تلاش کا دائرہ کار منتخب کریں", ShadowToast.getTextOfLatestToast());

        search.findViewById(R.id.btn_scope_add).performClick();
        search.getFragmentManager().executePendingTransactions();
        // The scope picker is a DialogFragment under the tag "Scope", found only after the pending
        // fragment transactions run.
        DialogFragment scope = (DialogFragment) search.getFragmentManager().findFragmentByTag("Scope");
        scope.getView().findViewById(R.id.btn_select_all).performClick();
        scope.getView().findViewById(R.id.btn_ok).performClick();
        // Selecting everything collapses the scope label to the single top-level category "حدیث".
        assertEquals("حدیث", ((TextView) search.findViewById(R.id.text_search_scope)).getText().toString());

        search.onQueryTextSubmit("");
        assertEquals("تلاش کے الفاظ داخل کریں", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.rdo_index).performClick();
        search.findViewById(R.id.rdo_fullmatch).performClick();
        search.findViewById(R.id.chk_whole_words).performClick();
        // The extra spaces are collapsed, so the options carry "روزہ کا" with single spacing;
        // index search with full match and whole words maps to OnlyTitles and FullMatch.
        query.setQuery("روزہ   کا", true);
        // Reading the next started intent consumes this launch, so the later next(search) sees the
        // second submission.
        SearchOptions chosen = (SearchOptions) shadowOf(search).getNextStartedActivity()
                .getSerializableExtra(Constants.SEARCH_OPTIONS);
        assertEquals(SearchType.OnlyTitles, chosen.getSearchType());
        assertEquals(SearchMatch.FullMatch, chosen.getSearchMatch());
        assertTrue(chosen.isWholeWords() && !chosen.isIgnoreChars());
        assertEquals("روزہ کا", chosen.getSearchText());

        search.findViewById(R.id.rdo_complete_book).performClick();
        search.findViewById(R.id.rdo_allwords).performClick();
        // Leading and trailing spaces are trimmed, giving the search text "نماز" checked on the
        // viewer intent below.
        query.setQuery("  نماز  ", true);
        SearchResultListActivity results = next(search);

        ListView list = results.findViewById(R.id.list_search_result_collection);
        // Each book gives one summary row and two hit rows (pages 1 and 3): 2 × (1 + 2) = 6 rows,
        // and the summary for the first book counts 2 results.
        assertEquals(6, list.getCount());
        SearchResult summary = (SearchResult) list.getItemAtPosition(0);
        assertTrue(summary.isSummary());
        assertEquals(2, summary.getResultCount());
        // Position 5 is the second book's page 3 hit, which is the fourth hit overall, so its
        // counter is 4.
        SearchResult hit = (SearchResult) list.getItemAtPosition(5);
        assertEquals(4, hit.getCounter());
        assertEquals(3, hit.getPageNo());
        assertTrue(hit.getSummary().contains("<font color='#ff0000'>نماز</font>"));
        assertEquals("2 کتب میں 4 نتائج حاصل ہوئے", SearchResultHolder.getInstance().getTitle());

        list.performItemClick(null, 5, 0);
        Intent viewer = shadowOf(results).getNextStartedActivity();
        assertEquals(UnicodeViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(3, viewer.getIntExtra(Constants.CURRENT_PAGE, 0));
        assertEquals("نماز", ((SearchOptions) viewer.getSerializableExtra(Constants.SEARCH_OPTIONS)).getSearchText());
        // Position 1 is the first book's page 1 hit, so the viewer opens on page 1.
        results.onContextItemSelected(contextItem(R.id.menu_unicode_viewer, 1));
        assertEquals(1, shadowOf(results).getNextStartedActivity().getIntExtra(Constants.CURRENT_PAGE, 1));
    }

    @Test
    public void searchStopsAtMaxResults() {
        library();
        // A limit of 1 cuts the list to three rows instead of the six an unlimited search for
        // "روزہ" would give: it matches pages 1 and 2 of both books.
        Settings.getInstance().setMaxResults(1);
        List<LibraryItem> scope = new ArrayList<>(db.getCategories(0));
        SearchResultListActivity results = results(options("روزہ", SearchMatch.AllWords, scope));
        assertEquals(3, ((ListView) results.findViewById(R.id.list_search_result_collection)).getCount());
        assertEquals("ترتیبات میں متعین تلاش کے نتائج کی حد تک تلاش مکمل ہوگئی", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhileRunningAsksToStop() {
        library();
        // The no-op executor never runs the task, so the search still counts as running when back
        // is pressed and the stop confirmation appears.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        SearchResultListActivity results = results(options("نماز", SearchMatch.AllWords, new ArrayList<>(db.getCategories(0))));
        results.onBackPressed();
        answerDialog(null);
        assertTrue(results.isFinishing());
    }

    @Test
    public void reCreatedScreenStartsNoSecondSearch() {
        library();
        List<Runnable> tasks = new ArrayList<>();
        // Queued tasks are held until after re-creation and then run; six holder entries equal one
        // search's rows, so the re-created screen did not add a second search.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Intent intent = new Intent(app, SearchResultListActivity.class)
                .putExtra(Constants.SEARCH_OPTIONS, options("نماز", SearchMatch.AllWords, new ArrayList<>(db.getCategories(0))));
        Robolectric.buildActivity(SearchResultListActivity.class, intent).setup().recreate();
        new ArrayList<>(tasks).forEach(Runnable::run);
        assertEquals(6, SearchResultHolder.getInstance().getResults().size());
    }

    @Test
    public void scopeDialogSurvivesReCreationAndReusedRowsKeepTheirChoice() {
        addLibraryBook(805, "صحیح بخاری");
        db.addSyncCategory(category(5, 0, "فقہ"));
        db.addBook(book(806, 5, 1, "ہدایہ"));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        controller.get().findViewById(R.id.btn_scope_add).performClick();
        controller.get().getFragmentManager().executePendingTransactions();
        // After re-creation the scope dialog has to be found again by its tag in the new
        // activity's fragment manager.
        SearchActivity search = controller.recreate().get();
        View dialog = search.getFragmentManager().findFragmentByTag("Scope").getView();
        ListView rows = dialog.findViewById(R.id.list_search_scope);
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.checkbox).performClick();
        // Row 0's view is passed back as the convert view for row 1, so a reused row must take its
        // checked state from its item; otherwise the scope could show the wrong name.
        rows.getAdapter().getView(1, row, rows);
        String chosen = ((LibraryItem) rows.getAdapter().getItem(0)).getName();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(chosen, ((TextView) search.findViewById(R.id.text_search_scope)).getText().toString());
    }

    @Test
    public void searchServiceReportsEachBookThenFinishes() throws Exception {
        library();
        List<Bundle> running = new ArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        // A null handler makes onReceiveResult run on the sending thread, and only a FINISHED
        // report at 100 percent releases the latch.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == SearchService.STATUS_RUNNING) {
                    running.add(data);
                } else if (code == SearchService.STATUS_FINISHED && data.getFloat(Constants.SEARCH_PROGRESS) == 100f) {
                    finished.countDown();
                }
            }
        };
        List<LibraryItem> scope = new ArrayList<>(db.getCategories(0));
        Intent intent = new Intent(app, SearchService.class)
                .putExtra(Constants.SEARCH_OPTIONS, options("زکوۃ", SearchMatch.AllWords, scope))
                .putExtra("reciever", receiver);
        SearchService service = Robolectric.buildService(SearchService.class, intent).create().get();
        // create() alone does not start the search; the start command is delivered by hand.
        service.onStartCommand(intent, 0, 1);
        // Up to 100 rounds of idling the main looper and waiting 50 ms bound the wait at about
        // five seconds.
        for (int i = 0; i < 100 && finished.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            finished.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, finished.getCount());
        // "زکوۃ" is only on page 3, so there is one RUNNING report per book, and the first book's
        // first result is page 3.
        assertEquals(2, running.size());
        SearchResultCollection first = (SearchResultCollection) running.get(0).getSerializable(Constants.SEARCH_RESULTS);
        assertEquals("کتاب الصلوۃ", first.getBookName());
        assertEquals(3, first.getResults().get(0).getPageNo());
        assertEquals(2, running.get(1).getInt(Constants.TOTAL_BOOKS));
    }

    @Test
    public void searchTaskQueriesFindTheRightPages() {
        Book b = book(803, 1, 1, "x");
        File file = writeBookFile(new File(app.getFilesDir(), "803.mjbz"), b, PAGES);
        SQLiteDatabase book = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Each case lists the query text, the match mode and the pages expected: all words share
        // only page 1; any word hits "بیان" on page 2 and "زکوۃ" on page 3; the full phrase is
        // adjacent only on page 2; the ordered match finds "نماز" before "ذکر" on page 3 but
        // nothing for the reverse order.
        Object[][] cases = {
                {"نماز روزہ", SearchMatch.AllWords, "[1]"},
                {"زکوۃ بیان", SearchMatch.AnyWord, "[2, 3]"},
                {"روزہ کا", SearchMatch.FullMatch, "[2]"},
                {"نماز ذکر", SearchMatch.OrderMatch, "[3]"},
                {"ذکر نماز", SearchMatch.OrderMatch, "[]"}};
        for (Object[] c : cases) {
            List<Integer> pages = new ArrayList<>();
            Cursor cursor = book.rawQuery(new SearchTask().buildQuery(options((String) c[0], (SearchMatch) c[1], null)), null);
            while (cursor.moveToNext()) {
                pages.add(cursor.getInt(0));
            }
            cursor.close();
            assertEquals(c[0] + " " + c[1], c[2], pages.toString());
        }
        SearchOptions titles = options("باب", SearchMatch.AnyWord, null);
        titles.setSearchType(SearchType.OnlyTitles);
        Cursor cursor = book.rawQuery(new SearchTask().buildQuery(titles), null);
        // OnlyTitles searches titles instead of page text, and two title rows contain "باب".
        assertEquals(2, cursor.getCount());
        cursor.close();
        book.close();

        // This file's single page carries diacritics, yet a plain full-match query still finds it,
        // and column 1 returns the text without the marks.
        File marked = writeBookFile(new File(app.getFilesDir(), "804.mjbz"), b, "نَمَاز");
        book = SQLiteDatabase.openDatabase(marked.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        cursor = book.rawQuery(new SearchTask().buildQuery(options("نماز", SearchMatch.FullMatch, null)), null);
        assertTrue(cursor.moveToFirst());
        assertEquals("the text that matched", "نماز", cursor.getString(1));
        cursor.close();
        book.close();
    }
}
