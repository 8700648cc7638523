/*
 * Robolectric tests that drive MainActivity through library browsing, the storage permission flow
 * and the empty-library state, with each test building the activity through setup() so its create,
 * start and resume steps run before any assertion. The tests use helpers inherited from
 * AppTestBase, such as addLibraryBook and the shared app field. The same ListView reference is
 * read after every click and back press, so the activity is expected to refill one list rather
 * than swap views.
 */
package com.cyrenex.maktabajibreel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.view.View;

import com.cyrenex.maktabajibreel.model.Book;
import com.cyrenex.maktabajibreel.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void browsesIntoCategoryBackAndExit() {
        // The assertions below expect this book to sit two category levels deep, under "حدیث" and
        // then "صحاح".
        addLibraryBook(10, "صحیح بخاری");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_library);

        assertEquals(1, list.getCount());
        assertEquals("حدیث", ((Category) list.getItemAtPosition(0)).getName());
        // The click passes a null view and an id of 0, so only the position drives the listener;
        // position 0 is the single row at each level.
        list.performItemClick(null, 0, 0);
        assertEquals("صحاح", ((Category) list.getItemAtPosition(0)).getName());
        list.performItemClick(null, 0, 0);
        assertEquals("صحیح بخاری", ((Book) list.getItemAtPosition(0)).getName());

        // Two back presses climb from the book level to the top, and a third press at the top only
        // opens an exit confirmation.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("حدیث", ((Category) list.getItemAtPosition(0)).getName());

        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handling is posted, so the main looper must be idled before
        // isFinishing can turn true.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageShowsReasonBeforeAskingAgain() {
        // The permission is denied before launch, so the request MainActivity makes while starting
        // is recorded by its shadow.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The rationale flag is set only after the first request, so the denied result below takes
        // the explain-first branch.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The same request object means no second prompt was raised until the reason dialog is
        // acknowledged.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        android.app.AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("یہ اجازت کتب ڈاؤن لوڈ کرنے کے لئے ضروری ہے", shadowOf(reason).getMessage().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void emptyLibraryShowsMessage() {
        // No book is added here, so the list starts with zero rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_library);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_lib_msg).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
