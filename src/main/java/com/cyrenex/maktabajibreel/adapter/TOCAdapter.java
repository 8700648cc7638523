/*
 * Drives a drill-down table of contents for one book, showing the children of one title at a time
 * as read from the BookReader. Tapping a row's expand icon reloads the list with that title's
 * children. back() reloads the level of the current title's parent. Tapping a row itself opens the
 * book at that title's page, in the PDF or text viewer chosen by baseViewer. currentTitle is the
 * title whose children are on screen, and back() climbs from it.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.Constants;
import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Title;

import java.util.List;

public class TOCAdapter extends ArrayAdapter<Title> implements AdapterView.OnItemClickListener {
    private BookReader bookReader;
    private List<Title> titles;
    private Title currentTitle;
    private Book book;
    private String baseViewer;
    private int itemIndex;

    public TOCAdapter(Activity context, BookReader bookReader, Book book, String baseViewer) {
        super(context, 0);
        this.bookReader = bookReader;
        this.book = book;
        this.baseViewer = baseViewer;
        // The first level shown is the titles whose parent ID is 1.
        initialize(1);
    }

    /**
     * Replaces the rows with the children of titleID in SortKey order. When there are none, the
     * rows and currentTitle stay as they were, so expanding a leaf changes nothing on screen; the
     * titles field is still overwritten with the empty list.
     */
    public void initialize(int titleID) {
        titles = bookReader.getTitles(titleID);

        if (titles.size() > 0) {
            clear();
            for (Title title : titles) {
                add(title);
            }

            currentTitle = bookReader.getTitle(titleID);

            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_toc, parent, false);
        }

        Title titleItem = getItem(position);

        TextView txtName = (TextView) convertView.findViewById(R.id.toc_item_name);
        TextView txtNameAR = (TextView) convertView.findViewById(R.id.toc_item_name_ar);
        // The title goes to the plain name view only when the language is "1" or "ur"; any other
        // value, including null, uses the _ar view.
        if (!"1".equals(book.getLang()) && !"ur".equals(book.getLang())) {
            txtNameAR.setText(titleItem.getTitle());
        } else {
            txtName.setText(titleItem.getTitle());
        }

        ImageView imgExpand = (ImageView) convertView.findViewById(R.id.toc_item_image);
        // Leaf titles show no icon. Visibility is set on every bind so a recycled row does not
        // keep the icon of the title it showed before.
        if (titleItem.hasChild()) {
            imgExpand.setVisibility(View.VISIBLE);
            imgExpand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This reaches the ListView only when the list is the icon's parent's parent;
                    // any other row nesting makes the cast fail. The row's title is looked up from
                    // the clicked view at click time instead of from the captured position.
                    ListView list = (ListView) v.getParent().getParent();
                    Title t = (Title) list.getItemAtPosition(list.getPositionForView(v));
                    initialize(t.getTitleID());
                }
            });
        } else {
            imgExpand.setVisibility(View.GONE);
        }

        return convertView;
    }

    public boolean back() {
        boolean backHappened = true;

        // A null currentTitle or a parent ID of 0 marks the top level, and false is returned
        // without reloading anything.
        if (currentTitle == null || currentTitle.getParentID() == 0) {
            backHappened = false;
        } else {
            // Shows the current title's siblings; currentTitle becomes the parent, so each further
            // call climbs one more level.
            initialize(currentTitle.getParentID());
        }
        return backHappened;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
        // Opens at the tapped title's page; any baseViewer other than Constants.PDF_VIEWER uses
        // the text viewer, with null as its last argument.
        Title title = (Title) listView.getItemAtPosition(position);
        if (Constants.PDF_VIEWER.equals(baseViewer)) {
            MaktabaUtils.openPDFActivity(getContext(), book, title.getPageNo());

        } else {
            MaktabaUtils.openUnicodeAcitivty(getContext(), book, title.getPageNo(), null);
        }
    }
}
