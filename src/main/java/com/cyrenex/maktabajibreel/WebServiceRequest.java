/*
 * Pulls incremental catalogue changes from a JSON web service and applies them to the local
 * database through DBHelper. Each sync method reads its high-water mark from Settings, requests
 * the path for its entity followed by that mark, stores or deletes each returned row, and then
 * writes back the largest RowVersion it has seen. getJSONObjectFromURL joins the Settings service
 * URL with the sub-path, and getJsonData does the GET and parses the whole body as one JSON
 * object. The sync methods catch and log every exception, so a failed request leaves the saved
 * mark at the highest row processed before the failure.
 */
package com.cyrenex.maktabajibreel;

import android.content.Context;
import android.util.Log;

import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.Author;
import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;
import com.cyrenex.maktabajibreel.model.Publisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {

    /**
     * Shared DBHelper singleton; every sync method below reads and writes the local database
     * through it.
     */
    private DBHelper dbHelper;

    public WebServiceRequest(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    public JSONObject getJSONObjectFromURL(String subUrl) throws IOException, JSONException {
        // The sub-path is appended as is, with no separator added, so subUrl "book/120" gives the
        // service URL followed directly by book/120.
        return getJsonData(Settings.getInstance().getServiceURL() + subUrl);
    }

    public JSONObject getJsonData(String urlStr) throws IOException, JSONException {

        URL url = new URL(urlStr);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        httpURLConnection.setRequestMethod("GET");
        // Both timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        // The stream and the connection are released even when a read fails.
        try {
            while ((line = br.readLine()) != null) {
                // Lines are joined back with newlines, and the whole body must parse as a single
                // JSON object, or the constructor below throws JSONException.
                sb.append(line + "\n");
            }
        } finally {
            br.close();
            httpURLConnection.disconnect();
        }

        return new JSONObject(sb.toString());
    }

    public void removeBooks() {
        // Books deleted after this mark are requested, and the mark only moves forward from here.
        int v = Settings.getInstance().getMaxDeleted();
        try {
            JSONObject jsonObject = getJSONObjectFromURL("deleted/" + v);
            JSONArray jsonarray = jsonObject.getJSONArray("GetDeletedResult");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = (JSONObject) jsonarray.get(i);
                int mjbn = object.getInt("MJBN");
                int version = object.getInt("RowVersion");
                Book removeBook = dbHelper.findBookByMJBN(mjbn);
                if (removeBook != null) {
                    // A book that exists locally is deleted through deleteItem, while
                    // removeSyncBook below is called for each returned MJBN whether or not a local
                    // book was found.
                    dbHelper.deleteItem(removeBook, true);
                }
                dbHelper.removeSyncBook(mjbn);
                // The order of the array does not matter: with a mark of 40 and rows of RowVersion
                // 45 and then 42, v ends at 45.
                if (v < version) {
                    v = version;
                }
            }
        } catch (Exception ex) {
            Log.e("GetDeletedResult", "" + ex.getMessage());
        }
        // This runs outside the try, so after a failure the mark keeps the highest RowVersion
        // processed; if the request itself fails, the mark is saved unchanged.
        Settings.getInstance().setMaxDeleted(v);
    }

    /**
     * The same pattern as addNewAutors and addNewPublishers. Each row is stored through DBHelper,
     * and v ends at the largest RowVersion stored, whatever order the array is in.
     */
    public void addNewCategories(){
        int v = Settings.getInstance().getMaxCategory();
        try {
            String url = "category/" + v;
            Log.i("SERVICE_URL", url);
            JSONObject jsonObject = getJSONObjectFromURL(url);
            JSONArray jsonarray = jsonObject.getJSONArray("UpdatedCategoriesResult");
            Log.i("NEW_CATEGORIES",""+ jsonarray.length());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = (JSONObject) jsonarray.get(i);
                Category category = new Category();
                category.setMJCN(object.getInt("MJCN"));
                // P_MJCN is the parent category number that LibraryAdapter.back uses to climb one
                // level.
                category.setParentMJCN(object.getInt("P_MJCN"));
                category.setName(object.getString("Name"));
                category.setSortKey(object.getInt("SortKey"));
                category.setRowVersion(object.getInt("RowVersion"));

                dbHelper.addSyncCategory(category);
                if (category.getRowVersion() > v) {
                    v = category.getRowVersion();
                }
            }
        }catch(Exception ex){
            Log.e("CategoryGet", "" + ex.getMessage());
        }

        // This is saved even after an exception, so categories stored before the failure are not
        // requested again.
        Settings.getInstance().setMaxCategory(v);
    }

    /**
     * Fetches authors newer than the saved author mark, stores each one with addAuthor and saves
     * the largest RowVersion seen.
     */
    public void addNewAutors(){
        int v = Settings.getInstance().getMaxAuthor();
        try {
            String url = "author/" + v;
            Log.i("SERVICE_URL", url);
            JSONObject jsonObject = getJSONObjectFromURL(url);
            JSONArray jsonarray = jsonObject.getJSONArray("UpdatedAuthorsResult");
            Log.i("NEW_AUTHORS", "" + jsonarray.length());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = (JSONObject) jsonarray.get(i);
                Author author = new Author();
                author.setMjan(object.getInt("MJAN"));
                author.setName(object.getString("Name"));
                author.setBiography(object.getString("Biography"));
                author.setRowVersion(object.getInt("RowVersion"));

                dbHelper.addAuthor(author);
                if (author.getRowVersion() > v) {
                    v = author.getRowVersion();
                }
            }
        }catch(Exception ex){
            Log.e("AuthorGet", "" + ex.getMessage());
        }

        Settings.getInstance().setMaxAuthor(v);
    }

    /**
     * Fetches publishers newer than the saved publisher mark, stores each one with addPublisher
     * and saves the largest RowVersion seen.
     */
    public void addNewPublishers(){
        int v = Settings.getInstance().getMaxPublisher();
        try {
            String url = "publisher/" + v;
            Log.i("SERVICE_URL", url);
            JSONObject jsonObject = getJSONObjectFromURL(url);
            JSONArray jsonarray = jsonObject.getJSONArray("UpdatedPublishersResult");
            Log.i("NEW_PUBLISHERS", "" + jsonarray.length());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = (JSONObject) jsonarray.get(i);
                Publisher publisher = new Publisher();
                publisher.setMjpn(object.getInt("MJPN"));
                publisher.setName(object.getString("Name"));
                publisher.setIntroduction(object.getString("Introduction"));
                publisher.setRowVersion(object.getInt("RowVersion"));
                dbHelper.addPublisher(publisher);
                if (publisher.getRowVersion() > v) {
                    v = publisher.getRowVersion();
                }
            }
        }catch(Exception ex){
            Log.e("PublisherGet", "" + ex.getMessage());
        }
        Settings.getInstance().setMaxPublisher(v);

    }

    /**
     * Returns true when at least one row in any batch is a book that is unknown locally or has a
     * higher Version than the stored copy. RowVersion drives paging, while Version drives this
     * flag.
     */
    public boolean addNewBooks(){
        boolean newBook = false;
        int v = Settings.getInstance().getMaxBook();
        boolean moreBatches = true;
        // Keep requesting until the server returns an empty batch
        while (moreBatches) {
            try {
                String url = "book/" + v;
                JSONObject jsonObject = getJSONObjectFromURL(url);
                JSONArray jsonarray = jsonObject.getJSONArray("UpdatedBooksResult");
                Log.i("NEW_BOOKS", "" + jsonarray.length());
                // The next request uses the raised v, so each batch continues after the previous
                // batch's highest RowVersion.
                moreBatches = jsonarray.length() > 0;
                for (int i = 0; i < jsonarray.length(); i++) {

                    JSONObject object = (JSONObject) jsonarray.get(i);
                    int mjbn = object.getInt("MJBN");
                    // The lookup happens before the store calls, so the Version comparison below
                    // sees the previous local copy.
                    Book originalBook = dbHelper.findBookByMJBN(mjbn);
                    Book book = new Book();
                    book.setMJBN(mjbn);
                    book.setMJAN(object.getInt("MJAN"));
                    book.setMJCN(object.getInt("MJCN"));
                    book.setMJPN(object.getInt("MJPN"));
                    book.setMJBT(object.getInt("MJBT"));
                    book.setName(object.getString("Name"));
                    book.setPageCount(object.getInt("PageCount"));
                    book.setVersion(object.getInt("Version"));
                    book.setDescription(object.getString("Description"));
                    book.setPdf(object.getString("PDF"));
                    book.setLang(object.getString("Language"));
                    book.setSortKey(object.getInt("SortKey"));
                    book.setRowVersion(object.getInt("RowVersion"));

                    // For example, a stored Version of 2 and an incoming Version of 3 set the
                    // flag, while an equal Version leaves it unchanged.
                    if(originalBook == null || book.getVersion() > originalBook.getVersion()){
                        newBook = true;
                    }

                    // Both store calls run for every returned row, whether the book is new or
                    // already known.
                    dbHelper.addSyncBook(book);
                    dbHelper.updateBook(book);
                    if (book.getRowVersion() > v) {
                        v = book.getRowVersion();
                    }
                }
            } catch (Exception ex) {
                Log.e("BookGet", "" + ex.getMessage());
                // Stops paging on any error. v keeps the highest RowVersion stored and is saved below.
                break;
            }
        }
        Settings.getInstance().setMaxBook(v);

        return newBook;
    }
}
