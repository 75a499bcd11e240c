/*
 * Drives the auto-reply feature end to end under Robolectric. The settings screen is reached from
 * the services list, and its choices are saved and then read back on reopening. Incoming SMS are
 * then fed in to check that a reply is sent, logged once per number and stopped after the valid
 * time ends. `receive()` returns the intent the app started, so the test can build that activity
 * itself. Sent replies are read from the shadow `SmsManager`, and their sent `PendingIntent` is
 * fired by hand with `RESULT_OK` before the test waits for the reply screen to finish. The IM
 * content URI is the shared store that the assertions query for `autosend` rows.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

public class AutoReplyTest extends ServicesTest {

    /**
     * Content URI of the IM table that the auto-reply log is written to. Reply rows there carry
     * `message_type` 'autosend', and both tests count and read them through this URI.
     */
    private static final Uri LOG = ContactsImInfoHolder.ContactsImColumns.CONTENT_URI;

    /** The phone hands an incoming SMS to the app; returns the screen the app opens, if any. */
    private Intent receive(String from, String body) throws Exception {
        // `receiveSms` and `started` come from the base test. The intent returned is whatever the
        // app launched in answer to the SMS; the expired-time case expects null here.
        receiveSms(from, body);
        return started();
    }

    private TextSmsParams lastSent() {
        // The shadow keeps only the latest send. The tests therefore save an instance and compare
        // it with `assertSame` to prove that no new SMS went out.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private MessageAutoReplayActivity settings(DaltaDexServiceActivity services) {
        // Item 2 of the services list launches the auto-reply settings. The launched intent is
        // then built into a live activity so its views can be clicked.
        click(services.findViewById(R.id.contacts_service_list), 2);
        return Robolectric.buildActivity(MessageAutoReplayActivity.class, started()).setup().get();
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsKeepTheReplyPickedAndItsTimeLeft() throws Exception {
        DaltaDexServiceActivity services = services();
        MessageAutoReplayActivity settings = settings(services);
        // With no valid time saved yet, the screen shows the prompt to set one instead of a
        // remaining time.
        assertEquals("请您设置自动回复短信有效时间", shown(settings, R.id.auto_reply_valid_time_text));
        settings.findViewById(R.id.auto_reply_display_list_btn).performClick();
        // With an empty log, the history button only shows a toast and opens no list.
        assertEquals("没有回复记录！", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.auto_reply_checkbox).performClick();
        ((Spinner) settings.findViewById(R.id.auto_reply_set_time_spinner)).setSelection(1);
        settings.findViewById(R.id.auto_reply_select_area).performClick();
        // The text picker is started for a result. The test builds it from that intent and later
        // passes its result code and intent back through `receiveResult`.
        Intent select = shadowOf(settings).getNextStartedActivityForResult().intent;
        SelectMessageActivity texts = Robolectric.buildActivity(SelectMessageActivity.class, select).setup().get();
        ListView list = texts.findViewById(R.id.list);
        ((TableLayout) list.getAdapter().getView(1, null, list)).getChildAt(0).performClick();
        assertTrue(texts.isFinishing());
        shadowOf(settings).receiveResult(select, shadowOf(texts).getResultCode(), shadowOf(texts).getResultIntent());
        assertEquals("正在忙，稍后回电给您！", shown(settings, R.id.auto_reply_set_content_text));
        settings.findViewById(R.id.auto_reply_ok_btn).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        settings = settings(services);
        assertTrue(shown(settings, R.id.auto_reply_valid_time_text),
                shown(settings, R.id.auto_reply_valid_time_text).matches("有效时间还剩下:(1小时59|2小时0)分钟"));
        assertEquals("正在忙，稍后回电给您！", shown(settings, R.id.auto_reply_set_content_text));
        assertEquals(1, ((Spinner) settings.findViewById(R.id.auto_reply_set_time_spinner)).getSelectedItemPosition());
    }

    @Test
    public void incomingSmsGetsTheReplyOncePerNumberUntilItExpires() throws Exception {
        // Only the first sender has a saved contact, so the log can record a name for it while the
        // second number stays nameless.
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001");
        // The phone-state permission and a subscriber id are set on the shadows before the
        // services screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        DaltaDexServiceActivity services = services();
        MessageAutoReplayActivity settings = settings(services);
        settings.findViewById(R.id.auto_reply_checkbox).performClick();
        ((EditText) settings.findViewById(R.id.auto_reply_set_content_text)).setText("开会中");
        settings.findViewById(R.id.auto_reply_ok_btn).performClick();

        // One sender carries the +86 prefix and one does not. The reply goes to the number with
        // the prefix removed, e.g. '+8613800000001' becomes '13800000001', and the log query below
        // matches that form.
        for (String from : new String[] {"+8613800000001", "13900000009"}) {
            Intent opened = receive(from, "在吗");
            assertEquals(ContactAutoReplayActivity.class.getName(), opened.getComponent().getClassName());
            ActivityController<ContactAutoReplayActivity> reply =
                    Robolectric.buildActivity(ContactAutoReplayActivity.class, opened).setup();
            TextSmsParams sent = lastSent();
            assertEquals(from.replace("+86", ""), sent.getDestinationAddress());
            assertEquals("开会中", sent.getText());
            // Reporting the send as successful, then waiting for the screen to finish and
            // destroying it, leaves nothing running before the next message arrives.
            sent.getSentIntent().send(app, Activity.RESULT_OK, null);
            waitFor(reply.get()::isFinishing);
            reply.destroy();
        }
        // The contact's name is stored in the log row for the known number, while the unknown
        // number's row is found by the number alone.
        assertEquals("张三", one(LOG, "name", "number = '13800000001' AND message_type = 'autosend'"));
        assertEquals("开会中", one(LOG, "message", "number = '13900000009'"));

        // A second message from a number already answered still opens the reply screen. That
        // screen must send nothing, and the log keeps a single row for the number.
        TextSmsParams before = lastSent();
        ActivityController<ContactAutoReplayActivity> again =
                Robolectric.buildActivity(ContactAutoReplayActivity.class, receive("13800000001", "人呢")).setup();
        assertSame(before, lastSent());
        waitFor(again.get()::isFinishing);
        again.destroy();
        assertEquals(1, rows(LOG, "number = '13800000001'"));

        // Setting the expiry one millisecond in the past turns auto-reply off, so an incoming SMS
        // then starts no screen at all.
        app.autoReplyInvalidTime = System.currentTimeMillis() - 1;
        assertNull(receive("13700000007", "在吗"));

        settings = settings(services);
        settings.findViewById(R.id.auto_reply_display_list_btn).performClick();
        // The log list shows the two replies. Row 0 holds the number replied to last, shown by
        // number because it has no contact.
        DisplayReplayListActivity log = Robolectric.buildActivity(DisplayReplayListActivity.class, started())
                .setup().get();
        ListView rows = log.findViewById(R.id.contacts_status_replay_listview);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("13900000009",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.msg_name)).getText().toString());
        log.findViewById(R.id.contacts_status_list_clear_btn).performClick();
        // Clearing asks for confirmation. After the positive button, the main looper is idled so
        // the queued delete runs before the autosend rows are counted.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(LOG, "message_type = 'autosend'"));
        assertTrue(log.isFinishing());

        // A number handed over with +86 is logged without it and found so the next time: one reply
        Intent plus86 = new Intent(app, ContactAutoReplayActivity.class).putExtra("phone_number", "+8613900000008")
                .putExtra("msg_content", "开会中");
        // Started directly with the extras that the SMS path supplies, bypassing `receive`. Here
        // the destination keeps the +86 exactly as given.
        ActivityController<ContactAutoReplayActivity> first = Robolectric.buildActivity(ContactAutoReplayActivity.class, plus86).setup();
        TextSmsParams replied = lastSent();
        assertEquals("+8613900000008", replied.getDestinationAddress());
        replied.getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(first.get()::isFinishing);
        first.destroy();
        // Same intent again: the last sent SMS is still the same instance, and only one row exists
        // under the number without its prefix.
        ActivityController<ContactAutoReplayActivity> second = Robolectric.buildActivity(ContactAutoReplayActivity.class, plus86).setup();
        assertSame(replied, lastSent());
        waitFor(second.get()::isFinishing);
        second.destroy();
        assertEquals(1, rows(LOG, "number = '13900000008'"));
    }
}
