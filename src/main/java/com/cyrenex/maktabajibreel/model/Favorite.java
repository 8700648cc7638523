/*
 * Serializable data holder for an ID, page number, book number, title and book name. Because it is
 * Serializable, a whole Favorite can be put into a Bundle or Intent extra. No field is validated,
 * and unset ints read as 0.
 */
package com.cyrenex.maktabajibreel.model;

import java.io.Serializable;

public class Favorite implements Serializable{
	private int favoriteID;
	private int pageNo;
	private int mjbn;
	private String title;
	private String bookName;

	public int getFavoriteID() {
		return favoriteID;
	}

	public void setFavoriteID(int favoriteID) {
		this.favoriteID = favoriteID;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getMjbn() {
		return mjbn;
	}
	
	public void setMjbn(int mjbn) {
		this.mjbn = mjbn;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getBookName() {
		return bookName;
	}
	
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
}
