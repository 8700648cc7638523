/*
 * Tests BookReader's complete-book search and title lookup on a book file written for each test;
 * the pages helper returns the hit page numbers, which the asserts compare as list text.
 */
package com.cyrenex.maktabajibreel;

import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.SearchResult;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;
import com.cyrenex.maktabajibreel.search.SearchType;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BookReaderTest extends AppTestBase {

    private BookReader reader(String... pages) {
        Book b = book(950, 1, 1, "کتاب");
        File file = writeBookFile(new File(app.getFilesDir(), "950.mjbz"), b, pages);
        return new BookReader(app, file.getPath());
    }

    private static List<Integer> pages(BookReader reader, String text, SearchMatch match, boolean whole, boolean ignore) {
        SearchOptions o = new SearchOptions();
        o.setSearchText(text);
        o.setSearchMatch(match);
        o.setSearchType(SearchType.CompleteBook);
        o.setWholeWords(whole);
        o.setIgnoreChars(ignore);
        List<Integer> found = new ArrayList<>();
        for (SearchResult r : reader.search(o, book(950, 1, 1, "کتاب"))) {
            found.add(r.getPageNo());
        }
        return found;
    }

    @Test
    public void queryBuilderRulesForWholeWordsIgnoredCharsAndMatches() {
        // Page 2 spells the word with a different kaf and an extra letter, pages 3 and 4 hold the
        // same two words in swapped order, and page 5 holds a bracket.
        BookReader reader = reader("کتاب الصلاۃ", "كتابت کا فن", "علم اور عمل", "عمل اور علم", "باب (1)");
        // Ignoring characters lets page 2 match; keeping them leaves only page 1, and whole words
        // drops page 2 again because its word runs on past the search text.
        assertEquals("[1, 2]", pages(reader, "کتاب", SearchMatch.FullMatch, false, true).toString());
        assertEquals("[1]", pages(reader, "کتاب", SearchMatch.FullMatch, false, false).toString());
        assertEquals("[1]", pages(reader, "کتاب", SearchMatch.AnyWord, true, true).toString());
        // AllWords accepts both word orders, pages 3 and 4, while OrderMatch keeps only page 3,
        // where the words come in the typed order.
        assertEquals("[3, 4]", pages(reader, "علم عمل", SearchMatch.AllWords, true, false).toString());
        assertEquals("[3]", pages(reader, "علم عمل", SearchMatch.OrderMatch, false, false).toString());
        assertEquals("[3]", pages(reader, "علم اور", SearchMatch.FullMatch, true, false).toString());
        // An apostrophe gives an empty list rather than a failed query, and the bracket below
        // matches as a plain character.
        assertEquals("[]", pages(reader, "it's", SearchMatch.AnyWord, false, false).toString());
        assertEquals("[5]", pages(reader, "(1", SearchMatch.FullMatch, false, false).toString());
        reader.close();
    }

    @Test
    public void snippetKeepsWordsAroundFirstFourMatches() {
        StringBuilder page = new StringBuilder();
        // Thirty words, w0 to w29, with the search word at positions 2, 20, 22, 24, 26 and 28.
        for (int i = 0; i < 30; i++) {
            page.append(i == 2 || (i >= 20 && i % 2 == 0) ? "نور " : "w" + i + " ");
        }
        BookReader reader = reader(page.toString().trim());
        SearchOptions o = new SearchOptions();
        o.setSearchText("نور");
        o.setSearchMatch(SearchMatch.AllWords);
        o.setSearchType(SearchType.CompleteBook);
        String summary = reader.search(o, book(950, 1, 1, "کتاب")).get(0).getSummary();
        // Only the first four hits are coloured; the asserts show two words kept before the first
        // hit, four after it followed by .., and six before the hit at 20.
        assertEquals(4, summary.split("<font color='#ff0000'>نور</font>").length - 1);
        assertTrue(summary.startsWith("w0 w1 <font"));
        assertTrue(summary.contains(" w3 w4 w5 w6 .."));
        assertTrue(!summary.contains("w10 ") && summary.contains("w14 w15 w16 w17 w18 w19 <font"));
        assertTrue(summary.trim().endsWith("w25 نور w27 نور"));
        // The written Title table has two rows under parent 1 and one under parent 3, and the
        // second row under 1, title 3, has title 4 below it.
        assertEquals(3, reader.getTitles(1).size() + reader.getTitles(3).size());
        assertTrue(reader.getTitles(1).get(1).hasChild());
        reader.close();
    }
}
