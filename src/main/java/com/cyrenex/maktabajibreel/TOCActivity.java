package com.cyrenex.maktabajibreel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.cyrenex.maktabajibreel.adapter.TOCAdapter;
import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.model.Book;

import java.util.Locale;

/**
 * This is screen shown to end-user to display table of contents for book.
 */
public class TOCActivity extends AppCompatActivity {

    private BookReader bookReader;

    private ListView listView;

    private TOCAdapter itemsAdapter;

    /**
     * This holds the most recently created instance. It is set at the end of onCreate, after the
     * adapter is ready, and cleared when that instance is destroyed.
     */
    public static TOCActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        MaktabaUtils.setLocale(this);

        setContentView(R.layout.activity_toc);

        // The intent must carry a Book extra; its MJBN locates the book file to read.
        Book book = (Book) getIntent().getSerializableExtra(Constants.BOOK);

        String baseViewer = (String) getIntent().getSerializableExtra(
                Constants.BASE_VIEWER);

        bookReader = new BookReader(getApplicationContext(),
                MaktabaUtils.getBookFilePath(book.getMJBN()));

        itemsAdapter = new TOCAdapter(this, bookReader, book, baseViewer);

        listView = (ListView) findViewById(R.id.list_toc);
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(itemsAdapter);

        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.action_toc).toUpperCase(Locale.getDefault()));
        activity = this;
    }

    @Override
    public void onBackPressed() {
        // When back() returns true the adapter has handled the press itself; only false closes the
        // screen.
        if (!itemsAdapter.back()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activity == this) {
            activity = null;
        }
    }
}
