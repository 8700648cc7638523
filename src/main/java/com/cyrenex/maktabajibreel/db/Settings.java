/*
 * Holds the app's preferences in one shared instance. initialize loads every key/value pair from
 * DBHelper into an in-memory map; getters read that map, and setters change it and write the same
 * pair through DBHelper. initialize must run first. Until then, preferences is null,
 * getStorageLocation returns an empty string, and the getters that read the map, like every
 * setter, throw. Numeric settings are stored as strings and parsed on each read. The directory
 * getters all derive from the storage path.
 */
package com.cyrenex.maktabajibreel.db;

import android.content.Context;

import com.cyrenex.maktabajibreel.MaktabaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class Settings {
    private static Settings instance;
    /**
     * In-memory copy of the preference rows, keyed by name; it is null until initialize runs.
     */
    private HashMap<String, String> preferences;
    private DBHelper dbHelper;

    private Settings() {
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public void initialize(Context context) {
        dbHelper = DBHelper.getInstance(context);
        preferences = dbHelper.readPreferences();
        
        // A missing or empty storage path is filled with the first writable path MaktabaUtils
        // finds. When there is none, the same null or empty value is passed on.
        String storageLocation = getStorageLocation();
        if (storageLocation == null || storageLocation.isEmpty()) {
            List<String> paths = MaktabaUtils.getWritablePaths(context);
            MaktabaUtils.setStorageLocation(paths.size() > 0 ? paths.get(0) : storageLocation);
        }
    }

    public String getStorageLocation() {
        if (preferences == null) {
            return "";
        }
        // Returns null, not "", when the map is loaded but has no StoragePath key.
        return preferences.get("StoragePath");
    }

    public void setStorageLocation(String value) {
        updatePreference("StoragePath", value);
    }

    public String getTempDir() {
        // The path is built by plain concatenation, so an empty storage path yields a path that
        // begins with the separator.
        return getStorageLocation() + File.separator + MaktabaUtils.DIR_TEMP;
    }

    public String getBooksDir() {
        return getStorageLocation() + File.separator + MaktabaUtils.DIR_BOOKS;
    }

    public String getThumbsDir() {
        return getStorageLocation() + File.separator + MaktabaUtils.DIR_THUMBS;
    }

    public String getPDFDir() {
        return getStorageLocation() + File.separator + MaktabaUtils.DIR_PDF;
    }

    public String getQuranColor() {
        return preferences.get("QuranTextColor");
    }

    public void setQuranColor(String value) {
        updatePreference("QuranTextColor", value);
    }

    public String getQuranFontSize() {
        return preferences.get("QuranTextFontSize");
    }

    public void setQuranFontSize(String value) {
        updatePreference("QuranTextFontSize", value);
    }

    public String getHadithFontSize() {
        return preferences.get("HadithTextFontSize");
    }

    public void setHadithFontSize(String value) {
        updatePreference("HadithTextFontSize", value);
    }

    public String getUrduFontSize() {
        return preferences.get("UrduTextFontSize");
    }

    public void setUrduFontSize(String value) {
        updatePreference("UrduTextFontSize", value);
    }

    public String getArabicFontSize() {
        return preferences.get("ArabicTextFontSize");
    }

    public void setArabicFontSize(String value) {
        updatePreference("ArabicTextFontSize", value);
    }

    public String getAppFontSize() {
        return preferences.get("AppFontSize");
    }

    public void setAppFontSize(String value) {
        updatePreference("AppFontSize", value);
    }

    public String getHadithColor() {
        return preferences.get("HadithTextColor");
    }

    public void setHadithColor(String value) {
        updatePreference("HadithTextColor", value);
    }

    public String getUrduColor() {
        return preferences.get("UrduTextColor");
    }

    public void setUrduColor(String value) {
        updatePreference("UrduTextColor", value);
    }

    public String getArabicColor() {
        return preferences.get("ArabicTextColor");
    }

    public void setArabicColor(String value) {
        updatePreference("ArabicTextColor", value);
    }

    public String getHeadingColor() {
        return preferences.get("HeadingTextColor");
    }

    public String getReferenceColor() {
        return preferences.get("ReferenceTextColor");
    }

    public void setHeadingColor(String value) {
        updatePreference("HeadingTextColor", value);
    }

    public void setReferenceColor(String value) {
        updatePreference("ReferenceTextColor", value);
    }

    public String getDefaultViewer() {
        return preferences.get("DefaultBookViewer");
    }

    public String getOnlyWifi() {
        return preferences.get("ONLY_WIFI");
    }

    public void setDefaultViewer(String value) {
        updatePreference("DefaultBookViewer", value);
    }

    public void setOnlyWifi(String value) {
        updatePreference("ONLY_WIFI", value);
    }

    public int getMaxCategory() {
        // Integer.parseInt throws NumberFormatException when the key is absent or not a number;
        // the same holds for the other row-version getters and getMaxResults.
        return Integer.parseInt(preferences.get("CategoryRowVersion"));
    }

    public void setMaxCategory(int value) {
        // The value is stored as its decimal string, so 42 becomes "42", which getMaxCategory
        // parses back.
        updatePreference("CategoryRowVersion", "" + value);
    }

    public int getMaxDeleted() {
        return Integer.parseInt(preferences.get("DeletedRowVersion"));
    }

    public void setMaxDeleted(int value) {
        updatePreference("DeletedRowVersion", "" + value);
    }

    public int getMaxAuthor() {
        return Integer.parseInt(preferences.get("AuthorRowVersion"));
    }

    public void setMaxAuthor(int value) {
        updatePreference("AuthorRowVersion", "" + value);
    }

    public int getMaxPublisher() {
        return Integer.parseInt(preferences.get("PublisherRowVersion"));
    }

    public void setMaxPublisher(int value) {
        updatePreference("PublisherRowVersion", "" + value);
    }

    public int getMaxBook() {
        return Integer.parseInt(preferences.get("BookRowVersion"));
    }

    public void setMaxBook(int value) {
        updatePreference("BookRowVersion", "" + value);
    }

    public int getMaxResults() {
        return Integer.parseInt(preferences.get("MaxSearchResults"));
    }

    public void setMaxResults(int value) {
        updatePreference("MaxSearchResults", "" + value);
    }

    /**
     * Base address of the update service, for example "https://host/update/"; the sync requests
     * append "book/42" and the like to it.
     */
    public String getServiceURL() {
        return preferences.get("ServiceURL");
    }

    public void setServiceURL(String value) {
        updatePreference("ServiceURL", value);
    }

    public String getLastSyncDate() {
        return preferences.get("LastSyncDate");
    }

    public void setLastSyncDate(String value) {
        updatePreference("LastSyncDate", value);
    }

    public void setNigthModeActive(String value) {
        updatePreference("NIGHT_MODE", value);

    }

    public String getNightModeActive() {
        // Returns "NO" when NIGHT_MODE has never been set.
        return getPreference("NIGHT_MODE", "NO");
    }

    private String getPreference(String preference, String defualtValue) {
        try {
            // An absent key and a stored null both give "NO"; the lookup can throw only while
            // preferences is null.
            return preferences.get(preference) == null ? "NO" : preferences.get(preference);
        } catch (Exception e) {
            updatePreference(preference, defualtValue);
            return preferences.get(preference);
        }
    }

    private void updatePreference(String key, String value) {
        // The map changes before DBHelper.setPreference runs. If that call throws, the map and the
        // stored rows differ until the next initialize reloads them.
        preferences.remove(key);
        preferences.put(key, value);
        dbHelper.setPreference(key, value);
    }
}
