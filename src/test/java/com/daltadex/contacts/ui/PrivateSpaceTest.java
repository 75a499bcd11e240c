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
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder.ContactsHiddenInfoColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.HangUpRecorder;

public class PrivateSpaceTest extends AppTest {

    private final List<String> inbox = new ArrayList<>();

    @Before
    public void phone() {
        HangUpRecorder.hangUps = 0;
        IntentFilter smsApp = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inbox.add(android.telephony.SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0], "3gpp").getDisplayMessageBody());
            }
        }, smsApp);
    }

    private String localId(String name) {
        Cursor c = app.getContentResolver().query(ContactsColumns.CONTENT_URI, new String[] {"_id"}, "name = ?",
                new String[] {name}, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    /** Puts a local contact in group 3 with the given blacklist and hide types. */
    private void link(String name, String black, String hidden) {
        ContentValues v = new ContentValues();
        v.put("group_id", "3");
        v.put("contact_id", localId(name));
        v.put("blacklist_type", black);
        v.put("hidden_type", hidden);
        v.put("flag", "1");
        app.getContentResolver().insert(ContactsToGroupColumns.CONTENT_URI, v);
    }

    private int count(Uri uri, String where) {
        Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private TelephonyManager tm() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void ring(String number) {
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private void addCall(String number) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", System.currentTimeMillis());
        v.put("type", CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** An SMS-DELIVER PDU from the number, in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0x04);
        o.write(from.length());
        o.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | (from.charAt(i) - '0'));
        }
        o.write(0);
        o.write(0x08);
        o.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    /** Delivers an SMS the way the phone does; true when it reached the phone's SMS app. */
    private boolean sms(String from, String text) throws Exception {
        inbox.clear();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        waitFor(() -> true);
        return inbox.contains(text);
    }

    /** A contact in the app's own list, as the import or the editor writes one. */
    private void addLocal(String name, String mobile) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("namepy", name);
        v.put("mobileNumber", mobile);
        v.put("isPersonalCard", "0");
        v.put("flag", "1");
        app.getContentResolver().insert(ContactsColumns.CONTENT_URI, v);
    }

    private String type(String name, String column) {
        Cursor c = app.getContentResolver().query(ContactsToGroupColumns.CONTENT_URI, new String[] {column},
                "group_id = '3' and contact_id = ?", new String[] {localId(name)}, null);
        String t = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return t;
    }

    private void password(String password, String typed) {
        app.getSharedPreferences("private_password", 0).edit().putString("password", password)
                .putString("wrongPassword", typed).commit();
    }

    private static <T extends android.view.View> T view(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    private static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent group3() {
        return new Intent().setData(Uri.parse("content://com.android.archermind.dao.info.contentprovider/contactsGroup/3"))
                .putExtra("contactsGroupName", "私密组");
    }

    /** The member editor opened by a list screen: picks the named contacts in the picker, then saves. */
    private Intent edit(android.app.Activity list, String... names) {
        Intent toEditor = shadowOf(list).getNextStartedActivityForResult().intent;
        ContactsBlackListAddActivity editor = Robolectric.buildActivity(ContactsBlackListAddActivity.class, toEditor)
                .setup().get();
        ListView members = view(editor, R.id.contacts_blacklist_add_list);
        int before = members.getAdapter() == null ? 0 : members.getAdapter().getCount();
        if (before > 0) {
            view(editor, R.id.contacts_blacklist_add_content2).performClick();
        }
        Intent toPicker = shadowOf(editor).getNextStartedActivityForResult().intent;
        ContactsGroupLinkmanActivity picker = Robolectric.buildActivity(ContactsGroupLinkmanActivity.class, toPicker)
                .setup().get();
        ListView people = view(picker, R.id.contacts_group_linkman_list);
        for (String name : names) {
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                if (name.equals(text(row(people, i), R.id.contacts_group_linkman_name))) {
                    people.performItemClick(row(people, i), i, i);
                }
            }
        }
        view(picker, R.id.batch_ok_button).performClick();
        shadowOf(editor).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(before + names.length, members.getAdapter().getCount());
        view(editor, R.id.blacklist_edit_save_button).performClick();
        shadowOf(list).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return toEditor;
    }

    /** Chooses an item of the spinner on a list row that the screen shows. */
    private void choose(ListView list, int row, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) list.getChildAt(row).findViewById(R.id.blacklist_drop_list)).setSelection(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privateSpaceSetsThenAsksThePasswordAndEmbedsItsThreePages() throws Exception {
        DaltaDexServiceActivity services = Robolectric.buildActivity(DaltaDexServiceActivity.class).setup().get();
        ListView rows = view(services, R.id.contacts_service_list);
        assertEquals("私密空间", text(row(rows, 3), R.id.title));
        tap(rows, 3);
        AlertDialog set = dialog();
        assertEquals(android.view.View.VISIBLE, set.findViewById(R.id.confirm_pass_dialog_edit).getVisibility());
        ((EditText) set.findViewById(R.id.set_pass_dialog_edit)).setText("1234");
        ((EditText) set.findViewById(R.id.confirm_pass_dialog_edit)).setText("4321");
        press(set, AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码确认不一致！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(rows, 3);
        set = dialog();
        ((EditText) set.findViewById(R.id.set_pass_dialog_edit)).setText("1234");
        ((EditText) set.findViewById(R.id.confirm_pass_dialog_edit)).setText("1234");
        press(set, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", app.getSharedPreferences("private_password", 0).getString("password", null));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsPrivateGroupActivity.class.getName(), open.getComponent().getClassName());

        tap(rows, 3);
        AlertDialog ask = dialog();
        assertEquals(android.view.View.GONE, ask.findViewById(R.id.confirm_pass_dialog_edit).getVisibility());
        ((EditText) ask.findViewById(R.id.set_pass_dialog_edit)).setText("1234");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        open = shadowOf(app).getNextStartedActivity();
        ContactsPrivateGroupActivity space = Robolectric.buildActivity(ContactsPrivateGroupActivity.class, open).setup().get();
        LocalActivityManager pages = space.getLocalActivityManager();
        assertTrue(pages.getCurrentActivity() instanceof PrivateContactsActivity);
        assertEquals(android.view.View.VISIBLE, pages.getCurrentActivity().findViewById(R.id.private_bottom_button_area).getVisibility());
        view(space, R.id.private_content_btn).performClick();
        assertTrue(pages.getCurrentActivity() instanceof PrivateContentActivity);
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
        password("1234", "0000");
        ContactsPrivateGroupActivity space = Robolectric.buildActivity(ContactsPrivateGroupActivity.class,
                group3().putExtra("activitySel", "contact_private_contacts")).setup().get();
        android.app.Activity contacts = space.getLocalActivityManager().getCurrentActivity();
        assertEquals(0, ((ListView) view(contacts, R.id.private_contact)).getAdapter().getCount());
        assertEquals(android.view.View.GONE, contacts.findViewById(R.id.private_bottom_button_area).getVisibility());
        view(space, R.id.private_content_btn).performClick();
        android.app.Activity records = space.getLocalActivityManager().getCurrentActivity();
        assertEquals(0, ((ListView) view(records, R.id.contacts_private_content_sms_list)).getAdapter().getCount());
        assertEquals(0, ((ListView) view(records, R.id.contacts_private_content_phone_list)).getAdapter().getCount());

        password("1234", "1234");
        space = Robolectric.buildActivity(ContactsPrivateGroupActivity.class,
                group3().putExtra("activitySel", "contact_private_contacts")).setup().get();
        contacts = space.getLocalActivityManager().getCurrentActivity();
        assertEquals(1, ((ListView) view(contacts, R.id.private_contact)).getAdapter().getCount());
        view(space, R.id.private_content_btn).performClick();
        records = space.getLocalActivityManager().getCurrentActivity();
        assertEquals(1, ((ListView) view(records, R.id.contacts_private_content_sms_list)).getAdapter().getCount());
        assertEquals(1, ((ListView) view(records, R.id.contacts_private_content_phone_list)).getAdapter().getCount());
    }

    @Test
    public void privateContactsAreEditedThroughThePickerAndTheSpinnerSetsWhatIsHidden() throws Exception {
        addPhoneContact("私密", Phone.TYPE_MOBILE, "138-0000-0001");
        addPhoneContact("路人", Phone.TYPE_MOBILE, "13700000007");
        launch();
        ActivityController<PrivateContactsActivity> controller = Robolectric.buildActivity(PrivateContactsActivity.class, group3()).setup();
        PrivateContactsActivity page = controller.get();
        ListView list = view(page, R.id.private_contact);
        assertEquals(0, list.getAdapter().getCount());
        view(page, R.id.private_edit_button).performClick();
        Intent toEditor = edit(page, "私密");
        assertEquals("isPrivate", toEditor.getStringExtra("isBlackOrPrivate"));
        assertEquals("0", type("私密", "hidden_type"));
        assertEquals("-1", type("私密", "blacklist_type"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("私密", text(row(list, 0), R.id.blacklist_name));
        assertEquals("手机：138-0000-0001", text(row(list, 0), R.id.blacklist_mobile));

        choose(list, 0, 1);
        assertEquals("1", type("私密", "hidden_type"));
        controller.pause();
        ring("13800000001");
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '0' and name = '私密'"));
        assertTrue(sms("13800000001", "只隐藏电话"));
    }

    @Test
    public void anEmptyBlacklistOpensTheEditorAndItsMembersAreBlocked() throws Exception {
        addPhoneContact("黑名单", Phone.TYPE_MOBILE, "13900000009");
        addPhoneContact("私密", Phone.TYPE_MOBILE, "138-0000-0001");
        launch();
        link("私密", "-1", "0");
        DaltaDexServiceActivity services = Robolectric.buildActivity(DaltaDexServiceActivity.class).setup().get();
        ListView rows = view(services, R.id.contacts_service_list);
        assertEquals("黑名单", text(row(rows, 4), R.id.title));
        tap(rows, 4);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class, open).setup();
        BlacklistActivity blacklist = controller.get();
        Intent toEditor = edit(blacklist, "黑名单");
        assertEquals("isBlack", toEditor.getStringExtra("isBlackOrPrivate"));
        ListView list = view(blacklist, R.id.black_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("黑名单", text(row(list, 0), R.id.blacklist_name));
        assertEquals("0", type("黑名单", "blacklist_type"));

        controller.pause();
        ring("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        assertFalse(sms("13900000009", "拦截"));
        ring("13800000001");
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '0' and name = '私密'"));

        controller.resume();
        choose(list, 0, 3);
        assertEquals("3", type("黑名单", "blacklist_type"));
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
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class, group3()).setup();
        BlacklistActivity blacklist = controller.get();
        edit(blacklist, "两边");
        assertEquals("0", type("两边", "blacklist_type"));
        assertEquals("1", type("两边", "hidden_type"));

        choose((ListView) view(blacklist, R.id.black_list), 0, 2);
        assertEquals("2", type("两边", "blacklist_type"));
        view(blacklist, R.id.blacklist_edit_button).performClick();
        edit(blacklist, "黑名单");
        assertEquals("2", type("两边", "blacklist_type"));
        assertEquals("1", type("两边", "hidden_type"));

        view(blacklist, R.id.blacklist_edit_button).performClick();
        Intent toEditor = shadowOf(blacklist).getNextStartedActivityForResult().intent;
        ContactsBlackListAddActivity editor = Robolectric.buildActivity(ContactsBlackListAddActivity.class, toEditor).setup().get();
        ListView members = view(editor, R.id.contacts_blacklist_add_list);
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            android.view.View member = row(members, i);
            if ("两边".equals(text(member, R.id.contacts_group_linkman_name))) {
                ((CheckBox) member.findViewById(R.id.contacts_group_linkman_item_select)).setChecked(true);
            }
        }
        view(editor, R.id.blacklist_edit_save_button).performClick();
        shadowOf(blacklist).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(1, ((ListView) view(blacklist, R.id.black_list)).getAdapter().getCount());
        assertEquals("-1", type("两边", "blacklist_type"));
        assertEquals("1", type("两边", "hidden_type"));
        PrivateContactsActivity page = Robolectric.buildActivity(PrivateContactsActivity.class, group3()).setup().get();
        assertEquals(1, ((ListView) view(page, R.id.private_contact)).getAdapter().getCount());
    }

    private void saveHidden(String name, String phoneOrSms, String body) {
        ContentValues v = new ContentValues();
        v.put("contact_id", localId(name));
        v.put("name", name);
        v.put("mobile_no", "13800000001");
        v.put("created_date", "2024/05/0" + (count(ContactsHiddenInfoColumns.CONTENT_URI, null) + 1) + " 10:00:00");
        v.put("sms_content", body);
        v.put("phone_or_sms", phoneOrSms);
        app.getContentResolver().insert(ContactsHiddenInfoColumns.CONTENT_URI, v);
    }

    @Test
    public void privateRecordsOpenTheirDetailAndAreDeletedOneOrAll() throws Exception {
        addLocal("私密", "13800000001");
        saveHidden("私密", "1", "私密短信");
        saveHidden("私密", "0", "");
        PrivateContentActivity records = Robolectric.buildActivity(PrivateContentActivity.class).setup().get();
        ListView smsList = view(records, R.id.contacts_private_content_sms_list);
        ListView callList = view(records, R.id.contacts_private_content_phone_list);
        assertEquals(1, smsList.getAdapter().getCount());
        android.view.View sms = row(smsList, 0);
        assertEquals("私密", text(sms, R.id.private_content_list_item_name));
        assertEquals("[2024/05/01 10:00:00]", text(sms, R.id.private_content_list_item_date));
        assertEquals("13800000001", text(sms, R.id.private_content_list_item_no));
        assertEquals("私密短信", text(sms, R.id.private_content_list_item_sms));
        assertEquals("[2024/05/02 10:00:00]", text(row(callList, 0), R.id.private_content_list_item_date));

        smsList.performItemClick(sms, 0, 0);
        AlertDialog delete = dialog();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivateContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        PrivateContentDetailActivity shown = Robolectric.buildActivity(PrivateContentDetailActivity.class, detail).setup().get();
        assertEquals("私密 2024/05/01 10:00:00 13800000001 私密短信", ((TextView) view(shown, R.id.private_content_detail_text)).getText().toString());
        view(shown, R.id.private_content_detail_btn).performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        assertEquals("smsto:13800000001", reply.getDataString());

        press(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, smsList.getAdapter().getCount());
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
        shadowOf(records).clickMenuItem(R.id.menu_private_content_delete);
        assertEquals(0, callList.getAdapter().getCount());
        assertEquals(0, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
    }

    @Test
    public void privateSettingsChangeThePasswordAndClearTheSpace() throws Exception {
        addLocal("私密", "13800000001");
        addLocal("黑名单", "13900000009");
        link("私密", "-1", "0");
        link("黑名单", "0", "-1");
        saveHidden("私密", "0", "");
        password("1234", "1234");
        PrivateSettingActivity settings = Robolectric.buildActivity(PrivateSettingActivity.class).setup().get();
        view(settings, R.id.update_private_password_area).performClick();
        AlertDialog change = dialog();
        ((EditText) change.findViewById(R.id.set_pass_dialog_edit)).setText("5678");
        ((EditText) change.findViewById(R.id.confirm_pass_dialog_edit)).setText("5678");
        press(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals("5678", app.getSharedPreferences("private_password", 0).getString("password", null));

        view(settings, R.id.clear_private_content_area).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", app.getSharedPreferences("private_password", 0).getString("password", null));
        assertEquals(0, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
        assertNull(type("私密", "hidden_type"));
        assertEquals("0", type("黑名单", "blacklist_type"));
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
        deleted.put("flag", "2");
        app.getContentResolver().update(ContactsToGroupColumns.CONTENT_URI, deleted, "contact_id = ?", new String[] {localId("已删除")});
        PrivateContentActivity records = Robolectric.buildActivity(PrivateContentActivity.class).setup().get();
        ListView calls = view(records, R.id.contacts_private_content_phone_list);

        ring("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
        Thread.sleep(1000);
        // the phone tells the number of an answered call too
        ((PhoneStateListener) app.myPhoneCallListener).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "13800000001");
        addCall("13800000001");
        shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(1, HangUpRecorder.hangUps);
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '0' and mobile_no = '13800000001' and name = '私密'"));
        assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number = '13800000001'"));
        assertEquals(1, (int) waitFor(() -> calls.getAdapter().getCount()));
        addCall("13600000006");
        ring("13600000006");
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
        assertEquals(1, count(CallLog.Calls.CONTENT_URI, "number = '13600000006'"));
    }

    @Test
    public void incomingSmsIsDroppedHiddenOrShown() throws Exception {
        addLocal("黑名单", "13900000009");
        addLocal("私密", "138-0000-0001");
        link("黑名单", "0", "-1");
        link("私密", "-1", "0");
        app.getSharedPreferences("sms_filter_file", 0).edit().putInt("filter_imsi_number", 1).putString("0", "发票").commit();

        assertTrue(sms("13700000007", "你好"));
        assertFalse(sms("13900000009", "黑名单短信"));
        assertFalse(sms("13800000001", "私密短信"));
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '1' and sms_content = '私密短信' and name = '私密'"));
        assertFalse(sms("13700000007", "代开发票"));
        assertTrue(sms("13700000007", "姓名:张三 电话:13800000005"));
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalCardDialogActivity.class.getName(), card.getComponent().getClassName());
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
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder blocked = new StringBuilder();
        StringBuilder hidden = new StringBuilder();
        for (int t = 0; t <= 3; t++) {
            int before = HangUpRecorder.hangUps;
            ring("1390000000" + t);
            blocked.append(HangUpRecorder.hangUps > before ? "call " : "").append(sms("1390000000" + t, "短信") ? "" : "sms ");
            ring("1380000000" + t);
            hidden.append(count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '0' and name = '私" + t + "'") > 0 ? "call " : "");
            app.getContentResolver().delete(ContactsHiddenInfoColumns.CONTENT_URI, null, null);
            hidden.append(sms("1380000000" + t, "短信") ? "" : "sms ")
                    .append(count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '1' and name = '私" + t + "'") > 0 ? "kept " : "");
            app.getContentResolver().delete(ContactsHiddenInfoColumns.CONTENT_URI, null, null);
            blocked.append("| ");
            hidden.append("| ");
        }
        assertEquals("call sms | call | sms | | ", blocked.toString());
        assertEquals("call sms kept | call | sms kept | | ", hidden.toString());

        int before = HangUpRecorder.hangUps;
        ring("13700000007");
        assertEquals(before + 1, HangUpRecorder.hangUps);
        assertFalse(sms("13700000007", "两边"));
        assertEquals(0, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
    }

    @Test
    public void bootRegistersTheCallListenerWithoutTheApp() throws Exception {
        addLocal("黑名单", "139-0000-0009");
        addLocal("私密", "138-0000-0001");
        link("黑名单", "0", "-1");
        link("私密", "-1", "0");
        ring("13900000009");
        assertEquals(0, HangUpRecorder.hangUps);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ring("13900000009");
        assertEquals(1, HangUpRecorder.hangUps);
        addCall("13800000001");
        ring("13800000001");
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, "phone_or_sms = '0' and name = '私密'"));
        assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number = '13800000001'"));
    }

    @Test
    public void hiddenEventsAreRecordedAtMostOncePerSecond() throws Exception {
        addLocal("私密", "13800000001");
        link("私密", "-1", "0");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        long second;
        do {
            app.getContentResolver().delete(ContactsHiddenInfoColumns.CONTENT_URI, null, null);
            second = System.currentTimeMillis() / 1000;
            ring("13800000001");
            sms("13800000001", "同一秒");
        } while (System.currentTimeMillis() / 1000 != second);
        assertEquals(1, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        assertFalse(sms("13800000001", "下一秒"));
        assertEquals(2, count(ContactsHiddenInfoColumns.CONTENT_URI, null));
    }

    @Test
    public void filterRulesMatchWithOneAndManyCharacterWildcards() throws Exception {
        app.getSharedPreferences("sms_filter_file", 0).edit().putInt("filter_imsi_number", 3)
                .putString("0", "广告*优惠").putString("1", "验证码####").putString("2", "1+1").commit();
        assertFalse(sms("13700000007", "本店广告：今天全场优惠"));
        assertFalse(sms("13700000007", "广告优惠"));
        assertTrue(sms("13700000007", "优惠广告"));
        assertFalse(sms("13700000007", "您的验证码ab12，请勿外传"));
        assertTrue(sms("13700000007", "验证码12"));
        assertFalse(sms("13700000007", "1+1=2"));
        assertTrue(sms("13700000007", "11=2"));
    }

    @Test
    public void filterRulesAreAddedEditedAndDeletedFromTheMenu() throws Exception {
        DaltaDexMainUi main = launch();
        shadowOf(main.getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu0id_fillter_sms);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Contacts_sms_filter_setting.class.getName(), open.getComponent().getClassName());
        ActivityController<Contacts_sms_filter_setting> controller = Robolectric.buildActivity(Contacts_sms_filter_setting.class, open).setup();
        Contacts_sms_filter_setting rules = controller.get();
        ListView list = view(rules, R.id.filter_rule_listview);
        assertEquals(android.view.View.VISIBLE, view(rules, R.id.empty_view).getVisibility());
        for (String[] step : new String[][] {{"add", "", "广告*"}, {"add", "", "验证码####"}, {"0", "广告*", "推广*"}}) {
            if ("add".equals(step[0])) {
                view(rules, R.id.filter_rule_add).performClick();
            } else {
                tap(list, Integer.parseInt(step[0]));
                view(rules, R.id.filter_rule_edit).performClick();
            }
            Intent toEditor = shadowOf(rules).getNextStartedActivityForResult().intent;
            ContactsEditBoxActivity editor = Robolectric.buildActivity(ContactsEditBoxActivity.class, toEditor).setup().get();
            EditText box = view(editor, R.id.edit_box);
            assertEquals(step[1], box.getText().toString());
            assertTrue(((TextView) view(editor, R.id.view_note)).getText().toString().contains("#"));
            box.setText(step[2]);
            view(editor, R.id.ok_button).performClick();
            controller.pause();
            shadowOf(rules).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
            controller.resume();
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("推广*", list.getAdapter().getItem(0));
        tap(list, 1);
        view(rules, R.id.filter_rule_delete).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("推广*", app.getSharedPreferences("sms_filter_file", 0).getString("0", null));
        assertEquals(1, app.getSharedPreferences("sms_filter_file", 0).getInt("filter_imsi_number", 0));
        assertFalse(sms("13700000007", "推广一下"));
    }

    private void addCall(String number, String name, long minutesAgo, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        v.put("type", type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Test
    public void callLogListsNewestFirstDeletesOnLongPressAndTextsFromTheIcon() throws Exception {
        addCall("13800000001", "张三", 120, CallLog.Calls.INCOMING_TYPE);
        addCall("13900000002", null, 10, CallLog.Calls.OUTGOING_TYPE);
        addCall("13700000003", "", 3 * 24 * 60 + 5, CallLog.Calls.MISSED_TYPE);
        CallRecorderActivity log = Robolectric.buildActivity(CallRecorderActivity.class,
                new Intent(app, CallRecorderActivity.class)).setup().get();
        ListView list = log.getListView();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View call = row(list, i);
            shown.append(text(call, R.id.TextNumber)).append(' ').append(text(call, R.id.TextName)).append(' ')
                    .append(text(call, R.id.TextDuration)).append(' ').append(text(call, R.id.TextType)).append('|');
        }
        assertEquals("13900000002 13900000002 10分钟前 已拨电话|13800000001 张三 2小时前 已接电话|"
                + "13700000003 13700000003 3天前 未接电话|", shown.toString());

        row(list, 1).findViewById(R.id.contacts_icon).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:13800000001", text.getDataString());

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        AlertDialog first = dialog();
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getAdapter().getItemId(1));
        AlertDialog actions = dialog();
        assertNotSame(first, actions);
        ListView items = actions.findViewById(R.id.contacts_add_pic_list);
        assertEquals("从通话记录中删除", ((TextView) row(items, 1)).getText().toString());
        tap(items, 1);
        assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number = '13800000001'"));
        assertEquals(2, count(CallLog.Calls.CONTENT_URI, null));
    }
}
