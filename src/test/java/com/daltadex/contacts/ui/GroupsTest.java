/*
 * Drives the groups features through real screens under Robolectric: the groups tab inside the
 * main screen, a group's member list, the add/edit screen, the contact picker, bulk delete, group
 * SMS with its report notice, and group email. start seeds phone contacts and launches the app so
 * it imports them. group and link write group and link rows straight through the provider and then
 * reload GroupInfo's list. The remaining helpers idle the main looper before reading list rows,
 * dialogs or the next started activity. Tests check both what the screens show and the "flag"
 * values left in the provider.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/**
 * app, launch, one, addPhoneContact and waitFor come from AppTest.
 */
public class GroupsTest extends AppTest {

    private static final Uri GROUPS = ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI;
    private static final Uri LINKS = ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI;

    /**
     * These are ids from the app's own contacts table, as strings, filled by start(). Every test
     * calls start() first.
     */
    private String zhang, li, wang;

    /** The phone holds 张三 (mobile, work email), 李四 (work number) and 王五 (no number); the app starts and imports them. */
    private void start() throws Exception {
        // 张三 also gets a work email as a separate Data row on the same raw contact. It is the only
        // contact with an address, which the email test relies on.
        long raw = addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001");
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.TYPE, Email.TYPE_WORK);
        values.put(Email.DATA, "zhang@example.com");
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        addPhoneContact("李四", Phone.TYPE_WORK, "021-55550000");
        addPhoneContact("王五");
        // The app launches only after the phone rows exist, so the import sees all three. The ids
        // are then looked up by name in the app's table.
        launch();
        zhang = one(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id", "name = ?", "张三");
        li = one(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id", "name = ?", "李四");
        wang = one(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id", "name = ?", "王五");
    }

    /** A group row and its links as the app writes them, then the app's group list read again. */
    private String group(String name, String... members) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("flag", "1");
        // The last segment of the returned item URI is the new group's id.
        String id = app.getContentResolver().insert(GROUPS, values).getLastPathSegment();
        link(id, members);
        return id;
    }

    private void link(String groupId, String... members) {
        for (String m : members) {
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("contact_id", m);
            // Links written here use flag "1". The tests later expect "2" for a removed link and
            // "3" for a link kept through an edit.
            values.put("flag", "1");
            app.getContentResolver().insert(LINKS, values);
        }
        // Rereads the groups from the provider after the direct inserts, before any groups screen
        // is built.
        GroupInfo.getGroupDisplayListFromDb(app);
    }

    private String linkFlag(String groupId, String contactId) {
        return one(LINKS, "flag", "group_id = ? and contact_id = ?", groupId, contactId);
    }

    /** The groups tab of a main screen opened on it. */
    private ContactsGroupListActivity tab(Intent intent) {
        // setup() runs create, start and resume. The groups tab is the child activity the main
        // screen's LocalActivityManager shows for the "activitySel" extra.
        DaltaDexMainUi main = Robolectric.buildActivity(DaltaDexMainUi.class, intent).setup().get();
        return (ContactsGroupListActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    private ContactsGroupListActivity tab() {
        return tab(new Intent(app, DaltaDexMainUi.class).putExtra("activitySel", "contacts_group_list"));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent the app started targets the expected class. The screen is then
        // built from that same intent so its data and extras arrive.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent next() {
        // Idling first lets posted clicks and starts run. getNextStartedActivity removes the
        // intent it returns and gives null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row. For example, position 5 with first visible
        // 2 is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position (null convertView) reads every adapter item, including
            // rows off screen, without touching the list's own children.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void click(ListView list, int id, String text) {
        // The text must be present; otherwise indexOf gives -1 and no real row is clicked.
        int p = texts(list, id).indexOf(text);
        list.performItemClick(row(list, p), p, p);
    }

    private ListView groupList(Activity a) {
        return a.findViewById(R.id.contacts_group_list);
    }

    /** Long-presses a group row and picks an item of the menu that opens. */
    private void longPress(ContactsGroupListActivity tab, String name, int item) {
        ListView list = groupList(tab);
        int p = texts(list, R.id.contacts_group_list_item_name).indexOf(name);
        // Calls the long-click listener directly, which must report the press as consumed. It then
        // picks the menu entry by index from the dialog that opened.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, p), p, p));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private void confirm(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check makes sure the right dialog is answered. Idling afterwards lets the work
        // posted by the positive button finish.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(Activity screen, int button) {
        screen.findViewById(button).performClick();
    }

    @Test
    public void groupsTabShowsIconsAndCountsAndFollowsUpdates() throws Exception {
        // The tab lists the user's group first, then four built-in groups. The last count is all
        // three imported contacts. The first row's icon is icon_addgroup.
        start();
        group("同事", zhang);
        ListView list = groupList(tab());
        assertEquals(List.of("同事", "VIP", "好友", "常用联系人", "所有联系人"), texts(list, R.id.contacts_group_list_item_name));
        assertEquals(List.of("( 1 )", "( 0 )", "( 0 )", "( 0 )", "( 3 )"), texts(list, R.id.contacts_group_list_item_num));
        int[] icons = {R.drawable.icon_addgroup, R.drawable.icon_vip, R.drawable.icon_colleagues,
                R.drawable.icon_common_contacts, R.drawable.icon_contacts};
        for (int i = 0; i < icons.length; i++) {
            View img = row(list, i).findViewById(R.id.contacts_group_list_item_img);
            assertEquals(icons[i], shadowOf(img.getBackground()).getCreatedFromResId());
        }

        ContentValues values = new ContentValues();
        values.put("name", "同学");
        values.put("flag", "1");
        app.getContentResolver().insert(GROUPS, values);
        // A group added behind the screen's back appears after the list is reread and its status
        // refreshed. It goes on top, giving 6 rows.
        GroupInfo.getGroupDisplayListFromDb(app);
        GroupInfo.updateGroupListStatus(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getCount());
        assertEquals("同学", texts(list, R.id.contacts_group_list_item_name).get(0));
    }

    @Test
    public void releasingALongPressLeavesTheMenuWithoutOpeningTheGroup() throws Exception {
        start();
        ListView list = groupList(tab());
        View first = row(list, 0);
        long t = SystemClock.uptimeMillis();
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // A real touch is held past the long-press timeout so the menu dialog opens. The later
        // ACTION_UP must not also count as a tap, so no screen starts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertNull(next());
    }

    @Test
    public void tappingAGroupListsItsMembersAndOpensTheirScreens() throws Exception {
        start();
        String colleagues = group("同事", zhang, li);
        ContactsGroupListActivity tab = tab();
        click(groupList(tab), R.id.contacts_group_list_item_name, "同事");
        ContactsGroupDetailListActivity detail = open(ContactsGroupDetailListActivity.class, next());
        assertEquals("同事", ((TextView) detail.findViewById(R.id.contacts_group_title_text)).getText().toString());
        ListView members = groupList(detail);
        assertEquals(Set.of("张三", "李四"), new HashSet<>(texts(members, R.id.contact_name)));

        click(members, R.id.contact_name, "张三");
        Intent details = next();
        assertEquals(ContactDetails.class.getName(), details.getComponent().getClassName());
        // The contact id travels as an int extra, parsed from the string id.
        assertEquals(Integer.parseInt(zhang), details.getIntExtra("contactId", 0));
        row(members, texts(members, R.id.contact_name).indexOf("张三")).findViewById(R.id.img).performClick();
        Intent menu = next();
        assertEquals(ContactsIconMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("13800000001", menu.getStringExtra("main_number"));
        assertEquals(zhang, menu.getStringExtra("contact_id"));

        // The edit button passes the group's item URI and the current member ids as "checkedSet".
        detail.findViewById(R.id.group_edit_button).performClick();
        Intent edit = next();
        assertEquals(Uri.withAppendedPath(GROUPS, colleagues), edit.getData());
        assertEquals(Set.of(zhang, li), edit.getSerializableExtra("checkedSet"));
        open(ContactsGroupAddActivity.class, edit);

        // Group id 4 (好友) has no members. Opening its member list starts the add screen for that
        // group right away, so a second started intent follows the detail screen.
        click(groupList(tab), R.id.contacts_group_list_item_name, "好友");
        open(ContactsGroupDetailListActivity.class, next());
        Intent empty = next();
        assertEquals(ContactsGroupAddActivity.class.getName(), empty.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(GROUPS, "4"), empty.getData());
    }

    @Test
    public void newGroupTakesANameAndPickedMembers() throws Exception {
        start();
        ContactsGroupListActivity tab = tab();
        shadowOf(tab).clickMenuItem(R.id.menu_contacts_group_add);
        ContactsGroupAddActivity add = open(ContactsGroupAddActivity.class, next());
        assertEquals("新建分组", ((TextView) add.findViewById(R.id.contacts_group_add_title_text)).getText().toString());
        // An empty name and then the name of an existing group ("VIP") each raise a toast and keep
        // the screen open.
        save(add, R.id.batch_save_button);
        assertEquals("请输入组名!", ShadowToast.getTextOfLatestToast());
        EditText name = add.findViewById(R.id.contacts_group_add_name);
        name.setText("VIP");
        save(add, R.id.batch_save_button);
        assertEquals("分组名称不能重复！", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        add.findViewById(R.id.contacts_group_add_text).performClick();
        Intent pick = next();
        ContactsGroupLinkmanActivity picker = open(ContactsGroupLinkmanActivity.class, pick);
        click(picker.findViewById(R.id.contacts_group_linkman_list), R.id.contacts_group_linkman_name, "张三");
        save(picker, R.id.batch_ok_button);
        // Robolectric does not return the picker's result by itself, so it is fed to the add
        // screen by hand.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(List.of("张三"), texts(add.findViewById(R.id.contacts_group_add_list), R.id.contacts_group_linkman_name));

        name.setText("同学");
        save(add, R.id.batch_save_button);
        assertTrue(add.isFinishing());
        assertEquals("添加分组成功！", ShadowToast.getTextOfLatestToast());
        // The new group row has flag '1', and its link to 张三 is also written with flag "1".
        String id = one(GROUPS, "id", "name = ? and flag = '1'", "同学");
        assertEquals("1", linkFlag(id, zhang));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = groupList(tab);
        assertEquals("同学", texts(list, R.id.contacts_group_list_item_name).get(0));
        assertEquals("( 1 )", texts(list, R.id.contacts_group_list_item_num).get(0));
    }

    @Test
    public void pickerAddsTickedIdsToTheGivenOnesAndSelectAllFollowsTheSearch() throws Exception {
        start();
        // The picker starts with the ids it is given, one of them (99) matching no contact. It
        // also gets a "deletedSet" that it must hand back unchanged.
        Intent pick = new Intent(app, ContactsGroupLinkmanActivity.class)
                .putExtra("checkedSet", new HashSet<>(Set.of("99", li))).putExtra("deletedSet", new HashSet<>(Set.of("98")));
        ContactsGroupLinkmanActivity picker = open(ContactsGroupLinkmanActivity.class, pick);
        ListView list = picker.findViewById(R.id.contacts_group_linkman_list);
        CheckBox all = picker.findViewById(R.id.contacts_group_linkman_all_select);
        EditText search = picker.findViewById(R.id.contacts_group_linkman_search);
        click(list, R.id.contacts_group_linkman_name, "李四");
        // Two taps on the pre-ticked 李四 untick and then retick it.
        click(list, R.id.contacts_group_linkman_name, "李四");

        // Searching "zhang" leaves only 张三. Select-all then ticks only that shown row.
        search.setText("zhang");
        assertEquals(List.of("张三"), texts(list, R.id.contacts_group_linkman_name));
        all.performClick();
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.contacts_group_linkman_item_select)).isChecked());
        // Clearing the search shows unticked rows again, so the select-all box drops back to
        // unchecked.
        search.setText("");
        assertFalse(all.isChecked());
        all.performClick();
        assertTrue(all.isChecked());
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) row(list, i).findViewById(R.id.contacts_group_linkman_item_select)).isChecked());
        }
        // A third tap on select-all unticks every row, 张三 included. Then only 王五 is ticked by
        // hand.
        all.performClick();
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.contacts_group_linkman_item_select)).isChecked());
        click(list, R.id.contacts_group_linkman_name, "王五");

        save(picker, R.id.batch_ok_button);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is the given ids plus the ticked ones: 99 and 李四 kept, 王五 added, 张三 absent
        // after the last select-all cleared it.
        assertEquals(Set.of("99", li, wang), result.getSerializableExtra("checkedSet"));
        assertEquals(Set.of("98"), result.getSerializableExtra("deletedSet"));
    }

    @Test
    public void editingAGroupRenamesItAndAddsAndRemovesMembers() throws Exception {
        start();
        String id = group("同事", zhang, li);
        ContactsGroupListActivity tab = tab();
        longPress(tab, "同事", 0);
        ContactsGroupAddActivity add = open(ContactsGroupAddActivity.class, next());
        assertEquals("编辑分组", ((TextView) add.findViewById(R.id.contacts_group_add_title_text)).getText().toString());
        EditText name = add.findViewById(R.id.contacts_group_add_name);
        assertEquals("同事", name.getText().toString());
        assertTrue(name.isFocusable());
        ListView members = add.findViewById(R.id.contacts_group_add_list);
        int p = texts(members, R.id.contacts_group_linkman_name).indexOf("李四");
        // Unticking a member on the edit screen removes that row from the member list at once.
        row(members, p).findViewById(R.id.contacts_group_linkman_item_select).performClick();
        assertEquals(List.of("张三"), texts(members, R.id.contacts_group_linkman_name));

        add.findViewById(R.id.contacts_group_add_text).performClick();
        Intent pick = next();
        ContactsGroupLinkmanActivity picker = open(ContactsGroupLinkmanActivity.class, pick);
        click(picker.findViewById(R.id.contacts_group_linkman_list), R.id.contacts_group_linkman_name, "王五");
        save(picker, R.id.batch_ok_button);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(Set.of("张三", "王五"), new HashSet<>(texts(members, R.id.contacts_group_linkman_name)));

        name.setText("同事们");
        save(add, R.id.batch_save_button);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // After an edit, the group row and each link carry a flag: "3" for the renamed group and
        // the kept member, "2" for the removed member, "1" for the newly added member.
        assertEquals("3", one(GROUPS, "flag", "id = ? and name = '同事们'", id));
        assertEquals("3", linkFlag(id, zhang));
        assertEquals("2", linkFlag(id, li));
        assertEquals("1", linkFlag(id, wang));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("同事们", texts(groupList(tab), R.id.contacts_group_list_item_name).get(0));
        // The renamed group stays on top, and its count reflects the two current members.
        assertEquals("( 2 )", texts(groupList(tab), R.id.contacts_group_list_item_num).get(0));

        longPress(tab, "好友", 0);
        add = open(ContactsGroupAddActivity.class, next());
        // The name field of a built-in group like 好友 is not focusable, while a user group's is.
        assertFalse(((EditText) add.findViewById(R.id.contacts_group_add_name)).isFocusable());
    }

    @Test
    public void clearKeepsGroupsTwoToSixAndDeleteRemovesTheOthers() throws Exception {
        start();
        // The built-in 好友 group (id 4) gets a member directly, so there is something to clear.
        link("4", zhang);
        String id = group("同事", zhang);
        ContactsGroupListActivity tab = tab();
        // On 好友 the second menu entry clears the group. Its link goes to flag "2", but the group
        // row itself keeps a flag other than "2".
        longPress(tab, "好友", 1);
        confirm("清空分组");
        assertEquals("2", linkFlag("4", zhang));
        assertEquals("好友", one(GROUPS, "name", "id = 4 and flag <> '2'"));
        // On a user group the same entry deletes the group. Both the link and the group row go to
        // flag "2", and the group leaves the tab.
        longPress(tab, "同事", 1);
        confirm("删除分组");
        assertEquals("2", linkFlag(id, zhang));
        assertEquals("2", one(GROUPS, "flag", "id = ?", id));
        ListView list = groupList(tab);
        assertEquals(List.of("VIP", "好友", "常用联系人", "所有联系人"), texts(list, R.id.contacts_group_list_item_name));
        assertEquals("( 0 )", texts(list, R.id.contacts_group_list_item_num).get(1));
    }

    @Test
    public void bulkDeleteRemovesTickedGroupsAndReturnsToTheGroupsTab() throws Exception {
        start();
        String colleagues = group("同事", zhang);
        String classmates = group("同学");
        shadowOf(tab()).clickMenuItem(R.id.menu_contacts_group_delete);
        ContactsGroupDeleteActivity delete = open(ContactsGroupDeleteActivity.class, next());
        ListView list = delete.findViewById(R.id.contacts_group_delete_list);
        // The delete screen also lists 亲戚 and 私密组, which the groups tab does not show. Only the
        // two user groups, listed first, have a visible check box.
        assertEquals(List.of("同学", "同事", "VIP", "亲戚", "好友", "私密组", "常用联系人", "所有联系人"),
                texts(list, R.id.contacts_group_list_item_name));
        for (int i = 0; i < 8; i++) {
            View box = list.getAdapter().getView(i, null, list).findViewById(R.id.contacts_group_list_item_select);
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, box.getVisibility());
        }
        // Confirming with nothing ticked shows a toast and starts no screen.
        save(delete, R.id.batch_ok_button);
        confirm("删除分组");
        assertEquals("请选择需要删除的联系人！", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        row(list, 0).findViewById(R.id.contacts_group_list_item_select).performClick();
        row(list, 1).findViewById(R.id.contacts_group_list_item_select).performClick();
        save(delete, R.id.batch_ok_button);
        confirm("删除分组");
        assertEquals("2", one(GROUPS, "flag", "id = ?", colleagues));
        assertEquals("2", linkFlag(colleagues, zhang));
        assertEquals("2", one(GROUPS, "flag", "id = ?", classmates));
        Intent back = next();
        // After a delete the app starts the main screen again with the groups tab selected.
        // Building a tab from that intent shows only the four built-in groups.
        assertEquals("contacts_group_list", back.getStringExtra("activitySel"));
        assertEquals(List.of("VIP", "好友", "常用联系人", "所有联系人"),
                texts(groupList(tab(back)), R.id.contacts_group_list_item_name));
    }

    private Intent smsScreen(long groupId) {
        Intent intent = next();
        assertEquals(MessageGroupSendActivity.class.getName(), intent.getComponent().getClassName());
        // The group id travels as a long extra. All contacts uses id 1.
        assertEquals(groupId, intent.getLongExtra("groupId", 0));
        return intent;
    }

    @Test
    public void groupSmsGoesOutOneByOneAndItsNoticeOpensTheReport() throws Exception {
        start();
        String id = group("同事", zhang, li, wang);
        // The phone-state permission and a subscriber id are in place before any send screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        ContactsGroupListActivity tab = tab();
        longPress(tab, "所有联系人", 0);
        smsScreen(1);
        click(groupList(tab), R.id.contacts_group_list_item_name, "所有联系人");
        open(ContactsGroupDetailListActivity.class, next()).findViewById(R.id.group_sms_button2).performClick();
        // The all-contacts send list holds only 李四 and 张三, in that order. 王五 has no number and is
        // left out.
        assertEquals(List.of("李四", "张三"), texts(open(MessageGroupSendActivity.class, smsScreen(1))
                .findViewById(R.id.message_group_send_list), R.id.message_group_linkman_name));
        click(groupList(tab), R.id.contacts_group_list_item_name, "同事");
        open(ContactsGroupDetailListActivity.class, next()).findViewById(R.id.group_sms_button).performClick();
        smsScreen(Long.parseLong(id));
        longPress(tab, "同事", 2);
        Intent screen = smsScreen(Long.parseLong(id));
        assertEquals("同事", screen.getStringExtra("GroupName"));

        MessageGroupSendActivity send = open(MessageGroupSendActivity.class, screen);
        ListView list = send.findViewById(R.id.message_group_send_list);
        // For the group, only the two members with numbers are listed, 王五 again left out.
        assertEquals(List.of("张三", "李四"), texts(list, R.id.message_group_linkman_name));
        assertEquals(List.of("13800000001", "021-55550000"), texts(list, R.id.message_group_linkman_mobile));
        save(send, R.id.message_group_send_btn);
        assertEquals("请填写短信内容！", ShadowToast.getTextOfLatestToast());
        send.findViewById(R.id.message_group_select_area).performClick();
        Intent pick = next();
        SelectMessageActivity select = open(SelectMessageActivity.class, pick);
        select.findViewById(R.id.festivalBtn).performClick();
        ListView texts = select.findViewById(R.id.list);
        // Item 6 of the festival texts is long enough that SmsManager splits it into two parts,
        // which the multipart checks below depend on.
        String text = (String) texts.getAdapter().getItem(6);
        assertEquals(2, SmsManager.getDefault().divideMessage(text).size());
        ((ViewGroup) row(texts, 6)).getChildAt(0).performClick();
        shadowOf(send).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(text, ((EditText) send.findViewById(R.id.message_group_set_content_text)).getText().toString());
        // Rows start ticked. Unticking both and sending gives the "pick contacts" toast. Ticking
        // them again lets the send go out, and the screen finishes.
        for (int i = 0; i < 2; i++) {
            row(list, i).findViewById(R.id.message_group_linkman_item_select).performClick();
        }
        save(send, R.id.message_group_send_btn);
        assertEquals("请选择联系人！", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) {
            row(list, i).findViewById(R.id.message_group_linkman_item_select).performClick();
        }
        save(send, R.id.message_group_send_btn);
        assertTrue(send.isFinishing());

        // Each member's two parts go out as one multipart message: the first member's report waits
        // for its second part, the second member's first failure is its result.
        TextMultipartParams first = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals("13800000001", first.getDestinationAddress());
        assertEquals(text, String.join("", first.getParts()));
        assertEquals(2, first.getSentIntents().size());
        first.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One part's success alone does not move on to the next member; the last multipart message
        // is still the first one.
        assertEquals(first, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        first.getSentIntents().get(1).send(app, Activity.RESULT_OK, null);
        // The next send is recognised as a different params object from the first.
        TextMultipartParams second = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != first
                ? shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() : null);
        assertEquals("021-55550000", second.getDestinationAddress());
        second.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The second part's success comes after the first part's failure, and the report still
        // shows failure.
        second.getSentIntents().get(1).send(app, Activity.RESULT_OK, null);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = waitFor(() -> shadowOf(notices).getNotification(0));
        // The report is opened from the intent saved in the notice's contentIntent.
        MessageGroupSendReportActivity report = open(MessageGroupSendReportActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("组名：同事", ((TextView) report.findViewById(R.id.message_group_report_title)).getText().toString());
        ListView results = report.findViewById(R.id.message_group_report_result_list);
        assertEquals(List.of("张三", "李四"), texts(results, R.id.message_group_report_item_name));
        assertEquals(List.of("13800000001", "021-55550000"), texts(results, R.id.message_group_report_item_mobile));
        assertEquals(List.of("发送成功", "发送失败"), texts(results, R.id.message_group_report_item_result));
        // The report read, its notice is cleared rather than replaced by a blank one
        assertNull(shadowOf(notices).getNotification(0));
    }

    @Test
    public void aRecycledSmsRowShowsItsOwnSelectionAndARefusedSmsIsReportedFailed() throws Exception {
        start();
        String id = group("同事", zhang, li);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        // The send screen is opened directly on the group's item URI with the group name.
        MessageGroupSendActivity send = open(MessageGroupSendActivity.class, new Intent(app, MessageGroupSendActivity.class)
                .setData(Uri.withAppendedPath(GROUPS, id)).putExtra("gourpId", Long.parseLong(id)).putExtra("GroupName", "同事"));
        ListView list = send.findViewById(R.id.message_group_send_list);
        View zhangRow = row(list, 0);
        zhangRow.findViewById(R.id.message_group_linkman_item_select).performClick();
        // Rebinding 张三's row view for position 1 must show 李四's own ticked state. Rebinding it
        // back to position 0 must show 张三 unticked.
        View liRow = list.getAdapter().getView(1, zhangRow, list);
        assertEquals("李四", ((TextView) liRow.findViewById(R.id.message_group_linkman_name)).getText().toString());
        assertTrue(((CheckBox) liRow.findViewById(R.id.message_group_linkman_item_select)).isChecked());
        View zhangAgain = list.getAdapter().getView(0, liRow, list);
        assertFalse(((CheckBox) zhangAgain.findViewById(R.id.message_group_linkman_item_select)).isChecked());

        // The phone refuses the one SMS (too many sent): the report says so
        ((EditText) send.findViewById(R.id.message_group_set_content_text)).setText("开会");
        // With 张三 unticked, the one-part text goes only to 李四 as a single SMS rather than a
        // multipart one.
        save(send, R.id.message_group_send_btn);
        TextSmsParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
                && "开会".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText())
                ? shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() : null);
        assertEquals("021-55550000", sms.getDestinationAddress());
        sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, null);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = waitFor(() -> shadowOf(notices).getNotification(0));
        ListView results = open(MessageGroupSendReportActivity.class, shadowOf(notice.contentIntent).getSavedIntent())
                .findViewById(R.id.message_group_report_result_list);
        assertEquals(List.of("李四"), texts(results, R.id.message_group_report_item_name));
        assertEquals(List.of("发送失败"), texts(results, R.id.message_group_report_item_result));
    }

    private void chooserHolds(String... emails) {
        Intent chooser = next();
        // The next started intent must be a chooser wrapping ACTION_SEND. Its EXTRA_EMAIL array
        // must match exactly, in order.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(emails, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void groupEmailOpensTheChooserWithTheMembersAddresses() throws Exception {
        start();
        group("同事", zhang, li);
        ContactsGroupListActivity tab = tab();
        // Three routes are checked: the group menu's fourth entry, the all-contacts menu's second
        // entry, and the member list's email button. Each holds only 张三's address, since no other
        // member has one.
        longPress(tab, "同事", 3);
        chooserHolds("zhang@example.com");
        longPress(tab, "所有联系人", 1);
        chooserHolds("zhang@example.com");
        click(groupList(tab), R.id.contacts_group_list_item_name, "同事");
        open(ContactsGroupDetailListActivity.class, next()).findViewById(R.id.group_email_button).performClick();
        chooserHolds("zhang@example.com");
    }

    @Test
    public void uncheckingOneContactEndsSelectAllAndStaysUncheckedOnRebind() throws Exception {
        start();
        ContactsGroupLinkmanActivity picker = open(ContactsGroupLinkmanActivity.class,
                new Intent(app, ContactsGroupLinkmanActivity.class));
        ListView list = picker.findViewById(R.id.contacts_group_linkman_list);
        CheckBox all = picker.findViewById(R.id.contacts_group_linkman_all_select);
        // The picker is opened without extras, so select-all ticks all three contacts.
        all.performClick();
        int p = texts(list, R.id.contacts_group_linkman_name).indexOf("张三");
        View row = row(list, p);
        // Tapping 张三 unticks it and also clears the select-all box.
        list.performItemClick(row, p, p);
        assertFalse(all.isChecked());
        // Rebinding the same row view for that position keeps 张三 unticked, so the result holds
        // only 李四 and 王五.
        list.getAdapter().getView(p, row, list);
        assertFalse(((CheckBox) row.findViewById(R.id.contacts_group_linkman_item_select)).isChecked());
        save(picker, R.id.batch_ok_button);
        assertEquals(Set.of(li, wang), shadowOf(picker).getResultIntent().getSerializableExtra("checkedSet"));
    }

    @Test
    public void aMemberRowReusedForAContactWithoutPhotoShowsNoOldPhoto() throws Exception {
        start();
        group("同事", zhang, li);
        // 张三's in-memory entry gets a photo file URI before the member list is built. 李四 keeps
        // none.
        for (ContactInfo c : app.mContactList) {
            if ("张三".equals(c.contactName)) {
                c.photoId = Uri.fromFile(new File("src/main/res/drawable/icon_man.png")).toString();
            }
        }
        click(groupList(tab()), R.id.contacts_group_list_item_name, "同事");
        ListView members = groupList(open(ContactsGroupDetailListActivity.class, next()));
        List<String> names = texts(members, R.id.contact_name);
        View row = members.getAdapter().getView(names.indexOf("张三"), null, members);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap());
        // Reusing 张三's row for 李四 must leave a BitmapDrawable with no bitmap rather than 张三's
        // photo.
        members.getAdapter().getView(names.indexOf("李四"), row, members);
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap());
    }
}
