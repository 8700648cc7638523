/*
 * Plain data holder for one author: an integer key, a name, a biography and a row version, each
 * read and written through a getter and setter that store values without checks.
 */
package com.cyrenex.maktabajibreel.model;

public class Author {
	private int mjan;
	private String name;
	private String biography;
	private int rowVersion;

	public int getMjan() {
		return mjan;
	}

	public void setMjan(int mjan) {
		this.mjan = mjan;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBiography() {
		return biography;
	}

	public void setBiography(String biography) {
		this.biography = biography;
	}

	public int getRowVersion() {
		return rowVersion;
	}

	public void setRowVersion(int rowVersion) {
		this.rowVersion = rowVersion;
	}
}
