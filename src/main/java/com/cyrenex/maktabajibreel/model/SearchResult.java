/*
 * Serializable holder for one search row: book, page, text summary, result count, the options
 * used, a counter and a flag marking summary rows.
 */
package com.cyrenex.maktabajibreel.model;

import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.io.Serializable;

public class SearchResult implements Serializable{
	private int pageNo;
	private String bookName;
	private int mjbn;
	private String summary;
	private int resultCount;
	/**
	 * Serializing a result that carries options needs SearchOptions to be Serializable as well, or
	 * writing it throws NotSerializableException.
	 */
	private SearchOptions searchOptions;
	private boolean isSummary;
	private int counter;
	
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public int getMJBN() {
		return mjbn;
	}
	
	public void setMjbn(int mjbn) {
		this.mjbn = mjbn;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public SearchOptions getSearchOptions() {
		return searchOptions;
	}

	public void setSearchOptions(SearchOptions searchOptions) {
		this.searchOptions = searchOptions;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public boolean isSummary() {
		return isSummary;
	}

	/**
	 * This overload is picked by argument type. setSummary(true) only sets the flag and leaves the
	 * summary text alone, while setSummary(String) sets the text.
	 */
	public void setSummary(boolean isSummary) {
		this.isSummary = isSummary;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
	
}
