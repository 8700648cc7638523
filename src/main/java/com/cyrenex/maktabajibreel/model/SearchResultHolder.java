/*
 * A single shared holder that collects search results and a display title. addResults appends to
 * the list, and clearResults empties it and restores the default title.
 */
package com.cyrenex.maktabajibreel.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResultHolder {
	private List<SearchResult> resultsList;
	/**
	 * This default must match the string restored in clearResults.
	 */
	private String title = "تلاش کے نتائج";
	private static SearchResultHolder holder;
	
	private SearchResultHolder(){
		resultsList = new ArrayList<SearchResult>();
	}
	
	public static SearchResultHolder getInstance(){
		if(holder == null){
			holder = new SearchResultHolder();
		}
		return holder;
	}
	
	public void addResults(List<SearchResult> results){
		resultsList.addAll(results);
	}
	
	public void clearResults(){
		resultsList.clear();
		title = "تلاش کے نتائج";
	}
	
	/**
	 * Returns the live list, so callers see later additions and clears.
	 */
	public List<SearchResult> getResults(){
		return resultsList;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
}
