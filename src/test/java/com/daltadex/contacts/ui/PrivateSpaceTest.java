/*
 * Robolectric tests of the private space, the blacklist, hidden call and SMS records, SMS filter
 * rules and the call log. Helpers write rows straight into the app's provider. They fake calls by
 * stepping the TelephonyManager shadow through its call states and fake SMS through receiveSms. A
 * receiver registered before each test collects the SMS bodies that reach it, so a dropped message
 * never shows up there, and HangUpRecorder.hangUps counts hung-up calls. Blacklist and private
 * membership both live on group 3 links, where each link carries blacklist_type and hidden_type
 * and -1 means not in that list. The type table test shows the rest: 0 covers calls and SMS, 1
 * calls only, 2 SMS only and 3 neither.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder.ContactsHiddenInfoColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.HangUpRecorder;

public class PrivateSpaceTest extends AppTest {

    /**
     * Hidden call and SMS records. phone_or_sms is "0" for a call and "1" for an SMS.
     */
    private static final Uri HIDDEN = ContactsHiddenInfoColumns.CONTENT_URI;
    private static final Uri CALLS = CallLog.Calls.CONTENT_URI;
    /**
     * Bodies of the SMS broadcasts that reached the test's receiver since sms() last cleared it.
     */
    private final List<String> inbox = new ArrayList<>();

    @Before
    public void phone() {
        // The hang-up count is static and so shared by every test. Each test starts it at zero.
        HangUpRecorder.hangUps = 0;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first PDU is read, which holds for the single-part messages these tests
                // send.
                byte[] pdu = (byte[]) ((Object[]) intent.getExtras().get("pdus"))[0];
                inbox.add(SmsMessage.createFromPdu(pdu, "3gpp").getDisplayMessageBody());
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /**
     * The arguments alternate column and value, so an odd count throws on the last pair.
     */
    private Uri insert(Uri uri, String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        return app.getContentResolver().insert(uri, v);
    }

    private int count(Uri uri, String where) {
        Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Hidden records of the kind ("0" call, "1" SMS) from the contact. */
    private int hidden(String phoneOrSms, String name) {
        return count(HIDDEN, "phone_or_sms = '" + phoneOrSms + "' and name = '" + name + "'");
    }

    private String localId(String name) {
        return one(ContactsColumns.CONTENT_URI, "_id", "name = ?", name);
    }

    /** A contact in the app's own list, as the import or the editor writes one. */
    private void addLocal(String name, String mobile) {
        // namepy is set to the name itself, and flag 1 marks the row as live.
        insert(ContactsColumns.CONTENT_URI, "name", name, "namepy", name, "mobileNumber", mobile, "isPersonalCard", "0", "flag", "1");
    }

    /** Puts a local contact in group 3 with the given blacklist and hide types. */
    private void link(String name, String black, String hidden) {
        // The contact is looked up by name, so it must be added first. Otherwise contact_id is
        // stored as null.
        insert(ContactsToGroupColumns.CONTENT_URI, "group_id", "3", "contact_id", localId(name), "blacklist_type", black,
                "hidden_type", hidden, "flag", "1");
    }

    /** The contact's blacklist and hide types, as "black/hidden". */
    private String types(String name) {
        // Gives, for example, "-1/0" for a contact that is private with hidden type 0 and not
        // blacklisted. It is null once the link row is gone.
        return one(ContactsToGroupColumns.CONTENT_URI, "blacklist_type || '/' || hidden_type",
                "group_id = '3' and contact_id = ?", localId(name));
    }

    private void addCall(String number, String name, long minutesAgo, int type) {
        // Minutes are turned into milliseconds before now: 120 minutes is 7,200,000 ms earlier,
        // which the call log shows as two hours ago.
        insert(CALLS, "number", number, "name", name, "date", "" + (System.currentTimeMillis() - minutesAgo * 60000), "type", "" + type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private TelephonyManager tm() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Ringing followed by idle is a whole unanswered call. Listeners see both states before this
     * returns.
     */
    private void ring(String number) {
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /** Delivers an SMS the way the phone does; true when it reached the phone's SMS app. */
    private boolean sms(String from, String text) throws Exception {
        inbox.clear();
        receiveSms(from, text);
        waitFor(() -> true);
        return inbox.contains(text);
    }

    private String password() {
        // Null when no password has ever been stored.
        return app.getSharedPreferences("private_password", Context.MODE_PRIVATE).getString("password", null);
    }

    /**
     * Stores both the password and the entry last typed. The private pages show their data only
     * when the two match, as the wrong-password test checks.
     */
    private void password(String password, String typed) {
        app.getSharedPreferences("private_password", Context.MODE_PRIVATE).edit().putString("password", password)
                .putString("wrongPassword", typed).commit();
    }

    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The activity the app asked to start last, checked to be of the class. */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int shown(Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter().getCount();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build and bind a fresh row, as when a row scrolls
        // into view.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // Pending main-thread work runs first, so the adapter reflects the latest data before the
        // row is built.
        idle();
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static String text(View row, int... ids) {
        // The texts are joined with one space and none at the ends, which the expected strings
        // rely on.
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return b.toString();
    }

    private AlertDialog dialog() throws Exception {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog d, String password, String confirm) {
        ((EditText) d.findViewById(R.id.set_pass_dialog_edit)).setText(password);
        ((EditText) d.findViewById(R.id.confirm_pass_dialog_edit)).setText(confirm);
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private Intent group3() {
        // The last path segment selects group 3. The name extra is the title the private and
        // blacklist screens get.
        return new Intent().setData(Uri.parse("content://com.android.archermind.dao.info.contentprovider/contactsGroup/3"))
                .putExtra("contactsGroupName", "私密组");
    }

    /**
     * The member editor that a list screen opened: picks the names in the picker, which opens by
     * itself on an empty editor, or with "-" before the first name removes them by checking their
     * rows; then saves, and the list screen gets the result.
     */
    private Intent edit(Activity list, String... names) {
        // The list screen must already have started the editor for a result, through its edit
        // button or by itself when its list is empty.
        Intent toEditor = shadowOf(list).getNextStartedActivityForResult().intent;
        ContactsBlackListAddActivity editor = open(ContactsBlackListAddActivity.class, toEditor);
        ListView members = view(editor, R.id.contacts_blacklist_add_list);
        // Only the first name is checked for the "-" prefix, so removals take one name per call.
        if (names[0].startsWith("-")) {
            for (int i = 0; i < members.getAdapter().getCount(); i++) {
                View member = row(members, i);
                if (names[0].equals("-" + text(member, R.id.contacts_group_linkman_name))) {
                    ((CheckBox) member.findViewById(R.id.contacts_group_linkman_item_select)).setChecked(true);
                }
            }
        } else {
            // With an adapter the editor shows its members, so the picker has to be opened by its
            // button. Without one, the editor has already started the picker itself.
            if (members.getAdapter() != null) {
                view(editor, R.id.contacts_blacklist_add_content2).performClick();
            }
            Intent toPicker = shadowOf(editor).getNextStartedActivityForResult().intent;
            ContactsGroupLinkmanActivity picker = open(ContactsGroupLinkmanActivity.class, toPicker);
            ListView people = view(picker, R.id.contacts_group_linkman_list);
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                if (Arrays.asList(names).contains(text(row(people, i), R.id.contacts_group_linkman_name))) {
                    // Each matching row is clicked once, which toggles its tick, and the position
                    // is passed as the id too.
                    people.performItemClick(row(people, i), i, i);
                }
            }
            view(picker, R.id.batch_ok_button).performClick();
            // The picker's result goes to the editor before save, so the saved members include the
            // picked names.
            shadowOf(editor).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        }
        view(editor, R.id.blacklist_edit_save_button).performClick();
        shadowOf(list).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return toEditor;
    }

    /** Rebuilds the rows that the list shows, as scrolling them out and back does. */
    private static void rebuild(ListView list) {
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idle();
    }

    /** A blocked and hidden group 3 link whose contact a re-import or restore removed. */
    private Uri linkMissing() {
        // Contact 99999 has no row, and both types are 0, so lookups must skip this link and not
        // trip over it.
        return insert(ContactsToGroupColumns.CONTENT_URI, "group_id", "3", "contact_id", "99999", "blacklist_type", "0",
                "hidden_type", "0", "flag", "1");
    }

    /** Rings while group 3 holds a link to a removed contact. */
    private void ringWithMissingLink(String number) {
        // The dangling link exists only for this ring. It is deleted through its own URI so later
        // counts don't see it.
        Uri missing = linkMissing();
        ring(number);
        app.getContentResolver().delete(missing, null, null);
    }

    /** Chooses an item of the spinner on a list row that the screen shows. */
    private void choose(ListView list, int row, int item) {
        // getChildAt reads a laid-out row, so the row must be on screen. Idling afterwards runs
        // the selection listener that writes the type.
        idle();
        ((Spinner) list.getChildAt(row).findViewById(R.id.blacklist_drop_list)).setSelection(item);
        idle();
    }

    @Test
    public void privateSpaceSetsThenAsksThePasswordAndEmbedsItsThreePages() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 24; // newer platforms refuse world-readable files
        DaltaDexServiceActivity services = open(DaltaDexServiceActivity.class, null);
        ListView rows = view(services, R.id.contacts_service_list);
        // Row 3 of the services list is the private space.
        assertEquals("私密空间", text(row(rows, 3), R.id.title));
        tap(rows, 3);
        AlertDialog set = dialog();
        // With no password stored the dialog asks for a confirmation too. A mismatch only shows a
        // toast and starts nothing.
        assertEquals(View.VISIBLE, set.findViewById(R.id.confirm_pass_dialog_edit).getVisibility());
        fill(set, "1234", "4321");
        press(set, AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码确认不一致！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(rows, 3);
        set = dialog();
        fill(set, "1234", "1234");
        press(set, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", password());
        // A matching pair is stored and opens the space straight away.
        started(ContactsPrivateGroupActivity.class);

        tap(rows, 3);
        AlertDialog ask = dialog();
        // Once a password exists, the dialog hides the confirm field and only asks for the
        // password.
        assertEquals(View.GONE, ask.findViewById(R.id.confirm_pass_dialog_edit).getVisibility());
        fill(ask, "1234", "");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ContactsPrivateGroupActivity space = open(ContactsPrivateGroupActivity.class, started(ContactsPrivateGroupActivity.class));
        LocalActivityManager pages = space.getLocalActivityManager();
        // The space embeds its pages through LocalActivityManager and opens on the contacts page,
        // with that page's bottom buttons shown.
        assertTrue(pages.getCurrentActivity() instanceof PrivateContactsActivity);
        assertEquals(View.VISIBLE, pages.getCurrentActivity().findViewById(R.id.private_bottom_button_area).getVisibility());
        view(space, R.id.private_content_btn).performClick();
        assertTrue(pages.getCurrentActivity() instanceof PrivateContentActivity);
        // The selected tab's background is fully opaque and the others transparent.
        assertEquals(255, view(space, R.id.private_content_btn).getBackground().getAlpha());
        assertEquals(0, view(space, R.id.private_contacts_btn).getBackground().getAlpha());
        view(space, R.id.private_setting_btn).performClick();
        assertTrue(pages.getCurrentActivity() instanceof PrivateSettingActivity);
        assertEquals(0, view(space, R.id.private_content_btn).getBackground().getAlpha());
    }

    @Test
    public void aWrongPasswordOpensTheSpaceWithNoPrivateData() throws Exception {
        addLocal("私密", "13800000001");
        link("私密", "-1", "0");
        saveHidden("私密", "1", "私密短信");
        saveHidden("私密", "0", "");
        for (String typed : new String[] {"0000", "1234"}) {
            // A typed entry different from the stored password must hide every private row, so 0
            // rows then and 1 row once it matches.
            int expected = typed.equals("1234") ? 1 : 0;
            password("1234", typed);
            ContactsPrivateGroupActivity space = open(ContactsPrivateGroupActivity.class,
                    group3().putExtra("activitySel", "contact_private_contacts"));
            Activity contacts = space.getLocalActivityManager().getCurrentActivity();
            assertEquals(expected, shown(contacts, R.id.private_contact));
            assertEquals(expected == 1, contacts.findViewById(R.id.private_bottom_button_area).getVisibility() == View.VISIBLE);
            view(space, R.id.private_content_btn).performClick();
            Activity records = space.getLocalActivityManager().getCurrentActivity();
            assertEquals(expected, shown(records, R.id.contacts_private_content_sms_list));
            assertEquals(expected, shown(records, R.id.contacts_private_content_phone_list));
            // A refresh broadcast must not bring the data back under a wrong password.
            app.sendBroadcast(new Intent(PrivateContentActivity.NEW_PRIVATE_CONTENT));
            idle();
            assertEquals(expected, shown(records, R.id.contacts_private_content_sms_list));
        }
    }

    @Test
    public void privateContactsAreEditedThroughThePickerAndTheSpinnerSetsWhatIsHidden() throws Exception {
        addPhoneContact("私密", Phone.TYPE_MOBILE, "138-0000-0001");
        addPhoneContact("路人", Phone.TYPE_MOBILE, "13700000007");
        launch();
        app.getApplicationInfo().targetSdkVersion = 24; // the page opens the password file first here
        ActivityController<PrivateContactsActivity> controller = Robolectric.buildActivity(PrivateContactsActivity.class, group3()).setup();
        PrivateContactsActivity page = controller.get();
        ListView list = view(page, R.id.private_contact);
        // No contact is private yet, so the page starts empty.
        assertEquals(0, list.getAdapter().getCount());
        view(page, R.id.private_edit_button).performClick();
        Intent toEditor = edit(page, "私密");
        assertEquals("isPrivate", toEditor.getStringExtra("isBlackOrPrivate"));
        // Adding through the private editor sets the hidden type to 0 and leaves the blacklist
        // type at -1.
        assertEquals("-1/0", types("私密"));
        assertEquals(1, list.getAdapter().getCount());
        // The number is shown as stored, dashes included.
        assertEquals("私密 手机：138-0000-0001", text(row(list, 0), R.id.blacklist_name, R.id.blacklist_mobile));

        choose(list, 0, 1);
        assertEquals("-1/1", types("私密"));
        rebuild(list);
        // Building the rows again rebinds each spinner, and that must not write the default back
        // over the choice.
        assertEquals("-1/1", types("私密"));
        controller.pause();
        // The ring uses the number without dashes and must still match the stored one. Type 1
        // hides the call but lets the SMS through.
        ringWithMissingLink("13800000001");
        assertEquals(1, hidden("0", "私密"));
        assertTrue(sms("13800000001", "只隐藏电话"));
    }

    @Test
    public void anEmptyBlacklistOpensTheEditorAndItsMembersAreBlocked() throws Exception {
        addPhoneContact("黑名单", Phone.TYPE_MOBILE, "13900000009");
        addPhoneContact("私密", Phone.TYPE_MOBILE, "138-0000-0001");
        launch();
        link("私密", "-1", "0");
        DaltaDexServiceActivity services = open(DaltaDexServiceActivity.class, null);
        ListView rows = view(services, R.id.contacts_service_list);
        assertEquals("黑名单", text(row(rows, 4), R.id.title));
        // Row 4 is the blacklist, and with no members its screen opens the editor by itself.
        tap(rows, 4);
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class,
                started(BlacklistActivity.class)).setup();
        BlacklistActivity blacklist = controller.get();
        Intent toEditor = edit(blacklist, "黑名单");
        assertEquals("isBlack", toEditor.getStringExtra("isBlackOrPrivate"));
        ListView list = view(blacklist, R.id.black_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("黑名单", text(row(list, 0), R.id.blacklist_name));
        // The new member is blocked with type 0 and not hidden. The contact linked as private
        // earlier keeps its own link.
        assertEquals("0/-1", types("黑名单"));

        controller.pause();
        ringWithMissingLink("13900000009");
        // The dangling link must not stop the blocked call from being hung up. Its SMS is dropped
        // too.
        assertEquals(1, HangUpRecorder.hangUps);
        assertFalse(sms("13900000009", "拦截"));
        ring("13800000001");
        // The private number is hidden, not hung up, so the count stays at 1, as the later check
        // also shows.
        assertEquals(1, hidden("0", "私密"));

        controller.resume();
        choose(list, 0, 3);
        // Item 3 stops blocking anything, so neither the call nor the SMS is stopped afterwards.
        assertEquals("3/-1", types("黑名单"));
        controller.pause();
        ring("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        assertTrue(sms("13900000009", "不拦截"));
    }

    @Test
    public void theBlacklistAndThePrivateSpaceEachChangeOnlyTheirOwnType() throws Exception {
        addPhoneContact("两边", Phone.TYPE_MOBILE, "13800000001");
        addPhoneContact("黑名单", Phone.TYPE_MOBILE, "13900000009");
        launch();
        link("两边", "-1", "1");
        // The dangling link lets both lists prove they can open and edit while one exists.
        linkMissing();
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class, group3()).setup();
        BlacklistActivity blacklist = controller.get();
        edit(blacklist, "两边");
        // Joining the blacklist sets only the blacklist type and keeps the hidden type 1 set by
        // the private space.
        assertEquals("0/1", types("两边"));

        choose(view(blacklist, R.id.black_list), 0, 2);
        rebuild(view(blacklist, R.id.black_list));
        assertEquals("2/1", types("两边"));
        view(blacklist, R.id.blacklist_edit_button).performClick();
        edit(blacklist, "黑名单");
        // Adding another member leaves the existing member's chosen type alone.
        assertEquals("2/1", types("两边"));

        view(blacklist, R.id.blacklist_edit_button).performClick();
        edit(blacklist, "-两边");
        assertEquals(1, shown(blacklist, R.id.black_list));
        // Removal keeps the link, since it resets only the blacklist type, so the contact stays on
        // the private page.
        assertEquals("-1/1", types("两边"));
        PrivateContactsActivity page = open(PrivateContactsActivity.class, group3());
        assertEquals(1, shown(page, R.id.private_contact));
    }

    private void saveHidden(String name, String phoneOrSms, String body) {
        // The day number is the row count plus one, so rows saved in turn get days 01 and 02 and
        // their order is known.
        insert(HIDDEN, "contact_id", localId(name), "name", name, "mobile_no", "13800000001", "created_date",
                "2024/05/0" + (count(HIDDEN, null) + 1) + " 10:00:00", "sms_content", body, "phone_or_sms", phoneOrSms);
    }

    @Test
    public void privateRecordsOpenTheirDetailAndAreDeletedOneOrAll() throws Exception {
        addLocal("私密", "13800000001");
        saveHidden("私密", "1", "私密短信");
        saveHidden("私密", "0", "");
        PrivateContentActivity records = open(PrivateContentActivity.class, null);
        ListView smsList = view(records, R.id.contacts_private_content_sms_list);
        ListView callList = view(records, R.id.contacts_private_content_phone_list);
        assertEquals(1, smsList.getAdapter().getCount());
        View sms = row(smsList, 0);
        assertEquals("私密 [2024/05/01 10:00:00] 13800000001 私密短信", text(sms, R.id.private_content_list_item_name,
                R.id.private_content_list_item_date, R.id.private_content_list_item_no, R.id.private_content_list_item_sms));
        assertEquals("[2024/05/02 10:00:00]", text(row(callList, 0), R.id.private_content_list_item_date));

        smsList.performItemClick(sms, 0, 0);
        // One click both opens the delete dialog and starts the detail screen. The dialog is kept
        // open for the check below.
        AlertDialog delete = dialog();
        Intent detail = started(PrivateContentDetailActivity.class);
        PrivateContentDetailActivity shown = open(PrivateContentDetailActivity.class, detail);
        assertEquals("私密 2024/05/01 10:00:00 13800000001 私密短信", text(shown.getWindow().getDecorView(), R.id.private_content_detail_text));
        view(shown, R.id.private_content_detail_btn).performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        // Reply opens an SMS draft to the record's number.
        assertEquals("smsto:13800000001", reply.getDataString());

        press(delete, AlertDialog.BUTTON_POSITIVE);
        // Confirming removes only the clicked SMS record, and the call record stays until the
        // menu's delete-all.
        assertEquals(0, smsList.getAdapter().getCount());
        assertEquals(1, count(HIDDEN, null));
        shadowOf(records).clickMenuItem(R.id.menu_private_content_delete);
        assertEquals(0, callList.getAdapter().getCount());
        assertEquals(0, count(HIDDEN, null));
    }

    @Test
    public void privateSettingsChangeThePasswordAndClearTheSpace() throws Exception {
        addLocal("私密", "13800000001");
        addLocal("黑名单", "13900000009");
        link("私密", "-1", "0");
        link("黑名单", "0", "-1");
        saveHidden("私密", "0", "");
        password("1234", "1234");
        PrivateSettingActivity settings = open(PrivateSettingActivity.class, null);
        for (String changed : new String[] {"5678", "9012"}) {
            view(settings, R.id.update_private_password_area).performClick();
            AlertDialog change = dialog();
            // The second change runs against the password the first one stored.
            fill(change, changed, changed);
            press(change, AlertDialog.BUTTON_POSITIVE);
            assertEquals(changed, password());
        }

        view(settings, R.id.clear_private_content_area).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Clearing empties the password instead of removing it, deletes every hidden record, and
        // removes private links while blacklist links stay.
        assertEquals("", password());
        assertEquals(0, count(HIDDEN, null));
        assertNull(types("私密"));
        assertEquals("0/-1", types("黑名单"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void incomingCallHangsUpTheBlacklistAndHidesAPrivateCallOnce() throws Exception {
        addPhoneContact("黑名单", Phone.TYPE_MOBILE, "13900000009");
        addPhoneContact("私密", Phone.TYPE_MOBILE, "138-0000-0001");
        addPhoneContact("已删除", Phone.TYPE_MOBILE, "13600000006");
        launch();
        link("黑名单", "0", "-1");
        link("私密", "-1", "0");
        link("已删除", "-1", "0");
        ContentValues deleted = new ContentValues();
        deleted.put("flag", "2"); // as deleting the contact marks its links
        app.getContentResolver().update(ContactsToGroupColumns.CONTENT_URI, deleted, "contact_id = ?", new String[] {localId("已删除")});
        PrivateContentActivity records = open(PrivateContentActivity.class, null);
        ListView calls = view(records, R.id.contacts_private_content_phone_list);

        ringWithMissingLink("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        // The private number rings and then, after a second, goes off-hook. The listener is called
        // directly because the shadow's state change doesn't pass the number for an answered call.
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
        Thread.sleep(1000);
        // the phone tells the number of an answered call too
        ((PhoneStateListener) app.myPhoneCallListener).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "13800000001");
        // The answered call's log entry exists before the call ends, and the app must remove it.
        addCall("13800000001", null, 0, CallLog.Calls.INCOMING_TYPE);
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(1, HangUpRecorder.hangUps);
        // Ringing and going off-hook for the same call give exactly one hidden record, and no
        // hang-up.
        assertEquals(1, count(HIDDEN, "phone_or_sms = '0' and mobile_no = '13800000001' and name = '私密'"));
        assertEquals(0, count(CALLS, "number = '13800000001'"));
        // The open records page refreshes itself with the new call.
        assertTrue(waitFor(() -> calls.getAdapter().getCount() == 1));
        addCall("13600000006", null, 0, CallLog.Calls.INCOMING_TYPE);
        ring("13600000006");
        assertEquals(1, count(HIDDEN, null));
        // A contact whose links carry flag 2 is neither hidden nor pruned from the log.
        assertEquals(1, count(CALLS, "number = '13600000006'"));
    }

    @Test
    public void incomingSmsIsDroppedHiddenOrShown() throws Exception {
        addLocal("黑名单", "13900000009");
        addLocal("私密", "138-0000-0001");
        link("黑名单", "0", "-1");
        link("私密", "-1", "0");
        // One filter rule, stored under key "0", with the rule count in filter_imsi_number.
        app.getSharedPreferences("sms_filter_file", Context.MODE_PRIVATE).edit().putInt("filter_imsi_number", 1).putString("0", "发票").commit();
        linkMissing();

        // An unknown sender with no matching rule gets through.
        assertTrue(sms("13700000007", "你好"));
        assertFalse(sms("13900000009", "黑名单短信"));
        // A private sender's SMS is kept from the phone and stored as a hidden record.
        assertFalse(sms("13800000001", "私密短信"));
        assertEquals(1, count(HIDDEN, "phone_or_sms = '1' and sms_content = '私密短信' and name = '私密'"));
        assertFalse(sms("13700000007", "代开发票"));
        // An SMS in the card format gets through and also starts the card dialog with the name and
        // number taken from the text.
        assertTrue(sms("13700000007", "姓名:张三 电话:13800000005"));
        Intent card = started(PersonalCardDialogActivity.class);
        assertEquals("张三", card.getStringExtra("name"));
        assertEquals("13800000005", card.getStringExtra("phone"));
    }

    @Test
    public void eachBlockAndHideTypeCoversItsCallsAndSmsAndTheBlacklistGoesFirst() throws Exception {
        for (int t = 0; t <= 3; t++) {
            addLocal("黑" + t, "1390000000" + t);
            link("黑" + t, "" + t, "-1");
            addLocal("私" + t, "1380000000" + t);
            link("私" + t, "-1", "" + t);
        }
        addLocal("两边", "13700000007");
        link("两边", "0", "0");
        // After boot the call listener is registered without launching the app.
        boot();
        StringBuilder blocked = new StringBuilder();
        StringBuilder hidden = new StringBuilder();
        for (int t = 0; t <= 3; t++) {
            int before = HangUpRecorder.hangUps;
            ring("1390000000" + t);
            blocked.append(HangUpRecorder.hangUps > before ? "call " : "").append(sms("1390000000" + t, "短信") ? "" : "sms ");
            ring("1380000000" + t);
            hidden.append(hidden("0", "私" + t) > 0 ? "call " : "");
            // Hidden records are cleared between the call and the SMS so that each check counts
            // only its own event.
            app.getContentResolver().delete(HIDDEN, null, null);
            hidden.append(sms("1380000000" + t, "短信") ? "" : "sms ")
                    .append(hidden("1", "私" + t) > 0 ? "kept " : "");
            app.getContentResolver().delete(HIDDEN, null, null);
            blocked.append("| ");
            hidden.append("| ");
        }
        // Per type 0 to 3: 0 blocks both, 1 only calls, 2 only SMS, 3 nothing. Hiding follows the
        // same pattern, and "kept" marks an SMS stored as hidden.
        assertEquals("call sms | call | sms | | ", blocked.toString());
        assertEquals("call sms kept | call | sms kept | | ", hidden.toString());

        int before = HangUpRecorder.hangUps;
        ring("13700000007");
        // A contact of both lists is hung up, its SMS dropped, and nothing recorded as hidden, so
        // the blacklist is applied first.
        assertEquals(before + 1, HangUpRecorder.hangUps);
        assertFalse(sms("13700000007", "两边"));
        assertEquals(0, count(HIDDEN, null));
    }

    @Test
    public void bootRegistersTheCallListenerWithoutTheApp() throws Exception {
        addLocal("黑名单", "139-0000-0009");
        addLocal("私密", "138-0000-0001");
        link("黑名单", "0", "-1");
        link("私密", "-1", "0");
        ring("13900000009");
        // Before boot and without a launch, nothing listens for calls.
        assertEquals(0, HangUpRecorder.hangUps);

        boot();
        // The stored number has dashes, yet the plain ringing number still matches.
        ringWithMissingLink("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        addCall("13800000001", null, 0, CallLog.Calls.INCOMING_TYPE);
        ring("13800000001");
        assertEquals(1, hidden("0", "私密"));
        // The hidden call's log entry is removed.
        assertEquals(0, count(CALLS, "number = '13800000001'"));
    }

    @Test
    public void hiddenEventsAreRecordedAtMostOncePerSecond() throws Exception {
        addLocal("私密", "13800000001");
        link("私密", "-1", "0");
        boot();
        long second;
        // Repeats until the ring and the SMS fall within one wall-clock second, so both events
        // land in the same second.
        do {
            app.getContentResolver().delete(HIDDEN, null, null);
            second = System.currentTimeMillis() / 1000;
            ring("13800000001");
            sms("13800000001", "同一秒");
        } while (System.currentTimeMillis() / 1000 != second);
        // Two events in one second leave a single hidden record.
        assertEquals(1, count(HIDDEN, null));
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        // In the next second the SMS is hidden again and recorded again.
        assertFalse(sms("13800000001", "下一秒"));
        assertEquals(2, count(HIDDEN, null));
    }

    @Test
    public void filterRulesMatchWithOneAndManyCharacterWildcards() throws Exception {
        // Three rules: "*" stands for any run of characters, "#" for exactly one, and "+" for
        // itself.
        app.getSharedPreferences("sms_filter_file", Context.MODE_PRIVATE).edit().putInt("filter_imsi_number", 3)
                .putString("0", "广告*优惠").putString("1", "验证码####").putString("2", "1+1").commit();
        assertFalse(sms("13700000007", "本店广告：今天全场优惠"));
        assertFalse(sms("13700000007", "广告优惠"));
        // Parts of a "*" rule must appear in order. An empty run between them also matches.
        assertTrue(sms("13700000007", "优惠广告"));
        assertFalse(sms("13700000007", "您的验证码ab12，请勿外传"));
        // Four "#" need four characters after the prefix, and two are not enough.
        assertTrue(sms("13700000007", "验证码12"));
        assertFalse(sms("13700000007", "1+1=2"));
        // "+" is literal, not a repeat of the digit before it.
        assertTrue(sms("13700000007", "11=2"));
    }

    @Test
    public void filterRulesAreAddedEditedAndDeletedFromTheMenu() throws Exception {
        DaltaDexMainUi main = launch();
        shadowOf(main.getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu0id_fillter_sms);
        Intent open = started(Contacts_sms_filter_setting.class);
        ActivityController<Contacts_sms_filter_setting> controller = Robolectric.buildActivity(Contacts_sms_filter_setting.class, open).setup();
        Contacts_sms_filter_setting rules = controller.get();
        ListView list = view(rules, R.id.filter_rule_listview);
        // With no rules the empty view shows.
        assertEquals(View.VISIBLE, view(rules, R.id.empty_view).getVisibility());
        for (String[] step : new String[][] {{"add", "", "广告*"}, {"add", "", "验证码####"}, {"0", "广告*", "推广*"}}) {
            if ("add".equals(step[0])) {
                view(rules, R.id.filter_rule_add).performClick();
            } else {
                tap(list, Integer.parseInt(step[0]));
                view(rules, R.id.filter_rule_edit).performClick();
            }
            Intent toEditor = shadowOf(rules).getNextStartedActivityForResult().intent;
            ContactsEditBoxActivity editor = open(ContactsEditBoxActivity.class, toEditor);
            EditText box = view(editor, R.id.edit_box);
            // A new rule opens an empty box, and editing opens the box with the rule's text.
            assertEquals(step[1], box.getText().toString());
            assertTrue(((TextView) view(editor, R.id.view_note)).getText().toString().contains("#"));
            box.setText(step[2]);
            view(editor, R.id.ok_button).performClick();
            // The screen is paused while the result arrives and resumed after, so its list reloads
            // on resume.
            controller.pause();
            shadowOf(rules).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
            controller.resume();
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("推广*", list.getAdapter().getItem(0));
        tap(list, 0);
        view(rules, R.id.filter_rule_delete).performClick();
        // Cancelling the confirmation deletes nothing.
        dialog().cancel();
        tap(list, 1);
        view(rules, R.id.filter_rule_delete).performClick();
        AlertDialog delete = dialog();
        assertEquals("确定删除过滤信息 验证码####  ?", shadowOf(delete).getMessage().toString());
        press(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("推广*", app.getSharedPreferences("sms_filter_file", Context.MODE_PRIVATE).getString("0", null));
        // After the delete the remaining rule is stored under key "0" and the count drops to 1.
        assertEquals(1, app.getSharedPreferences("sms_filter_file", Context.MODE_PRIVATE).getInt("filter_imsi_number", 0));
        assertFalse(sms("13700000007", "推广一下"));
    }

    @Test
    public void callLogListsNewestFirstDeletesOnLongPressAndTextsFromTheIcon() throws Exception {
        addCall("13800000001", "张三", 120, CallLog.Calls.INCOMING_TYPE);
        addCall("13900000002", null, 10, CallLog.Calls.OUTGOING_TYPE);
        addCall("13700000003", "", 3 * 24 * 60 + 5, CallLog.Calls.MISSED_TYPE);
        CallRecorderActivity log = open(CallRecorderActivity.class, new Intent(app, CallRecorderActivity.class));
        ListView list = log.getListView();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(text(row(list, i), R.id.TextNumber, R.id.TextName, R.id.TextDuration, R.id.TextType)).append('|');
        }
        // Newest first. An empty or null name shows the number instead, and ages show as minutes,
        // hours or days: 3 * 24 * 60 + 5 minutes is three days.
        assertEquals("13900000002 13900000002 10分钟前 已拨电话|13800000001 张三 2小时前 已接电话|"
                + "13700000003 13700000003 3天前 未接电话|", shown.toString());

        row(list, 1).findViewById(R.id.contacts_icon).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:13800000001", text.getDataString());

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        AlertDialog first = dialog();
        first.cancel();
        idle();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        AlertDialog actions = dialog();
        // A second long press builds a new dialog instead of showing the cancelled one again.
        assertNotSame(first, actions);
        ListView items = actions.findViewById(R.id.contacts_add_pic_list);
        assertEquals("从通话记录中删除", ((TextView) row(items, 1)).getText().toString());
        // Item 1 deletes only this call, which leaves the other two in the log.
        tap(items, 1);
        assertEquals(0, count(CALLS, "number = '13800000001'"));
        assertEquals(2, count(CALLS, null));
    }
}
