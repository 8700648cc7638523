/*
 * Robolectric tests for SettingsActivity, checking that each control writes through to the
 * Settings singleton and to the stored preferences, and that the helpers in MaktabaUtils which
 * read those settings react. Dialog-based settings are opened by clicking their view and are then
 * found through the fragment manager by tag. Some values are checked in memory, in the on-screen
 * label and in the preference rows of DBHelper all at once.
 */
package com.cyrenex.maktabajibreel;

import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.db.DBHelper;
import com.cyrenex.maktabajibreel.db.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Clicks show dialogs through pending fragment transactions, which have to run before the tag
     * lookup can find the fragment.
     */
    private DialogFragment dialog(SettingsActivity settings, String tag) {
        settings.getFragmentManager().executePendingTransactions();
        return (DialogFragment) settings.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void fontSizesAndColoursAreSaved() {
        SettingsActivity settings = open();
        // Two clicks on the Urdu plus button and one on the Quran minus button must leave the
        // sizes at "20" and "23", stored as text.
        settings.findViewById(R.id.btn_urdufontsize_plus).performClick();
        settings.findViewById(R.id.btn_urdufontsize_plus).performClick();
        settings.findViewById(R.id.btn_quranfontsize_min).performClick();
        assertEquals("20", Settings.getInstance().getUrduFontSize());
        assertEquals("23", Settings.getInstance().getQuranFontSize());
        assertEquals("20", ((TextView) settings.findViewById(R.id.tv_urdufontsize)).getText().toString());
        // The preferences are read back from DBHelper to show that the new size reached storage,
        // not just memory.
        assertEquals("20", DBHelper.getInstance(app).readPreferences().get("UrduTextFontSize"));

        settings.findViewById(R.id.btn_heading_color).performClick();
        // Palette button 8 stores "#0D47A1" as the heading colour, and the CSS built for "ur"
        // picks it up.
        dialog(settings, "Color").getView().findViewById(R.id.btn_palette_8).performClick();
        assertEquals("#0D47A1", Settings.getInstance().getHeadingColor());
        assertTrue(MaktabaUtils.getTagCSS("ur").contains("color: #0D47A1"));
    }

    @Test
    public void maxResultsTakesNumbersOnly() {
        SettingsActivity settings = open();
        TextView max = settings.findViewById(R.id.tv_max_results);
        max.performClick();
        answerDialog("25");
        assertEquals(25, Settings.getInstance().getMaxResults());
        max.performClick();
        // Empty input is refused, so both the stored limit and the label keep 25.
        answerDialog("");
        assertEquals(25, Settings.getInstance().getMaxResults());
        assertEquals("25", max.getText().toString());
    }

    @Test
    public void nightModeAndWifiSwitches() {
        SettingsActivity settings = open();
        ((Switch) settings.findViewById(R.id.switch_night_mode)).setChecked(true);
        // Switching night mode does not restyle the open activity, which keeps LightTheme; a newly
        // opened one starts with DarkTheme.
        assertEquals(R.style.LightTheme, (int) shadowOf(settings).callGetThemeResId());
        assertEquals(R.style.DarkTheme, (int) shadowOf(open()).callGetThemeResId());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a connected mobile network, downloads are allowed until the only-wifi switch stores
        // "YES"; after that only a Wi-Fi connection allows them.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(MaktabaUtils.canDownload(app, true));
        ((Switch) settings.findViewById(R.id.switch_wifi)).setChecked(true);
        assertEquals("YES", Settings.getInstance().getOnlyWifi());
        assertFalse(MaktabaUtils.canDownload(app, true));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(MaktabaUtils.canDownload(app, true));
    }

    @Test
    public void storageDialogListsWritablePathsAndPickMakesFolders() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.tv_storageloc).performClick();
        ListView paths = dialog(settings, "Storage Locations").getView().findViewById(R.id.lv_storage_locations);
        // The dialog must list exactly the writable paths, and here that is a single entry.
        assertEquals(MaktabaUtils.getWritablePaths(app), java.util.Collections.singletonList(paths.getItemAtPosition(0)));

        String picked = (String) paths.getItemAtPosition(0);
        // The five subfolders are removed and the location is pointed elsewhere first, so the pick
        // has to both store the path and create each folder again.
        for (String dir : new String[]{"books", "temp", "import", "thumbs", "pdf"}) {
            new File(picked, dir).delete();
        }
        Settings.getInstance().setStorageLocation("/elsewhere");
        paths.performItemClick(null, 0, 0);
        assertEquals(picked, Settings.getInstance().getStorageLocation());
        for (String dir : new String[]{"books", "temp", "import", "thumbs", "pdf"}) {
            assertTrue(dir, new File(picked, dir).isDirectory());
        }
        assertEquals(picked, ((TextView) settings.findViewById(R.id.tv_storageloc)).getText().toString());
    }
}
