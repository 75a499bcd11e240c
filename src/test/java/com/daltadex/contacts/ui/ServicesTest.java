/*
 * Shared helpers for Robolectric tests of the services tab. services() launches the app, switches
 * to the third tab and stores the main screen in main, which contactList() then reads, so
 * services() must run first. Other helpers tap rows in list dialogs, fetch the next started
 * intent, count content provider rows and read files from the shadowed storage card.
 */
package com.daltadex.contacts.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers for the services tab's tests: the storage card, the tab itself, list dialogs. */
public abstract class ServicesTest extends AppTest {

    protected DaltaDexMainUi main;

    /** The mounted storage card's directory. */
    protected File card() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** Starts the app and opens its third tab, as the tool bar does. */
    protected DaltaDexServiceActivity services() throws Exception {
        main = launch();
        main.sendMsg(2);
        // waitFor gets a supplier that returns null until the current embedded activity is the
        // services activity, then returns that activity cast.
        return waitFor(() -> main.getLocalActivityManager().getCurrentActivity() instanceof DaltaDexServiceActivity
                ? (DaltaDexServiceActivity) main.getLocalActivityManager().getCurrentActivity() : null);
    }

    protected SearchListActivity contactList() {
        return (SearchListActivity) main.getLocalActivityManager().getActivity("SearchListActivity");
    }

    protected static void click(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the id too, so
        // listeners that read the id see the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a row of the list dialog shown last. */
    protected static void pick(int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(R.id.contacts_add_pic_list), position);
    }

    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected int rows(Uri uri, String where, String... args) {
        // Null projection and sort order ask for every column in the provider's default order;
        // only the count is used.
        Cursor c = app.getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    protected static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so each match adds one piece: count("a,b,",
        // ",") yields "a", "b", "" and returns 3 - 1 = 2. The part is a regular expression, so "."
        // must be escaped.
        return text.split(part, -1).length - 1;
    }

    protected static String read(File f) {
        try {
            return Files.readString(f.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a missing file, returns null rather than throwing.
            return null;
        }
    }
}
