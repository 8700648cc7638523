package com.cyrenex.maktabajibreel.model;

import java.io.Serializable;

/**
 * Common part of the rows of the library tree: a Category or a Book. Serializable, because lists
 * of items travel as intent extras (search scope).
 */
public class LibraryItem implements Serializable {

	private String name;
	private int sortKey;
	private int resourceID;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public int getResourceID() {
		return resourceID;
	}

	public void setResourceID(int resourceID) {
		this.resourceID = resourceID;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
