/*
 * Checks the app's start-up under Robolectric. The first launch copies the phone's contacts, their
 * details and the SIM entries into the app's own data. A launch after the completion flag is
 * stored only reads what is already there. Other tests drive the main screen's tool bar with
 * synthetic touches, open a tab directly through the activitySel extra, and recreate the loading
 * screen to see that the main screen is started once. Tabs are told apart by the class of the
 * LocalActivityManager's current activity.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ToolBarView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void firstStartImportsThePhoneAndShowsTheList() throws Exception {
        // The returned id becomes RAW_CONTACT_ID of the data rows below, so the email, the postal
        // address and both companies all belong to 张三.
        long zhang = addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001", Phone.TYPE_HOME, "010-88880000");
        // Li Si's 139 number is stored with TYPE_OTHER and is still expected to land in
        // mobileNumber, while the work number goes to num_work.
        addPhoneContact("Li Si", Phone.TYPE_WORK, "021-55550000", Phone.TYPE_OTHER, "13900000002");
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, zhang);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.TYPE, Email.TYPE_WORK);
        values.put(Email.DATA, "zhang@example.com");
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        values.clear();
        values.put(Data.RAW_CONTACT_ID, zhang);
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
        values.put(StructuredPostal.REGION, "北京");
        values.put(StructuredPostal.POSTCODE, "100000");
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        // Two organisation rows, in insertion order, are expected to fill company and company1
        // respectively.
        for (String company : new String[] {"甲公司", "乙公司"}) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, zhang);
            values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            values.put(Organization.COMPANY, company);
            app.getContentResolver().insert(Data.CONTENT_URI, values);
        }
        // One SIM entry, checked only through app.mSimContactList after launch.
        values.clear();
        values.put("name", "SIM卡");
        values.put("number", "13700000003");
        app.getContentResolver().insert(Uri.parse("content://icc/adn"), values);

        DaltaDexMainUi main = launch();

        Cursor groups = app.getContentResolver().query(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
                ContactsGroupInfoHolder.PROJECTION, null, null, "id");
        // The launch leaves six groups; ordered by id, the third is named 私密组.
        assertEquals(6, groups.getCount());
        groups.moveToPosition(2);
        assertEquals("私密组", groups.getString(1));
        groups.close();
        Uri contacts = ContactsInfoHolder.ContactsColumns.CONTENT_URI;
        // A contact without a name carries isPersonalCard 1.
        assertEquals("1", one(contacts, "isPersonalCard", "name is null"));
        // The pinyin of 张三 is kept in lower case and split by spaces, with a trailing space.
        assertEquals("zhang san ", one(contacts, "namepy", "name = '张三'"));
        assertEquals("13800000001", one(contacts, "mobileNumber", "name = '张三'"));
        assertEquals("010-88880000", one(contacts, "num_home", "name = '张三'"));
        assertEquals("zhang@example.com", one(contacts, "email_work", "name = '张三'"));
        assertEquals("北京", one(contacts, "addr_home_province", "name = '张三'"));
        assertEquals("甲公司", one(contacts, "company", "name = '张三'"));
        assertEquals("乙公司", one(contacts, "company1", "name = '张三'"));
        assertEquals("13900000002", one(contacts, "mobileNumber", "name = 'Li Si'"));
        assertEquals("021-55550000", one(contacts, "num_work", "name = 'Li Si'"));
        Uri links = ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI;
        // Both imported contacts must be linked to group 1.
        for (String name : new String[] {"张三", "Li Si"}) {
            String id = one(contacts, "_id", "name = '" + name + "'");
            assertEquals("1", one(links, "group_id", "contact_id = '" + id + "'"));
        }
        assertEquals("13700000003", app.mSimContactList.get(0).mobileNum);

        // The list tab is fetched by its id, SearchListActivity. Its first entry is the personal
        // card, followed by the two contacts with Li Si ahead of 张三.
        SearchListActivity list = (SearchListActivity) main.getLocalActivityManager().getActivity("SearchListActivity");
        List<String> names = names(list);
        assertTrue(names.get(0).startsWith("我的名片"));
        assertEquals(List.of("Li Si", "张三"), names.subList(1, 3));
    }

    @Test
    public void laterStartOpensTheMainScreenWithoutImportingAgain() throws Exception {
        // Setting the completion flag to 1 before launch marks the initial import as done, so the
        // launch must skip it.
        app.getSharedPreferences(ContactsApp.FILE_NAME_REGISTER, Context.MODE_PRIVATE).edit()
                .putInt(ContactsApp.KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS, 1).commit();
        ContentValues values = new ContentValues();
        values.put("name", "王五");
        values.put("namepy", "wangwu");
        values.put("isPersonalCard", "0");
        values.put("flag", "0");
        // A contact written straight into the app's provider, which the launch is expected to load
        // as the whole contact list.
        app.getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
        // A phone contact added afterwards; finding no row for it shows that no import ran.
        addPhoneContact("不再导入", Phone.TYPE_MOBILE, "13800000009");

        DaltaDexMainUi main = launch();

        assertEquals(1, app.mContactList.size());
        assertEquals("王五", app.mContactList.get(0).contactName);
        assertEquals(null, one(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id", "name = '不再导入'"));
        assertEquals(List.of("王五"), names((SearchListActivity) main.getLocalActivityManager().getCurrentActivity()));
    }

    /**
     * Sends one synthetic event at x and a fixed y of 20 straight to the tool bar, with downTime
     * and eventTime both set to now; the event is not recycled.
     */
    private void touch(DaltaDexMainUi main, int action, float x) {
        ToolBarView bar = main.toolBarView;
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 20, 0);
        bar.dispatchTouchEvent(e);
    }

    private Class<?> tabShown(DaltaDexMainUi main) {
        return main.getLocalActivityManager().getCurrentActivity().getClass();
    }

    @Test
    public void toolBarSwitchesTabsByTapAndBySlide() throws Exception {
        DaltaDexMainUi main = launch();
        // The bar is treated as three equal slots, so 0.5, 1.5 and 2.5 times slot are the centres
        // of the list, groups and services tabs. With a 480 px screen, slot is 160 and the middle
        // centre is x = 240.
        float slot = app.screenWidth / 3f;
        assertEquals(SearchListActivity.class, tabShown(main));

        // A down and an up in the middle slot form a tap that switches to the groups tab.
        touch(main, MotionEvent.ACTION_DOWN, slot * 1.5f);
        touch(main, MotionEvent.ACTION_UP, slot * 1.5f);
        // The lambda gives null until the groups tab is current and its class once it is; the
        // assertion checks that result.
        assertEquals(ContactsGroupListActivity.class, waitFor(() ->
                tabShown(main) == ContactsGroupListActivity.class ? tabShown(main) : null));

        // A slide starts with a press on the first slot, held until the bar reports longPress.
        // Moving to the third slot and lifting there then opens the services tab.
        touch(main, MotionEvent.ACTION_DOWN, slot * 0.5f);
        waitFor(() -> main.toolBarView.longPress);
        touch(main, MotionEvent.ACTION_MOVE, slot * 2.5f);
        touch(main, MotionEvent.ACTION_UP, slot * 2.5f);
        assertEquals(DaltaDexServiceActivity.class, waitFor(() ->
                tabShown(main) == DaltaDexServiceActivity.class ? tabShown(main) : null));
    }

    @Test
    public void activitySelOpensTheGroupsTab() throws Exception {
        launch();
        // activitySel names the groups tab. The main screen must open on it with tool bar index 1
        // and must never create the list tab.
        Intent intent = new Intent(app, DaltaDexMainUi.class).putExtra("activitySel", "contacts_group_list");
        DaltaDexMainUi main = Robolectric.buildActivity(DaltaDexMainUi.class, intent).setup().get();
        assertEquals(ContactsGroupListActivity.class, tabShown(main));
        assertEquals(1, main.toolBarView.index);
        assertNull(main.getLocalActivityManager().getActivity("SearchListActivity"));
    }

    @Test
    public void aRecreatedLoadingScreenOpensTheMainScreenOnceAndTheServiceBindsAtOnce() throws Exception {
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13820200001");
        ActivityController<initialLocalDbActivity> loading = Robolectric.buildActivity(initialLocalDbActivity.class).setup();
        // Recorded service starts are discarded, here and again after the recreation, so the
        // service is never started from them; the test creates it directly instead.
        shadowOf(app).clearStartedServices();
        // The service must hand out a binder right after create, even for a null intent.
        assertNotNull(Robolectric.buildService(InitialDataService.class).create().get().onBind(null));
        // Recreating the loading screen brings up a second instance; exactly one main screen start
        // may follow across both instances.
        loading.recreate();
        shadowOf(app).clearStartedServices();
        Intent main = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(DaltaDexMainUi.class.getName(), main.getComponent().getClassName());
        // About 2.5 s (25 steps of 100 ms of looper and wall time) must pass with no further
        // activity start, so the recreated screen does not open the main screen again.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
