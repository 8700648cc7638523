/*
 * Lists saved favorites, each with a title, a book name and a page number, and opens the viewer at
 * the saved page when one is tapped. Rows reuse a ViewHolder kept in the view's tag, and a click
 * resolves the favorite's MJBN to a Book through the DBHelper passed in.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Favorite;

import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<Favorite> implements AdapterView.OnItemClickListener {
    DBHelper dbHelper;
    public FavoriteAdapter(Activity context, List<Favorite> data, DBHelper dbHelper) {
        super(context, 0, data);
        this.dbHelper = dbHelper;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // This holder is only used when a new row is inflated; a recycled row supplies its own
        // holder from the tag.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_favorite_item, parent, false);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tvBookName   = (TextView) convertView.findViewById(R.id.tv_book_name);
            viewHolder.tvPageNo     = (TextView) convertView.findViewById(R.id.tv_book_page);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Favorite item = getItem(position);
        // The title must be non-null. An empty title hides its line, and visibility is set both
        // ways because rows are recycled.
        if(item.getTitle().length() > 0){
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setText(item.getTitle());
        }else{
            viewHolder.tvTitle.setVisibility(View.GONE);
        }
        viewHolder.tvBookName.setText(item.getBookName());
        // The label is a fixed prefix followed by the saved page number.
        viewHolder.tvPageNo.setText("\u0635\u0641\u062d\u06c1 : " + item.getPageNo());

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Favorite fav = (Favorite) parent.getItemAtPosition(position);
        // The book is looked up when the user clicks, not when the list is built, and is opened at
        // the favorite's own page.
        Book book = dbHelper.findBookByMJBN(fav.getMjbn());
        MaktabaUtils.openBookViewer(getContext(), book, fav.getPageNo());
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvBookName;
        TextView tvPageNo;
    }
}
