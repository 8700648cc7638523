/*
 * Lists the writable storage paths in a titleless single-choice list. Tapping a path passes it to
 * SettingsActivity.setStorageLocation, shows a confirmation toast and dismisses the dialog.
 * setData must run before the view is created, because onCreateView reads both activity and data.
 */
package com.cyrenex.maktabajibreel.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.SettingsActivity;

import java.util.List;

public class StorageLocationDialog extends DialogFragment{
	private List<String> data;
	private SettingsActivity activity;
	/**
	 * Kept as a field so the click listener can read the tapped entry from it.
	 */
	private ListView lvStorageLoc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.list_view_storage, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Final so the anonymous listener can capture it for the toast. The application context
		// also backs the adapter.
		final Context context = activity.getApplicationContext();
		
		// set adapter to adapterView
		lvStorageLoc = (ListView) view.findViewById(R.id.lv_storage_locations);
		// With an empty path list the dialog shows nothing to choose.
		lvStorageLoc.setAdapter(new ArrayAdapter<String>(context, R.layout.list_black_text, data));
		lvStorageLoc.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lvStorageLoc.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's copy of data, so this is the path exactly as
				// listed.
				String selected = (String) lvStorageLoc.getItemAtPosition(position);
				activity.setStorageLocation(selected);
				Toast.makeText(context, R.string.action_storage_changed, Toast.LENGTH_LONG).show();
				getDialog().dismiss();
			}
		});
		
		return view;
	}
	
	public void setData(SettingsActivity activity){
		// The paths are captured when setData runs, not when the dialog is shown.
		data = MaktabaUtils.getWritablePaths(activity.getApplicationContext());
		this.activity = activity;
	}

}
