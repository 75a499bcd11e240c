/*
 * Exercises instant messaging against the chat server through the app's own `ContactsServer`
 * client. Also covered are the new-message notifications, the message delete screen and the
 * settings pages. `loggedIn()` registers both numbers, syncs the peer as a backed-up contact, adds
 * phone contacts, launches the app and logs in; the fields `me` and `peer` keep that pair for
 * every later helper. The peer's side is played through `server()` with the same actions the app
 * uses, so the app's poll sees real logins, messages and offline states. `send()` replaces the
 * default `ProxySelector` to record which threads reach the chat send, and can route that send to
 * a socket that drops connections; the selector is restored afterwards.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.server.ContactsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Chat through the server's replacement, its notices, the message delete screen and the settings pages. */
public class ChatTest extends AppTest {

    /** My number and the peer's; each test has its own pair, since the server keeps them for the whole run. */
    private String me, peer;

    /**
     * Every call is sent to the chat endpoint with the action appended. `backWord` is passed
     * through as given: account actions use 'daltadex_back', chat actions 'result'.
     */
    private String server(String action, JSONObject body, String backWord) throws Exception {
        return ContactsServer.sendAndReceive("http://chat.example:8089/cts/" + action, body, backWord, app);
    }

    /** The peer's phone, played through the app's client: log in, send to me, poll (0) or go offline (2). */
    private void peerLogin() throws Exception {
        // The peer logs in with the same password 'pw' that both numbers were registered with.
        // `imsi` is sent as the literal text null.
        server("login.action?mobile=" + peer + "&password=pw&imsi=null", new JSONObject(), "daltadex_back");
    }

    private String peerSends(String from, String text) throws Exception {
        // `sendDate` is formatted as yyyy-MM-dd HH:mm:ss in the default locale and time zone.
        JSONObject msg = new JSONObject().put("sendNumber", from).put("message", text)
                .put("sendDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // `type=1` is the send action with me as receiver, so the app picks the message up on its
        // next poll. This URI also contains 'type=1', which is the text the proxy in `send()`
        // matches.
        return server("chat.action?jsessionid=x&type=1&reciveNumber=" + me + "&sendNumber=" + from, msg, "result");
    }

    private String peer(int type) throws Exception {
        // The tests use type 0 to read the peer's pending messages as a JSON array string, and
        // type 2 to take the peer offline.
        return server("chat.action?jsessionid=x&type=" + type + "&sendNumber=" + peer, new JSONObject(), "result");
    }

    /** Registers both numbers, the peer among my backed-up and phone contacts (with others), starts the app, logs me in. */
    private SearchListActivity loggedIn(String me, String peer, String... others) throws Exception {
        // Stored before any server call so that every helper addresses this test's pair, keeping
        // tests apart on a server shared by the whole run.
        this.me = me;
        this.peer = peer;
        for (String number : new String[] {me, peer}) {
            server("register.action?mobile=" + number + "&password=pw&imsi=null&reqans=1$a", new JSONObject(), "daltadex_back");
        }
        // The backup lists the peer with `_id` 2 and flag 1 under my number.
        server("contactsyn.action?mobile=" + me, new JSONObject().put("contacts", new JSONArray()
                .put(new JSONObject().put("_id", "2").put("mobileNumber", peer).put("flag", "1"))), "daltadex_back");
        // The subscriber id is built from my number with its first four digits dropped, so each
        // pair gets its own SIM identity.
        sim("46000000" + me.substring(4), me);
        addPhoneContact("好友", Phone.TYPE_MOBILE, peer);
        // Extra contacts are numbered by index, e.g. index 2 gives 13900000902, so up to ten stay
        // distinct.
        for (int i = 0; i < others.length; i++) {
            addPhoneContact(others[i], Phone.TYPE_MOBILE, "1390000090" + i);
        }
        DaltaDexMainUi main = launch();
        contactsLoginActivity login = Robolectric.buildActivity(contactsLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.register_mobile_phone_edit)).setText(me);
        ((EditText) login.findViewById(R.id.register_password_edit)).setText("pw");
        login.findViewById(R.id.login_ok_btn).performClick();
        // Login completes asynchronously. The test polls until the app's status field reads 11
        // before taking the contact list.
        waitFor(() -> app.mCurrentStatus == 11);
        // The contact list runs as a child activity of the main screen, looked up by this id in
        // its `LocalActivityManager`.
        return (SearchListActivity) main.getLocalActivityManager().getActivity("SearchListActivity");
    }

    private List<View> rows(ListView list) {
        // Idling first lets pending adapter changes be laid out. Only rows the `ListView` has
        // actually created are returned, so rows off screen are missing.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The row of the list's adapter showing text in the view id. */
    private int position(ListView list, int id, String text) {
        // Unlike `rows()`, this binds a fresh view for every adapter position, so rows off screen
        // are found too. It throws when no row matches.
        for (int p = 0; p < list.getCount(); p++) {
            if (((TextView) list.getAdapter().getView(p, null, list).findViewById(id)).getText().toString().equals(text)) return p;
        }
        throw new AssertionError("no row " + text);
    }

    /** "发起聊天" from a contact's long-press menu in the contact list. */
    private Intent chatWith(SearchListActivity contacts, String name) {
        ListView list = contacts.findViewById(R.id.contactslistview);
        int p = position(list, R.id.contact_name, name);
        // The long-press listener is called directly with a freshly bound view. Menu item 3 is the
        // chat entry, and the launched intent is returned without building the activity.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.contacts_add_pic_list);
        menu.performItemClick(null, 3, 3);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsIMActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    private String contactId(String name) {
        // Reads the `_id` of the first row with this name from the app's contacts table.
        Cursor c = app.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
                new String[] {"_id"}, "name = ?", new String[] {name}, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    /** The chat rows stored for a partner, as "name|message|type". */
    private List<String> stored(String contactId) {
        Cursor c = app.getContentResolver().query(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI,
                new String[] {"name", "message", "message_type"}, "contact_id = ?", new String[] {contactId}, "_id");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        c.close();
        return rows;
    }

    /** Bubbles of the chat list: "me:text" or "peer:text". */
    private List<String> bubbles(ContactsIMActivity chat) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(chat.findViewById(R.id.contacts_chat_list))) {
            // Each row holds both bubble buttons. The visible 'my' button marks a sent message;
            // otherwise the sender button's text is taken.
            Button my = row.findViewById(R.id.chat_contents_my), peer = row.findViewById(R.id.chat_contents_sender);
            texts.add(my.getVisibility() == View.VISIBLE ? "me:" + my.getText() : "peer:" + peer.getText());
        }
        return texts;
    }

    private Set<String> partners(ViewFlipper flipper) {
        Set<String> names = new HashSet<>();
        for (TextView t : partnerViews(flipper)) {
            names.add(t.getText().toString());
        }
        return names;
    }

    private List<TextView> partnerViews(ViewFlipper flipper) {
        List<TextView> views = new ArrayList<>();
        // Each flipper child is a page of partner `TextView`s. Hidden slots are skipped, so only
        // partners actually shown are returned.
        for (int p = 0; p < flipper.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) flipper.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (page.getChildAt(i).getVisibility() == View.VISIBLE) views.add((TextView) page.getChildAt(i));
            }
        }
        return views;
    }

    private void swipe(ContactsIMActivity chat, ViewFlipper flipper, float... xs) {
        // Builds one gesture from the given x positions at y 20, with events 10 ms apart. The
        // first is DOWN, the last UP and the rest MOVE, and each is passed straight to the
        // activity's `onTouch`. E.g. 300, 270, 220, 150, 140 is a leftward drag of 160 px.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            chat.onTouch(flipper, MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
        }
    }

    private String title() {
        // Null when the latest dialog is not an `AlertDialog`, so comparisons against a title then
        // stay false.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()) : null;
    }

    private Notification notice() {
        // Notification id 0 is where the tests expect the new-message notice; null when nothing is
        // posted there.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /**
     * Presses send until done, noting the threads the chat's send (type=1) reaches the network from;
     * when dropped, the send meets a server that closes the connection unanswered.
     */
    private List<Thread> send(ContactsIMActivity chat, boolean dropped, Supplier<Boolean> done) throws Exception {
        // The previous selector handles every other URI and is restored in `finally`, even when
        // `waitFor` fails.
        ProxySelector plain = ProxySelector.getDefault();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port. The accept loop closes each connection at once, so a request
        // proxied there gets no answer.
        try (ServerSocket dropping = new ServerSocket(0)) {
            // The loop ends when try-with-resources closes the server socket and `accept` throws.
            new Thread(() -> {
                try {
                    while (true) dropping.accept().close();
                } catch (IOException e) {
                    // closed at the end of the send
                }
            }).start();
            Proxy drop = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", dropping.getLocalPort()));
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only chat sends, matched by 'type=1' in the URI, are recorded and possibly
                    // diverted; all other traffic takes the normal route.
                    if (!uri.toString().contains("type=1")) return plain.select(uri);
                    // The calling thread is noted so that the test can prove the send ran off the
                    // main looper.
                    threads.add(Thread.currentThread());
                    return dropped ? List.of(drop) : plain.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    plain.connectFailed(uri, address, e);
                }
            });
            chat.findViewById(R.id.contacts_send_message_button).performClick();
            waitFor(done);
        } finally {
            ProxySelector.setDefault(plain);
        }
        return threads;
    }

    @Test
    public void chatPagesPartnersSendsFacesThroughTheServerAndClosesPartners() throws Exception {
        // Five extra contacts plus the peer make six chat partners, which the chat screen spreads
        // over two flipper pages.
        SearchListActivity contacts = loggedIn("13811110901", "13811110902", "甲", "乙", "丙", "丁", "戊");
        peerLogin();
        // Each chat opened adds its name to the app's partner set. Only the final intent is built
        // into an activity.
        for (String name : new String[] {"甲", "乙", "丙", "丁", "戊", "好友"}) {
            chatWith(contacts, name);
        }
        ContactsIMActivity chat = Robolectric.buildActivity(ContactsIMActivity.class, chatWith(contacts, "好友")).setup().get();
        ViewFlipper flipper = chat.findViewById(R.id.contacts_flipper);
        assertEquals(2, flipper.getChildCount());
        assertEquals(Set.of("甲", "乙", "丙", "丁", "戊", "好友"), partners(flipper));
        // The page showing the current partner is not fixed, so the arrows and the swipe direction
        // are chosen from it.
        int page = flipper.getDisplayedChild();
        View toOther = chat.findViewById(page == 0 ? R.id.right_arrow_image : R.id.left_arrow_image);
        View back = chat.findViewById(page == 0 ? R.id.left_arrow_image : R.id.right_arrow_image);
        assertEquals(View.VISIBLE, toOther.getVisibility());
        assertNotEquals(View.VISIBLE, back.getVisibility());
        // Drags toward the other page, leftward from page 0 and rightward otherwise. After that,
        // the arrow leading back must be visible.
        if (page == 0) swipe(chat, flipper, 300, 270, 220, 150, 140); else swipe(chat, flipper, 20, 50, 100, 170, 180);
        assertEquals(1 - page, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, back.getVisibility());

        EditText edit = chat.findViewById(R.id.contacts_send_message_edit);
        edit.setText("你好");
        // The caret sits after both characters, so the face is inserted at the end.
        edit.setSelection(2);
        chat.findViewById(R.id.contacts_send_message_biaoqing).performClick();
        // The face picker is a popup. Item 2 inserts '[face3]' with an `ImageSpan`, so '你好[face3]'
        // is 9 characters, and the span is looked for between offsets 2 and 9.
        GridView faces = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.im_faces_grid);
        assertEquals(10, faces.getCount());
        faces.getAdapter().getView(2, null, faces).performClick();
        assertEquals("你好[face3]", edit.getText().toString());
        assertTrue(edit.getText().getSpans(2, 9, ImageSpan.class).length > 0);
        // Done when one bubble appears. The recorded threads show the network call happened, and
        // not on the main thread.
        List<Thread> senders = send(chat, false, () -> bubbles(chat).size() == 1);
        assertFalse(senders.isEmpty());
        assertFalse(senders.contains(Looper.getMainLooper().getThread()));
        assertEquals("", edit.getText().toString());
        String friend = contactId("好友");
        assertEquals(List.of(me + "|你好[face3]|1"), stored(friend));
        assertEquals(List.of("me:你好[face3]"), bubbles(chat));
        Button mine = rows(chat.findViewById(R.id.contacts_chat_list)).get(0).findViewById(R.id.chat_contents_my);
        assertEquals(Color.WHITE, mine.getCurrentTextColor());
        assertEquals(1, ((Spanned) mine.getText()).getSpans(0, 9, ImageSpan.class).length);
        // The peer is logged in, so no 'online notice' dialog offering SMS appears.
        assertNotEquals("在线提示", title());
        // Polling as the peer returns the message just sent, which proves it went through the
        // server with my number as sender.
        JSONObject got = new JSONArray(peer(0)).getJSONObject(0);
        assertEquals(me, got.getString("sendNumber"));
        assertEquals("你好[face3]", got.getString("message"));

        CheckBox close = chat.findViewById(R.id.contacts_info_close);
        // Closing the current partner removes it from the pages.
        close.performClick();
        assertEquals(Set.of("甲", "乙", "丙", "丁", "戊"), partners(flipper));
        // The closed partner's chat goes with it: one of those left is selected, with its own chat
        assertEquals(1, partnerViews(flipper).stream().filter(t -> t.getBackground() != null).count());
        assertEquals(List.of(), bubbles(chat));
        // Closing the remaining five one at a time, each selected first, empties the app's partner
        // set. The main screen is then started.
        for (int i = 0; i < 5; i++) {
            partnerViews(flipper).get(0).performClick();
            assertEquals(List.of(), bubbles(chat));
            close.performClick();
        }
        assertEquals(Set.of(), app.getContactsSet());
        assertEquals(DaltaDexMainUi.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPeerOfflineGetsTheServersAnswerStoredAndTheTextOfferedBySms() throws Exception {
        SearchListActivity contacts = loggedIn("13811110903", "13811110904");
        peer(2);
        ContactsIMActivity chat = Robolectric.buildActivity(ContactsIMActivity.class, chatWith(contacts, "好友")).setup().get();
        EditText edit = chat.findViewById(R.id.contacts_send_message_edit);
        edit.setText("在吗");
        // Done when the online notice dialog appears.
        send(chat, false, () -> "在线提示".equals(title()));
        // One send to an offline peer stores two rows, first type 1, then type 0, both under my
        // number.
        assertEquals(List.of(me + "|在吗|1", me + "|在吗|0"), stored(contactId("好友")));
        // Accepting the dialog sends the text by SMS with the invite string appended. Firing its
        // sent intent with `RESULT_OK` produces the success toast.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(peer, sms.getDestinationAddress());
        assertEquals("在吗" + app.getString(R.string.e_friends_invite_chat_message), sms.getText());
        sms.getSentIntent().send(app, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // A send the server fails: the user is told, the text is back, nothing is stored as sent
        edit.setText("再见");
        // With `dropped` set, the chat send is routed to the closing socket and fails. The test
        // waits for the failure toast.
        send(chat, true, () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("再见", edit.getText().toString());
        assertEquals(List.of(me + "|在吗|1", me + "|在吗|0"), stored(contactId("好友")));
    }

    @Test
    public void receivedMessagesAreStoredNoticedOnceBySenderAndRefreshTheOpenChat() throws Exception {
        loggedIn("13811110905", "13811110906");
        String news = app.getString(R.string.receive_new_message);
        // A successful chat send answers with an empty result string.
        assertEquals("", peerSends(peer, "晚上好"));
        // Waits until notification 0 carries the new-message ticker and returns it. The message is
        // then stored under the peer as type 0.
        Notification notice = waitFor(() -> notice() != null && news.equals(notice().tickerText) ? notice() : null);
        String friend = contactId("好友");
        assertEquals(List.of(peer + "|晚上好|0"), stored(friend));

        // The notification's saved content intent is built as the chat screen, which lists the
        // stored message.
        ActivityController<ContactsIMActivity> opened = Robolectric.buildActivity(ContactsIMActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup();
        ContactsIMActivity chat = opened.get();
        assertEquals(List.of("peer:晚上好"), bubbles(chat));
        // The open chat clears the new-message notice rather than posting a blank one over it
        assertNull(notice());
        Button theirs = rows(chat.findViewById(R.id.contacts_chat_list)).get(0).findViewById(R.id.chat_contents_sender);
        // Received bubbles have black text, while sent ones have white, as the first test checks.
        assertEquals(Color.BLACK, theirs.getCurrentTextColor());
        // Launched on its own, this screen only shows a toast and finishes.
        ReceiveNewMessageActivity landed = Robolectric.buildActivity(ReceiveNewMessageActivity.class,
                new Intent(app, ReceiveNewMessageActivity.class)).setup().get();
        assertEquals("新消息通知！", ShadowToast.getTextOfLatestToast());
        assertTrue(landed.isFinishing());

        peerSends(peer, "吃了吗");
        // With the chat open, a new message refreshes its list and posts no notice.
        waitFor(() -> bubbles(chat).size() == 2);
        assertEquals(List.of("peer:晚上好", "peer:吃了吗"), bubbles(chat));
        assertNull(notice());
        String stranger = "13811110999";
        peerSends(stranger, "你是谁");
        waitFor(() -> notice() != null && news.equals(notice().tickerText));
        // A sender not in the contacts is stored with the number itself as `contact_id`, and that
        // number joins the partner set.
        assertEquals(List.of(stranger + "|你是谁|0"), stored(stranger));
        assertTrue(app.getContactsSet().contains(stranger));

        // Back from the background the chat listens once
        opened.pause().stop().restart().start().resume();
        // Receivers are matched by class-name prefix, so a receiver class nested in
        // `ContactsIMActivity` counts too.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ReceiveMessageService.RECEIVE_MESSAGE_REFRESH_NOTIFY))
                .stream().filter(r -> r.getClass().getName().startsWith(ContactsIMActivity.class.getName())).count());

        // Two strangers: the one tapped gets the text, not the one who wrote last
        String other = "13811110998";
        peerSends(other, "在吗");
        // `curUserId` switching to the second stranger shows that this message arrived last.
        waitFor(() -> other.equals(app.curUserId));
        ContactsIMActivity strangers = Robolectric.buildActivity(ContactsIMActivity.class,
                new Intent(app, ContactsIMActivity.class)).setup().get();
        // Partner views carry the number as their tag, and the first stranger is picked by it.
        partnerViews(strangers.findViewById(R.id.contacts_flipper)).stream()
                .filter(t -> stranger.equals(t.getTag())).findFirst().get().performClick();
        ((EditText) strangers.findViewById(R.id.contacts_send_message_edit)).setText("我是好友");
        // The chat send again ends at the online notice. The SMS it offers must go to the tapped
        // stranger, not the latest writer.
        send(strangers, false, () -> "在线提示".equals(title()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stranger, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    private boolean online(ListView list, String name) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.contact_name)).getText().toString().equals(name)) {
                // The `is_online` view has a background only while the contact is shown online.
                return row.findViewById(R.id.is_online).getBackground() != null;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void presenceFromThePollMarksTheContactOnlineAndOfflineInTheList() throws Exception {
        // The peer starts offline. Its login and its going offline both reach the app through the
        // poll, so each change is waited for.
        ListView list = loggedIn("13811110907", "13811110908").findViewById(R.id.contactslistview);
        assertFalse(online(list, "好友"));
        peerLogin();
        waitFor(() -> online(list, "好友"));
        peer(2);
        waitFor(() -> !online(list, "好友"));
    }

    private void autosend(String name, long time) {
        // Inserts an auto-reply log row directly. The time is stored as a string of milliseconds.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("message", "自动回复");
        values.put("message_type", "autosend");
        values.put("time", String.valueOf(time));
        app.getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, values);
    }

    private List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return names;
    }

    /** 李四's row bound onto the row view that showed 张三's photo: the picture it then shows. */
    private Drawable photoAfterRecycling(ListView list) {
        // Binds 张三's row fresh and checks that his photo shows. It then rebinds that same view for
        // 李四, who has no photo, so a null drawable proves the adapter clears the image on reuse.
        View row = list.getAdapter().getView(position(list, R.id.msg_name, "张三"), null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.imgMsgIcon)).getDrawable());
        list.getAdapter().getView(position(list, R.id.msg_name, "李四"), row, list);
        return ((ImageView) row.findViewById(R.id.imgMsgIcon)).getDrawable();
    }

    @Test
    public void messageDeleteDeletesTheTickedMessagesOfItsType() throws Exception {
        long now = System.currentTimeMillis();
        // Three autosend rows are inserted; the photo update runs before 张三's chat row exists, so
        // only his autosend row carries the path.
        autosend("张三", now);
        autosend("李四", now);
        autosend("王五", now);
        File photo = new File(app.getFilesDir(), "zhang.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4x4 PNG in the app's files directory is used as the photo.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues withPhoto = new ContentValues();
        withPhoto.put("photoId", photo.getPath());
        app.getContentResolver().update(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, withPhoto, "name = '张三'", null);
        ContentValues chat = new ContentValues();
        chat.put("name", "张三");
        chat.put("message", "你好");
        chat.put("message_type", "1");
        app.getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, chat);
        // `visible()` attaches the window so that the list lays out its child rows for `rows()`.
        ActivityController<DisplayReplayListActivity> log = Robolectric.buildActivity(DisplayReplayListActivity.class).setup().visible();
        ListView logList = log.get().findViewById(R.id.contacts_status_replay_listview);
        assertNull(photoAfterRecycling(logList));
        // Long-pressing a log row opens the delete screen.
        assertTrue(rows(logList).get(0).performLongClick());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsMsgDeleteActivity.class.getName(), opened.getComponent().getClassName());
        ContactsMsgDeleteActivity screen = Robolectric.buildActivity(ContactsMsgDeleteActivity.class, opened).setup().get();
        ListView list = screen.findViewById(R.id.contacts_delete_list);
        assertEquals(List.of("张三", "李四", "王五"), names(list, R.id.msg_name));
        assertNull(photoAfterRecycling(list));
        // Confirming with nothing ticked only shows a toast.
        screen.findViewById(R.id.contacts_delete_ok_btn).performClick();
        assertEquals("请选择需要删除的消息！", ShadowToast.getTextOfLatestToast());

        // Rows 0 and 2 are 张三 and 王五. After confirming, only 李四's autosend row is left, while 张三's
        // type-1 chat row survives because only rows of this type are deleted.
        rows(list).get(0).findViewById(R.id.contacts_msg_item_delete_select).performClick();
        rows(list).get(2).findViewById(R.id.contacts_msg_item_delete_select).performClick();
        screen.findViewById(R.id.contacts_delete_ok_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("消息已删除！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("李四"), names(list, R.id.msg_name));
        Cursor left = app.getContentResolver().query(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI,
                new String[] {"name", "message_type"}, null, null, "_id");
        List<String> rows = new ArrayList<>();
        while (left.moveToNext()) {
            rows.add(left.getString(0) + "|" + left.getString(1));
        }
        left.close();
        assertEquals(List.of("李四|autosend", "张三|1"), rows);
        // After a restart the log list reloads from the table and shows only 李四.
        log.pause().stop().restart().start().resume();
        assertEquals(List.of("李四"), names(logList, R.id.msg_name));
    }

    /** The view shown in the page that the settings screen embeds. */
    private View page(ViewGroup body, int id) {
        // The settings screen holds one page as the first child of its body. Finding an id there
        // tells which page is loaded.
        return body.getChildAt(0).findViewById(id);
    }

    @Test
    public void settingsTabsSwitchTheSafetyAndSoftwarePagesAndTheBoxesAreKept() throws Exception {
        // The settings item in the services screen's menu starts `SettingActivity`.
        shadowOf(Robolectric.buildActivity(DaltaDexServiceActivity.class).setup().get()).clickMenuItem(R.id.menu0id_setting);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        ViewGroup body = settings.findViewById(R.id.containerMainBody);
        assertNotNull(page(body, R.id.setting_safety_origin_password_edit));
        // The safety page loads first. The button of the tab not shown has a transparent
        // background, alpha 0.
        assertEquals(0, ((Button) settings.findViewById(R.id.setting_software_btn)).getBackground().getAlpha());

        settings.findViewById(R.id.setting_software_text).performClick();
        assertNull(page(body, R.id.setting_safety_origin_password_edit));
        // The selected tab's text grows to size 20, and the other tab's button turns transparent.
        assertEquals(20f, ((TextView) settings.findViewById(R.id.setting_software_text)).getTextSize(), 0);
        assertEquals(0, ((Button) settings.findViewById(R.id.setting_safety_btn)).getBackground().getAlpha());
        // One click on machine-open and two on hidden-contact leave '0' and '1' in the 'setting'
        // preferences. The reopened screen then shows the first box ticked and the second not.
        page(body, R.id.setting_software_machine_open_sel).performClick();
        page(body, R.id.setting_software_hidden_contact_sel).performClick();
        page(body, R.id.setting_software_hidden_contact_sel).performClick();
        assertEquals("0", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("machineOpen", null));
        assertEquals("1", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("hiddenContact", null));
        settings.findViewById(R.id.setting_safety_text).performClick();
        assertNotNull(page(body, R.id.setting_safety_origin_password_edit));

        // A new instance reads the boxes back from those preferences.
        settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.setting_software_text).performClick();
        body = settings.findViewById(R.id.containerMainBody);
        assertTrue(((CheckBox) page(body, R.id.setting_software_machine_open_sel)).isChecked());
        assertFalse(((CheckBox) page(body, R.id.setting_software_hidden_contact_sel)).isChecked());
    }
}
