/*
 * Robolectric tests of the user's own card and of a card received by SMS. The detail screen shows
 * the card row from the app's contact table, the one with isPersonalCard = '1'. Its edit button
 * starts the editor, which saves the name, mobile, addresses, birthday and photo back to that row
 * and then finishes. The send button builds an SMS draft from what was saved. The received-card
 * dialog turns its intent extras into a new contact row and adds it to the app's in-memory contact
 * list.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalCardTest extends ServicesTest {

    /**
     * The app's contact table, which also holds the personal card as the row with isPersonalCard =
     * '1'.
     */
    private static final Uri CONTACTS = ContactsInfoHolder.ContactsColumns.CONTENT_URI;

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks edit on the detail screen, checks that it started the editor, and builds the editor
     * from that same intent so it edits the same card.
     */
    private ContactPersonalCardActivity edit(ActivityController<ContactPersonalCardDetailActivity> detail) {
        detail.get().findViewById(R.id.contact_personal_card_edit).performClick();
        Intent intent = started();
        assertEquals(ContactPersonalCardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContactPersonalCardActivity.class, intent).setup().get();
    }

    /**
     * The month is zero-based, as DatePickerDialog takes it, so passing 4 gives the fifth month.
     */
    private static void pickDate(int button, int year, int month, int day, Activity a) {
        a.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback posted to the main looper before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myCardIsShownEditedAndSentAsAnSmsDraft() throws Exception {
        main = launch();
        SearchListActivity list = contactList();
        // Row 0 of the contact list is the personal card, and clicking it opens the card's detail.
        click(list.findViewById(R.id.contactslistview), 0);
        assertEquals(ContactPersonalCardDetailActivity.class.getName(), started().getComponent().getClassName());
        // The menu entry also opens the detail. Its intent is the one built into the detail screen
        // below.
        shadowOf(list).clickMenuItem(R.id.menu0id_card);
        // Address parts are written straight into the card row. The detail joins province and city
        // with nothing between them, and a missing province leaves only the city.
        ContentValues parts = new ContentValues();
        parts.put("addr_work_province", "北京市");
        parts.put("addr_work_city", "海淀区");
        parts.put("addr_home_city", "上海市");
        app.getContentResolver().update(CONTACTS, parts, "isPersonalCard = '1'", null);
        ActivityController<ContactPersonalCardDetailActivity> detail =
                Robolectric.buildActivity(ContactPersonalCardDetailActivity.class, started()).setup();
        assertEquals("工作地址：北京市海淀区", shown(detail.get(), R.id.contact_personal_card_detail_work_address));
        assertEquals("家庭地址：上海市", shown(detail.get(), R.id.contact_personal_card_detail_home_address));
        // Sending before a name is saved shows a toast instead of starting an SMS.
        detail.get().findViewById(R.id.contact_personal_card_send).performClick();
        assertEquals("您必须编辑您的姓名!", ShadowToast.getTextOfLatestToast());

        ContactPersonalCardActivity card = edit(detail);
        type(card, R.id.contact_personal_card_first_info_content_name_edit, "林一");
        type(card, R.id.contact_personal_card_first_info_content_mobile_edit, "13900009999");
        type(card, R.id.contact_personal_card_first_info_content_work_address_edit, "北京市海淀区");
        type(card, R.id.contact_personal_card_first_info_content_home_address_edit, "上海市");
        // Year 1990, month index 4, day 20 is saved in the birthday column as the fifth month.
        pickDate(R.id.contact_personal_card_third_info_content_birthday_btn, 1990, 4, 20, card);
        File photo = new File(card(), "me.png");
        // A real image from the app's resources, read by a path relative to the module directory,
        // gives the editor a picture it can load.
        Files.copy(Paths.get("src/main/res/drawable/icon_man.png"), photo.toPath());
        card.findViewById(R.id.contact_personal_card_photo).performClick();
        // Item 0 of the photo dialog is the gallery, which is started for a result.
        pick(0);
        Intent gallery = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returns the file's URI as the gallery's pick.
        shadowOf(card).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        card.findViewById(R.id.contact_personal_card_save).performClick();
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isFinishing());

        String where = "isPersonalCard = '1'";
        assertEquals(1, rows(CONTACTS, where));
        assertEquals("林一", one(CONTACTS, "name", where));
        // The editor keeps the whole typed work address in the province column and doesn't split
        // it.
        assertEquals("北京市海淀区", one(CONTACTS, "addr_work_province", where));
        assertEquals("1990年5月20日", one(CONTACTS, "birthday", where));
        // An unset important day is saved as an empty string, not null.
        assertEquals("", one(CONTACTS, "important_day", where));
        // The photo is kept as the picked URI's text.
        assertEquals(Uri.fromFile(photo).toString(), one(CONTACTS, "photoId", where));

        // Pausing and resuming makes the detail read the saved row again.
        detail.pause().resume();
        ContactPersonalCardDetailActivity view = detail.get();
        assertEquals("姓       名：林一", shown(view, R.id.contact_personal_card_detail_name));
        assertEquals("家庭地址：上海市", shown(view, R.id.contact_personal_card_detail_home_address));
        assertEquals("生       日：1990年5月20日", shown(view, R.id.contact_personal_card_detail_birthday));
        view.findViewById(R.id.contact_personal_card_send).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The draft has no recipient. Its body joins the name and the number in the format that
        // incoming SMS cards use.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("姓名:林一 电话:13900009999", sms.getStringExtra("sms_body"));
    }

    @Test
    public void firstSaveOfMyCardKeepsTheAddressesTyped() throws Exception {
        // The startup status stores 1 before launch, and the editor then writes the card for the
        // first time.
        app.getSharedPreferences(ContactsApp.FILE_NAME_REGISTER, Context.MODE_PRIVATE).edit()
                .putInt(ContactsApp.KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS, 1).commit();
        main = launch();
        shadowOf(contactList()).clickMenuItem(R.id.menu0id_card);
        Intent intent = started();
        assertEquals(ContactPersonalCardDetailActivity.class.getName(), intent.getComponent().getClassName());
        ContactPersonalCardActivity card =
                edit(Robolectric.buildActivity(ContactPersonalCardDetailActivity.class, intent).setup());
        type(card, R.id.contact_personal_card_first_info_content_name_edit, "林一");
        type(card, R.id.contact_personal_card_first_info_content_work_address_edit, "北京市海淀区");
        type(card, R.id.contact_personal_card_first_info_content_home_address_edit, "上海市");
        File photo = new File(card(), "big.png");
        // A 30,000-byte file of zero bytes, picked as the photo.
        Files.write(photo.toPath(), new byte[30000]);
        card.findViewById(R.id.contact_personal_card_photo).performClick();
        pick(0);
        Intent gallery = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick is refused with a toast and no photo is kept, which the null photoId below
        // confirms.
        assertEquals("请选择小于50k的图片！", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.contact_personal_card_save).performClick();
        String where = "isPersonalCard = '1'";
        assertNull(one(CONTACTS, "photoId", where));
        assertEquals("林一", one(CONTACTS, "name", where));
        assertEquals("北京市海淀区", one(CONTACTS, "addr_work_province", where));
        // On this first save the typed addresses land in the province columns, and neither is
        // lost.
        assertEquals("上海市", one(CONTACTS, "addr_home_province", where));
    }

    @Test
    public void receivedCardIsSavedAsAContact() throws Exception {
        launch();
        // The extras carry two display lines, shown in the dialog, and the bare name and number
        // that get saved.
        Intent intent = new Intent(app, PersonalCardDialogActivity.class).putExtra("nameStr", "姓名:赵云")
                .putExtra("phoneStr", "工作电话:010-12345678").putExtra("name", "赵云").putExtra("phone", "010-12345678");
        PersonalCardDialogActivity dialog = Robolectric.buildActivity(PersonalCardDialogActivity.class, intent)
                .setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the two display lines joined by a newline.
        assertEquals("姓名:赵云\n工作电话:010-12345678", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The number is saved as a work number on a row with flag 1.
        assertEquals("010-12345678", one(CONTACTS, "num_work", "name = '赵云' AND flag = '1'"));
        assertTrue(dialog.isFinishing());
        // The saved contact is also added to the app's in-memory list, not only to the table.
        assertTrue(app.mContactList.stream().anyMatch(c -> "赵云".equals(c.contactName)));
    }
}
