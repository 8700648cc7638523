/*
 * Data holder for an entry with its own ID, a parent ID, a title, a page number, a sort key and a
 * has-child flag. The parent ID and the flag let entries be arranged as a tree.
 */
package com.cyrenex.maktabajibreel.model;

public class Title {
	private int titleID;
	
	private int parentID;
	
	private String title;
	
	private int pageNo;
	
	private int sortKey;
	
	private boolean hasChild;
	
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public int getTitleID() {
		return titleID;
	}

	public void setTitleID(int titleID) {
		this.titleID = titleID;
	}
	
	/**
	 * hasChild is overloaded: with a boolean argument it sets the flag, and without one it reads
	 * the flag back.
	 */
	public void hasChild(boolean hasChild){
		this.hasChild = hasChild;
	}
	
	public boolean hasChild(){
		return this.hasChild;
	}
	
}
