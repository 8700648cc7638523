/*
 * Builds the same kind of select as QueryBuilder, but with LIKE patterns that use '%' wildcards
 * and without the whole-word and ignoreChars handling. For the word modes the search text is split
 * on single spaces. Each piece passes through escapeSql before it goes into a quoted literal.
 */
package com.cyrenex.maktabajibreel.search;

public class SearchTask {

    public String buildQuery(SearchOptions options) {
        StringBuilder querybuilder = new StringBuilder();
        String fieldName;

        if (options.getSearchType() == SearchType.OnlyTitles) {
            querybuilder.append("select pageno, title as content from title where ");
            fieldName = "title";
        } else {
            querybuilder.append("select pageno, contentp as content from content where ");
            fieldName = "contentp";
        }

        if (options.getSearchMatch() == SearchMatch.FullMatch) {
            // FullMatch finds the whole search text anywhere in the field.
            querybuilder.append(fieldName + " like '%" + escapeSql(options.getSearchText()) + "%'");
        } else if (options.getSearchMatch() == SearchMatch.OrderMatch) {
            // 'a b' becomes like '%a%b%', so the words must appear in this order, with anything
            // between them.
            String[] strings = options.getSearchText().split(" ");
            querybuilder.append(fieldName + " like '%");
            for (String s : strings) {
                querybuilder.append(escapeSql(s));
                querybuilder.append("%");
            }
            querybuilder.append("'");
        } else if (options.getSearchMatch() == SearchMatch.AllWords) {
            // AllWords and AnyWord differ only in the joiner: 'a b' gives two like tests joined by
            // and, or joined by or.
            String[] strings = options.getSearchText().split(" ");
            for (int i = 0; i < strings.length; i++) {
                querybuilder.append(fieldName + " like '%" + escapeSql(strings[i]) + "%'");
                if (i < (strings.length - 1))
                    querybuilder.append(" and ");
            }
        } else if (options.getSearchMatch() == SearchMatch.AnyWord) {
            String[] strings = options.getSearchText().split(" ");
            for (int i = 0; i < strings.length; i++) {
                querybuilder.append(fieldName + " like '%" + escapeSql(strings[i]) + "%'");
                if (i < (strings.length - 1))
                    querybuilder.append(" or ");
            }
        }
        return querybuilder.toString();
    }

    // Doubles single quotes so the text stays inside the SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
