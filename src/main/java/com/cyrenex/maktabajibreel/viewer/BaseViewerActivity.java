/*
 * A shared reader screen that shows one book page by page in a ViewPager; a PDF viewer and a text
 * viewer extend it by supplying the page adapter and any setup. openBook reads the book, the
 * search options and the page from the intent and from saved state, then opens a BookReader to get
 * the page count. onCreate and onResume both run openBook, initViewer and updatePage in that
 * order. currentPage is the one shared position: buttons, menu, dialogs and swipes change it, and
 * updatePage pushes it to the pager and the page label. Pager positions run in reverse page order.
 */
package com.cyrenex.maktabajibreel.viewer;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrenex.maktabajibreel.BookInfoActivity;
import com.cyrenex.maktabajibreel.Constants;
import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.SearchActivity;
import com.cyrenex.maktabajibreel.SettingsActivity;
import com.cyrenex.maktabajibreel.TOCActivity;
import com.cyrenex.maktabajibreel.db.BookReader;
import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Favorite;
import com.cyrenex.maktabajibreel.search.SearchOptions;

import java.util.ArrayList;

public abstract class BaseViewerActivity extends AppCompatActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * Back-press state: 0 when idle, 1 while a first press waits out its 500 ms window, 2 after a
     * second press has closed the book.
     */
    protected int doubleBackToExitPressedOnce = 0;
    /**
     * 1 shows the navigation bar and any other value hides it; it is saved in instance state and
     * read back by openBook.
     */
    protected int showNavigationCtrls = 1;
    /**
     * A page number counted from 1, kept within 1..totalPages; updatePage shows it and onPause
     * stores it in the intent.
     */
    protected int currentPage = 1;
    /**
     * Set from the reader's page count on each openBook call; both adapters report it as their
     * item count.
     */
    protected int totalPages;
    protected Book book;
    protected BookReader readerHelper;
    protected SearchOptions searchOptions;
    /**
     * Passed to getPageData for every text page; toggling it from the menu is followed by
     * updatePage, which rebuilds the pages.
     */
    protected boolean ihrab = true;
    protected TextView pageNoView;
    protected ViewPager viewPager;
    /**
     * Carries the bundle from onRestoreInstanceState to the next onResume, which clears it so it
     * applies only once.
     */
    private Bundle localState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate so the views built from here on use
        // them.
        MaktabaUtils.applyTheme(this);
        MaktabaUtils.setLocale(this);
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // openBook runs before the adapter is built, because the adapter needs book and
        // totalPages.
        openBook(getIntent(), savedInstanceState);

        setContentView(R.layout.activity_book_viewer);

        initViewer();

        viewPager = (ViewPager) findViewById(R.id.pager_book);
        viewPager.setAdapter(getAdapter());
        viewPager.addOnPageChangeListener(this);

        // Moves the new pager to the currentPage that openBook read.
        updatePage();

        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, book.getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the openBook call in the next onResume read the new book and
        // page, not the old ones.
        setIntent(intent);
        showNavigation(showNavigationCtrls);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page written to the intent in onPause is read back here. A restored instance state
        // wins over it on the first resume after re-creation only. initViewer follows, so it sets
        // up for the book that a new intent brought.
        openBook(getIntent(), localState);
        localState = null;
        initViewer();
        updatePage();
        showNavigation(showNavigationCtrls);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored as an Integer extra, which openBook reads back through getSerializableExtra, so
        // the page survives leaving this screen and coming back.
        getIntent().putExtra(Constants.CURRENT_PAGE, currentPage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        // The pager is already on this position after a swipe, so only currentPage and the label
        // are updated, with no call to updatePage.
        currentPage = getPageFromPosition(position);
        pageNoView.setText(currentPage + "");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book, menu);

        // Remove the switch option when the book has no other format or PDF rendering is unavailable
        if ( (this instanceof UnicodeViewerActivity && book.getMJBT() == 1)
                || (this instanceof PDFViewerActivity && book.getMJBT() == 2) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menu.removeItem(R.id.action_switch);
        }
        // Brings the pager and label back in step once the menu exists, and reapplies the
        // navigation bar visibility.
        updatePage();
        showNavigation(showNavigationCtrls);
        MaktabaUtils.applyFontForMenu(menu, getApplicationContext());
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Positions run backwards: with totalPages 10, position 0 is page 10 and position 9 is page 1.
     */
    protected int getPageFromPosition(int pos) {
        return totalPages - pos;
    }

    /**
     * Inverse of getPageFromPosition: page 1 of 10 gives position 9, so pages 1..totalPages map to
     * positions totalPages - 1 down to 0.
     */
    protected int getPositionFromPage(int pageNo) {
        return totalPages - pageNo;
    }

    /**
     * Prev and next stay within 1..totalPages and show a message at either end; first and last
     * jump straight there; go opens the page dialog.
     */
    public void navButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_pagenav_prev:
                if (currentPage > 1) {
                    currentPage--;
                    updatePage();
                } else {
                    Toast.makeText(this, "آپ پہلے ہی اول صفحہ پہ ہیں", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_pagenav_first:
                currentPage = 1;
                updatePage();
                break;
            case R.id.button_pagenav_last:
                currentPage = totalPages;
                updatePage();
                break;
            case R.id.button_pagenav_next:
                if (currentPage < totalPages) {
                    currentPage++;
                    updatePage();
                } else {
                    Toast.makeText(this, "آپ پہلے ہی آخری صفحہ پہ ہیں", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_pagenav_go:
                setUserPage();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_goto:
                setUserPage();
                break;
            case R.id.action_ihrab:
                // The adapters rebuild every page on notifyDataSetChanged, so updatePage reloads
                // the visible text with the new setting.
                ihrab = !ihrab;
                updatePage();
                break;
            case R.id.action_settings:
                Intent in = new Intent(this, SettingsActivity.class);
                startActivity(in);
                break;
            case R.id.action_navigation_show:
                // Flips between 1 and 0; any value other than 1 becomes 1.
                showNavigationCtrls = (showNavigationCtrls == 1) ? 0 : 1;
                showNavigation(showNavigationCtrls);
                break;
            case R.id.action_switch:
                swithViewer();
                break;
            case R.id.action_toc:
                showTOC();
                break;
            case R.id.action_search_in_book:
                search();
                break;
            case R.id.action_favorite:
                addToFavortie();
                break;
            case R.id.action_info:
                showBookInfo();
                break;
            case R.id.action_share_page:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text names the book's MJBN, the current page and which viewer is
                // open.
                intent.putExtra(Intent.EXTRA_TEXT, "http://www.library.example/read-book-" + book.getMJBN() + "&page=" + currentPage + "&viewer=" + (this instanceof UnicodeViewerActivity ? "text" : "pdf"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_exit_book:
                closeBook();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showBookInfo() {
        Intent intent = new Intent(this, BookInfoActivity.class);
        intent.putExtra(Constants.BOOK, book);
        startActivity(intent);
    }

    /**
     * Opens the same book at the current page in the other viewer, passing the search options on
     * to the text viewer. This viewer finishes only when that open succeeds, so a failure leaves
     * the reader in place.
     */
    protected void swithViewer() {
        boolean couldOpen = false;
        if (this instanceof PDFViewerActivity) {
            couldOpen = MaktabaUtils.openUnicodeAcitivty(this, book, currentPage, searchOptions);
        } else {
            couldOpen = MaktabaUtils.openPDFActivity(this, book, currentPage);
        }
        if (couldOpen) {
            finish();
        }
    }

    protected void showNavigation(int showNavigationCtrls) {
        LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.layout_navigation);
        if (showNavigationCtrls == 1) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }
    }

    protected void search() {
        Intent intent = new Intent(this, SearchActivity.class);
        ArrayList<Book> searchScope = new ArrayList<Book>();
        searchScope.add(book);
        intent.putExtra(Constants.SEARCH_SCOPE, searchScope);
        startActivity(intent);
    }

    protected void showTOC() {
        Intent intent = new Intent(this, TOCActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(Constants.BOOK, book);
        if (this instanceof PDFViewerActivity) {
            intent.putExtra(Constants.BASE_VIEWER,
                    Constants.PDF_VIEWER);
        } else {
            intent.putExtra(Constants.BASE_VIEWER,
                    Constants.UNICODE_VIEWER);
        }
        startActivity(intent);
    }

    abstract void initViewer();

    abstract PagerAdapter getAdapter();

    /**
     * Records the current page in the recent books list, then finishes this viewer and the table
     * of contents screen held in TOCActivity.activity. That reference is cleared afterwards so the
     * screen is not finished twice.
     */
    private void closeBook() {
        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        book.setPageNo(currentPage);
        dbHelper.addRecentBook(book);
        finish();
        if (TOCActivity.activity != null) {
            TOCActivity.activity.finish();
            TOCActivity.activity = null;
        }
    }

    /**
     * Two presses within 500 ms close the book. A first press sets the flag to 1 and posts a
     * check; if no second press came, the check shows the exit hint and resets the flag to 0. A
     * second press in time closes the book and sets the flag to 2, so the pending check shows no
     * hint.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce == 1) {
            super.onBackPressed();
            closeBook();
            doubleBackToExitPressedOnce = 2;
            return;
        }
        doubleBackToExitPressedOnce = 1;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (doubleBackToExitPressedOnce == 1) {
                    Toast.makeText(BaseViewerActivity.this, R.string.exit_book_message, Toast.LENGTH_SHORT).show();
                }
                doubleBackToExitPressedOnce = 0;
            }
        }, 500);
    }

    /**
     * Asks for a title and saves a favorite for this book's MJBN at the current page; the title
     * may be empty, and cancel saves nothing.
     */
    protected void addToFavortie() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.add_to_favorite));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTypeface(MaktabaUtils.getUrduFont(this.getApplicationContext()));
        builder.setView(input);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Favorite favorite = new Favorite();
                favorite.setPageNo(currentPage);
                favorite.setTitle(input.getText().toString());
                favorite.setMjbn(book.getMJBN());
                DBHelper.getInstance(getApplicationContext()).addFavorite(favorite);
                Toast.makeText(BaseViewerActivity.this, "اضافہ کر دیا گیا", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        final AlertDialog alert = builder.create();
        // The button and message views exist only once the dialog is shown, so the Urdu font is
        // applied in the show listener.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Typeface urduFont = MaktabaUtils.getUrduFont(BaseViewerActivity.this.getApplicationContext());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(urduFont);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(urduFont);
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                tv.setTypeface(urduFont);
            }
        });

        alert.show();
    }

    protected void setUserPage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt shows the valid range, for example [1-250] for a 250-page book, and the field
        // starts with the current page.
        builder.setMessage(getResources().getString(R.string.enter_page_no) + " [1-" + totalPages + "]");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(currentPage + "");
        builder.setView(input);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                int pageNo;
                try {
                    // Empty input, or a number too large for an int, throws and becomes 0, which
                    // the range check below rejects.
                    pageNo = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    pageNo = 0;
                }
                // Only 1..totalPages is accepted: with 10 pages, 10 moves there, while 0 or 11
                // shows the error message.
                if (pageNo > 0 && pageNo <= totalPages) {
                    currentPage = pageNo;
                    updatePage();
                } else {
                    Toast.makeText(BaseViewerActivity.this, R.string.wrong_page_no, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Typeface urduFont = MaktabaUtils.getUrduFont(BaseViewerActivity.this.getApplicationContext());
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(urduFont);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(urduFont);
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                tv.setTypeface(urduFont);
            }
        });
        alert.show();
    }

    /**
     * notifyDataSetChanged comes first: the adapters answer POSITION_NONE, so the pager drops and
     * rebuilds its pages before moving to the position of currentPage.
     */
    protected void updatePage() {
        int pos = getPositionFromPage(currentPage);
        PagerAdapter adapter = viewPager.getAdapter();
        adapter.notifyDataSetChanged();
        // Any exception from moving the pager or setting the label is swallowed, and the view
        // stays as it was.
        try {
            viewPager.setCurrentItem(pos);
            pageNoView.setText(currentPage + "");
        } catch (Exception exp) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume, which passes this bundle to openBook so the saved page and
        // navigation setting win over the intent.
        this.localState = savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(Constants.CURRENT_PAGE, currentPage);
        savedInstanceState.putInt(Constants.SHOW_NAV_CTRLS, showNavigationCtrls);
    }

    /**
     * Reads the book, the optional search options and the page from the intent; a saved bundle
     * then overrides the page and the navigation setting. Search options and page keep their
     * earlier values when the intent lacks them. The book must be present, since its MJBN names
     * the file to open.
     */
    protected void openBook(Intent intent, Bundle savedInstanceState) {
        book = (Book) intent.getSerializableExtra(Constants.BOOK);
        if (intent.getSerializableExtra(Constants.SEARCH_OPTIONS) != null) {
            searchOptions = (SearchOptions) intent
                    .getSerializableExtra(Constants.SEARCH_OPTIONS);
        }
        if (intent.getSerializableExtra(Constants.CURRENT_PAGE) != null) {
            currentPage = (Integer) getIntent().getSerializableExtra(Constants.CURRENT_PAGE);
        }

        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(Constants.CURRENT_PAGE);
            showNavigationCtrls = savedInstanceState
                    .getInt(Constants.SHOW_NAV_CTRLS);
        }
        String resPath = MaktabaUtils.getBookFilePath(book.getMJBN());
        // The reader of the previous call is closed before it is replaced.
        if (readerHelper != null) {
            readerHelper.close();
        }
        readerHelper = new BookReader(
                this.getApplicationContext(), resPath);
        // totalPages comes from the book file through the reader and bounds every page number used
        // for navigation.
        totalPages = readerHelper.getPageCount();
        // Looked up again on every call, so the call from onResume binds the label in the current
        // layout.
        pageNoView = (TextView) findViewById(R.id.button_pagenav_go);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // readerHelper is null if openBook never ran; it holds the last reader opened.
        if (readerHelper != null) {
            readerHelper.close();
        }
    }
}
