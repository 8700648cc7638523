/*
 * Holds the settings of one search: the text, where to look, how words must match, which library
 * items to cover, and two flags. It is Serializable so it can travel as an Intent extra.
 * QueryBuilder and SearchTask read the text, type, match and flags, while SearchService reads it
 * from the intent and walks the scope.
 */
package com.cyrenex.maktabajibreel.search;

import com.cyrenex.maktabajibreel.model.LibraryItem;

import java.io.Serializable;
import java.util.List;

public class SearchOptions implements Serializable {

    private String searchText;
    private SearchType searchType;
    private SearchMatch searchMatch;
    /**
     * Categories and books to search. SearchService expands categories into their books, and with
     * a null scope no search runs.
     */
    private List<LibraryItem> searchScope;
    private boolean ignoreChars;
    private boolean wholeWords;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public SearchMatch getSearchMatch() {
        return searchMatch;
    }

    public void setSearchMatch(SearchMatch searchMatch) {
        this.searchMatch = searchMatch;
    }

    public List<LibraryItem> getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(List<LibraryItem> searchScope) {
        this.searchScope = searchScope;
    }

    public boolean isIgnoreChars() {
        return ignoreChars;
    }

    public void setIgnoreChars(boolean ignoreChars) {
        this.ignoreChars = ignoreChars;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public void setWholeWords(boolean wholeWords) {
        this.wholeWords = wholeWords;
    }
}
