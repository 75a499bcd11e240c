/*
 * Base for the UI tests. Before each test it installs the phone host, starts the sync server on
 * the proxy port and hands subclasses the running ContactsApp. Helpers set the SIM, deliver an SMS
 * as a raw PDU broadcast, add phone contacts through the contacts provider, and read single
 * provider values and list rows. waitFor is the one place where time passes: it idles the main
 * looper and runs started services, so any test waiting on background work must go through it.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Host;
import server.SyncServer;

/** The phone's stand-ins installed, and the app started the way the phone starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ContactsApp app;

    @Before
    public void installHost() throws Exception {
        Host.install();
        // SyncServer is started on the http.proxyPort number, the same property the tests repoint
        // to reach other sockets.
        SyncServer.start(Integer.getInteger("http.proxyPort"));
        app = (ContactsApp) RuntimeEnvironment.getApplication();
    }

    /** Stops the polling that a login starts, so that it does not outlive the test. */
    @After
    public void goOffline() {
        app.setConnect(false);
    }

    /** The SIM: its IMSI and, when not null, the phone's own number. */
    protected void sim(String imsi, String lineNumber) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The app reads both values back through TelephonyManager. A null line number stands for a
        // SIM that does not report its own number.
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setLine1Number(lineNumber);
    }

    /** An SMS arriving from a number, as the phone delivers it: an ordered SMS_RECEIVED broadcast of one PDU. */
    protected void receiveSms(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String number = from.replace("+", "");
        // No SMSC, first octet 0x04 for an incoming message, then the sender's length in digits
        // and its type: 0x91 when the number starts with +, 0x81 otherwise.
        pdu.write(new byte[] {0x00, 0x04, (byte) number.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81)});
        // Digits are packed two per byte, low nibble first, padded with F when the count is odd.
        // So 13811110101 becomes 13811110101F, and its first byte is 0x31.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The text is sent as UCS-2, which is UTF-16BE, two bytes per character.
        byte[] body = text.getBytes("UTF-16BE");
        // Protocol id 0, data coding 0x08 for UCS-2, seven timestamp bytes, then the user data
        // length as one byte: 10 for a 5-character text.
        pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x20, (byte) body.length});
        pdu.write(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        // Sent ordered, as the system sends SMS_RECEIVED, and the looper is idled so receivers
        // have run by the time this returns.
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first value of a column in the rows a query selects, or null when none is selected. */
    protected String one(Uri uri, String column, String where, String... args) {
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, where, args, null);
        // Only the first matching row is read, and the cursor is closed before returning.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** The names the contact list shows, in its order. */
    protected static List<String> names(SearchListActivity list) {
        ListView view = list.findViewById(R.id.contactslistview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Builds each row view from scratch with a null convertView and reads its contact_name
            // text.
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.contact_name))
                    .getText().toString());
        }
        return names;
    }

    /** A contact in the phone's contacts, written as the app writes one; numbers as type, number pairs. */
    protected long addPhoneContact(String name, Object... typesAndNumbers) {
        // An empty raw contact supplies the id that the name and phone rows below attach to.
        Uri raw = app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(raw);
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        // Arguments must alternate an Integer phone type and a String number. An odd count or a
        // wrong type throws.
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.TYPE, (Integer) typesAndNumbers[i]);
            values.put(Phone.NUMBER, (String) typesAndNumbers[i + 1]);
            app.getContentResolver().insert(Data.CONTENT_URI, values);
        }
        return id;
    }

    /** Runs the main looper and the started services until the value is there (20 s at most). */
    protected <T> T waitFor(Supplier<T> value) throws Exception {
        // 400 rounds of 50 ms looper time plus a 50 ms real sleep, about 20 s of wall time at
        // most.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Runs services started since the last round, so the work they do can finish.
            Host.runStartedServices();
            T v = value.get();
            // null and FALSE mean not yet. Any other value, TRUE or an object, ends the wait and
            // is returned.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            // The real sleep lets other threads, such as the app's HTTP calls, make progress.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the launcher activity and returns the main screen that it opens. */
    protected DaltaDexMainUi launch() throws Exception {
        Robolectric.buildActivity(initialLocalDbActivity.class).setup();
        // The launcher must go on to the main screen, which is then built from the intent it sent.
        Intent main = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(DaltaDexMainUi.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(DaltaDexMainUi.class, main).setup().get();
    }
}
