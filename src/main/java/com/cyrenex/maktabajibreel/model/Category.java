/*
 * A folder-style library item holding its own number, its parent's number, a row version and a
 * list of child items. The constructor sets the folder icon and an empty list, so addItem works at
 * once.
 */
package com.cyrenex.maktabajibreel.model;

import com.cyrenex.maktabajibreel.R;

import java.util.ArrayList;
import java.util.List;

public class Category extends LibraryItem {

	private int mjcn;
	private int p_mjcn;
	private int rowVersion;
	/**
	 * getItems hands out this live list, so callers' changes alter the category itself.
	 */
	private List<LibraryItem> items;

	public Category() {
		setResourceID(R.drawable.ic_action_folder);
		items = new ArrayList<LibraryItem>();
	}

	public void setParentMJCN(int p_mjcn) {
		this.p_mjcn = p_mjcn;
	}

	public int getParentMJCN() {
		return p_mjcn;
	}

	public List<LibraryItem> getItems() {
		return items;
	}
	
	public void addItem(LibraryItem item) {
		items.add(item);
	}

	public int getMJCN() {
		return mjcn;
	}

	public void setMJCN(int mjcn) {
		this.mjcn = mjcn;
	}

	public int getRowVersion() {
		return rowVersion;
	}

	public void setRowVersion(int rowVersion) {
		this.rowVersion = rowVersion;
	}

}
