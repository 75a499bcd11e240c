/*
 * Robolectric tests of the import and export paths on the services screen and the contact list
 * menu. Each test drives the screens through helpers inherited from ServicesTest: it clicks a list
 * row, picks an item in the dialog that opens, and builds the activity that was started. Import
 * reads a .vcf file from the card into the app's contact table. Export writes ticked contacts to a
 * new numbered .vcf file on the card. Both run away from the main thread, so each check repeats
 * through waitFor until the work has settled: rows appear, the file stops growing, or the progress
 * thread ends.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImportExportTest extends ServicesTest {

    /**
     * The app's own contact table, where imported cards land and where the import checks are made.
     */
    private static final Uri CONTACTS = ContactsInfoHolder.ContactsColumns.CONTENT_URI;

    /**
     * Five cards mixing versions 3.0 and 2.1: one with a cell and a home number, one with only a
     * structured N line and no FN, one with no phone at all, and a last one that repeats the name
     * and number each import test adds to the phone first. The count of five is what
     * assertImported expects as the progress bar's maximum.
     */
    private static final String CARDS = "BEGIN:VCARD\nVERSION:3.0\nFN:赵六\nN:赵六;;;;\nTEL;TYPE=CELL:13900000001\n"
            + "TEL;TYPE=HOME:010-66660000\nEND:VCARD\nBEGIN:VCARD\nVERSION:2.1\nFN:孙七\nTEL;CELL:13900000002\n"
            + "END:VCARD\nBEGIN:VCARD\nVERSION:2.1\nN:吴;九;;;\nTEL;CELL:13821210001\nEND:VCARD\n"
            + "BEGIN:VCARD\nVERSION:3.0\nFN:周八\nEND:VCARD\n"
            + "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL:13800000001\nEND:VCARD\n";

    @Test
    public void servicesListOpensEachScreen() throws Exception {
        DaltaDexServiceActivity services = services();
        ListView list = services.findViewById(R.id.contacts_service_list);
        click(list, 0);
        // Row 0 shows a dialog of three actions. The tests below pick item 0 for import and item 1
        // for export.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(3, ((ListView) d.findViewById(R.id.contacts_add_pic_list)).getAdapter().getCount());
        d.cancel();
        // Indexed by row. Null marks rows 0 and 3, which open dialogs instead of activities. Row 0
        // is checked above and row 3 after the loop.
        Class<?>[] opened = {null, SyncContactsActivity.class, MessageAutoReplayActivity.class, null,
                BlacklistActivity.class, SettingSafetyActivity.class};
        for (int i = 1; i < opened.length; i++) {
            click(list, i);
            if (opened[i] != null) {
                // started() takes the next started intent, so each non-null row must have started
                // exactly one activity for the next check to line up.
                assertEquals(opened[i].getName(), started().getComponent().getClassName());
            }
        }
        // Row 3 is checked by the password field in the dialog it opens.
        click(list, 3);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.set_pass_dialog_edit));
    }

    @Test
    public void exportWritesTickedContactsToTheNextNumberedFile() throws Exception {
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001");
        addPhoneContact("李四", Phone.TYPE_MOBILE, "13800000002");
        addPhoneContact("王五", Phone.TYPE_MOBILE, "13800000003");
        // A contact whose name is only a space. The select-all export below must skip it without
        // dropping the others.
        addPhoneContact(" ", Phone.TYPE_MOBILE, "13800000004");
        File card = card();
        // The highest number on the card. Its content is never read, only its name.
        Files.writeString(new File(card, "00012.vcf").toPath(), "");
        // More lower numbers while the card lists the highest first, so the first listed isn't it.
        for (int n = 3; n < 12 && firstVcf(card).equals("00012.vcf"); n++) {
            Files.writeString(new File(card, String.format("%05d.vcf", n)).toPath(), "");
        }
        DaltaDexServiceActivity services = services();
        click(services.findViewById(R.id.contacts_service_list), 0);
        // Item 1 of the row 0 dialog is export, which starts the contact picker.
        pick(1);
        Intent intent = started();
        assertEquals(ExportContactsActivity.class.getName(), intent.getComponent().getClassName());
        ExportContactsActivity picked = Robolectric.buildActivity(ExportContactsActivity.class, intent).setup().get();
        ListView list = picked.findViewById(R.id.contacts_group_linkman_list);
        EditText search = picked.findViewById(R.id.contacts_group_linkman_search);
        // The search matches romanised names, so this text leaves one of the three named contacts.
        search.setText("li");
        assertEquals(1, list.getAdapter().getCount());
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.contacts_group_linkman_item_select))
                .performClick();
        // The search is cleared and row 0 is drawn again, so the tick must survive both the filter
        // change and a fresh row for the export to hold just that contact.
        search.setText("");
        list.getAdapter().getView(0, null, list);
        picked.findViewById(R.id.batch_ok_button).performClick();
        // The new file is one past the highest number present, 12 + 1 = 13, and not one past
        // whichever file the directory listed first.
        File out = new File(card, "00013.vcf");
        String text = written(picked, out);
        assertTrue(text, text.contains("FN:李四") && text.contains("13800000002"));
        // One ticked contact gives exactly one card.
        assertEquals(1, count(text, "BEGIN:VCARD"));

        // Select all, with a contact whose blank name can't be written: the others, each once.
        // Then 王五 unticked, and his row drawn again as the list scrolls: he stays out.
        ExportContactsActivity all = Robolectric.buildActivity(ExportContactsActivity.class, intent).setup().get();
        all.findViewById(R.id.contacts_group_linkman_all_select).performClick();
        list = all.findViewById(R.id.contacts_group_linkman_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("王五".equals(((TextView) row.findViewById(R.id.contacts_group_linkman_name)).getText().toString())) {
                row.findViewById(R.id.contacts_group_linkman_item_select).performClick();
                // The row is drawn again after unticking, as a scroll would do, so a stale tick
                // restored while binding would show up in the file.
                list.getAdapter().getView(i, null, list);
            }
        }
        all.findViewById(R.id.batch_ok_button).performClick();
        // Numbering goes on from the last export: 13 is now the highest, so this writes 14.
        File next = new File(card, "00014.vcf");
        text = written(all, next);
        // Four contacts were selected. The blank-named one can't be written and one was unticked,
        // which leaves two cards, each written once.
        assertEquals(2, count(text, "BEGIN:VCARD"));
        for (String name : new String[] {"张三", "李四"}) {
            assertEquals(1, count(text, "FN:" + name));
        }
        assertEquals(0, count(text, "王五"));
    }

    /** The file's text once the export screen has closed and the file has stopped growing. */
    private String written(Activity screen, File file) throws Exception {
        // Holds the size seen at the previous poll. An array is used so the lambda can change it,
        // and -1 means no poll has run yet.
        long[] length = {-1};
        return waitFor(() -> {
            long now = file.length();
            // The file counts as settled only after two polls in a row see the same non-zero size
            // while the screen is finishing. The first poll compares against -1, so it never
            // settles.
            boolean settled = screen.isFinishing() && now > 0 && now == length[0];
            length[0] = now;
            // Null tells waitFor to poll again.
            return settled ? read(file) : null;
        });
    }

    /**
     * Returns the first name containing "vcf" in the order File.list gives. get() throws if the
     * directory holds no such file.
     */
    private static String firstVcf(File card) {
        return Arrays.stream(card.list()).filter(n -> n.contains("vcf")).findFirst().get();
    }

    /** Picks the file in the open dialog, then checks the import's progress, rows and list. */
    private void assertImported() throws Exception {
        // The first pick chooses import among the dialog's three actions. The second picks the
        // first file in the list that follows.
        pick(0);
        pick(0);
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_horizontal);
        // The no-phone card is the fourth one read, so its row existing and the progress thread
        // having ended means the import is over.
        waitFor(() -> rows(CONTACTS, "name = '周八'") > 0 && !timerRuns());
        // The maximum counts every card in the file, five, including the one that repeats an
        // existing contact.
        assertEquals(5, progress.getMax());
        // Each entry is a name, a cell number and the romanised name with a space after every
        // syllable. A card with only an N line comes in with an empty name and romanisation. A
        // card with no phone comes in with an empty number. A card with two numbers keeps its cell
        // number as the mobile.
        for (String[] c : new String[][] {{"赵六", "13900000001", "zhao liu "}, {"孙七", "13900000002", "sun qi "},
                {"周八", "", "zhou ba "}, {"", "13821210001", ""}}) {
            String id = one(CONTACTS, "_id", "name = ? AND mobileNumber = ?", c[0], c[1]);
            assertNotNull(c[0], id);
            assertEquals(c[2], one(CONTACTS, "namepy", "_id = " + id));
            assertEquals("1", one(CONTACTS, "flag", "_id = " + id));
            assertEquals("1", one(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "group_id",
                    "contact_id = ?", id));
        }
        // The card repeating an existing contact's name and number must not add a second row.
        assertEquals(1, rows(CONTACTS, "name = '张三'"));
        // Waits until the list on screen shows the last imported contact, then takes that list.
        List<String> shown = waitFor(() -> names(contactList()).contains("周八") ? names(contactList()) : null);
        assertTrue(shown.toString(), shown.containsAll(List.of("赵六", "孙七", "周八")));
    }

    private static boolean timerRuns() {
        // A live thread with this name is read as the import's progress updater still running.
        // Tests wait for it to end so it can't change the next test's state.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "startUpdateTimer".equals(t.getName()));
    }

    @Test
    public void servicesTabImportsEachCardOfAFileOnce() throws Exception {
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001");
        Files.writeString(new File(card(), "contacts.vcf").toPath(), CARDS);
        DaltaDexServiceActivity services = services();
        click(services.findViewById(R.id.contacts_service_list), 0);
        assertImported();
    }

    @Test
    public void contactListMenuImportsEachCardOfAFileOnce() throws Exception {
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001");
        Files.writeString(new File(card(), "contacts.vcf").toPath(), CARDS);
        // Reached through the contact list's menu instead of the services row, and the rest is
        // checked the same way.
        main = launch();
        shadowOf(contactList()).clickMenuItem(R.id.menu0id_import_export);
        assertImported();

        // The same file again: until its first card the new progress shows nothing of the last import.
        shadowOf(contactList()).clickMenuItem(R.id.menu0id_import_export);
        pick(0);
        pick(0);
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_horizontal);
        // Six rounds of 50 ms on both the main looper and the real clock, about 300 ms, let any
        // queued progress updates run before the bar is read.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Every card of this file was imported above, so a non-zero value here could only be the
        // last run's count carried into the new bar.
        assertEquals(0, progress.getProgress());
        // The progress thread must end before the test does, so it can't touch the next test.
        waitFor(() -> !timerRuns());
    }

    @Test
    public void missingCardDirectoryListsNoFilesAndExportGoesOn() throws Exception {
        addPhoneContact("李四", Phone.TYPE_MOBILE, "13821210002");
        // Points the card at a directory that doesn't exist.
        ShadowEnvironment.setExternalStorageDirectory(card().toPath().resolve("absent"));
        DaltaDexServiceActivity services = services();
        ListView list = services.findViewById(R.id.contacts_service_list);
        click(list, 0);
        pick(0);
        // The services path reports the missing files with a toast.
        assertEquals("没有要导入类型的文件！", ShadowToast.getTextOfLatestToast());
        // The menu path opens its file list anyway, and the list is empty.
        shadowOf(contactList()).clickMenuItem(R.id.menu0id_import_export);
        pick(0);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contacts_add_pic_list))
                .getAdapter().getCount());

        // Export fails on a worker thread, where an exception wouldn't fail the test, so uncaught
        // exceptions are collected and checked at the end.
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
        try {
            click(list, 0);
            pick(1);
            ExportContactsActivity export =
                    Robolectric.buildActivity(ExportContactsActivity.class, started()).setup().get();
            export.findViewById(R.id.contacts_group_linkman_all_select).performClick();
            export.findViewById(R.id.batch_ok_button).performClick();
            // After the screen finishes, the extra 200 ms leaves room for a late failure on the
            // worker thread to be recorded.
            waitFor(export::isFinishing);
            Thread.sleep(200);
        } finally {
            // The previous handler is restored in finally so that later tests don't report into
            // this list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), failures);
    }
}
