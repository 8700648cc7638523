package com.cyrenex.maktabajibreel.search;

public enum SearchType {
    Indexed, //Use indexed book content for searching
    OnlyTitles, //Search only in titles
    /**
     * Both query builders treat this like Indexed and search the content table.
     */
    CompleteBook
}
