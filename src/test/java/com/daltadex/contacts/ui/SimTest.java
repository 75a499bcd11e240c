/*
 * Drives the SIM import and export screens under Robolectric and checks the rows they leave
 * behind. Each test seeds the SIM phone book or the phone's contacts. It then opens the screen
 * from the services tab or from the contact list menu, ticks rows and presses the batch OK button.
 * Finally it polls until the activity finishes or the SIM table fills. Imported entries are looked
 * up in the app's own contacts provider, together with their link to a group.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SimTest extends ServicesTest {

    private static final Uri CONTACTS = ContactsInfoHolder.ContactsColumns.CONTENT_URI;
    /**
     * The SIM phone book: the import screen reads it, the export test counts its rows with a null
     * selection, and addSimEntry seeds it.
     */
    private static final Uri SIM = Uri.parse("content://icc/adn");

    /**
     * Inserts a bare name and number row and discards the returned URI, since the tests find
     * entries again by name.
     */
    private void addSimEntry(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        app.getContentResolver().insert(SIM, values);
    }

    /**
     * An entry counts as imported only if a contact with exactly this name and mobileNumber and
     * with flag '1' exists, and its group link points at group 1. The name doubles as the failure
     * message, so a missing entry is named.
     */
    private void assertImported(String name, String number) {
        String id = one(CONTACTS, "_id", "name = ? AND mobileNumber = ? AND flag = '1'", name, number);
        assertNotNull(name, id);
        assertEquals("1", one(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "group_id",
                "contact_id = ?", id));
    }

    /**
     * Builds a new activity from the given intent on every call, so one captured intent can drive
     * several imports in a row. Rows are clicked in the order given, then OK is pressed. The
     * method returns at once and leaves waiting for the import to the caller.
     */
    private ExportContactsFromSimActivity importTicked(Intent intent, int... rows) {
        ExportContactsFromSimActivity sim = Robolectric.buildActivity(ExportContactsFromSimActivity.class, intent)
                .setup().get();
        ListView list = sim.findViewById(R.id.contacts_group_linkman_list);
        for (int row : rows) {
            click(list, row);
        }
        sim.findViewById(R.id.batch_ok_button).performClick();
        return sim;
    }

    @Test
    public void importsTickedSimEntriesTwiceInOneRun() throws Exception {
        addSimEntry("西门", "13700000001");
        // Stored with a +86 prefix; the import is expected to drop it, so the contact is looked up
        // as 13700000002.
        addSimEntry("东方", "+8613700000002");
        addSimEntry("南宫", "13700000003");
        DaltaDexServiceActivity services = services();
        click(services.findViewById(R.id.contacts_service_list), 0);
        pick(2);
        // The first services entry followed by pick(2) starts the SIM import screen; its intent is
        // captured once and reused for both runs.
        Intent intent = started();
        ExportContactsFromSimActivity first = importTicked(intent, 0, 1);
        // The progress bar's maximum equals the number of ticked rows, here 2 of the 3 entries.
        assertEquals(2, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_horizontal)).getMax());
        waitFor(first::isFinishing);
        assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
        assertImported("西门", "13700000001");
        assertImported("东方", "13700000002");
        assertEquals(0, rows(CONTACTS, "name = '南宫'"));

        // The second run uses the same intent but ticks only row 2.
        ExportContactsFromSimActivity second = importTicked(intent, 2);
        // For about one second (20 steps of 50 ms, advancing both the main looper and wall time)
        // the second import must still be running; only after that is it awaited.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertFalse(second.isFinishing());
        waitFor(second::isFinishing);
        assertImported("南宫", "13700000003");
        // Re-running must not import 西门 a second time, so there is still exactly one row.
        assertEquals(1, rows(CONTACTS, "name = '西门'"));
    }

    @Test
    public void selectAllLessAnUntickedRowImportsAfterACancelledProgress() throws Exception {
        addSimEntry("欧阳", "13821210011");
        addSimEntry("司马", "13821210012");
        addSimEntry("诸葛", "13821210013");
        DaltaDexServiceActivity services = services();
        click(services.findViewById(R.id.contacts_service_list), 0);
        pick(2);
        ExportContactsFromSimActivity sim = Robolectric.buildActivity(ExportContactsFromSimActivity.class, started())
                .setup().get();
        ListView list = sim.findViewById(R.id.contacts_group_linkman_list);
        // Ticks every row at once; the click on row 1 below then unticks it, leaving rows 0 and 2.
        sim.findViewById(R.id.contacts_group_linkman_all_select).performClick();
        click(list, 1);
        list.getAdapter().getView(1, null, list);
        sim.findViewById(R.id.batch_ok_button).performClick();
        // Cancelling the progress dialog does not stop the import, so the test waits on the
        // application's progress state rather than on the activity.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> app.getInitialDataProgressState() == 113); // the service goes on with the first import
        // A second OK press on the same screen after the cancelled run must import the same
        // selection: rows 0 and 2, but not the unticked 司马.
        sim.findViewById(R.id.batch_ok_button).performClick();
        waitFor(sim::isFinishing);
        assertImported("欧阳", "13821210011");
        assertImported("诸葛", "13821210013");
        assertEquals(0, rows(CONTACTS, "name = '司马'"));
    }

    @Test
    public void contactListExportsTickedContactsToTheSim() throws Exception {
        // 李四 has only a mobile number and 王五 only a home number; both must reach the SIM
        // unchanged.
        addPhoneContact("李四", Phone.TYPE_MOBILE, "13800000002");
        addPhoneContact("王五", Phone.TYPE_HOME, "010-88880000");
        main = launch();
        // The import/export menu item of the contact list, followed by pick(3), starts the export
        // screen.
        shadowOf(contactList()).clickMenuItem(R.id.menu0id_import_export);
        pick(3);
        ExportContactsActivity export = Robolectric.buildActivity(ExportContactsActivity.class, started()).setup().get();
        assertEquals("选择要导出手机卡的联系人",
                ((TextView) export.findViewById(R.id.contacts_group_linkman_title_text)).getText().toString());
        ListView list = export.findViewById(R.id.contacts_group_linkman_list);
        // Each checkbox is ticked through the view the adapter builds for its row, not by clicking
        // the list row as the import tests do.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.contacts_group_linkman_item_select))
                    .performClick();
        }
        export.findViewById(R.id.batch_ok_button).performClick();
        // Polls until the SIM table holds both rows before reading their numbers.
        waitFor(() -> rows(SIM, null) == 2);
        assertEquals("13800000002", one(SIM, "number", "name = '李四'"));
        assertEquals("010-88880000", one(SIM, "number", "name = '王五'"));
    }
}
