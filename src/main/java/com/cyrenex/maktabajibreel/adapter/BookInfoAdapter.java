/*
 * Shows books as list rows with a name, an author, an optional page label and a publisher line,
 * and opens the tapped book in the viewer. The adapter also serves as the list's click listener.
 * displayPageNo is fixed at construction and decides both whether the page label shows and whether
 * a click opens the book at its page or at page 1.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.model.Book;

import java.util.List;

public class BookInfoAdapter  extends ArrayAdapter<Book> implements AdapterView.OnItemClickListener {

    private boolean displayPageNo;
    public BookInfoAdapter(Activity context, boolean displayPageNo, List<Book> data) {
        super(context, 0, data);
        this.displayPageNo = displayPageNo;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // On first inflation the holder's views are looked up once and stored in the row's tag,
        // and a recycled row reads them back, so this fresh holder is replaced in that case.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_book, parent, false);
            viewHolder.tvAuthorName = (TextView) convertView.findViewById(R.id.tv_book_author);
            viewHolder.tvBookName   = (TextView) convertView.findViewById(R.id.tv_book_name);
            viewHolder.tvPageNo     = (TextView) convertView.findViewById(R.id.tv_book_page);
            viewHolder.tvPublisherName   = (TextView) convertView.findViewById(R.id.tv_book_publisher);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Book item = getItem(position);
        if(displayPageNo){
            // The label is a fixed prefix followed by the book's page number.
            viewHolder.tvPageNo.setText("\u0635\u0641\u062d\u06c1 : " + item.getPageNo());
        }else{
            viewHolder.tvPageNo.setVisibility(View.GONE);
        }
        viewHolder.tvBookName.setText(item.getName());
        viewHolder.tvAuthorName.setText(item.getAuthorName());
        // A null or empty publisher hides the line; visibility is set in both branches because a
        // recycled row may carry the other state.
        if(item.getPublisherName() != null && item.getPublisherName().length() != 0 ) {
            viewHolder.tvPublisherName.setVisibility(View.VISIBLE);
            viewHolder.tvPublisherName.setText(item.getPublisherName());
        }else{
            viewHolder.tvPublisherName.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Book book = (Book) parent.getItemAtPosition(position);
        // With displayPageNo set, a book at page 37 opens at 37; otherwise every book opens at
        // page 1.
        int pageNo = (displayPageNo) ?  book.getPageNo(): 1;
        MaktabaUtils.openBookViewer(getContext(), book, pageNo);
    }

    private class ViewHolder {
        TextView tvBookName;
        TextView tvAuthorName;
        TextView tvPageNo;
        TextView tvPublisherName;
        ImageView imgBook;
    }
}
