/*
 * Carries one book's search hits together with that book's name and author name, so the whole
 * group can be passed on as a single serializable value.
 */
package com.cyrenex.maktabajibreel.model;

import java.io.Serializable;
import java.util.List;

/**
 * The hits of one book, sent by SearchService as a serializable bundle value.
 */
public class SearchResultCollection implements Serializable {
	private String bookName;
	private String authorName;
	private List<SearchResult> results;

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public List<SearchResult> getResults() {
		return results;
	}

	public void setResults(List<SearchResult> results) {
		this.results = results;
	}

	/**
	 * Tolerates a missing list: with no results set it returns 0 instead of failing.
	 */
	public int size() {
		return results == null ? 0 : results.size();
	}
}
