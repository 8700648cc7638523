/*
 * Shared string keys used between the activities, for example BOOK and SEARCH_SCOPE as intent
 * extra keys. Each value is the same text as its field name.
 */
package com.cyrenex.maktabajibreel;

public class Constants {
    public static String CURRENT_PAGE = "CURRENT_PAGE";

    public static String BOOK = "BOOK";

    public static String TOTAL_BOOKS = "TOTAL_BOOKS";

    public static String BASE_VIEWER = "BASE_VIEWER";

    public static String PDF_VIEWER = "PDF_VIEWER";

    public static String UNICODE_VIEWER = "UNICODE_VIEWER";

    public static String SHOW_NAV_CTRLS = "SHOW_NAV_CTRLS";

    public static String SEARCH_SCOPE = "SEARCH_SCOPE";

    public static String SEARCH_OPTIONS = "SEARCH_OPTIONS";

    public static String SEARCH_RESULTS = "SEARCH_RESULTS";

    public static String SEARCH_PROGRESS = "SEARCH_PROGRESS";

    public static String SEARCH_RUNNING = "SEARCH_RUNNING";
}
