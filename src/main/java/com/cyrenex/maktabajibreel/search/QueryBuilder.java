/*
 * Turns a SearchOptions into a SQLite select over either the title table or the content table,
 * returning pageno and the matched text as content. The match mode decides how the search text
 * becomes GLOB patterns. Each piece of text goes through MaktabaUtils.ignoreOrNot with the
 * ignoreChars flag, then through escapeSql, before it is placed inside a quoted literal. The query
 * string is only built here, not run.
 */
package com.cyrenex.maktabajibreel.search;

import com.cyrenex.maktabajibreel.MaktabaUtils;

public class QueryBuilder {

    public String buildQuery(SearchOptions options) {
        StringBuilder querybuilder = new StringBuilder();
        String fieldName;

        // Only OnlyTitles reads the title table; every other search type, null included, reads
        // contentp from content.
        if (options.getSearchType() == SearchType.OnlyTitles) {
            querybuilder.append("select pageno, title as content from title where ");
            fieldName = "title";
        } else {
            querybuilder.append("select pageno, contentp as content from content where ");
            fieldName = "contentp";
        }

        if (options.getSearchMatch() == SearchMatch.FullMatch) {
            // GLOB has no word boundary, so the spaces in these four patterns mark the word's
            // edges: the text as a leading word, as a trailing word, as an inner word, or as the
            // whole field.
            if (options.isWholeWords()) {
                querybuilder.append(fieldName + " GLOB '" + escapeSql(MaktabaUtils.ignoreOrNot(options.getSearchText(), options.isIgnoreChars())) + " *' OR ");
                querybuilder.append(fieldName + " GLOB '* " + escapeSql(MaktabaUtils.ignoreOrNot(options.getSearchText(), options.isIgnoreChars())) + "' OR ");
                querybuilder.append(fieldName + " GLOB '* " + escapeSql(MaktabaUtils.ignoreOrNot(options.getSearchText(), options.isIgnoreChars())) + " *' OR ");
                querybuilder.append(fieldName + " GLOB '" + escapeSql(MaktabaUtils.ignoreOrNot(options.getSearchText(), options.isIgnoreChars())) + "'");
            } else {
                // Without whole words the text may sit anywhere, even inside a longer word.
                querybuilder.append(fieldName + " GLOB '*" + escapeSql(MaktabaUtils.ignoreOrNot(options.getSearchText(), options.isIgnoreChars())) + "*' ");
            }

        } else if (options.getSearchMatch() == SearchMatch.OrderMatch) {
            // The words go into one pattern with '*' between and after them, so 'a b' gives GLOB
            // '*a*b*': both words, in that order, with anything between.
            String[] strings = options.getSearchText().split(" ");
            querybuilder.append(fieldName + " GLOB '*");
            for (String s : strings) {
                querybuilder.append(escapeSql(MaktabaUtils.ignoreOrNot(s, options.isIgnoreChars())));
                querybuilder.append("*");
            }
            querybuilder.append("'");

        } else {

            // AllWords, AnyWord and any other value land here. Each word gets its own test, and
            // the whole-word tests are wrapped in parentheses so their four ORs stay grouped when
            // the words are joined.
            String[] strings = options.getSearchText().split(" ");
            for (int i = 0; i < strings.length; i++) {
                if (options.isWholeWords()) {
                    querybuilder.append("(" + fieldName + " GLOB '" + escapeSql(MaktabaUtils.ignoreOrNot(strings[i], options.isIgnoreChars())) + " *' OR ");
                    querybuilder.append(fieldName + " GLOB '* " + escapeSql(MaktabaUtils.ignoreOrNot(strings[i], options.isIgnoreChars())) + "' OR ");
                    querybuilder.append(fieldName + " GLOB '* " + escapeSql(MaktabaUtils.ignoreOrNot(strings[i], options.isIgnoreChars())) + " *' OR ");
                    querybuilder.append(fieldName + " GLOB '" + escapeSql(MaktabaUtils.ignoreOrNot(strings[i], options.isIgnoreChars())) + "')");
                } else {
                    querybuilder.append(fieldName + " GLOB '*" + escapeSql(MaktabaUtils.ignoreOrNot(strings[i], options.isIgnoreChars())) + "*' ");
                }
                // The joiner goes only between words. For 'a b' with AllWords and no whole words,
                // this gives contentp GLOB '*a*'  and contentp GLOB '*b*'. Anything but AllWords
                // joins with or.
                if (i < (strings.length - 1)) {
                    if (options.getSearchMatch() == SearchMatch.AllWords) {
                        querybuilder.append(" and ");
                    } else {
                        querybuilder.append(" or ");
                    }
                }
            }
        }
        return querybuilder.toString();
    }

    // Doubles single quotes so the text stays inside the SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
