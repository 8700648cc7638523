/*
 * Shows categories as checkbox rows and writes each tick or untick straight into that category's
 * selected flag, so the caller reads the chosen search scope from the same list objects it passed
 * in, not from the views.
 */
package com.cyrenex.maktabajibreel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.LibraryItem;

import java.util.List;

public class SearchScopeAdapter extends ArrayAdapter<Category> {

    public SearchScopeAdapter(Activity context, List<Category> categories) {
        super(context, 0, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_checked, parent, false);
        }

        // Category is a subtype of LibraryItem, so each row is driven through the LibraryItem name
        // and selected flag.
        final LibraryItem categoryItem = getItem(position);

        CheckBox chkScope = (CheckBox) convertView.findViewById(R.id.checkbox);
        // The listener of the category this row showed before is dropped before the row is set.
        chkScope.setOnCheckedChangeListener(null);
        // This runs after the listener is cleared, so restoring this category's state on a
        // recycled row cannot overwrite the category the row showed before.
        chkScope.setChecked(categoryItem.isSelected());
        chkScope.setText(categoryItem.getName());
        // A new listener is made on each bind and captures this position's item; it is the only
        // path by which a tap reaches the model.
        chkScope.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                categoryItem.setSelected(isChecked);

            }
        });

        return convertView;
    }

}
