/*
 * Shows full-text search results, where each row is either a per-book summary with a book name and
 * hit count or a single hit with a counter, an HTML-rendered excerpt and a page number. One layout
 * holds both forms, and getView shows one and hides the other. Tapping a hit opens its book at the
 * hit's page with the search options, while summary rows ignore clicks.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.SearchResult;

import java.util.List;

public class SearchResultListAdapter extends ArrayAdapter<SearchResult> implements AdapterView.OnItemClickListener {

    public SearchResultListAdapter(Activity context, List<SearchResult> results) {
        super(context, 0,results);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_search_result, parent, false);
        }

        SearchResult result = getItem(position);
        LinearLayout layoutSummary = (LinearLayout) convertView.findViewById(R.id.layout_summary);
        LinearLayout layoutResult = (LinearLayout) convertView.findViewById(R.id.layout_result);
        // Both layouts are set on every call because a recycled row may have shown the other form.
        if (result.isSummary()) {
            layoutSummary.setVisibility(View.VISIBLE);
            layoutResult.setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.text_book_name)).setText(result.getBookName());
            ((TextView) convertView.findViewById(R.id.text_result_count)).setText("" + result.getResultCount());
        } else {
            layoutSummary.setVisibility(View.GONE);
            layoutResult.setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.text_counter)).setText("" + result.getCounter());
            ((TextView) convertView.findViewById(R.id.text_search_result)).setText(Html.fromHtml(result.getSummary()));
            ((TextView) convertView.findViewById(R.id.text_page_no)).setText(""+ result.getPageNo());
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResult result = (SearchResult) parent.getItemAtPosition(position);
        if(!result.isSummary()) {
            // No helper is passed to this adapter, so the DBHelper singleton is fetched on each
            // click.
            DBHelper db = DBHelper.getInstance(getContext());
            Book book = db.findBookByMJBN(result.getMJBN());
            MaktabaUtils.openBookViewer(getContext(), book, result.getPageNo(), result.getSearchOptions());
        }
    }
}
