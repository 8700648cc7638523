/*
 * Shows each book page as HTML text in a WebView, read from the BookReader with or without
 * diacritics according to the ihrab setting. Before display, line breaks become <br/>, and when
 * search options came with the intent, matches of the search text are wrapped in <mark>.
 * initViewer swaps the opening HTML for a styled header for the book's language, and it runs
 * before the adapter builds any page.
 */
package com.cyrenex.maktabajibreel.viewer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.search.SearchMatch;
import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeViewerActivity extends BaseViewerActivity {
    /**
     * Replaced by initializeHTML on every initViewer call; the plain tag is only a default.
     */
    private String htmlStart = "<html><body>";
    private String htmlEnd = "</body></html>";

    public class UnicodePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return totalPages;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            WebView webView = new WebView(container.getContext());
            int pageNo = getPageFromPosition(position);
            String pageText = readerHelper.getPageData(pageNo, ihrab);
            pageText = highlightText(pageText, searchOptions, pageNo);
            // No base URL is given, and about:blank is recorded as the history URL.
            webView.loadDataWithBaseURL(null, htmlStart + pageText + htmlEnd,
                    "text/html", "utf-8", "about:blank");
            container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            MaktabaUtils.setLocale(webView.getContext());
            return webView;
        }

        private String highlightText(String text, SearchOptions searchOptions,
                                     int pageNo) {
            // An empty first page is replaced by a block with the book's name, author, a publisher
            // label and the publisher name. If a getter throws, whatever was appended before it is
            // still shown.
            if ((text == null || text.length() == 0) && pageNo == 1) {
                StringBuilder info = new StringBuilder();
                try {
                    info.append(book.getName());
                    info.append("<br/>");
                    info.append(book.getAuthorName());
                    info.append("<br/>");
                    info.append("ناشر");
                    info.append("<br/>");
                    info.append(book.getPublisherName());
                } catch (Exception e) {
                }
                return info.toString();
            }
            // \r\n is tried before the single characters, so a \r\n line end gives one <br/>, not
            // two.
            Pattern pattern = Pattern.compile("(\r\n|\r|\n|\n\r)");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                text = matcher.replaceAll("<br/>");
            }

            // Without search options, the page is shown with only its line breaks converted.
            if (searchOptions == null) {
                return text;
            }

            pattern = Pattern.compile(buildRegex(searchOptions));
            matcher = pattern.matcher(text);
            StringBuilder stringBuilder = new StringBuilder();
            int lastMatchIndex = 0;
            // Copies the text between matches unchanged and wraps each match: for text xAyAz and
            // pattern A, the result is x<mark>A</mark>y<mark>A</mark>z.
            while (matcher.find()) {
                int matchIndex = matcher.start();
                int endOfMatch = matcher.end();
                if (lastMatchIndex < matchIndex) {
                    stringBuilder.append(text.substring(lastMatchIndex,
                            matchIndex));
                }
                stringBuilder.append("<mark>" + matcher.group() + "</mark>");
                lastMatchIndex = endOfMatch;
            }
            // Appends whatever follows the last match, or the whole text when nothing matched.
            if (lastMatchIndex < text.length()) {
                stringBuilder.append(text.substring(lastMatchIndex));
            }
            return stringBuilder.toString();
        }

        /**
         * Builds the highlight pattern from the search text. Each letter may be followed by any
         * run of the listed diacritic marks, so an unvowelled query also matches vocalized text.
         * Characters without a mapping are quoted, so each matches itself.
         */
        private String buildRegex(SearchOptions searchOptions) {
            HashMap<String, String> matchChars = MaktabaUtils.getMatchChars();
            StringBuilder regex = new StringBuilder();
            // Whole-word search wraps the pattern in a group so the word boundaries apply to every
            // alternative made from spaces.
            if(searchOptions.isWholeWords()) {
                regex.append("\\b(");
            }

            char[] chars = searchOptions.getSearchText().toCharArray();
            for (char searchkey : chars) {
                if (matchChars.containsKey(searchkey + "")) {
                    // The mapped expression is inserted as given, not quoted, and is followed by
                    // the same diacritic run.
                    String expression = matchChars.get(searchkey + "");
                    regex.append(expression + "[\u064e\u0651\u064c\u064c\u064e\u0650\u064b\u064d\u0652\u064f]*");
                } else if (searchkey == ' ' && searchOptions.getSearchMatch() == SearchMatch.FullMatch) {
                    regex.append(searchkey);
                } else if (searchkey == ' ') {
                    regex.append("|");// A space separates alternative words when not matching the full text.
                } else {
                    regex.append(Pattern.quote(searchkey + "") + "[\u064e\u0651\u064c\u064c\u064e\u0650\u064b\u064d\u0652\u064f]*");
                }
            }
            if(searchOptions.isWholeWords()) {
                regex.append(")\\b");
            }
            return regex.toString();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a change of ihrab
            // shows at once.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void initViewer() {
        initializeHTML();
    }

    @Override
    public PagerAdapter getAdapter() {
        return new UnicodePageAdapter();
    }

    private void initializeHTML() {
        // The book's language picks the opening markup; only htmlStart changes, while htmlEnd
        // stays fixed.
        htmlStart = MaktabaUtils.getTagCSS(book.getLang());
    }
}
