/*
 * Shows a titleless dialog of twelve palette buttons. Tapping a button passes its background
 * colour to the SettingsActivity given through setCaller, then closes the dialog. setCaller must
 * be called before any button is tapped, because onClick reports to that activity.
 */
package com.cyrenex.maktabajibreel.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.SettingsActivity;

public class ColorDialog extends DialogFragment implements OnClickListener{
	/**
	 * Receives the chosen colour. It is set only through setCaller, not restored by the fragment
	 * itself.
	 */
	private SettingsActivity caller;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dialog_color, container, false);
		// The no-title feature has to be requested before the dialog's content is installed, so it
		// is done here in onCreateView.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// All twelve buttons share this fragment as their listener, so onClick tells them apart
		// only by their background colour.
		View btn_color = view.findViewById(R.id.btn_palette_1);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_2);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_3);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_4);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_5);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_6);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_7);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_8);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_9);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_10);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_11);
		btn_color.setOnClickListener(this);
		btn_color = view.findViewById(R.id.btn_palette_12);
		btn_color.setOnClickListener(this);
		
		return view;
	}
	
	public void setCaller(SettingsActivity caller){
		this.caller = caller;
	}
	
	@Override
	public void onClick(View v) {
		// The casts require each palette view to be a Button whose background is a plain
		// ColorDrawable. Any other drawable, such as a selector or shape, would throw
		// ClassCastException here.
		ColorDrawable drawable = (ColorDrawable) ((Button) v).getBackground();
		// getColor yields the packed ARGB int of the button's background.
		caller.colorSelected(drawable.getColor());
		getDialog().dismiss();
	}
}
