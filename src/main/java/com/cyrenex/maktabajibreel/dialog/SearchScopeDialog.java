package com.cyrenex.maktabajibreel.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.SearchActivity;
import com.cyrenex.maktabajibreel.adapter.SearchScopeAdapter;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user narrow a search to chosen categories. setValues must be called before the dialog
 * is shown, because onCreateView uses both searchActivity and selectedCategory; a re-created
 * dialog sets them itself.
 */
public class SearchScopeDialog extends DialogFragment{
	private SearchActivity searchActivity;
	private SearchScopeAdapter adapter;
	private List<Category> selectedCategory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Re-created with its activity, the dialog comes back without setValues; it then serves the
		// new activity and starts with nothing ticked.
		if (searchActivity == null) {
			setValues((SearchActivity) getActivity(), new ArrayList<Category>());
		}
		View view = inflater.inflate(R.layout.dialog_search_scope, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		DBHelper dbHelper = DBHelper.getInstance(searchActivity);
		List<Category> categories = dbHelper.getCategories(0);
		adapter = new SearchScopeAdapter(searchActivity, categories);
		ListView listView = (ListView)view.findViewById(R.id.list_search_scope);
		listView.setAdapter(adapter);
		
		// mark categories which have already been selected
		for (Category cat : selectedCategory) {
			// Matched by getMJCN value, not object identity, so the entries in selectedCategory
			// need not be the instances the adapter holds.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (cat.getMJCN() == ((Category)adapter.getItem(i)).getMJCN()) {
					((Category)adapter.getItem(i)).setSelected(true);
				}
			}
		}
		// Redraws the list so the restored check marks appear.
		adapter.notifyDataSetChanged();
		
		// handle select all button
		ImageView btnSelectAll = (ImageView) view.findViewById(R.id.btn_select_all);
		btnSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll(true);
			}
		});
		
		// handle unselect all button
		ImageView btnUnselectAll = (ImageView) view.findViewById(R.id.btn_unselect_all);
		btnUnselectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll(false);
			}
		});
		
		// handle ok button
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's list is emptied and refilled in place, in adapter order, and then
				// handed back. If nothing is ticked, it stays empty.
				selectedCategory.clear();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (((Category)adapter.getItem(i)).isSelected()) {
						selectedCategory.add(adapter.getItem(i));
					}
				}
				searchActivity.setSearchScope(selectedCategory);
				getDialog().dismiss();
			}
		});
		
		// handle cancel button
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also empties the caller's list but never calls setSearchScope.
				selectedCategory.clear();
				getDialog().dismiss();
			}
		});
		
		return view;
	}

	/**
	 * Sets the same flag on every category and then redraws the list.
	 */
	private void selectAll(boolean selected) {
		for (int i = 0; i < adapter.getCount(); i++) {
			 ((Category)adapter.getItem(i)).setSelected(selected);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The list is kept by reference, so the OK and Cancel buttons change the caller's own list.
	 */
	public void setValues(SearchActivity searchActivity, List<Category> selectedCategory){
		this.searchActivity = searchActivity;
		this.selectedCategory = selectedCategory;
	}

}
