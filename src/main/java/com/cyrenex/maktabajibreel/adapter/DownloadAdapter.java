/*
 * Lists the books DBHelper reports as available, lets the user tick them and narrows the list with
 * a text-and-type filter. originalData holds the full list and filteredData holds what is shown;
 * ItemFilter always searches originalData and swaps filteredData in publishResults. Ticks are
 * recorded both on each Book's selected flag and in selectedBooks. refreshList reloads from the
 * database and drops any active filter.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DownloadAdapter extends BaseAdapter implements Filterable {

    private List<Book> originalData = null;
    private List<Book> filteredData = null;
    /**
     * getItems returns this set itself, so callers see later ticks and unticks.
     */
    private Set<Book> selectedBooks = new HashSet<>();
    private LayoutInflater mInflater;
    private ItemFilter mFilter = new ItemFilter();
    private DBHelper dbHelper;

    public DownloadAdapter(Context context, DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        refreshList();
        mInflater = LayoutInflater.from(context);
    }

    public void refreshList() {
        originalData = this.dbHelper.getAvailableBooks();
        // Both fields point at the same list until a filter result replaces filteredData.
        filteredData = originalData;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return filteredData.size();
    }

    public Book getItem(int position) {
        return filteredData.get(position);
    }

    public Set<Book> getItems(){
        return selectedBooks;
    }

    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever the filter changes.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final Book bookItem = getItem(position);
        DownloadAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_download, null);
            holder = new ViewHolder();
            holder.bookName = (TextView) convertView.findViewById(R.id.tv_book_name);
            holder.authorName = (TextView) convertView.findViewById(R.id.tv_book_author);
            holder.chkBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
            convertView.setTag(holder);
        } else {
            holder = (DownloadAdapter.ViewHolder) convertView.getTag();
        }

        // The listener is replaced before setChecked below, so that call reports to the listener
        // for the book now bound. In the reverse order, a recycled row's old listener would change
        // the previous book's selection.
        holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bookItem.setSelected(isChecked);
                if(isChecked){
                    selectedBooks.add(bookItem);
                }else{
                    selectedBooks.remove(bookItem);
                }
            }
        });
        holder.bookName.setText(bookItem.getName());
        holder.authorName.setText(bookItem.getAuthorName());
        holder.chkBox.setChecked(bookItem.isSelected());

        return convertView;
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void selectUnSelect(boolean select) {
        if (select) {
            // The count starts at the current set size and grows for each visited book, even one
            // already in the set. With 198 already selected, two more are added before the loop
            // stops at 200.
            int i = selectedBooks.size();
            for (Book book : filteredData) {
                book.setSelected(true);
                selectedBooks.add(book);
                if (++i >= 200) {
                    break;
                }
            }
        } else {
            for (Book book : filteredData) {
                book.setSelected(false);
            }
            // Deselecting empties the whole set, not only the entries for books in the filtered
            // list.
            selectedBooks.clear();
        }
        this.notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView bookName;
        public TextView authorName;
        public CheckBox chkBox;
    }

    private class ItemFilter extends Filter {
        /**
         * The constraint must look like "text&type", for example "abc&3". The text is lowercased,
         * passed through ignoreOrNot and used as a pattern found anywhere in the author or book
         * name. Type 0 accepts every MJBT, a positive type accepts only an equal MJBT, and a
         * negative type accepts none.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            // Only the constraint is lowercased; author and book names are matched as they are
            // stored.
            String filterString = constraint.toString().toLowerCase();
            // Typed characters other than letters and digits are escaped, so they match themselves.
            filterString = MaktabaUtils.ignoreOrNot(filterString.split("&")[0].replaceAll("[^\\p{L}\\p{N}]", "\\\\$0"), true);
            // The type is read with Integer.parseInt, so a constraint with no "&" part or with a
            // non-numeric type throws instead of filtering.
            int bookType = Integer.parseInt(constraint.toString().toLowerCase().split("&")[1]);
            Pattern pattern = Pattern.compile(filterString);
            FilterResults results = new FilterResults();
            List<Book> list = originalData;
            int count = list.size();
            final List<Book> nlist = new ArrayList<>(count);
            Book book;
            for (int i = 0; i < count; i++) {
                book = list.get(i);
                // Null names are treated as empty strings, so the matcher is never given null.
                String authorName = (book.getAuthorName() == null) ? "" : book.getAuthorName();
                String bookName = (book.getName() == null) ? "" : book.getName();
                if (pattern.matcher(authorName).find() || pattern.matcher(bookName).find()) {
                    if (bookType == 0) {
                        nlist.add(book);
                    } else if ((bookType > 0) && bookType == book.getMJBT()) {
                        nlist.add(book);
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (filteredData) {
                // results.values is the ArrayList built in performFiltering, which becomes the new
                // shown list.
                filteredData = (ArrayList<Book>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
