/*
 * Reads one book's SQLite database file, opened by full path at schema version 1 with empty create
 * and upgrade hooks, so the tables must already be in the file. It turns the Information key/value
 * rows into a Book and returns a page's text from Content. It walks the Title table as a tree
 * through ParentID for the table of contents. A search builds its SQL through QueryBuilder and
 * converts each page's HTML to plain text. highlightText and buildRegex then turn that text into a
 * short HTML excerpt with the matches in red.
 */
package com.cyrenex.maktabajibreel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.SearchResult;
import com.cyrenex.maktabajibreel.model.Title;
import com.cyrenex.maktabajibreel.search.QueryBuilder;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookReader extends SQLiteOpenHelper {
    private final Context context;

    public BookReader(Context context, String dbFullPath) {
        super(context, dbFullPath, null, 1);
        this.context = context;
    }

    public Book getInformation() {
        Book book = null;
        Cursor cursor = null;
        // Any exception is swallowed, and the cursor closed. The result is null if opening or
        // querying failed before the Book was created. Otherwise it is the Book as filled up to the
        // failing row, for example a non-integer value under a numeric key.
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            cursor = database.rawQuery("select * from information", null);

            book = new Book();
            if (cursor.moveToFirst()) {
                do {
                    // Keys are compared ignoring case, and unknown keys are skipped. Numeric keys
                    // go through Integer.parseInt, which throws on an empty or non-numeric value.
                    // A key that appears in several rows keeps the last value read.
                    String key = cursor.getString(cursor.getColumnIndex("Key"));
                    String value = cursor.getString(cursor.getColumnIndex("Value"));
                    if ("MJBN".equalsIgnoreCase(key)) {
                        book.setMJBN(Integer.parseInt(value));
                    } else if ("MJCN".equalsIgnoreCase(key)) {
                        book.setMJCN(Integer.parseInt(value));
                    } else if ("MJAN".equalsIgnoreCase(key)) {
                        book.setMJAN(Integer.parseInt(value));
                    } else if ("MJBT".equalsIgnoreCase(key)) {
                        book.setMJBT(Integer.parseInt(value));
                    } else if ("MJPN".equalsIgnoreCase(key)) {
                        book.setMJPN(Integer.parseInt(value));
                    } else if ("Name".equalsIgnoreCase(key)) {
                        book.setName(value);
                    } else if ("Version".equalsIgnoreCase(key)) {
                        book.setVersion(Integer.parseInt(value));
                    } else if ("PageCount".equalsIgnoreCase(key)) {
                        book.setPageCount(Integer.parseInt(value));
                    } else if ("Description".equalsIgnoreCase(key)) {
                        book.setDescription(value);
                    } else if ("PDF".equalsIgnoreCase(key)) {
                        book.setPdf(value);
                    } else if ("Language".equalsIgnoreCase(key)) {
                        book.setLang(value);
                    } else if ("SortKey".equalsIgnoreCase(key)) {
                        book.setSortKey(Integer.parseInt(value));
                    } else if ("ANAME".equalsIgnoreCase(key)) {
                        book.setAuthorName(value);
                    } else if ("PNAME".equalsIgnoreCase(key)) {
                        book.setPublisherName(value);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    public String getPageData(int pageNo, boolean showDiacritics) {
        // ContentF is read when showDiacritics is true and ContentP otherwise; the same flag picks
        // the column that is read back below.
        String columnName = "ContentP";
        if (showDiacritics) {
            columnName = "ContentF";
        }

        String query = "select " + columnName + " from Content where PageNo = " + pageNo;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        // An empty string is returned when no Content row has this page number; if several rows
        // match, only the first is used.
        String content = "";
        if (cursor.moveToFirst()) {
            if (showDiacritics) {
                content = cursor.getString(cursor.getColumnIndex("ContentF"));
            } else {
                content = cursor.getString(cursor.getColumnIndex("ContentP"));
            }
        }

        cursor.close();

        return content;
    }

    public List<Title> getTitles(int parentID) {
        // Each row costs one more query in hasChildren to set the expand flag, so a level of n
        // titles runs n + 1 queries.
        String query = "SELECT TitleID, PageNo, ParentID, Title, SortKey  FROM Title WHERE ParentId = " + parentID + " ORDER BY SortKey";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        List<Title> titles = new ArrayList<Title>();
        if (cursor.moveToFirst()) {
            do {
                Title title = new Title();
                title.setTitleID(cursor.getInt(0));
                title.setPageNo(cursor.getInt(1));
                title.setParentID(cursor.getInt(2));
                title.setTitle(cursor.getString(3));
                title.setSortKey(cursor.getInt(4));
                title.hasChild(hasChildren(title.getTitleID()));
                titles.add(title);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return titles;
    }

    private boolean hasChildren(int titleID) {
        // count(*) returns one row, and any count above zero means at least one title names
        // titleID as its parent.
        String query = "SELECT count(*) as rowcount  FROM Title WHERE ParentId = " + titleID;

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        int totalCount = 0;
        boolean hasChild = false;
        if (cursor.moveToFirst()) {
            totalCount = cursor.getInt(0);
        }

        cursor.close();
        if (totalCount > 0) {
            hasChild = true;
        }

        return hasChild;
    }

    public Title getTitle(int titleID) {
        String query = "SELECT TitleID, PageNo, ParentID, Title, SortKey  FROM Title WHERE TitleID = " + titleID + " ORDER BY SortKey";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        // When no row has this ID, a Title with default fields is returned rather than null, so
        // callers cannot test for absence with null.
        Title title = new Title();
        if (cursor.moveToFirst()) {
            title.setTitleID(cursor.getInt(0));
            title.setPageNo(cursor.getInt(1));
            title.setParentID(cursor.getInt(2));
            title.setTitle(cursor.getString(3));
            title.setSortKey(cursor.getInt(4));
            title.hasChild(hasChildren(title.getTitleID()));
        }

        cursor.close();
        return title;
    }

    public int getPageCount() {
        SQLiteDatabase database = this.getReadableDatabase();
        // LIKE without wildcards matches the whole key, but SQLite compares it ignoring ASCII
        // case.
        Cursor cursor = database.rawQuery("select Value from Information where Key like 'PageCount'", null);

        String pageCount = "";
        if (cursor.moveToFirst()) {
            pageCount = cursor.getString(cursor.getColumnIndex("Value"));
        }
        cursor.close();

        // With no PageCount row, pageCount stays empty and parseInt throws NumberFormatException.
        return Integer.parseInt(pageCount);
    }

    public List<SearchResult> search(SearchOptions options, Book currentBook) {
        List<SearchResult> searchResults = new ArrayList<SearchResult>();

        QueryBuilder builder = new QueryBuilder();
        String query = builder.buildQuery(options);

        SQLiteDatabase database = this.getReadableDatabase();
        // The query must put the page number in column 0 and the page HTML in column 1.
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                SearchResult result = new SearchResult();
                result.setPageNo(cursor.getInt(0));

                // Html.fromHtml strips the stored markup so the regex runs on plain text;
                // highlightText then adds its own HTML.
                String summary = Html.fromHtml(cursor.getString(1)).toString();
                // Each result is stamped with the book passed in, not with data read from this
                // file.
                result.setMjbn(currentBook.getMJBN());
                result.setBookName(currentBook.getName());
                result.setSearchOptions(options);
                result.setSummary(highlightText(summary, result.getSearchOptions()));

                searchResults.add(result);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return searchResults;
    }

    private String highlightText(String summary, SearchOptions searchOptions) {
        if (summary == null) {
            return "";
        }

        // Each line break becomes <br/> so the excerpt keeps it when shown as HTML; CRLF counts as
        // one break because \r\n is tried first.
        Pattern pattern = Pattern.compile("(\r\n|\r|\n|\n\r)");
        Matcher matcher = pattern.matcher(summary);
        if (matcher.find()) {
            summary = matcher.replaceAll("<br/>");
        }

        // Without options, the whole summary comes back with only its breaks replaced. With
        // options, only an excerpt around the matches is returned.
        if (searchOptions == null) {
            return summary;
        }

        Pattern patternQuery = Pattern.compile(buildRegex(searchOptions));
        Matcher matcherQuery = patternQuery.matcher(summary);

        StringBuilder stringBuilder = new StringBuilder();

        int position = 0;
        int end = 0;
        int findCount = 0;
        // Matches are taken in order. position marks the end of the text already used, so each gap
        // runs from the previous match's end to the next match's start.
        while (matcherQuery.find()) {
            int start = matcherQuery.start();
            end = matcherQuery.end();
            if (position < start) {
                String[] before = summary.substring(position, start).split(" ");
                // A later gap of more than ten words is cut to its first five words, then "..",
                // then the tail added below. The first gap has position 0 and never gets this
                // head, so the excerpt starts just before the first match.
                if (position > 0 && before.length > 10) {
                    for (int i = 0; i < 5; i++) {
                        stringBuilder.append(before[i] + " ");
                    }

                    stringBuilder.append("..");
                }

                // Keeps up to six trailing words of the gap. For a first gap of 8 words, firstWord
                // = max(0, 8 - 5 - 1) = 2, so words 3 to 8 come before the red match.
                int firstWord = Math.max(0, before.length - 5 - 1);
                for (int i = firstWord; i < before.length; i++) {
                    stringBuilder.append(before[i] + " ");
                }
            }

            stringBuilder.append("<font color='#ff0000'>" + matcherQuery.group() + "</font> ");
            findCount++;
            // After the fourth match the loop stops with position at its end, so later matches are
            // left out and the tail follows that match.
            if (findCount > 3) {
                position = end;
                break;
            }

            position = end;
        }

        // Adds up to five words after the last match used. With no match at all, position is still
        // 0 and the result is just the first five words of the summary.
        if (position < summary.length()) {
            String[] after = summary.substring(position).split(" ");

            for (int i = 0; i < Math.min(5, after.length); i++) {
                stringBuilder.append(after[i] + " ");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Characters found in MaktabaUtils.getMatchChars() are replaced by their mapped pattern. Other
     * characters are quoted, so each matches itself.
     */
    private String buildRegex(SearchOptions searchOptions) {
        HashMap<String, String> chars = MaktabaUtils.getMatchChars();
        StringBuilder builder = new StringBuilder();
        // Whole-word mode wraps the pattern in \b( ... )\b, so the boundaries hold around every
        // alternative the spaces create.
        if (searchOptions.isWholeWords()) {
            builder.append("\\b(");
        }

        // A space stays literal only for FullMatch; otherwise it becomes "|", so each word matches
        // on its own. For example, "ab cd" without FullMatch, with neither letter in the map,
        // gives \Qa\E\Qb\E|\Qc\E\Qd\E.
        for (char c : searchOptions.getSearchText().toCharArray()) {
            // Lookups use one-character strings, and the mapped value is inserted as regex text,
            // unquoted.
            if (chars.containsKey("" + c)) {
                builder.append(chars.get("" + c));
            } else if (c == ' ' && searchOptions.getSearchMatch() == SearchMatch.FullMatch) {
                builder.append(c);
            } else if (c == ' ') {
                builder.append("|");
            } else {
                builder.append(Pattern.quote("" + c));
            }
        }

        if (searchOptions.isWholeWords()) {
            builder.append(")\\b");
        }

        return builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
