/*
 * Shows the details of a single Book passed in the intent under Constants.BOOK. After the theme,
 * locale and action bar title are set, setBookInfo copies the book's fields into the layout's text
 * views. It runs again when the options menu is created.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.model.Book;

import java.util.Locale;

public class BookInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        // Unlike the other activities here, the locale is set before super.onCreate rather than
        // after it.
        MaktabaUtils.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info);
        ActionBar actionBar = getSupportActionBar();
        MaktabaUtils.customizeActionBar(actionBar,
                this,
                getString(R.string.action_book_info).toUpperCase(Locale.getDefault()));
        setBookInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setBookInfo();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * If there is no Book extra, no view is touched and every field keeps its layout text. The
     * page count and the book number are each shown after a fixed Urdu label.
     */
    private void setBookInfo() {
        Intent intent = getIntent();
        Book book = (Book) intent.getSerializableExtra(Constants.BOOK);
        if (book != null) {
            TextView tvName = findViewById(R.id.tv_book_name);
            tvName.setText(book.getName());

            TextView tvAuthor = findViewById(R.id.tv_author_name);
            tvAuthor.setText(book.getAuthorName());

            TextView tvPublisher = findViewById(R.id.tv_publisher_name);
            tvPublisher.setText(book.getPublisherName());

            TextView textView = findViewById(R.id.tv_page_count);
            textView.setText("صفحات کی تعداد : " + book.getPageCount());

            textView = findViewById(R.id.tv_pdf_file);
            textView.setText(book.getPdf());

            textView = findViewById(R.id.tv_book_mjbn);
            textView.setText("کتاب کا نمبر : " + book.getMJBN());

            textView = findViewById(R.id.tv_description);
            textView.setText(book.getDescription());
        }
    }
}
