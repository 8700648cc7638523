/*
 * Lists downloadable books, filters them by typed text and by a content-type spinner, and queues
 * the selected books for download. Both the text watcher and the spinner listener send the same
 * combined filter string to DownloadAdapter. The download menu action first checks the storage
 * folder and download permission. It then hands each book to the application object and empties
 * the adapter's item list.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.adapter.DownloadAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadActivity extends AppCompatActivity {

    private DBHelper dbHelper;

    private DownloadAdapter downloadAdapter;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_download);

        ActionBar actionBar = getSupportActionBar();
        MaktabaUtils.customizeActionBar(actionBar,
                this,
                getString(R.string.action_download).toUpperCase(Locale.getDefault()));

        final Spinner spinner = (Spinner) findViewById(R.id.sp_books_filter);
        final EditText editText = (EditText) findViewById(R.id.tv_search);
        // Below API 21 the filter spinner is hidden. It still gets its listener and adapter, so
        // the filter string keeps carrying its position.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            spinner.setVisibility(View.GONE);
        }

        // Both listeners use downloadAdapter, which is only assigned in initialize() at the end of
        // onCreate. They therefore depend on firing after onCreate has finished.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long
                    id) {
                // Each change of category first runs the same un-select-all call that the menu
                // offers, and then filters again.
                downloadAdapter.selectUnSelect(false);
                // The filter query joins the search text and the spinner position with '&'. For
                // example, the text "abc" with the third option selected gives "abc&2".
                downloadAdapter.getFilter().filter(editText.getText() + "&" + spinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editText.setTypeface(MaktabaUtils.getUrduFont(this.getApplicationContext()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered again on every text change, using the same combined string
                // as the spinner listener.
                downloadAdapter.getFilter().filter(editText.getText() + "&" + spinner.getSelectedItemPosition());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The list order defines the positions sent in the filter string: position 0 is the first
        // entry. Reordering these entries changes what each number means to the adapter's filter.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("تمام");
        arrayList.add("یونی کوڈ");
        arrayList.add("پی ڈی ایف");
        arrayList.add("یونی کوڈ اور پی ڈی ایف");
        arrayList.add("فہرست اور پی ڈی ایف");
        arrayList.add("متن مع پی ڈی ایف");
        arrayList.add("فہرست اور متن مع پی ڈی ایف");

        MySpinnerAdapter spinnerArrayAdapter = new MySpinnerAdapter
                (this, android.R.layout.simple_spinner_item, arrayList);
        // MySpinnerAdapter applies the Urdu font to both the closed view and the drop-down rows.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        initialize();
    }

    private void initialize() {
        // DBHelper is obtained as a shared instance for the application context. The adapter reads
        // its book list from it.
        dbHelper = DBHelper.getInstance(getApplicationContext());
        downloadAdapter = new DownloadAdapter(this, dbHelper);
        listView = findViewById(R.id.list_download_books);
        listView.setAdapter(downloadAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download, menu);
        MaktabaUtils.applyFontForMenu(menu, this.getApplicationContext());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_download:
                downloadSelected();
                break;

            case R.id.action_select_all:
                downloadAdapter.selectUnSelect(true);
                break;

            case R.id.action_un_select_all:
                downloadAdapter.selectUnSelect(false);
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }

        // Every handled action still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The check for the storage folder comes first. If the folder is missing, a long toast shows
     * the configured location and nothing is queued.
     */
    private void downloadSelected() {
        if (!MaktabaUtils.storageLocExists()) {
            Toast.makeText(this,
                    "مکتبہ کا فولڈر اس جگہ موجود نہیں ہے:" +
                            Settings.getInstance().
                                    getStorageLocation(), Toast.LENGTH_LONG).
                    show();
            return;
        }

        // The second argument to canDownload is passed as true. When canDownload returns false,
        // nothing is queued and the item list is left as it is.
        if (MaktabaUtils.canDownload(this.getApplicationContext(), true)) {
            MaktabaJibreelApp app = (MaktabaJibreelApp) getApplication();
            // The application object receives this adapter before any download is queued.
            app.setDownloadAdapter(downloadAdapter);
            // The loop runs over a copy, so changes made to the adapter's list during downloadMJBX
            // calls do not disturb it. Afterwards, the adapter's own list is emptied.
            List<Book> items = new ArrayList<>(downloadAdapter.getItems());
            for (Book book : items) {
                app.downloadMJBX(book);
            }
            downloadAdapter.getItems().clear();
        }
    }

    /**
     * Sets the Urdu typeface on every view the ArrayAdapter returns, in both the spinner's closed
     * view and its drop-down list.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<String> {
        private MySpinnerAdapter(Context context, int textViewResourceId,
                                 List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView textView = (TextView) super.getView(position,
                    convertView, parent);
            Typeface urduFont = MaktabaUtils.getUrduFont(getContext());
            textView.setTypeface(urduFont);
            return textView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            final TextView textView = (TextView) super.getDropDownView(
                    position, convertView, parent);
            Typeface urduFont =
                    MaktabaUtils.getUrduFont(getContext());
            textView.setTypeface(urduFont);
            return textView;
        }
    }
}
