/*
 * Browses the category tree as a list, where each level shows the categories and books that
 * DBHelper returns for one category number. initialize replaces the list contents and remembers
 * the current category. Tapping a category goes down into it, tapping a book opens it, and back
 * climbs to the parent. The constructor starts at category 0, which back treats as the root.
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
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.LibraryItem;

public class LibraryAdapter extends ArrayAdapter<LibraryItem> implements AdapterView.OnItemClickListener {

    private DBHelper db;
    private Category currentCategory;

    public LibraryAdapter(Activity context, DBHelper db) {
        super(context, 0);
        this.db = db;
        initialize(0);
    }

    public void initialize(int mjcn) {
        // Clearing first keeps items from the previous level out of the new one.
        clear();
        currentCategory = db.getCategory(mjcn);
        for(LibraryItem item: db.getLibraryItems(mjcn)){
            add(item);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_library, parent, false);
        }

        LibraryItem item = getItem(position);

        TextView tvLibraryName   = (TextView) convertView.findViewById(R.id.library_item_name);
        TextView tvLibraryNameAR = (TextView) convertView.findViewById(R.id.library_item_name_ar);
        if(item instanceof Book){
            Book book = (Book)item;
            // A book whose Lang is "2" or "ar" shows its name in the Arabic text view, while other
            // books and all categories use the regular one. Both visibilities are set because rows
            // are recycled.
            if("2".equals(book.getLang()) || "ar".equals(book.getLang())){
                tvLibraryNameAR.setText(item.getName());
                tvLibraryName.setVisibility(View.GONE);
                tvLibraryNameAR.setVisibility(View.VISIBLE);
            }else {
                tvLibraryName.setText(item.getName());
                tvLibraryName.setVisibility(View.VISIBLE);
                tvLibraryNameAR.setVisibility(View.GONE);
            }
        }else{
            tvLibraryName.setText(item.getName());
            tvLibraryName.setVisibility(View.VISIBLE);
            tvLibraryNameAR.setVisibility(View.GONE);
        }
        ImageView libraryItemImage = (ImageView)convertView.findViewById(R.id.library_item_image);
        // Each item supplies its own icon resource, so categories and books can show different
        // images.
        libraryItemImage.setImageResource(item.getResourceID());

        return convertView;
    }

    public void back(){
        // At the root this does nothing; in category 12 whose parent is 3, back loads category 3.
        if( currentCategory.getMJCN() != 0 ){
            initialize(currentCategory.getParentMJCN());
        }
    }

    public Category getCategory() {
        return currentCategory;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);

        if(obj instanceof Category){
            initialize(((Category)obj).getMJCN());
        }else if (obj instanceof Book){
            // This call passes no page number, unlike the calls in the other adapters.
            MaktabaUtils.openBookViewer(getContext(), (Book)obj);
        }
    }
}
