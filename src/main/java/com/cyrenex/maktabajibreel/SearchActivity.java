/*
 * Collects a search query and its settings and hands them to SearchResultListActivity. The scope,
 * a list of categories or books, comes from an intent extra (for example the one-book scope sent
 * by the recent books menu), is replaced by a saved copy after re-creation, and is shown as
 * comma-separated names. The add button opens SearchScopeDialog, which calls setSearchScope back
 * with the chosen categories. Submitting from the SearchView checks that the text and scope are
 * not empty, reads the radio buttons and check boxes into a SearchOptions, collapses runs of
 * whitespace in the query and starts the result screen.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.dialog.SearchScopeDialog;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;
import com.cyrenex.maktabajibreel.search.SearchType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private TextView txtSearchScope;
    private Button btnScopeAdd;
    /**
     * Never null after onCreate; may hold both Category and Book items, but setSearchScope refills
     * it with categories only.
     */
    private ArrayList<LibraryItem> searchScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_search);

        // restore search scope: the one chosen before re-creation, else the one passed in
        searchScope = (ArrayList<LibraryItem>) getIntent().getSerializableExtra(Constants.SEARCH_SCOPE);
        // A saved scope takes precedence over the intent one, so a choice made in the dialog
        // survives re-creation.
        if (savedInstanceState != null) {
            searchScope = (ArrayList<LibraryItem>) savedInstanceState.getSerializable(Constants.SEARCH_SCOPE);
        }
        // Either source can be missing, for example when the screen is opened with no scope extra;
        // an empty list keeps the later size() calls from failing.
        if (searchScope == null) {
            searchScope = new ArrayList<>();
        }

        txtSearchScope = (TextView) findViewById(R.id.text_search_scope);
        // Must come after txtSearchScope is found, since updateSearchScope writes into it.
        updateSearchScope();

        btnScopeAdd = (Button) findViewById(R.id.btn_scope_add);

        btnScopeAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSearchScope();
            }
        });

        //setup action bar
        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.action_search).toUpperCase(Locale.getDefault()));
    }

    /**
     * Opens the scope dialog with the categories currently in scope; any books in the scope are
     * filtered out and not passed.
     */
    private void addSearchScope() {
        //we only want to pass categories
        List<Category> categories = new ArrayList<>();
        for(int i = 0; i < searchScope.size(); i++) {
            if (searchScope.get(i) instanceof  Category) {
                categories.add((Category) searchScope.get(i));
            }
        }

        //launch the dialog fragment to let the user choose libraryItems
        SearchScopeDialog dialog = new SearchScopeDialog();
        dialog.setValues(this, categories);
        dialog.show(getFragmentManager(), "Scope");
    }

    private void updateSearchScope() {
        //keep the names to display on the search scope text
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < searchScope.size(); i++) {
            //just get the name of the category or book
            sb.append(searchScope.get(i).getName());

            // For a scope of A, B and C this gives "A, B, C"; an empty scope gives an empty text.
            if (i < searchScope.size() - 1) {
                //separate names with a comma unless this is the last one
                sb.append(", ");
            }
        }

        txtSearchScope.setText(sb.toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the intent extra; onCreate reads this copy in place of the
        // intent one.
        outState.putSerializable(Constants.SEARCH_SCOPE, searchScope);
    }

    //method to set the search scope when a dialog closes, this method gets called from a dialog
    public void setSearchScope(List<Category> libraryItems) {
        // Refills the same list in place rather than replacing it, then redraws the scope text.
        searchScope.clear();
        searchScope.addAll(libraryItems);
        updateSearchScope();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_general_search, menu);

        // The menu's search item must have a support SearchView as its action view for this cast
        // to hold.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        //set query listener
        searchView.setOnQueryTextListener(this);

        // Returning true makes the menu appear.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //check for search text
        if (query.isEmpty()) {
            String msg = "تلاش کے الفاظ داخل کریں";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            // Returning false leaves the submit to the SearchView's default handling, and no
            // result screen is opened.
            return false;
        }

        //check for search scope
        if (searchScope.size() == 0) {
            // An empty scope is rejected in the same way as empty text.
            String msg = "تلاش کا دائرہ کار منتخب کریں";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return false;
        }

        //transfer to SearchResultListActivity
        Intent intent = new Intent(this, SearchResultListActivity.class);

        //create the SearchOptions object
        SearchOptions searchOptions = new SearchOptions();
        searchOptions.setSearchType(getSearchType());
        searchOptions.setSearchMatch(getSearchMatch());
        searchOptions.setIgnoreChars(getIgnoreMatch());
        searchOptions.setWholeWords(getWholeWords());

        //get rid of double spaces
        query = query.trim();
        // For example, "  a   b " trims to "a   b" and then becomes "a b".
        query = query.replaceAll("\\s+", " ");

        searchOptions.setSearchText(query);
        // The list is passed as it is; the result screen expands each category into its books.
        searchOptions.setSearchScope(searchScope);
        intent.putExtra(Constants.SEARCH_OPTIONS, searchOptions);
        startActivity(intent);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; nothing is
        // searched while typing.
        return false;
    }


    private boolean getIgnoreMatch() {
        CheckBox chkIgnoreChars = (CheckBox) findViewById(R.id.chk_ignore_chars);
        return chkIgnoreChars.isChecked();
    }

    private boolean getWholeWords() {
        CheckBox chkWholeWords = (CheckBox) findViewById(R.id.chk_whole_words);
        return chkWholeWords.isChecked();
    }


    private SearchType getSearchType() {
        RadioButton rdoIndex = (RadioButton) findViewById(R.id.rdo_index);
        // The index option limits the search to titles; any other choice searches the complete
        // book.
        return rdoIndex.isChecked() ? SearchType.OnlyTitles : SearchType.CompleteBook;
    }

    private SearchMatch getSearchMatch() {
        RadioButton rdoAnyWord = (RadioButton) findViewById(R.id.rdo_anyword);
        RadioButton rdoFullMatch = (RadioButton) findViewById(R.id.rdo_fullmatch);
        RadioButton rdoOrderMatch = (RadioButton) findViewById(R.id.rdo_order_match);

        // AllWords is the fallback when none of the other three match buttons is checked.
        SearchMatch searchMatch = SearchMatch.AllWords;
        if (rdoAnyWord.isChecked()) {
            searchMatch = SearchMatch.AnyWord;
        }else if (rdoFullMatch.isChecked()){
            searchMatch = SearchMatch.FullMatch;
        }else if (rdoOrderMatch.isChecked()){
            searchMatch = SearchMatch.OrderMatch;
        }

        return searchMatch;
    }
}
