/*
 * Robolectric tests drive the contacts screens from start to finish. Each test seeds phone
 * contacts, runs the first-start import and opens the main screen. It then clicks, types and
 * touches the embedded contacts list and the screens it starts, and checks views, toasts, dialogs,
 * started intents and rows in the content providers. The helpers share one flow: open builds the
 * state; until and idle advance the main looper; row, details and longPress turn a shown name into
 * a view or a started screen; set writes stored columns directly so a later reload sees them.
 * Started intents are taken from the application shadow one at a time, so each check must read
 * them in the order the actions fired them.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * app, addPhoneContact, waitFor, one and names are used here without being declared, so they come
 * from AppTest or above. Every test starts from a fresh application, so contacts added in one test
 * never reach another.
 */
public class ContactsTest extends AppTest {

    /**
     * The app's own contacts table. The id, set and flag checks all look contacts up here by name
     * or _id.
     */
    private static final Uri CONTACTS = ContactsInfoHolder.ContactsColumns.CONTENT_URI;
    /**
     * Contact-to-group link rows keyed by contact_id and group_id. The delete tests check that
     * their flag and their presence follow the contact.
     */
    private static final Uri LINKS = ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI;

    /** Three phone contacts imported by the first start; the contacts tab as the main screen embeds it. */
    private SearchListActivity open() throws Exception {
        // Two Chinese names and one Latin name give the pinyin sort and search something to work
        // on. 张三 also gets a home number, which the details page lists after the mobile rows.
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001", Phone.TYPE_HOME, "010-88880000");
        addPhoneContact("Li Si", Phone.TYPE_MOBILE, "13900000002");
        addPhoneContact("王五", Phone.TYPE_MOBILE, "13700000003");
        // Setting up the import activity makes it start the main screen. waitFor keeps polling the
        // application shadow until that intent appears.
        Robolectric.buildActivity(initialLocalDbActivity.class).setup();
        Intent main = waitFor(() -> shadowOf(app).getNextStartedActivity());
        // visible() attaches the window, so list rows get laid out and getChildAt in row returns
        // real children.
        DaltaDexMainUi ui = Robolectric.buildActivity(DaltaDexMainUi.class, main).setup().visible().get();
        // The contacts list is not a standalone activity; it is a child held by the main screen's
        // LocalActivityManager under this id.
        return (SearchListActivity) ui.getLocalActivityManager().getActivity("SearchListActivity");
    }

    /** Idles the main looper until the value is there, without running the started services. */
    private <T> T until(Supplier<T> value) throws Exception {
        // At most 400 rounds, each idling 50 ms of looper time and then sleeping 50 ms of real
        // time. The real sleep gives background threads time to finish, and the loop ends after
        // about 20 seconds of sleeping.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            // Both null and Boolean.FALSE count as not ready. One helper can therefore wait for a
            // lookup result or for a condition such as isFinishing, and it returns whatever first
            // comes back non-null and not false.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs only the main-looper tasks due within the next 100 ms of simulated time. Posted UI
     * updates and dialog callbacks run, but work on other threads is never waited for.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the _id of the contact whose name matches exactly. The bulk delete test expects null
     * here once the row is gone.
     */
    private String id(String name) {
        return one(CONTACTS, "_id", "name = '" + name + "'");
    }

    /**
     * Arguments alternate column, value, column, value; an odd count throws on the missing last
     * value. All values are stored as strings.
     */
    private void set(String name, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // Updates every stored row with that name through the provider, not through any screen.
        // Tests then reopen, resume or reload a screen to see the change.
        app.getContentResolver().update(CONTACTS, values, "name = '" + name + "'", null);
    }

    /**
     * Builds every row from the adapter with no convert view instead of reading attached children.
     * Rows scrolled out of sight are included, and each returned text is the adapter's output for
     * that position.
     */
    private List<String> texts(AbsListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private ListView listView(Activity a) {
        return a.findViewById(R.id.contactslistview);
    }


    /**
     * Turns the adapter position into a child index by subtracting the first visible position. If
     * the name is missing or its row is scrolled off, getChildAt is out of range and returns null.
     */
    private View row(SearchListActivity list, String name) {
        ListView lv = listView(list);
        int pos = names(list).indexOf(name);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /**
     * Each call removes the oldest intent not yet read, so a test must consume intents in the
     * order they were started. Returns null when none is waiting.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Setting the text alone refilters the list. The tests read names right after this without
     * idling.
     */
    private void type(SearchListActivity list, String text) {
        ((EditText) list.findViewById(R.id.searedit)).setText(text);
    }

    /** Long-presses the contact's row and taps the given row of the menu that opens. */
    private void longPress(SearchListActivity list, String name, int item) {
        // The long click must be handled, or the assertion fails before any menu is read. In the
        // menu list, 0 edits, 1 deletes, 2 sends the card and 4 assigns a group, as the tests
        // below use them.
        assertTrue(row(list, name).performLongClick());
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.contacts_add_pic_list);
        // performItemClick needs a view, so a freshly built row for that position is passed. The
        // position also serves as the id.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        // Lets the work posted by the menu click run, such as showing the confirm dialog.
        idle();
    }

    /**
     * Assumes the latest dialog is an AlertDialog with a positive button, as the delete and
     * clear-history prompts are.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Robolectric does not launch started activities itself. The intent the row click fired is
     * checked for its target and then used to build ContactDetails for real.
     */
    private ContactDetails details(SearchListActivity list, String name) {
        ListView lv = listView(list);
        int pos = names(list).indexOf(name);
        lv.performItemClick(row(list, name), pos, pos);
        Intent intent = started();
        assertEquals(ContactDetails.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContactDetails.class, intent).setup().visible().get();
    }

    /**
     * The details tab is a child activity of ContactDetails, registered under this id.
     */
    private ContactDetailsDetails page(ContactDetails details) {
        return (ContactDetailsDetails) details.getLocalActivityManager().getActivity("contactdetailsdetails");
    }

    /**
     * Always a newly built view, not the attached child, so click handlers can be checked on any
     * position.
     */
    private View item(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private void click(ListView list, int pos) {
        list.performItemClick(item(list, pos), pos, pos);
    }

    /**
     * Joins action and data so one assertion checks both. Like started, it consumes the intent;
     * with none waiting it would throw on null.
     */
    private String startedUri() {
        Intent i = started();
        return i.getAction() + " " + i.getData();
    }

    @Test
    public void listShowsCardAndLettersAndSearchesByNumberPinyinOrName() throws Exception {
        // Zhao sorts right after 张三 under the same initial Z, so its letter header must stay
        // hidden.
        addPhoneContact("Zhao", Phone.TYPE_MOBILE, "13300000004");
        SearchListActivity list = open();
        // The card row is pinned first. The rest sort by pinyin initial: Li Si under L, 王五 under
        // W, 张三 under Z, then Zhao.
        assertEquals(List.of("我的名片", "Li Si", "王五", "张三", "Zhao"), names(list));
        ListView lv = listView(list);
        // The card row shows an empty number field.
        assertEquals("", ((TextView) lv.getChildAt(0).findViewById(R.id.contact_num)).getText().toString());
        for (int i = 0; i < 5; i++) {
            View letter = item(lv, i).findViewById(R.id.img_letter);
            // A letter header shows only where the initial changes. The card (position 0) and Zhao
            // (position 4, same Z as 张三) hide theirs.
            assertEquals(i == 0 || i == 4 ? View.GONE : View.VISIBLE, letter.getVisibility());
        }

        // Digits match phone numbers: only 13900000002 contains 139.
        type(list, "139");
        assertEquals(List.of("Li Si"), names(list));
        // Latin letters match pinyin initials in either case: zs finds 张三 and WW finds 王五. A
        // Chinese character matches the name itself.
        type(list, "zs");
        assertEquals(List.of("张三"), names(list));
        type(list, "WW");
        assertEquals(List.of("王五"), names(list));
        type(list, "张");
        assertEquals(List.of("张三"), names(list));
        // A character followed by a letter matches nothing. Clearing the text brings back all five
        // rows.
        type(list, "张a");
        assertEquals(List.of(), names(list));
        type(list, "");
        assertEquals(5, names(list).size());
    }

    @Test
    public void onlineTabSurnameGridAndRefreshOnStatusBroadcast() throws Exception {
        SearchListActivity list = open();
        // Status 11 and the per-contact status values are written straight into the cached list.
        // The online tab reads them from there, not from the database.
        app.mCurrentStatus = 11;
        for (ContactInfo c : app.mContactList) {
            c.status = "张三".equals(c.contactName) ? 1 : 0;
        }
        list.findViewById(R.id.topbtnfavorite).performClick();
        // The online contact (status 1) moves up right after the card. The others keep their list
        // order.
        assertEquals(List.of("我的名片", "张三", "Li Si", "王五"), names(list));
        for (ContactInfo c : app.mContactList) {
            c.status = "王五".equals(c.contactName) ? 1 : 0;
        }
        // The "update_online_status" broadcast makes the tab re-sort from the current statuses: 王五
        // moves up, and 张三 falls back behind Li Si.
        app.sendBroadcast(new Intent("update_online_status"));
        idle();
        assertEquals(List.of("我的名片", "王五", "Li Si", "张三"), names(list));

        list.findViewById(R.id.topbtnlastname).performClick();
        GridView grid = list.findViewById(R.id.lastnamegridview1);
        // The surname grid has 6 columns and 48 cells. Surnames present in the list fill the first
        // cells, and empty cells pad the rest.
        assertEquals(6, grid.getNumColumns());
        assertEquals(48, grid.getAdapter().getCount());
        List<String> cells = texts(grid, R.id.lastname_text).subList(0, 4);
        assertEquals(List.of("王", "张", "L", ""), cells);
        // Tapping a surname cell filters the list to that surname. The back key returns to the
        // grid instead of leaving, so a second cell can be picked.
        grid.performItemClick(null, 1, 1);
        assertEquals(List.of("张三"), names(list));
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, list.findViewById(R.id.lastnamegridview_layout).getVisibility());
        grid.performItemClick(null, 2, 2);
        assertEquals(List.of("Li Si"), names(list));
    }

    private void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, and metaState is 0. The x and y are in the list's
        // own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void letterBarJumpsToTheLetter() throws Exception {
        // Eight extra contacts make the list longer than the screen, so jumping to a letter
        // actually scrolls.
        for (int i = 0; i < 8; i++) {
            addPhoneContact("Xu" + i, Phone.TYPE_MOBILE, "1360000000" + i);
        }
        SearchListActivity list = open();
        ListView lv = listView(list);
        View bar = list.findViewById(R.id.seek_bar);
        // The letter bar sits on the right edge, so touches 5 pixels inside the screen width reach
        // it through the list's touch handling.
        float x = app.screenWidth - 5;
        touch(lv, MotionEvent.ACTION_DOWN, x, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle();
        // The bar is split into 26 equal letter slots. A height fraction of 22.5/26 is the middle
        // of slot 22, which is W counting A as 0, so 王五 should become the first visible row.
        touch(lv, MotionEvent.ACTION_MOVE, x, bar.getHeight() * 22.5f / 26);
        touch(lv, MotionEvent.ACTION_UP, x, bar.getHeight() * 22.5f / 26);
        // Lifting the finger hides the bar again. The scroll is checked after idling.
        assertEquals(View.GONE, bar.getVisibility());
        idle();
        assertEquals(names(list).indexOf("王五"), lv.getFirstVisiblePosition());
    }

    @Test
    public void releasingALongPressKeepsTheMenuAndOpensNothing() throws Exception {
        SearchListActivity list = open();
        View row = row(list, "Li Si");
        // Touches the middle of the Li Si row. x = 150 keeps the touch away from the letter bar on
        // the right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(listView(list), MotionEvent.ACTION_DOWN, 150, y);
        // Holding longer than the system long-press timeout lets the long click fire before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(listView(list), MotionEvent.ACTION_UP, 150, y);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The release after a long press must not count as a tap: the menu stays open and no
        // details screen starts.
        assertNull(started());
    }

    @Test
    public void detailsListAndActOnEachRowAndItsIcon() throws Exception {
        SearchListActivity list = open();
        set("张三", "email_work", "zhang@example.com", "im_qq", "10001", "birthday", "1990年5月6日",
                "company", "Acme", "title_work", "经理", "addr_home_province", "北京");
        // Li Si is tapped first and its details intent discarded, so one row has already been
        // highlighted before 张三 is tapped.
        View first = row(list, "Li Si");
        listView(list).performItemClick(first, 1, 1);
        started();
        View tapped = row(list, "张三");
        ContactDetails details = details(list, "张三");
        // Only the last tapped row shows white text. The earlier row goes back to the normal name
        // and number colours.
        assertEquals(Color.WHITE, ((TextView) tapped.findViewById(R.id.contact_name)).getCurrentTextColor());
        assertEquals(0xFF212121, ((TextView) first.findViewById(R.id.contact_name)).getCurrentTextColor());
        assertEquals(0xFF757575, ((TextView) first.findViewById(R.id.contact_num)).getCurrentTextColor());
        ContactDetailsDetails page = page(details);
        ListView ops = page.findViewById(R.id.contacts_details_details_operation_list);
        ListView info = page.findViewById(R.id.contacts_details_details_infomation_list);
        // The operation list shows the mobile number three times, once each for call, SMS and chat
        // (positions 0 to 2), then the home number and the email.
        assertEquals(List.of("13800000001", "13800000001", "13800000001", "010-88880000", "zhang@example.com"),
                texts(ops, R.id.num_info));
        assertEquals(List.of("QQ号码", "生日", "组织", "地址"), texts(info, R.id.num_title));
        // Company and title are joined with a space into one organisation row. Empty fields get no
        // row.
        assertEquals(List.of("10001", "1990年5月6日", "Acme 经理", "北京"), texts(info, R.id.num_info));

        click(ops, 0);
        assertEquals(Intent.ACTION_CALL + " tel:13800000001", startedUri());
        click(ops, 1);
        assertEquals(Intent.ACTION_SENDTO + " smsto:13800000001", startedUri());
        click(ops, 4);
        assertEquals(Intent.ACTION_SENDTO + " mailto:zhang@example.com", startedUri());
        // The chat row leads to the login screen unless mCurrentStatus is 11. With 11 it opens the
        // chat screen and passes the contact _id as "id".
        click(ops, 2);
        assertEquals(contactsLoginActivity.class.getName(), started().getComponent().getClassName());
        app.mCurrentStatus = 11;
        click(ops, 2);
        Intent chat = started();
        assertEquals(ContactsIMActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id("张三"), chat.getStringExtra("id"));

        // The icon on a row does something other than the row itself: on the SMS row it starts
        // ACTION_EDIT, on the email row ACTION_VIEW.
        item(ops, 1).findViewById(R.id.img_msg).performClick();
        assertEquals(Intent.ACTION_EDIT + " smsto:13800000001", startedUri());
        View recycled = item(ops, 1);
        // Rebuilding the email row inside the SMS row's view checks that the icon's handler is set
        // again for the new position, not kept from the view's first use.
        ops.getAdapter().getView(4, recycled, ops).findViewById(R.id.img_msg).performClick();
        assertEquals(Intent.ACTION_VIEW + " mailto:zhang@example.com", startedUri());
        // The icon on an information row starts nothing.
        item(info, 0).findViewById(R.id.img_msg).performClick();
        assertNull(started());
    }

    @Test
    public void emptyListsHideAndShowAgainAfterAnEdit() throws Exception {
        open();
        // Builds ContactDetails directly with the data URI and contactId extra that a row click
        // would supply.
        ActivityController<ContactDetails> controller = Robolectric.buildActivity(ContactDetails.class,
                new Intent(app, ContactDetails.class).setData(Uri.withAppendedPath(CONTACTS, id("王五")))
                        .putExtra("contactId", Integer.parseInt(id("王五"))));
        ContactDetailsDetails page = page(controller.setup().get());
        View info = page.findViewById(R.id.contacts_details_details_infomation_list);
        // 王五 has only a mobile number, so the information list has nothing and is hidden.
        assertEquals(View.GONE, info.getVisibility());
        set("王五", "im_qq", "20002");
        // pause then resume reloads the stored row, so changes made by set show up on the same
        // screen.
        controller.pause().resume();
        assertEquals(View.VISIBLE, info.getVisibility());
        set("王五", "mobileNumber", "", "im_qq", "");
        controller.pause().resume();
        View ops = page.findViewById(R.id.contacts_details_details_operation_list);
        assertEquals(View.GONE, ops.getVisibility());
        assertEquals(View.GONE, info.getVisibility());
        set("王五", "num_work", "010-66660000");
        controller.pause().resume();
        assertEquals(View.VISIBLE, ops.getVisibility());

        // An id with no stored contact still builds the page, with both lists hidden.
        page = page(Robolectric.buildActivity(ContactDetails.class, new Intent(app, ContactDetails.class)
                .setData(Uri.withAppendedPath(CONTACTS, "9999")).putExtra("contactId", 9999)).setup().get());
        assertEquals(View.GONE, page.findViewById(R.id.contacts_details_details_operation_list).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.contacts_details_details_infomation_list).getVisibility());
    }

    /**
     * Inserts one received message for the contact. The tests put the sender's phone number in the
     * name column.
     */
    private void message(String contactId, String name, String text, String time) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("name", name);
        v.put("message", text);
        v.put("time", time);
        v.put("message_type", "receive");
        app.getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, v);
    }

    @Test
    public void messagesPageListsClearsAndStartsAChat() throws Exception {
        SearchListActivity list = open();
        // The second message's sender equals mPhoneNumer, so the message page shows it as the
        // user's own.
        app.mPhoneNumer = "13912345678";
        String zhang = id("张三");
        message(zhang, "13800000001", "你好[face3]", "2024-01-01 10:00");
        message(zhang, "13912345678", "在", "2024-01-01 10:01");
        ContactDetails details = details(list, "张三");
        details.findViewById(R.id.detailsMsgsBtn).performClick();
        ContactDetailsMsg page = (ContactDetailsMsg) details.getLocalActivityManager().getActivity("contactdetailsmsg");
        ListView msgs = page.findViewById(R.id.contacts_msg_listview);
        // Row 0 is the newer own message: a white own bubble with the sender bubble hidden. Row 1
        // is the contact's message in black.
        assertEquals(2, msgs.getAdapter().getCount());
        View mine = msgs.getAdapter().getView(0, null, msgs);
        Button my = mine.findViewById(R.id.msg_info_my);
        assertEquals("在", my.getText().toString());
        assertEquals(Color.WHITE, my.getCurrentTextColor());
        assertEquals(View.GONE, mine.findViewById(R.id.msg_info_sender).getVisibility());
        Button theirs = msgs.getAdapter().getView(1, null, msgs).findViewById(R.id.msg_info_sender);
        assertEquals(Color.BLACK, theirs.getCurrentTextColor());
        // The "[face3]" tag in the first 8 characters is shown as one ImageSpan instead of text.
        assertEquals(1, ((Spanned) theirs.getText()).getSpans(0, 8, ImageSpan.class).length);

        page.findViewById(R.id.contact_clean_recorder).performClick();
        // Confirming the clear deletes every message row for this contact_id. Reopening the tab
        // then shows an empty list.
        confirm();
        assertNull(one(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, "_id", "contact_id = " + zhang));
        details.findViewById(R.id.detailsMsgsBtn).performClick();
        page = (ContactDetailsMsg) details.getLocalActivityManager().getActivity("contactdetailsmsg");
        assertEquals(0, ((ListView) page.findViewById(R.id.contacts_msg_listview)).getAdapter().getCount());
        // The start-chat button leads to the login screen while mCurrentStatus is not 11.
        page.findViewById(R.id.contact_start_msg).performClick();
        assertEquals(contactsLoginActivity.class.getName(), started().getComponent().getClassName());
    }

    private AddNewContactActivity form(Intent intent) {
        // Checks that the intent targets the add/edit form before building it with a laid-out
        // window.
        assertEquals(AddNewContactActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddNewContactActivity.class, intent).setup().visible().get();
    }

    private void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addFormOpensBeforeAnyGroupExists() {
        // Builds the form with no import and no groups set up. It must still open and show the
        // birthday placeholder.
        AddNewContactActivity add = Robolectric.buildActivity(AddNewContactActivity.class).setup().get();
        assertEquals("单击添加", ((Button) add.findViewById(R.id.contacts_add_birthday_btn)).getText().toString());
    }

    @Test
    public void addNeedsANameThenSavesMirrorsListsAndStartsTheBackup() throws Exception {
        SearchListActivity list = open();
        shadowOf(list).clickMenuItem(R.id.menu0id_add);
        AddNewContactActivity add = form(started());
        Button birthday = add.findViewById(R.id.contacts_add_birthday_btn);
        assertEquals("单击添加", birthday.getText().toString());
        // Saving without a name only shows a toast; the form stays open.
        add.findViewById(R.id.contacts_add_save_update).performClick();
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        fill(add, R.id.contacts_add_name, "赵六");
        fill(add, R.id.contacts_add_mobile_edit, "13600000006");
        fill(add, R.id.contacts_add_im_qq_edit, "60006");
        fill(add, R.id.contacts_add_home_address_edit, "上海");
        birthday.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May. The button then shows 1990年5月6日.
        picker.updateDate(1990, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1990年5月6日", birthday.getText().toString());
        add.findViewById(R.id.contacts_add_save_update).performClick();
        // The form does not finish at once after save, so until keeps polling with real sleeps
        // until it does.
        until(add::isFinishing);

        String where = "name = '赵六'";
        // A newly added row carries flag "1". An important day that was never set is stored as an
        // empty string.
        assertEquals("1", one(CONTACTS, "flag", where));
        assertEquals("13600000006", one(CONTACTS, "mobileNumber", where));
        assertEquals("1990年5月6日", one(CONTACTS, "birthday", where));
        assertEquals("", one(CONTACTS, "important_day", where));
        assertEquals("上海", one(CONTACTS, "addr_home_province", where));
        // The save also writes to the system contacts provider. Its raw contact is found through
        // the data row whose data1 is the name.
        String raw = one(ContactsContract.Data.CONTENT_URI, "raw_contact_id", "data1 = '赵六'");
        String qq = "raw_contact_id = " + raw + " and mimetype = '" + Im.CONTENT_ITEM_TYPE + "' and data1 = '60006'";
        // The QQ number is stored as an Im row with the QQ protocol and no type.
        assertEquals(String.valueOf(Im.PROTOCOL_QQ), one(ContactsContract.Data.CONTENT_URI, Im.PROTOCOL, qq));
        assertNull(one(ContactsContract.Data.CONTENT_URI, Im.TYPE, qq));
        // The list picks up the new contact only after a reload, so it is polled for.
        assertTrue(until(() -> names(list).contains("赵六")));

        Intent backup;
        // Other services may have started first. Intents are read until the
        // LoginRegistrationService one, which carries both backup flags.
        do {
            backup = shadowOf(app).getNextStartedService();
        } while (!LoginRegistrationService.class.getName().equals(backup.getComponent().getClassName()));
        assertTrue(backup.getBooleanExtra("isBackup", false));
        assertTrue(backup.getBooleanExtra("isAddBackup", false));
        assertTrue(app.isBackupOrResume);
    }

    @Test
    public void editFromLongPressOrDetailsMenuUpdatesTheRow() throws Exception {
        SearchListActivity list = open();
        set("张三", "addr_home_city", "朝阳", "addr_work_province", "天津", "addr_work_city", "和平");
        longPress(list, "张三", 0);
        Intent intent = started();
        // The edit intent carries the contact's URI in the app's table, and the form fills from
        // it, home number included.
        assertEquals(Uri.withAppendedPath(CONTACTS, id("张三")), intent.getData());
        AddNewContactActivity edit = form(intent);
        assertEquals("张三", ((EditText) edit.findViewById(R.id.contacts_add_name)).getText().toString());
        assertEquals("010-88880000", ((EditText) edit.findViewById(R.id.contacts_add_home_num_edit)).getText().toString());
        fill(edit, R.id.contacts_add_mobile_edit, "13800000009");
        edit.findViewById(R.id.contacts_add_save_update).performClick();
        until(edit::isFinishing);
        String where = "name = '张三'";
        // An edited row carries flag "3". The cached contact list gets the new mobile number as
        // well.
        assertEquals("3", one(CONTACTS, "flag", where));
        assertEquals("13800000009", one(CONTACTS, "mobileNumber", where));
        assertEquals("", one(CONTACTS, "addr_home_city", where));
        assertEquals("天津", one(CONTACTS, "addr_work_province", where));
        assertEquals("", one(CONTACTS, "addr_work_city", where));
        assertEquals("13800000009", app.mContactList.stream()
                .filter(c -> "张三".equals(c.contactName)).findFirst().get().mobileNum);
        Cursor copies = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "data1 = '张三'", null, null);
        // The system provider still has exactly one data row with that name: the edit did not add
        // a second copy.
        assertEquals(1, copies.getCount());
        copies.close();

        ContactDetailsDetails page = page(details(list, "Li Si"));
        // The details menu's edit item opens the same form for the contact being viewed.
        shadowOf(page).clickMenuItem(R.id.menu_contact_detail_edit);
        assertEquals(Uri.withAppendedPath(CONTACTS, id("Li Si")), form(started()).getIntent().getData());
    }

    @Test
    public void deleteFromLongPressOrDetailsMenuFlagsTheContactAndItsLinks() throws Exception {
        SearchListActivity list = open();
        String zhang = id("张三");
        // Delete does not remove the row: the contact and its group links get flag "2", and the
        // list stops showing them.
        longPress(list, "张三", 1);
        confirm();
        assertEquals("联系人成功删除！", ShadowToast.getTextOfLatestToast());
        assertEquals("2", one(CONTACTS, "flag", "_id = " + zhang));
        assertEquals("2", one(LINKS, "flag", "contact_id = '" + zhang + "'"));
        assertEquals(List.of("我的名片", "Li Si", "王五"), names(list));

        String wang = id("王五");
        ContactDetailsDetails page = page(details(list, "王五"));
        // The details menu's delete asks for the same confirmation and flags the rows the same
        // way.
        shadowOf(page).clickMenuItem(R.id.menu_contact_detail_delete);
        confirm();
        assertEquals("2", one(CONTACTS, "flag", "_id = " + wang));
        assertEquals("2", one(LINKS, "flag", "contact_id = '" + wang + "'"));
        assertEquals(List.of("我的名片", "Li Si"), names(list));
    }

    @Test
    public void sendCardAsSmsDraftAndInviteBySms() throws Exception {
        // Zuo has only a home number, which the invite at the end needs.
        addPhoneContact("Zuo", Phone.TYPE_HOME, "010-66660000");
        SearchListActivity list = open();
        longPress(list, "张三", 2);
        Intent card = started();
        assertEquals(Intent.ACTION_SENDTO + " smsto:", card.getAction() + " " + card.getData());
        // The card SMS has no recipient. Its body holds the name and the mobile number, padded
        // with single spaces.
        assertEquals(" 姓名:张三 电话:13800000001 ", card.getStringExtra("sms_body"));

        ContactDetailsDetails page = page(details(list, "Li Si"));
        shadowOf(page).clickMenuItem(R.id.menu_contact_detail_send);
        card = started();
        assertEquals(Intent.ACTION_SENDTO + " smsto:", card.getAction() + " " + card.getData());
        assertEquals(" 姓名:Li Si 电话:13900000002 ", card.getStringExtra("sms_body"));

        // Gives the telephony manager a subscriber id before the invite is sent.
        shadowOf((TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        shadowOf(page).clickMenuItem(R.id.menu_contact_detail_all);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The invite goes straight through SmsManager to the mobile number, with the invite text
        // from resources, while a progress dialog shows.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000002", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.e_friends_invite_message), sms.getText());
        // Firing the sent PendingIntent with RESULT_OK makes the app show success and dismiss the
        // progress dialog.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        idle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());

        // Scrolls Zuo into view so row can find its child for the details click.
        listView(list).setSelection(names(list).indexOf("Zuo"));
        idle();
        page = page(details(list, "Zuo")); // no mobile number to invite
        shadowOf(page).clickMenuItem(R.id.menu_contact_detail_all);
        idle();
        // With no mobile number, the invite reports the generic failure toast and leaves no dialog
        // showing.
        assertEquals("ISSMS_GENERIC_FAILURE", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private int count(int groupId) {
        // Reads the member count from the cached group list, not the database. Throws if the group
        // is missing.
        for (GroupInfo g : app.mGroupList) {
            if (g.groupId == groupId) {
                return g.count;
            }
        }
        throw new AssertionError("no group " + groupId);
    }

    @Test
    public void longPressAssignsToAGroupOnce() throws Exception {
        SearchListActivity list = open();
        String zhang = id("张三");
        assertTrue(row(list, "张三").performLongClick());
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.contacts_add_pic_list);
        // Menu row 4 is tagged with a group id, and its text is 归属到 followed by that group's
        // stored name.
        View groupRow = menu.getAdapter().getView(4, null, menu);
        String group = (String) groupRow.getTag();
        assertEquals("归属到" + one(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
                "name", "id = " + group), ((TextView) groupRow).getText().toString());
        int before = count(Integer.parseInt(group));
        menu.performItemClick(groupRow, 4, 4);
        // Assigning the same group a second time adds no second link row, and the cached count
        // rises only once.
        longPress(list, "张三", 4);
        Cursor c = app.getContentResolver().query(LINKS, null, "group_id = '" + group + "' and contact_id = " + zhang, null, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(before + 1, count(Integer.parseInt(group)));
    }

    @Test
    public void photoOpensTheQuickMenuForCallSmsAndChat() throws Exception {
        SearchListActivity list = open();
        // Tapping the photo, not the row, opens the quick menu with the main number and the
        // contact _id.
        row(list, "张三").findViewById(R.id.img).performClick();
        Intent intent = started();
        assertEquals(ContactsIconMenuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("13800000001", intent.getStringExtra("main_number"));
        assertEquals(id("张三"), intent.getStringExtra("contact_id"));
        int[] buttons = {R.id.contactsCall, R.id.contactsMsg, R.id.contactsIM, R.id.contactsIM};
        for (int i = 0; i < buttons.length; i++) {
            app.mCurrentStatus = i == 3 ? 11 : 0;
            // Each button finishes the menu, so a fresh menu is built for every button. The mail
            // button stays INVISIBLE.
            ContactsIconMenuActivity menu = Robolectric.buildActivity(ContactsIconMenuActivity.class, intent).setup().get();
            assertEquals(View.INVISIBLE, menu.findViewById(R.id.contactsMail).getVisibility());
            menu.findViewById(buttons[i]).performClick();
            assertTrue(menu.isFinishing());
            Intent next = started();
            String[] expected = {Intent.ACTION_CALL + " tel:13800000001", Intent.ACTION_SENDTO + " smsto:13800000001",
                    contactsLoginActivity.class.getName(), ContactsIMActivity.class.getName()};
            // Call and SMS are checked by action and data. Both chat presses are checked by
            // target: login at status 0, chat at status 11.
            assertEquals(expected[i], i < 2 ? next.getAction() + " " + next.getData() : next.getComponent().getClassName());
        }
        // Opening a chat from the quick menu adds the contact _id to the app's contacts set.
        assertTrue(app.getContactsSet().contains(id("张三")));
    }

    @Test
    public void bulkDeleteRemovesTheTickedContacts() throws Exception {
        long phoneZhou = addPhoneContact("Zhou", Phone.TYPE_MOBILE, "13500000005");
        addPhoneContact("Qian", Phone.TYPE_MOBILE, "13820200002");
        SearchListActivity list = open();
        // Qian is deleted first through the menu, so the delete screen must leave out flagged
        // rows. Five rows remain: the unnamed card row, Li Si, 王五, 张三 and Zhou.
        longPress(list, "Qian", 1);
        confirm();
        set("Li Si", "photoId", new File("src/main/res/drawable/icon_man.png").getAbsolutePath());
        shadowOf(list).clickMenuItem(R.id.menu0id_delete);
        Intent opened = started();
        assertEquals(DeleteContactActivity.class.getName(), opened.getComponent().getClassName());
        DeleteContactActivity delete = Robolectric.buildActivity(DeleteContactActivity.class, opened).setup().visible().get();
        ListView lv = delete.findViewById(R.id.contacts_delete_list);
        assertEquals(5, lv.getAdapter().getCount());
        List<String> shown = texts(lv, R.id.contact_name);
        View photoRow = lv.getAdapter().getView(shown.indexOf("Li Si"), null, lv);
        assertNotNull(((BitmapDrawable) ((ImageView) photoRow.findViewById(R.id.img)).getDrawable()).getBitmap());
        // Building 张三 into Li Si's recycled row must clear the photo, leaving a null bitmap
        // instead of Li Si's picture.
        lv.getAdapter().getView(shown.indexOf("张三"), photoRow, lv);
        assertNull(((BitmapDrawable) ((ImageView) photoRow.findViewById(R.id.img)).getDrawable()).getBitmap());
        for (String name : new String[] {"王五", "Zhou"}) {
            ((CheckBox) lv.getChildAt(shown.indexOf(name)).findViewById(R.id.contacts_item_delete_select)).performClick();
        }
        String wang = id("王五");
        delete.findViewById(R.id.contacts_delete_ok_btn).performClick();
        confirm();
        // A bulk delete removes the contact rows and their link rows outright, unlike the flagging
        // delete. Zhou's system contact is removed too.
        assertNull(one(LINKS, "group_id", "contact_id = '" + wang + "'"));
        assertNull(id("王五"));
        assertNull(id("Zhou"));
        // The delete screen and the main list both drop the removed rows.
        assertEquals(List.of("", "Li Si", "张三"), texts(lv, R.id.contact_name));
        assertNull(one(ContactsContract.Contacts.CONTENT_URI, "_id", "_id = " + phoneZhou));
        assertEquals(List.of("我的名片", "Li Si", "张三"), names(list));
    }

    @Test
    public void surnameListShowsTheNamesWithThatSurname() throws Exception {
        open();
        for (String[] c : new String[][] {{"张", "张三"}, {"L", "Li Si"}}) {
            LastnameListActivity surname = Robolectric.buildActivity(LastnameListActivity.class,
                    new Intent(app, LastnameListActivity.class).putExtra("lastname", c[0])).setup().get();
            GridView grid = surname.findViewById(R.id.lastnamelistgridview);
            assertEquals(List.of(c[1]), texts(grid, R.id.lastnamelist_nametext));
        }
    }

    @Test
    public void searchKeepsListOrderForEqualScoresAndAReloadReadsEachPhoto() throws Exception {
        ArrayList<ContactInfo> all = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 34; i++) {
            ContactInfo c = new ContactInfo();
            c.contactName = "c" + i;
            // Odd entries have pinyin starting with "li". Even entries start "lao xi" and still
            // match "li", but with a lower score.
            c.pinyinName = i % 2 == 0 ? "lao xi" + i : "li" + i;
            all.add(c);
            // The expected order is every odd name in list order, then every even name in list
            // order. Equal scores must keep the input order.
            expected.add(i % 2 == 0 ? null : c.contactName);
        }
        for (int i = 0; i < 34; i += 2) {
            expected.add("c" + i);
        }
        expected.removeIf(n -> n == null);
        List<String> found = new ArrayList<>();
        for (ContactInfo c : ContactInfo.getContactDisplayList("li", all)) {
            found.add(c.contactName);
        }
        assertEquals(expected, found);

        open();
        set("王五", "photoId", "file:///photo/wang.png");
        ArrayList<ContactInfo> reused = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ContactInfo c = new ContactInfo();
            // Each reused entry starts with a stale photo and status 1. The update must overwrite
            // both, not keep them.
            c.photoId = "file:///photo/old.png";
            c.status = 1;
            reused.add(c);
        }
        ContactInfo.contactsInfoListUpdate(reused, app);
        for (ContactInfo c : reused) {
            // After the reload, each entry has its stored photo: 王五 gets its file URI, all others
            // null, and every status is back to 0.
            assertEquals(c.contactName, "王五".equals(c.contactName) ? "file:///photo/wang.png" : null, c.photoId);
            assertEquals(0, c.status);
        }
    }
}
