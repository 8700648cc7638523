/*
 * Wraps one shared SQLite database that holds a local book library and its settings, and turns
 * query rows into model objects. The schema comes from SQL scripts in the app's assets: onCreate
 * runs a drop script and then two create scripts, and onUpgrade runs one numbered script for each
 * version step. Downloadable content is first written to SyncCategory and SyncBook. addBook then
 * copies a book and its category chain into Category and Book, which the browsing queries read.
 * getAvailableBooks compares the two sides to find new or newer books. Every query method opens a
 * cursor, copies columns by name into new model objects, and closes the cursor before returning.
 */
package com.cyrenex.maktabajibreel.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import com.cyrenex.maktabajibreel.MaktabaUtils;
import com.cyrenex.maktabajibreel.model.Author;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.Favorite;
import com.cyrenex.maktabajibreel.model.LibraryItem;
import com.cyrenex.maktabajibreel.model.Publisher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor is private, so callers get the helper through getInstance and all of them share
 * one underlying database connection.
 */
public class DBHelper extends SQLiteOpenHelper implements Serializable {

	public static final String DATABASE_NAME = "MaktabaJibreel.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
	 * version on the next open.
	 */
	public static final int DATABASE_VERSION = 5;

	/**
	 * These are paths relative to the assets root, joined with File.separator, which is "/" on
	 * Android.
	 */
	public static final String CREATE_SCRIPT_MAIN = "sql" + File.separator
			+ "MaktabaJibreel.sql";
	public static final String CREATE_SCRIPT_PROPERTY = "sql" + File.separator
			+ "Property.sql";
	public static final String DROP_SCRIPT = "sql" + File.separator
			+ "DropTables.sql";
	/**
	 * This is only the folder prefix; onUpgrade appends the target version and ".sql", giving
	 * names such as sql/5.sql.
	 */
	public static final String UPDATE_SCRIPT = "sql" + File.separator;

	/**
	 * Created lazily by getInstance and reused for the life of the process.
	 */
	private static DBHelper dbHelper;
	/**
	 * This is the application context stored by getInstance, used only to reach the AssetManager
	 * inside onCreate and onUpgrade.
	 */
	private final Context context;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The method is synchronized so that two threads calling it for the first time cannot build
	 * two helpers. Only the first caller's context matters; later arguments are ignored.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context.getApplicationContext());
		}
		return dbHelper;
	}

	/**
	 * SQLiteOpenHelper calls this once, when the database file has no schema yet. The drop script
	 * runs first so the create scripts never meet leftover tables, and the main schema is built
	 * before the property table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		executeSQLScript(DROP_SCRIPT, db, context.getAssets());

		executeSQLScript(CREATE_SCRIPT_MAIN, db, context.getAssets());
		executeSQLScript(CREATE_SCRIPT_PROPERTY, db, context.getAssets());

		
	}

	/**
	 * Reads the asset one line at a time and runs each line as one statement. If the asset cannot
	 * be opened, open throws IOException, the stack trace is printed and nothing runs, so a
	 * missing update script leaves that step as a no-op.
	 */
	public void executeSQLScript(String sqlFile, SQLiteDatabase db,
			AssetManager assetManager) {

		try {
			InputStream is = assetManager.open(sqlFile);
			BufferedReader sr = new BufferedReader(new InputStreamReader(is));
			String line = sr.readLine();
			while (line != null) {
				// each line is one statement, with <br/> standing for a line break; failing
				// statements are skipped
				try {
					db.execSQL(line.replace("<br/>", "\r\n"));
				} catch (Exception e) {
				}

				line = sr.readLine();
			}
			sr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Scripts run in ascending order, so each one can rely on the previous one having been
		// applied. Example: going from 2 to 5 runs sql/3.sql, then sql/4.sql, then sql/5.sql. When
		// oldVersion already equals newVersion, nothing runs.
		for (int i = oldVersion+1; i <= newVersion; i++) {
			executeSQLScript(UPDATE_SCRIPT + i + ".sql", db, context.getAssets());
		}
		
	}

	/**
	 * When no row matches, this still returns a new Category with its fields left at their
	 * defaults, never null, so callers cannot tell "missing" from "found" by a null check.
	 */
	public Category getCategory(int mjcn) {
		String selectQuery = "select  * from category where mjcn = " + mjcn;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		Category category = new Category();

		if (c.moveToFirst()) {
			category.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
			category.setName(c.getString(c.getColumnIndex("Name")));
			category.setParentMJCN(c.getInt(c.getColumnIndex("P_MJCN")));
			category.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
		}

		c.close();

		return category;
	}

	/**
	 * Same mapping as getCategory but read from SyncCategory; addBook uses it to walk a book's
	 * parent chain through the sync data.
	 */
	public Category getSyncCategory(int mjcn) {
		String selectQuery = "select  * from SyncCategory where mjcn = " + mjcn;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		Category category = new Category();

		if (c.moveToFirst()) {
			category.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
			category.setName(c.getString(c.getColumnIndex("Name")));
			category.setParentMJCN(c.getInt(c.getColumnIndex("P_MJCN")));
			category.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
		}

		c.close();

		return category;
	}

	/**
	 * Build objects of LibraryItem from under the directory
	 */
	public List<LibraryItem> getLibraryItems(int parentMJCN) {

		// Categories are added before books, each group in its own SortKey order, so a listing
		// shows sub-categories above the books of the same parent.
		List<LibraryItem> items = new ArrayList<LibraryItem>();
		List<Category> cats = getCategories(parentMJCN);
		for (Category cat : cats) {
			items.add(cat);
		}

		List<Book> books = getBooks(parentMJCN);
		for (Book book : books) {
			items.add(book);
		}
		return items;
	}

	public List<Category> getCategories(int parentMJCN) {

		List<Category> categories = new ArrayList<Category>();
		// A child category is kept only if some book sits directly in it or some category names it
		// as parent. The second test does not look at that child's contents. Example: category 7
		// with no books but with an empty child 9 is listed, while 9 itself is not.
		String selectQuery = "select c.* from category c " + 
						"where (c.mjcn in (select mjcn from book) OR "
						+ "c.mjcn in (select p_mjcn from category)) "
						+ "and p_mjcn = "
						+ parentMJCN + " order by sortkey";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Category category = new Category();
				category.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				category.setName(c.getString(c.getColumnIndex("Name")));
				category.setParentMJCN(c.getInt(c.getColumnIndex("P_MJCN")));
				category.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
				categories.add(category);
			} while (c.moveToNext());
		}

		c.close();

		return categories;
	}

	/**
	 * Unlike getCategories, this has no emptiness filter and no ORDER BY, so every SyncCategory
	 * child is returned in whatever order SQLite produces.
	 */
	public List<Category> getDownloadCategories(int parentMJCN) {

		List<Category> categories = new ArrayList<Category>();
		String selectQuery = "select  * from SyncCategory where p_mjcn = "
				+ parentMJCN;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Category category = new Category();
				category.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				category.setName(c.getString(c.getColumnIndex("Name")));
				category.setParentMJCN(c.getInt(c.getColumnIndex("P_MJCN")));
				category.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
				categories.add(category);
			} while (c.moveToNext());
		}

		c.close();

		return categories;
	}

	public List<Book> getBooks(int categoryId) {

		List<Book> books = new ArrayList<Book>();
		// The left joins keep books whose author or publisher row is missing; for those books
		// AuthorName or PublisherName comes back null.
		String selectQuery = "select b.*, a.Name as AuthorName, p.Name as PublisherName from book b left join author a on b.mjan = a.mjan left join Publisher p on b.mjpn = p.mjpn where b.mjcn = "
				+ categoryId + " order by b.sortkey";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Book book = new Book();
				book.setMJBN(c.getInt(c.getColumnIndex("MJBN")));
				book.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				book.setMJAN(c.getInt(c.getColumnIndex("MJAN")));
				book.setMJBT(c.getInt(c.getColumnIndex("MJBT")));
				book.setMJPN(c.getInt(c.getColumnIndex("MJPN")));
				book.setName(c.getString(c.getColumnIndex("Name")));
				book.setVersion(c.getInt(c.getColumnIndex("Version")));
				book.setPageCount(c.getInt(c.getColumnIndex("PageCount")));
				book.setDescription(c.getString(c.getColumnIndex("Description")));
				book.setPdf(c.getString(c.getColumnIndex("PDF")));
				book.setLang(c.getString(c.getColumnIndex("Language")));
				book.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
				book.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
				book.setPublisherName(c.getString(c
						.getColumnIndex("PublisherName")));

				books.add(book);
			} while (c.moveToNext());
		}

		c.close();

		return books;
	}

	/**
	 * Matches the term anywhere in the book title, the author name or the publisher name. Results
	 * are sorted by title, then author, then publisher. MJPN is not copied onto the Book here,
	 * although PublisherName is.
	 */
	public List<Book> findBooksByName(String name) {
		List<Book> books = new ArrayList<Book>();
		// The pattern '*' || ? || '*' is built inside SQLite around the bound value. GLOB is
		// case-sensitive, and any *, ? or [ inside the term still act as wildcards.
		String selectQuery = "select b.*, a.Name as AuthorName, p.Name as PublisherName from book b left join author a on b.mjan = a.mjan left join Publisher p on b.mjpn = p.mjpn where b.name GLOB '*' || ? || '*' OR  a.Name GLOB '*' || ? || '*' OR p.Name GLOB '*' || ? || '*' order by b.name, a.name, p.name";
		// The same processed term is bound three times, once for each ? in the query.
		String[] selectionArgs = new String[] {
				MaktabaUtils.ignoreOrNot(name, true),
				MaktabaUtils.ignoreOrNot(name, true),
				MaktabaUtils.ignoreOrNot(name, true) };

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, selectionArgs);

		if (c.moveToFirst()) {
			do {
				Book book = new Book();
				book.setMJBN(c.getInt(c.getColumnIndex("MJBN")));
				book.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				book.setMJAN(c.getInt(c.getColumnIndex("MJAN")));
				book.setMJBT(c.getInt(c.getColumnIndex("MJBT")));
				book.setName(c.getString(c.getColumnIndex("Name")));
				book.setVersion(c.getInt(c.getColumnIndex("Version")));
				book.setPageCount(c.getInt(c.getColumnIndex("PageCount")));

				book.setDescription(c.getString(c.getColumnIndex("Description")));
				book.setPdf(c.getString(c.getColumnIndex("PDF")));
				book.setLang(c.getString(c.getColumnIndex("Language")));
				book.setSortKey(c.getInt(c.getColumnIndex("SortKey")));

				book.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
				book.setPublisherName(c.getString(c
						.getColumnIndex("PublisherName")));
				books.add(book);
			} while (c.moveToNext());
		}

		c.close();

		return books;

	}

	/**
	 * Deletes depth first: a category's children are removed before the category row itself. The
	 * children are found through getLibraryItems, so only the sub-categories that getCategories
	 * returns are reached by the recursion. deleteFiles is passed down unchanged to every nested
	 * book.
	 */
	public void deleteItem(LibraryItem item, boolean deleteFiles) {
		if (item instanceof Category) {
			Category category = (Category) item;
			List<LibraryItem> libs = getLibraryItems(category.getMJCN());
			for (LibraryItem lib : libs) {
				if (lib instanceof Category)
					deleteItem(lib, deleteFiles);
				else
					removeBook((Book) lib, deleteFiles);
			}
			deleteCategory(category);
		} else if (item instanceof Book) {
			removeBook((Book) item, deleteFiles);
		}
	}

	public boolean deleteCategory(Category category) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns true when at least one row was removed; deleting a number that is not in the
		// table gives false.
		int result = db.delete("category", "mjcn=" + category.getMJCN(), null);
		return result > 0;

	}

	public boolean deleteBook(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete("book", "mjbn=" + book.getMJBN(), null);
		return result > 0;
	}

	/**
	 * Everything happens only when MaktabaUtils.getBookFile returns a file. If it returns null,
	 * neither the files nor the Book row are touched. The database row is deleted last, after the
	 * files.
	 */
	private void removeBook(Book book, boolean deleteFiles) {
		File bookFile = MaktabaUtils.getBookFile(book.getMJBN());
		if (bookFile != null) {

			bookFile.delete();
			// The companion file has the same name as the book file with "-journal" appended, in
			// the books directory from Settings.
			File journal = new File(Settings.getInstance().getBooksDir(),
					book.getMJBN() + MaktabaUtils.EXT_BOOK + "-journal");
			if (journal.exists()) {
				journal.delete();
			}

			// The PDF is removed only when the caller asks for file deletion; otherwise it stays
			// on disk while the book's entry goes away.
			if (deleteFiles) {
				File pdfFile = MaktabaUtils.getPDFFile(book.getPdf());
				if (pdfFile != null && pdfFile.exists()) {
					pdfFile.delete();
				}
			}

			this.deleteBook(book);
		}
	}

	/**
	 * Unlike getCategory, this returns null when no book has that number, so callers must check
	 * for null.
	 */
	public Book findBookByMJBN(int mjbn) {
		Book book = null;
		String selectQuery = "select b.*, a.Name as AuthorName, p.Name as PublisherName from book b left join author a on b.mjan = a.mjan left join Publisher p on b.mjpn = p.mjpn where b.mjbn = "
				+ mjbn;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			book = new Book();
			book.setMJBN(c.getInt(c.getColumnIndex("MJBN")));
			book.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
			book.setMJAN(c.getInt(c.getColumnIndex("MJAN")));
			book.setMJBT(c.getInt(c.getColumnIndex("MJBT")));
			book.setName(c.getString(c.getColumnIndex("Name")));
			book.setVersion(c.getInt(c.getColumnIndex("Version")));
			book.setPageCount(c.getInt(c.getColumnIndex("PageCount")));
			book.setDescription(c.getString(c.getColumnIndex("Description")));
			book.setPdf(c.getString(c.getColumnIndex("PDF")));
			book.setLang(c.getString(c.getColumnIndex("Language")));
			book.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
			book.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			book.setPublisherName(c.getString(c.getColumnIndex("PublisherName")));
		}

		c.close();

		return book;
	}

	/**
	 * Lists sync books that are either absent from the local Book table or have a higher Version
	 * there. Example: SyncBook version 4 against Book version 3 is listed; equal versions are not.
	 * PublisherName is not joined, so it stays unset.
	 */
	public List<Book> getAvailableBooks() {

		List<Book> books = new ArrayList<Book>();
		String selectQuery = "";
		// Below API level 21 (LOLLIPOP), the result is additionally limited to books whose MJBT is
		// 1 or 3.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			selectQuery = "select sb.*, a.Name as AuthorName from SyncBook sb left outer join Book b on sb.MJBN = b.MJBN left outer join Author a on sb.MJAN = a.MJAN "
				+ "where (b.MJBN is null OR sb.Version > b.Version) and sb.MJBT in (1, 3) order by sb.MJCN, sb.SortKey";
		else
			selectQuery = "select sb.*, a.Name as AuthorName from SyncBook sb left outer join Book b on sb.MJBN = b.MJBN left outer join Author a on sb.MJAN = a.MJAN "
				+ "where (b.MJBN is null OR sb.Version > b.Version) order by sb.MJCN, sb.SortKey";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Book book = new Book();
				book.setMJBN(c.getInt(c.getColumnIndex("MJBN")));
				book.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				book.setMJAN(c.getInt(c.getColumnIndex("MJAN")));
				book.setMJBT(c.getInt(c.getColumnIndex("MJBT")));
				book.setMJPN(c.getInt(c.getColumnIndex("MJPN")));
				book.setName(c.getString(c.getColumnIndex("Name")));
				book.setVersion(c.getInt(c.getColumnIndex("Version")));
				book.setPageCount(c.getInt(c.getColumnIndex("PageCount")));
				book.setDescription(c.getString(c.getColumnIndex("Description")));
				book.setPdf(c.getString(c.getColumnIndex("PDF")));
				book.setLang(c.getString(c.getColumnIndex("Language")));
				book.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
				book.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
				books.add(book);
			} while (c.moveToNext());
		}

		c.close();

		return books;

	}

	public List<Book> getRecentBooks() {
		List<Book> books = new ArrayList<Book>();

		// These are inner joins, so a recent entry is dropped when its book or its author row is
		// missing. The newest entries, by highest RecentBookID, come first, and PageNo carries the
		// page saved by addRecentBook.
		String selectQuery = "select b.*, r.pageno, a.Name as AuthorName from RecentBook r, Book b, Author a where b.mjbn = r.mjbn and a.mjan = b.mjan order by r.RecentBookID desc";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Book book = new Book();
				book.setMJBN(c.getInt(c.getColumnIndex("MJBN")));
				book.setMJCN(c.getInt(c.getColumnIndex("MJCN")));
				book.setMJAN(c.getInt(c.getColumnIndex("MJAN")));
				book.setMJBT(c.getInt(c.getColumnIndex("MJBT")));
				book.setName(c.getString(c.getColumnIndex("Name")));
				book.setVersion(c.getInt(c.getColumnIndex("Version")));
				book.setPageCount(c.getInt(c.getColumnIndex("PageCount")));
				book.setDescription(c.getString(c.getColumnIndex("Description")));
				book.setPdf(c.getString(c.getColumnIndex("PDF")));
				book.setLang(c.getString(c.getColumnIndex("Language")));
				book.setSortKey(c.getInt(c.getColumnIndex("SortKey")));
				book.setPageNo(c.getInt(c.getColumnIndex("PageNo")));
				book.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
				books.add(book);
			} while (c.moveToNext());
		}

		c.close();

		return books;
	}

	public List<Favorite> getFavorites() {
		List<Favorite> favorites = new ArrayList<Favorite>();

		// Favorites whose book is no longer in Book are left out by the join. The book title comes
		// from the Name column, and the newest FavoriteID comes first.
		String selectQuery = "select b.Name, f.* from book b, favorite f where b.mjbn = f.mjbn order by f.FavoriteID desc";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				Favorite favorite = new Favorite();
				favorite.setFavoriteID(c.getInt(c.getColumnIndex("FavoriteID")));
				favorite.setMjbn(c.getInt(c.getColumnIndex("MJBN")));
				favorite.setTitle(c.getString(c.getColumnIndex("Title")));
				favorite.setBookName(c.getString(c.getColumnIndex("Name")));
				favorite.setPageNo(c.getInt(c.getColumnIndex("PageNo")));

				favorites.add(favorite);
			} while (c.moveToNext());
		}

		c.close();

		return favorites;
	}

	/**
	 * Loads every property row into a map. If two rows share a Key, the one read later overwrites
	 * the earlier one.
	 */
	public HashMap<String, String> readPreferences() {
		String selectQuery = "select * from property";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		HashMap<String, String> prefs = new HashMap<String, String>();

		if (c.moveToFirst()) {
			do {
				prefs.put(c.getString(c.getColumnIndex("Key")),
						c.getString(c.getColumnIndex("Value")));
			} while (c.moveToNext());
		}

		c.close();
		return prefs;
	}

	/**
	 * Deleting before inserting keeps one recent row per book and replaces its saved page. The two
	 * statements run separately, not inside a transaction.
	 */
	public void addRecentBook(Book book) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("delete from RecentBook where mjbn = " + book.getMJBN());
		db.execSQL("insert into RecentBook (mjbn, pageno) values("
				+ book.getMJBN() + "," + book.getPageNo() + ");");
	}

	/**
	 * The values are bound as parameters. bindString throws on null, so the favorite's title must
	 * be non-null.
	 */
	public void addFavorite(Favorite favorite) {
		SQLiteStatement stmt = this.getReadableDatabase()
				.compileStatement(
						"insert into Favorite (mjbn, pageno, title) values(?, ?, ?)");
		stmt.bindLong(1, favorite.getMjbn());
		stmt.bindLong(2, favorite.getPageNo());
		stmt.bindString(3, favorite.getTitle());
		stmt.execute();
	}

	/**
	 * "insert or replace" overwrites the existing row when the insert conflicts with a unique key,
	 * so repeated syncs do not fail. Any exception, for example a null name rejected by
	 * bindString, is logged with the category number and name and then swallowed.
	 */
	public void addSyncCategory(Category category) {
		try {
			SQLiteStatement stmt = this
					.getReadableDatabase()
					.compileStatement(
							"insert or replace into SyncCategory (mjcn, name, p_mjcn, sortkey) values(?, ?, ?, ?)");
			stmt.bindLong(1, category.getMJCN());
			stmt.bindString(2, category.getName());
			stmt.bindLong(3, category.getParentMJCN());
			stmt.bindLong(4, category.getSortKey());

			stmt.execute();
		} catch (Exception e) {
			Log.e("addSyncCategory", category.getMJCN() + ":" + category.getName());
		}
	}
	
	
	/**
	 * Same statement and error handling as addSyncCategory, but it writes to the local Category
	 * table; addBook calls it for each ancestor.
	 */
	public void addCategory(Category category) {
		try {
			SQLiteStatement stmt = this
					.getReadableDatabase()
					.compileStatement(
							"insert or replace into Category (mjcn, name, p_mjcn, sortkey) values(?, ?, ?, ?)");
			stmt.bindLong(1, category.getMJCN());
			stmt.bindString(2, category.getName());
			stmt.bindLong(3, category.getParentMJCN());
			stmt.bindLong(4, category.getSortKey());
	
			stmt.execute();
		} catch (Exception e) {
			Log.e("addSyncCategory", category.getMJCN() + ":" + category.getName());
		}
	}

	/**
	 * Name and introduction go through bindString, so both must be non-null or execute is never
	 * reached.
	 */
	public void addPublisher(Publisher publisher) {

		SQLiteStatement stmt = this
				.getReadableDatabase()
				.compileStatement(
						"insert or replace into publisher (mjpn, name, introduction) values(?, ?, ?)");
		stmt.bindLong(1, publisher.getMjpn());
		stmt.bindString(2, publisher.getName());
		stmt.bindString(3, publisher.getIntroduction());

		stmt.execute();
	}

	/**
	 * Name and biography go through bindString, so both must be non-null or execute is never
	 * reached.
	 */
	public void addAuthor(Author author) {

		SQLiteStatement stmt = this
				.getReadableDatabase()
				.compileStatement(
						"insert or replace into author (mjan, name, biography) values(?, ?, ?)");
		stmt.bindLong(1, author.getMjan());
		stmt.bindString(2, author.getName());
		stmt.bindString(3, author.getBiography());

		stmt.execute();
	}

	/**
	 * Stores the downloadable copy of a book. The twelve values bind in the order the columns are
	 * listed, and the four text fields must be non-null.
	 */
	public void addSyncBook(Book book) {

		SQLiteStatement stmt = this
				.getReadableDatabase()
				.compileStatement(
						"insert or replace into syncbook (mjbn, mjan, mjcn, mjbt, mjpn, version, pagecount, sortkey, name, pdf, language, description) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		stmt.bindLong(1, book.getMJBN());
		stmt.bindLong(2, book.getMJAN());
		stmt.bindLong(3, book.getMJCN());
		stmt.bindLong(4, book.getMJBT());
		stmt.bindLong(5, book.getMJPN());

		stmt.bindLong(6, book.getVersion());
		stmt.bindLong(7, book.getPageCount());
		stmt.bindLong(8, book.getSortKey());
		stmt.bindString(9, book.getName());
		stmt.bindString(10, book.getPdf());
		stmt.bindString(11, book.getLang());
		stmt.bindString(12, book.getDescription());

		stmt.execute();
	}

	/**
	 * Removes a book from the sync list by number; a number that is not present removes nothing.
	 */
	public void removeSyncBook(int MJBN) {

		SQLiteStatement stmt = this.getReadableDatabase().compileStatement(
				"delete from syncbook where mjbn = ?;");
		stmt.bindLong(1, MJBN);
		stmt.execute();
	}
	
	/**
	 * Returns true only when a SyncBook row with this number exists, whatever its version.
	 */
	public boolean shouldAddBook(Book book) {
		String query = "select * from syncbook where mjbn = " + book.getMJBN();
		Cursor c = this.getReadableDatabase().rawQuery(query, null);
		boolean result = c.moveToFirst();
		
		c.close();
		return result;
	}

	/**
	 * Overwrites the stored fields of an existing Book row but leaves Version unchanged. If no row
	 * has this MJBN, nothing is written.
	 */
	public void updateBook(Book book) {

		SQLiteStatement stmt = this
				.getReadableDatabase()
				.compileStatement(
						"update book set mjan = ?, mjcn = ?, mjbt = ?, mjpn = ?, pagecount = ?, sortkey = ?, name = ?, pdf = ?, language = ?, description = ? where mjbn = ?");
		stmt.bindLong(1, book.getMJAN());
		stmt.bindLong(2, book.getMJCN());
		stmt.bindLong(3, book.getMJBT());
		stmt.bindLong(4, book.getMJPN());
		stmt.bindLong(5, book.getPageCount());
		stmt.bindLong(6, book.getSortKey());
		stmt.bindString(7, book.getName());
		stmt.bindString(8, book.getPdf());
		stmt.bindString(9, book.getLang());
		stmt.bindString(10, book.getDescription());
		stmt.bindLong(11, book.getMJBN());
		stmt.execute();
	}

	public void addBook(Book book) {

		// copy the book's category chain from the sync tables first
		int parentMJCN = book.getMJCN();
		// The loop climbs parents until it reaches a number of 0 or below. Example: a book in
		// category 12, whose sync parent is 5, whose parent is 0, copies 12 and then 5, and stops.
		// This puts the categories in place so getCategories can reach the book from the top.
		while(parentMJCN > 0) {
			Category cat = getSyncCategory(parentMJCN);
			addCategory(cat);
			
			parentMJCN = cat.getParentMJCN();
		
		}
		
		// The book row is written after its categories, with the same column order as addSyncBook,
		// so a sync book can be passed straight in.
		SQLiteStatement stmt = this
				.getReadableDatabase()
				.compileStatement(
						"insert or replace into book (mjbn, mjan, mjcn, mjbt, mjpn, version, pagecount, sortkey, name, pdf, language, description) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		stmt.bindLong(1, book.getMJBN());
		stmt.bindLong(2, book.getMJAN());
		stmt.bindLong(3, book.getMJCN());
		stmt.bindLong(4, book.getMJBT());
		stmt.bindLong(5, book.getMJPN());
		stmt.bindLong(6, book.getVersion());
		stmt.bindLong(7, book.getPageCount());
		stmt.bindLong(8, book.getSortKey());
		stmt.bindString(9, book.getName());
		stmt.bindString(10, book.getPdf());
		stmt.bindString(11, book.getLang());
		stmt.bindString(12, book.getDescription());

		stmt.execute();
	}

	public void setPreference(String key, String value) {
		// Key and value are bound as arguments. insert or replace overwrites the existing row only
		// when the insert conflicts with a unique key on the table.
		String query = "insert or replace into Property (key, value) values(?, ?);";
		this.getReadableDatabase().execSQL(query, new Object[] { key, value });

	}

	/**
	 * Empties the whole recent-books table that getRecentBooks and addRecentBook use.
	 */
	public void clearRecentBookHistory() {
		this.getReadableDatabase().execSQL("delete from RecentBook");

	}

	/**
	 * Removes every favorite; clearFavorite removes a single one by its FavoriteID.
	 */
	public void clearFavorites() {
		this.getReadableDatabase().execSQL("delete from Favorite");
	}

	/**
	 * Removes the recent entry of the book with this number.
	 */
	public void clearRecent(int mjbn) {
		// Matching is on the book number, so this removes every RecentBook row for that book.
		String query = "delete from RecentBook where mjbn = " + mjbn;
		this.getReadableDatabase().execSQL(query);
	}

	public void clearFavorite(int favoriteId) {
		// Removes one favorite by its own ID; other favorites of the same book stay.
		String query = "delete from favorite where FavoriteID = " + favoriteId;
		this.getReadableDatabase().execSQL(query);
	}

	/**
	 * Empties RecentSearch, a table that no other method here reads or writes.
	 */
	public void clearSearchHistory() {
		this.getReadableDatabase().execSQL("delete from RecentSearch");

	}

}
