/*
 * Plain data holder pairing a root string with a book number, a book name and a page number. Unset
 * ints stay 0 and unset strings stay null.
 */
package com.cyrenex.maktabajibreel.model;

public class DictionaryRoot {
	private int mjbn;
	private int pageNo;
	private String bookName;
	private String root;
	
	public int getMJBN() {
		return mjbn;
	}

	public void setMJBN(int mjbn) {
		this.mjbn = mjbn;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getRoot() {
		return root;
	}
	
	public void setRoot(String root) {
		this.root = root;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
}
