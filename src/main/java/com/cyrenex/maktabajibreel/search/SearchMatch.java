package com.cyrenex.maktabajibreel.search;

/**
 * Selects how QueryBuilder and SearchTask combine the words of the search text.
 */
public enum SearchMatch {
    AllWords,           //Search for all words in any order
    AnyWord,            //Should match at least one word
    FullMatch,          // Have search string inside the page
    OrderMatch           //Words appear in the given order
}
