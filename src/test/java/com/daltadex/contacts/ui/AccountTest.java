/*
 * Drives the account features end to end through real screens, services and the app's HTTP client.
 * Each result is checked in toasts, notifications, sent SMS, local provider rows and the server's
 * own replies. Helpers build screens, type into fields and press dialog buttons, and every wait
 * goes through waitFor so the main looper and started services keep running. The server helper
 * talks to the same server as the app, so a test can act as a second phone or user. answered and
 * the http.proxyPort swaps reroute only the requests made inside them and always restore the old
 * port afterwards.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, password, backup, restore and disconnect, against the server's replacement. */
public class AccountTest extends AppTest {

    /**
     * Base URL of the server actions. The host is reached through the HTTP proxy, whose port is
     * the one AppTest starts SyncServer on, so repointing http.proxyPort redirects or cuts off
     * every request to it.
     */
    private static final String CTS = "http://contacts.example:8089/cts/";

    /** A request through the app's own client, for what another phone or user does on the server. */
    private String server(String action, JSONObject body) throws Exception {
        // Goes through ContactsServer just as the app does. The third argument names the reply
        // field to return, so a reply of {"daltadex_back":"Success"} yields Success.
        return ContactsServer.sendAndReceive(CTS + action, body, "daltadex_back", app);
    }

    /** Runs the steps while the app's next request goes to a server that answers it with json, the body after a pause. */
    private void answered(String json, int pauseMs, Callable<?> steps) throws Exception {
        // Port 0 takes any free loopback port, and the thread accepts a single connection, so only
        // the first request made inside steps gets this answer.
        try (ServerSocket once = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = once.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    // Reads one byte at a time so nothing past the blank line that ends the head
                    // is consumed. The end test runs before each read, so the loop stops right
                    // after that line.
                    for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head += (char) b;
                    Matcher length = Pattern.compile("(?i)Content-Length: (\\d+)").matcher(head);
                    // Drains the request body so the client can finish writing. With no
                    // Content-Length header, nothing more is read.
                    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The body is the JSON string serialized as a Java object, not plain text, and
                    // Content-Length counts these serialized bytes.
                    try (ObjectOutputStream o = new ObjectOutputStream(body)) {
                        o.writeObject(json);
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes());
                    // The head goes out at once and the body only after pauseMs, so the client
                    // must keep waiting for a reply that has started but arrives late.
                    out.flush();
                    Thread.sleep(pauseMs);
                    body.writeTo(out);
                } catch (Exception e) {
                    // the client sees a broken connection
                }
            }).start();
            String port = System.getProperty("http.proxyPort");
            // Points the app's proxy at this socket. The finally restores the old port even when a
            // step throws, so later requests reach SyncServer again.
            System.setProperty("http.proxyPort", String.valueOf(once.getLocalPort()));
            try {
                steps.call();
            } finally {
                System.setProperty("http.proxyPort", port);
            }
        }
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs whatever the click posted to the main looper, such as the next dialog, before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toast(String text) throws Exception {
        try {
            // On timeout, the rethrown error names the toast actually shown, which says more than
            // waitFor's plain timeout.
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private Intent started(Class<?> screen) throws Exception {
        return waitFor(() -> {
            // Each call removes one intent from the started queue, so activities started before
            // the wanted one are dropped while polling.
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()) ? i : null;
        });
    }

    private List<CharSequence> notices() {
        List<CharSequence> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(n.tickerText);
        }
        return texts;
    }

    private ContactsRegisterActivity register(String number, String password, String answer) {
        ContactsRegisterActivity screen = Robolectric.buildActivity(ContactsRegisterActivity.class).setup().get();
        type(screen, R.id.register_mobile_phone_edit, number);
        type(screen, R.id.register_password_edit, password);
        type(screen, R.id.register_password_repeat_edit, password);
        ((Spinner) screen.findViewById(R.id.register_question_edit)).setSelection(2);
        // The spinner position 2 set just above reaches the server as question 3, as the
        // reqans=3$apple check in a later test shows.
        type(screen, R.id.register_answer_edit, answer);
        screen.findViewById(R.id.register_ok_btn).performClick();
        return screen;
    }

    private contactsLoginActivity login(String number, String password) {
        contactsLoginActivity screen = Robolectric.buildActivity(contactsLoginActivity.class).setup().get();
        // The login layout reuses the register screen's field ids.
        type(screen, R.id.register_mobile_phone_edit, number);
        type(screen, R.id.register_password_edit, password);
        screen.findViewById(R.id.login_ok_btn).performClick();
        return screen;
    }

    @Test
    public void registerWithTheLineNumberOpensLoginAndRefusesANumberTaken() throws Exception {
        sim("460000000000101", "13811110101");
        // The SIM reports the same number as the one entered, so registration completes at once
        // and opens the login screen.
        register("13811110101", "abc123", "apple");
        started(contactsLoginActivity.class);
        // A second registration of a number already taken must end in the duplicate toast instead
        // of another login screen.
        register("13811110101", "abc123", "apple");
        toast("注册同名！");
    }

    @Test
    public void registerSendsThePasswordAsCheckedAndTheAnswerWithoutHash() throws Exception {
        sim("460000000018101", "13818180101");
        // The password has spaces around it and the answer contains a #. The checks below show the
        // server received abc123 and apple.
        register("13818180101", " abc123 ", "ap#ple");
        started(contactsLoginActivity.class);
        assertTrue(server("login.action?mobile=13818180101&password=abc123&imsi=null", new JSONObject()).contains("sessionId"));
        // checkreqans answers a matching question and answer with the password, which proves both
        // the spinner mapping and the removal of the #.
        assertEquals("abc123", server("checkreqans.action?mobile=13818180101&reqans=3$apple", new JSONObject()));
    }

    @Test
    public void theRegistrationSmsCountsOnlyOnceTheServerHasItAndOnlyForThisSim() throws Exception {
        sim("460000000018106", "13818180106");
        // Stores registration info for this SIM and number before the SMS arrives.
        app.mImsiNum = "460000000018106";
        app.mPhoneNumer = "13818180106";
        app.mPassWord = "abc123";
        app.saveRegisterInfo();
        String port = System.getProperty("http.proxyPort");
        // With the proxy on port 1, the server can't be reached while the SMS arrives, so the app
        // can't report it.
        System.setProperty("http.proxyPort", "1");
        try {
            receiveSms("13818180106", "讯天联系人软件注册信息");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // An SMS the server never received must not count as a registration.
        assertFalse(app.checkIsRegistered(app));
        receiveSms("13818180106", "讯天联系人软件注册信息");
        // The same SMS, with the server reachable, does count.
        assertTrue(app.checkIsRegistered(app));
        app.mPhoneNumer = null;
        // Clearing the in-memory number still leaves this SIM registered.
        assertTrue(app.checkIsRegistered(app));
        sim("460000000018107", null);
        // A different SIM with no line number is not registered, so the record is tied to the SIM
        // it came from.
        assertFalse(app.checkIsRegistered(app));
    }

    @Test
    public void registerWithoutLineNumberGoesByTheWelcomeSms() throws Exception {
        sim("460000000000102", null);
        register("13811110102", "abc123", "apple");
        // Without a line number, the app texts the number the user entered and relies on that text
        // coming back.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13811110102", sms.getDestinationAddress());

        // Delivers the sent text back from the same number, which is what arrives when that number
        // belongs to this phone.
        receiveSms("13811110102", sms.getText());
        waitFor(() -> notices().contains(app.getString(R.string.receive_auto_regist_message)));
        // The Have_record answer shows that the SMS path created the account on the server.
        assertEquals("Have_record", server("register.action?mobile=13811110102&password=x&imsi=null&reqans=1$a", new JSONObject()));
    }

    @Test
    public void registerWithoutServerLeadsToTheFailureNotice() throws Exception {
        sim("460000000000103", null);
        app.mPhoneNumer = "13811110103";
        app.mPassWord = "abc123";
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes the registration request fail, and that failure must lead to the failure
        // notice.
        System.setProperty("http.proxyPort", "1");
        try {
            app.startService(new Intent(app, LoginRegistrationService.class));
            waitFor(() -> notices().contains(app.getString(R.string.receive_auto_regist_message_failure)));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notice's PendingIntent must open the registration info screen.
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ContactsRegistInfoActivity.class.getName(), opens.getComponent().getClassName());
        // Opening that screen, and then the login screen, must each leave notification 0 in place
        // with the app icon.
        Robolectric.buildActivity(ContactsRegistInfoActivity.class, opens).setup();
        assertEquals(R.drawable.icon, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).icon);
        Robolectric.buildActivity(contactsLoginActivity.class).setup();
        assertEquals(R.drawable.icon, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).icon);
    }

    @Test
    public void loginRefusesAWrongPasswordAndGoesOnlineWithFriends() throws Exception {
        // Account 201 backs up a contact list holding 202, and 202 logs in, so 202 is online when
        // 201 logs in below.
        server("register.action?mobile=13811110201&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        server("register.action?mobile=13811110202&password=pw2&imsi=null&reqans=1$a", new JSONObject());
        server("contactsyn.action?mobile=13811110201", new JSONObject().put("contacts", new JSONArray()
                .put(new JSONObject().put("_id", "2").put("mobileNumber", "13811110202").put("flag", "1"))));
        server("login.action?mobile=13811110202&password=pw2&imsi=null", new JSONObject());
        // Drops any session that the helper's login.action call above left on the app, so the
        // login below starts without one.
        app.setSessionId(null);
        sim("460000000000201", "13811110201");
        // launch imports this phone contact into the app's list, where its online status is
        // checked at the end.
        addPhoneContact("好友", Phone.TYPE_MOBILE, "13811110202");
        launch();

        login("13811110201", "wrong");
        toast("登录失败，账号密码错误！");

        login("13811110201", "abc123");
        started(DaltaDexMainUi.class);
        toast("登录成功！");
        // 11 is the status a finished login leaves. autoLoginAtStart waits for the same value, and
        // a disconnect resets it to 0.
        assertEquals(11, app.mCurrentStatus);
        // The accepted password is saved in the register preferences.
        assertEquals("abc123", app.getSharedPreferences(ContactsApp.FILE_NAME_REGISTER, Context.MODE_PRIVATE)
                .getString(ContactsApp.KEY_REGISTER_PASSWORD, null));
        assertTrue(app.isConnect());
        // The own card (bCard 1) stays at 0, and every other contact shows as online, matching
        // friend 202's login.
        for (ContactInfo c : app.mContactList) {
            assertEquals(c.bCard == 1 ? 0 : 1, c.status);
        }
    }

    @Test
    public void loginWithAnotherSimOffersTheImsiUpdate() throws Exception {
        // The server has this account tied to IMSI 301 while the SIM reports 399, which brings up
        // the IMSI dialog on login.
        server("register.action?mobile=13811110301&password=abc123&imsi=460000000000301&reqans=1$a", new JSONObject());
        sim("460000000000399", "13811110301");
        login("13811110301", "abc123");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "IMSI提示".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        // The dialog must belong to the main looper, the looper the test idles and clicks through.
        assertEquals(Looper.getMainLooper(), ShadowDialog.getLatestDialog().getWindow().getDecorView().getHandler().getLooper());
        ProxySelector plain = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // a slow update: its toast can't come before press returns
            @Override
            public List<Proxy> select(URI uri) {
                // Holds back only the update request, for one second, before it connects.
                if (uri.toString().contains("updateimsi")) LockSupport.parkNanos(1_000_000_000L);
                return plain.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                plain.connectFailed(uri, address, e);
            }
        });
        try {
            press(DialogInterface.BUTTON_POSITIVE);
            // Right after the click the update is still held back, so its toast can't be there
            // yet. This proves the update does not run on the main thread.
            assertNotEquals("IMSI已经更新，请重新登录一次！", ShadowToast.getTextOfLatestToast());
            toast("IMSI已经更新，请重新登录一次！");
        } finally {
            // Restores the default selector so the one-second delay can't reach other requests.
            ProxySelector.setDefault(plain);
        }

        // After the IMSI update, the same SIM logs in normally.
        login("13811110301", "abc123");
        started(DaltaDexMainUi.class);
        toast("登录成功！");
    }

    @Test
    public void autoLoginAtStart() throws Exception {
        server("register.action?mobile=13811110401&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        sim("460000000000401", "13811110401");
        // A stored password and the auto-login flag are all that launch needs to log in on its
        // own.
        app.setmPassWord("abc123", app);
        app.setmBAutoLogin(true, app);
        launch();
        waitFor(() -> app.mCurrentStatus == 11);
        assertTrue(app.isConnect());
    }

    @Test
    public void changePasswordKeepsTheNewOneOnlyWhenTheServerTakesIt() throws Exception {
        server("register.action?mobile=13811110501&password=old1&imsi=null&reqans=1$a", new JSONObject());
        app.setmPhoneNumer("13811110501", app);
        app.setmPassWord("old1", app);
        SettingSafetyActivity screen = Robolectric.buildActivity(SettingSafetyActivity.class).setup().get();
        // A wrong current password must leave the password in memory as it was.
        type(screen, R.id.setting_safety_origin_password_edit, "bad");
        type(screen, R.id.setting_safety_new_password_edit, "new1");
        type(screen, R.id.setting_safety_confirm_password_edit, "new1");
        screen.findViewById(R.id.setting_safety_password_btn).performClick();
        toast("用户名和密码不匹配！");
        assertEquals("old1", app.mPassWord);

        type(screen, R.id.setting_safety_origin_password_edit, "old1");
        screen.findViewById(R.id.setting_safety_password_btn).performClick();
        // Once the server accepts, the new password is in memory, in the preferences and in the
        // server's login check.
        toast("密码修改成功！");
        assertEquals("new1", app.mPassWord);
        assertEquals("new1", app.getSharedPreferences(ContactsApp.FILE_NAME_REGISTER, Context.MODE_PRIVATE)
                .getString(ContactsApp.KEY_REGISTER_PASSWORD, null));
        assertTrue(server("login.action?mobile=13811110501&password=new1&imsi=null", new JSONObject()).contains("sessionId"));

        type(screen, R.id.setting_safety_origin_password_edit, "new1");
        // The & and the space would break a query string unless encoded, so the server login below
        // encodes the password the same way.
        type(screen, R.id.setting_safety_new_password_edit, "n&w 2");
        type(screen, R.id.setting_safety_confirm_password_edit, "n&w 2");
        screen.findViewById(R.id.setting_safety_password_btn).performClick();
        waitFor(() -> "n&w 2".equals(app.mPassWord));
        assertTrue(server("login.action?mobile=13811110501&password=" + ContactsServer.encode("n&w 2") + "&imsi=null",
                new JSONObject()).contains("sessionId"));
    }

    @Test
    public void recoverPasswordSendsItByTheRightAnswerOnly() throws Exception {
        // The account has question 3, answer apple and password secret9, and the recovery SMS must
        // end with that password.
        server("register.action?mobile=13811110601&password=secret9&imsi=null&reqans=3$apple", new JSONObject());
        sim("460000000000601", null);
        SettingSafetyForgetActivity screen = Robolectric.buildActivity(SettingSafetyForgetActivity.class).setup().get();
        type(screen, R.id.set_find_mobile_edit, "13811110601");
        ((Spinner) screen.findViewById(R.id.set_find_question_edit)).setSelection(2);
        type(screen, R.id.set_find_answer_edit, "pear");
        screen.findViewById(R.id.setting_safety_forget_find).performClick();
        // A wrong answer gets the failure toast.
        toast("账号、问题有误，找回密码失败");

        type(screen, R.id.set_find_answer_edit, "apple");
        screen.findViewById(R.id.setting_safety_forget_find).performClick();
        toast("短信已经发送，请注意查收");
        // The password goes out by SMS to the account's own number.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13811110601", sms.getDestinationAddress());
        assertTrue(sms.getText().endsWith("secret9"));

        // An empty JSON reply carries no password, so the app must report failure. The last sent
        // SMS afterwards is still the secret9 one.
        answered("{}", 0, () -> {
            screen.findViewById(R.id.setting_safety_forget_find).performClick();
            toast("账号、问题有误，找回密码失败");
            return null;
        });
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().endsWith("secret9"));

        // This answer contains an &, so it is stored encoded. The app must encode it the same way
        // for recovery to find pw7.
        server("register.action?mobile=13818180107&password=pw7&imsi=null&reqans=3$" + ContactsServer.encode("tom&jerry"), new JSONObject());
        type(screen, R.id.set_find_mobile_edit, "13818180107");
        type(screen, R.id.set_find_answer_edit, "tom&jerry");
        screen.findViewById(R.id.setting_safety_forget_find).performClick();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().endsWith("pw7"));
    }

    @Test
    public void theClientWaitsForALateReplyAndGoesDirectOverWifi() throws Exception {
        // The body arrives 500 ms after the head, and the call must still return its field.
        answered("{\"daltadex_back\":\"Success\"}", 500, () -> {
            assertEquals("Success", server("updateimsi.action?newimsi=1&mobile=13818180103", new JSONObject()));
            return null;
        });
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A mobile network with the cmwap APN that is down, while Wi-Fi is the active network.
        NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(wap).setExtraInfo("cmwap");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, wap);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Failed_userpass shows the request still got through to SyncServer with this cmwap
        // network configured.
        assertEquals("Failed_userpass", server("updateimsi.action?newimsi=1&mobile=13818180104", new JSONObject()));
    }

    @Test
    public void aBackupAnsweredWithAnErrorKeepsTheFlagsAndARestartWithoutIntentIsHarmless() throws Exception {
        sim("460000000018102", "13818180102");
        // Two local rows with flags 1 and 2, which must both survive a failed backup.
        ContentValues values = new ContentValues();
        values.put("name", "赵六");
        values.put("flag", "1");
        app.getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
        values.put("name", "钱七");
        values.put("flag", "2");
        app.getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
        app.isBackupOrResume = true;
        answered("{\"daltadex_back\":\"Failed\"}", 0, () -> {
            // Starts the service with an isBackup intent while the canned reply reports Failed.
            Robolectric.buildService(LoginRegistrationService.class, new Intent(app, LoginRegistrationService.class)
                    .putExtra("isBackup", true)).create().startCommand(0, 1);
            toast("数据备份到服务器失败");
            return null;
        });
        // A refused backup leaves both flags unchanged, so the rows still count as pending.
        assertEquals("1", local("flag", "name = '赵六'"));
        assertEquals("2", local("flag", "name = '钱七'"));
        app.isBackupOrResume = true;
        // Android may restart a sticky service with a null intent. This call passes only if
        // onStartCommand copes with that.
        Robolectric.buildService(LoginRegistrationService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void restoreTakesEveryContactThoughOneLacksTheCardAndInitialFields() throws Exception {
        server("register.action?mobile=13818180105&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        // One contact has an empty first_char_flay and no isPersonalCard, and the other has no
        // first_char_flay at all. Both must still be restored.
        server("contactsyn.action?mobile=13818180105", new JSONObject().put("contacts", new JSONArray()
                .put(new JSONObject().put("_id", "1").put("name", "赵六").put("mobileNumber", "13900000011")
                        .put("first_char_flay", "").put("flag", "1"))
                .put(new JSONObject().put("_id", "2").put("isPersonalCard", "0").put("name", "钱七")
                        .put("mobileNumber", "13900000012").put("flag", "1"))));
        app.mContactList = new ArrayList<>();
        app.isBackupOrResume = true;
        Robolectric.buildService(LoginRegistrationService.class, new Intent(app, LoginRegistrationService.class).putExtra("isResume", true)
                .putExtra("updateNumber", "13818180105").putExtra("updatePassword", "abc123")).create().startCommand(0, 1);
        toast("数据恢复到本地完成");
        // Restored rows read flag 0, even though the server held flag 1 for both.
        assertEquals("0", local("flag", "mobileNumber = '13900000011'"));
        assertEquals("0", local("flag", "mobileNumber = '13900000012'"));
    }

    /**
     * Same as AppTest.one, but fixed to the app's contacts table. It returns null when no row
     * matches, which is how a deleted row is detected.
     */
    private String local(String column, String where) {
        Cursor c = app.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
                new String[] {column}, where, null, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** Backs up from the main screen's menu, the way the user does. */
    private void backUp(DaltaDexMainUi main) throws Exception {
        // The menu only starts SyncContactsActivity by intent, so the next line builds the screen
        // from that intent.
        assertTrue(DaltaDexMainUi.OptionsItemSelected(main, new RoboMenuItem(R.id.menu0id_sync)));
        SyncContactsActivity sync = Robolectric.buildActivity(SyncContactsActivity.class, started(SyncContactsActivity.class)).setup().get();
        sync.findViewById(R.id.sync_contacts_btn).performClick();
        // Confirms the first dialog, after which the backup asks again before sending.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "是否继续备份".equals(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        // Confirms the second question, which starts the upload.
        press(DialogInterface.BUTTON_POSITIVE);
        toast("数据备份到服务器成功");
    }

    @Test
    public void aBackupTheServerRefusesLeavesTheContactsForTheFirstBackupAfterLogin() throws Exception {
        sim("460000000000711", "13811110711");
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13900000001");
        DaltaDexMainUi main = launch();
        app.isBackupOrResume = true;
        // A backup before any login is refused.
        LoginRegistrationService refused = Robolectric.buildService(LoginRegistrationService.class, new Intent(app,
                LoginRegistrationService.class).putExtra("isBackup", true).putExtra("isAddBackup", true)).create().startCommand(0, 1).get();
        // The service stopping itself marks the refused run as finished.
        waitFor(() -> shadowOf(refused).isStoppedBySelf());
        // Flag 1 survives the refusal, so the first backup after login still sends this contact.
        assertEquals("1", local("flag", "name = '张三'"));

        server("register.action?mobile=13811110711&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        login("13811110711", "abc123");
        started(DaltaDexMainUi.class);
        toast("登录成功！");
        backUp(main);
        // contactsyntoclient returns what the account backed up, which must include this contact's
        // number.
        assertTrue(server("contactsyntoclient.action?mobile=13811110711&password=abc123", new JSONObject()).contains("13900000001"));
    }

    @Test
    public void backupThenRestoreOnAnotherPhone() throws Exception {
        server("register.action?mobile=13811110701&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        sim("460000000000701", "13811110701");
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13900000001");
        addPhoneContact("李四", Phone.TYPE_MOBILE, "13900000002");
        addPhoneContact("王五", Phone.TYPE_MOBILE, "13900000003");
        DaltaDexMainUi main = launch();
        ContentValues values = new ContentValues();
        // The second contact gets flag 3, a work number and a modified date, and the restore must
        // bring back the number and the date.
        values.put("flag", "3");
        values.put("num_work", "010-1");
        values.put("modifiedDate", 1765800000000L);
        app.getContentResolver().update(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values, "name = '李四'", null);
        values.clear();
        values.put("flag", "2");
        // The third contact gets flag 2, and after the backup its local row is gone.
        app.getContentResolver().update(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values, "name = '王五'", null);
        login("13811110701", "abc123");
        started(DaltaDexMainUi.class);
        toast("登录成功！");

        backUp(main);
        // After the backup, the flag-3 row reads 0 and the flag-2 row no longer exists.
        assertEquals("0", local("flag", "name = '李四'"));
        assertEquals(null, local("_id", "name = '王五'"));
        SyncContactsActivity sync = Robolectric.buildActivity(SyncContactsActivity.class).setup().get();
        // The sync screen now shows a last-backup time, beginning with the year.
        assertTrue(((TextView) sync.findViewById(R.id.sync_contacts_text)).getText().toString().startsWith("您最后一次备份是:20"));

        // Empties the local table and switches to another SIM, so the restore reads only from the
        // server, as a new phone would.
        app.getContentResolver().delete(ContactsInfoHolder.ContactsColumns.CONTENT_URI, null, null);
        sim("460000000000702", "13811110702");
        sync.findViewById(R.id.update_contacts_btn).performClick();
        // The restore dialog asks for the account's number and password.
        AlertDialog account = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) account.findViewById(R.id.set_num_dialog_edit)).setText("13811110701");
        ((EditText) account.findViewById(R.id.set_pass_dialog_edit)).setText("abc123");
        press(DialogInterface.BUTTON_POSITIVE);
        // The second press answers the confirmation that follows the account dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        toast("数据恢复到本地完成");
        assertEquals("010-1", local("num_work", "name = '李四'"));
        // modifiedDate comes back as the exact millisecond value stored before the backup.
        assertEquals("1765800000000", local("modifiedDate", "name = '李四'"));
        assertEquals("13900000001", local("mobileNumber", "name = '张三'"));
        String id = local("_id", "name = '张三'");
        // A restored contact is linked to group 1 in the contacts-to-group table.
        Cursor link = app.getContentResolver().query(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
                new String[] {"group_id"}, "contact_id = ?", new String[] {id}, null);
        assertTrue(link.moveToFirst());
        assertEquals("1", link.getString(0));
        link.close();
        List<String> names = new ArrayList<>();
        // The in-memory contact list is refilled as well as the provider.
        for (ContactInfo c : app.mContactList) {
            names.add(c.contactName);
        }
        assertTrue(names.containsAll(List.of("张三", "李四")));
        sync = Robolectric.buildActivity(SyncContactsActivity.class).setup().get();
        assertTrue(((TextView) sync.findViewById(R.id.update_contacts_text)).getText().toString().startsWith("您最后一次恢复是:20"));
    }

    @Test
    public void disconnectByMenuAndByBackMarksEveryoneOffline() throws Exception {
        server("register.action?mobile=13811110801&password=abc123&imsi=null&reqans=1$a", new JSONObject());
        server("register.action?mobile=13811110802&password=pw2&imsi=null&reqans=1$a", new JSONObject());
        server("contactsyn.action?mobile=13811110802", new JSONObject().put("contacts", new JSONArray()
                .put(new JSONObject().put("_id", "2").put("mobileNumber", "13811110801").put("flag", "1"))));
        sim("460000000000801", "13811110801");
        addPhoneContact("好友", Phone.TYPE_MOBILE, "13811110802");
        DaltaDexMainUi main = launch();
        login("13811110801", "abc123");
        started(DaltaDexMainUi.class);
        toast("登录成功！");
        // Sets a contact online by hand so the disconnect has a status to clear.
        app.mContactList.get(1).status = 1;

        DaltaDexMainUi.OptionsItemSelected(main, new RoboMenuItem(R.id.menu0id_discnnect));
        toast("连接已断开...");
        // The disconnect resets the app status and this contact's status to 0.
        assertEquals(0, app.mCurrentStatus);
        assertEquals(0, app.mContactList.get(1).status);
        // Account 802's login reply lists its friends with their status. 801 must show status 0,
        // proving the disconnect reached the server.
        String friends = server("login.action?mobile=13811110802&password=pw2&imsi=null", new JSONObject());
        assertTrue(friends, friends.contains("{\"mobile\":\"13811110801\",\"status\":\"0\"}"));

        // Marks the app online again without a login, to check that the back key alone also
        // disconnects.
        app.mCurrentStatus = 11;
        SearchListActivity list = (SearchListActivity) main.getLocalActivityManager().getActivity("SearchListActivity");
        // The back key goes to the list screen held by the main screen's LocalActivityManager.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> app.mCurrentStatus == 0);
    }
}
