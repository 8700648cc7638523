/*
 * main runs the Start test through JUnit, prints each failure's trace and exits with 0 only on
 * success. Start points the service setting at the local catalogue server and runs AsyncTask work
 * inline. It then presses OK on any dialog still showing and lists the rows of the screen that the
 * dialog starts.
 */
package com.cyrenex.maktabajibreel.host;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrenex.maktabajibreel.MainActivity;
import com.cyrenex.maktabajibreel.R;
import com.cyrenex.maktabajibreel.db.Settings;
import com.cyrenex.maktabajibreel.model.LibraryItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here with Robolectric as the Android host: the manifest's application and its
 * launcher activity, the storage permission granted as a user would, the update service played by
 * UpdateServiceStub on this machine. It prints what the screens show.
 */
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            UpdateServiceStub service = new UpdateServiceStub(Paths.get("stubs/host/catalogue.json"));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Settings.getInstance().setServiceURL(service.baseUrl());
            System.out.println("storage: " + Settings.getInstance().getStorageLocation());

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("update service asked: " + service.requests);
            show(main, R.id.list_library, "main screen");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("dialog: " + message.getText() + " -> OK");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(main).getNextStartedActivity();
                android.app.Activity download = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
                        .setup().get();
                show(download, R.id.list_download_books, next.getComponent().getShortClassName());
            }
            service.stop();
        }

        private static void show(android.app.Activity activity, int listId, String screen) {
            ListView list = activity.findViewById(listId);
            System.out.println(screen + ": " + list.getCount() + " rows");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + ((LibraryItem) list.getItemAtPosition(i)).getName());
            }
            if (list.getCount() == 0 && list.getEmptyView() instanceof TextView) {
                System.out.println("  " + ((TextView) list.getEmptyView()).getText());
            }
        }
    }
}
