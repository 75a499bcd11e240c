/*
 * Stand-in for the app's sync server (http://<host>:8089/cts/<name>.action), run in the test JVM.
 * Requests reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so the request line holds the
 * absolute URL; it is routed on the path, whatever the host. Query values are URL-decoded (the app encodes what
 * the user types). Bodies both ways are one Java-serialized String holding JSON (ContactsServer.sendAndReceive).
 * State is in memory.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {

    private static final String BACK = "daltadex_back";
    private static final String[] TABLES = {"contacts", "contacts_group", "contacts_to_group"};
    private static final String[] NUMBER_KEYS =
            {"mobileNumber", "num_home", "num_work", "num_fax_work", "num_fax_home", "num_car", "num_other"};

    private static boolean started;

    private static class User {
        String password, imsi, question, answer;
        boolean online;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();                        // session id -> mobile
    private final Map<String, Map<String, Map<String, JSONObject>>> rows = new HashMap<>(); // mobile -> table -> key -> row
    private final Map<String, List<JSONObject>> queues = new HashMap<>();                // mobile -> undelivered chat items

    /** Starts the server once per JVM; a port already bound (another sandbox's copy) counts as running. */
    public static synchronized void start(int port) {
        if (started) return;
        ServerSocket ss;
        try {
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (BindException e) {
            started = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException("SyncServer cannot listen on " + port, e);
        }
        started = true;
        SyncServer server = new SyncServer();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread t = new Thread(() -> server.serve(s), "SyncServer-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "SyncServer");
        accept.setDaemon(true);
        accept.start();
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String line = lines[0];
            int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
            String target = sp1 > 0 && sp2 > sp1 ? line.substring(sp1 + 1, sp2) : "";
            int length = 0;
            String cookie = null;
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c < 0) continue;
                String name = lines[i].substring(0, c).trim(), value = lines[i].substring(c + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
                if (name.equalsIgnoreCase("Cookie")) cookie = value;
            }
            byte[] body = in.readNBytes(length);

            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = new HashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    else if (!pair.isEmpty()) query.put(pair, "");
                }
            }

            String[] setCookie = new String[1];
            JSONObject reply = path.startsWith("/cts/") && path.endsWith(".action")
                    ? handle(path.substring(5, path.length() - 7), query, readJson(body), sessionFrom(cookie), setCookie)
                    : null;
            write(sock.getOutputStream(), reply, setCookie[0]);
        } catch (IOException | RuntimeException | JSONException | ClassNotFoundException e) {
            // the client sees a broken connection, as it would with a failing server
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b, last = 0;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            last = (last << 8) | b;
            if (last == 0x0D0A0D0A) return buf.toString(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONObject readJson(byte[] body) throws IOException, ClassNotFoundException, JSONException {
        if (body.length == 0) return new JSONObject();
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body))) {
            Object o = ois.readObject();
            return new JSONObject(String.valueOf(o));
        }
    }

    private static String sessionFrom(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("JSESSIONID=")) return p.substring(11);
        }
        return null;
    }

    /** Status line, headers and body in one write: the client reads the body only if it has already arrived. */
    private static void write(OutputStream out, JSONObject reply, String setCookie) throws IOException {
        byte[] body = new byte[0];
        if (reply != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(reply.toString());
            }
            body = bytes.toByteArray();
        }
        StringBuilder head = new StringBuilder(reply != null ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 404 Not Found\r\n");
        head.append("Content-Type: application/octet-stream\r\n");
        if (setCookie != null) head.append("Set-Cookie: JSESSIONID=").append(setCookie).append("; Path=/cts\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        all.write(body);
        out.write(all.toByteArray());
        out.flush();
    }

    // ---- endpoints ----

    private synchronized JSONObject handle(String name, Map<String, String> q, JSONObject body, String session,
                                           String[] setCookie) throws JSONException {
        String mobile = q.get("mobile");
        User user = mobile == null ? null : users.get(mobile);
        switch (name) {
            case "register": {
                if (user != null) return back("Have_record");
                if (mobile == null || q.get("password") == null) return back("Failed");
                User u = new User();
                u.password = q.get("password");
                u.imsi = q.get("imsi");
                String[] qa = splitReqans(q.get("reqans"));
                u.question = qa[0];
                u.answer = qa[1];
                users.put(mobile, u);
                return back("Success");
            }
            case "login": {
                if (user == null || !user.password.equals(q.get("password"))) return back("Failed_userpass");
                String imsi = q.get("imsi");
                if (!isNull(user.imsi) && !isNull(imsi) && !user.imsi.equals(imsi)) return back("Failed_imsi");
                String sid = newSession(mobile);
                setCookie[0] = sid;
                user.online = true;
                tellWatchers(mobile, "1");
                return new JSONObject().put(BACK, sessionAndFriends(sid, mobile));
            }
            case "updateimsi": {
                if (user == null) return back("Failed_userpass");
                user.imsi = q.get("newimsi");
                return back("Success");
            }
            case "updatepassword": {
                if (user == null || !user.password.equals(q.get("oldpassword")) || q.get("newpassword") == null) {
                    return back("Failed_userpass");
                }
                user.password = q.get("newpassword");
                return back("Success");
            }
            case "checkreqans": {
                String[] qa = splitReqans(q.get("reqans"));
                if (user != null && qa[0].equals(user.question) && qa[1].equals(user.answer)) return back(user.password);
                return back("Fail");
            }
            case "contactsyn": {
                if (user == null) return back("Failed_userpass");
                Map<String, Map<String, JSONObject>> mine = rows.computeIfAbsent(mobile, k -> new HashMap<>());
                for (String table : TABLES) {
                    JSONArray list = body.optJSONArray(table);
                    String key = table.equals("contacts") ? "_id" : "id";
                    Map<String, JSONObject> stored = mine.computeIfAbsent(table, k -> new LinkedHashMap<>());
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject row = list.getJSONObject(i);
                        String id = row.optString(key, null);
                        if (id == null) continue;
                        String flag = row.optString("flag");
                        if (flag.equals("1") || flag.equals("3")) stored.put(id, new JSONObject(row.toString()));
                        else if (flag.equals("2")) stored.remove(id);
                    }
                }
                String sid = session != null && mobile.equals(sessions.get(session)) ? session : null;
                if (sid == null) {
                    sid = newSession(mobile);
                    setCookie[0] = sid;
                }
                return new JSONObject().put(BACK, sessionAndFriends(sid, mobile));
            }
            case "contactsyntoclient": {
                if (user == null || !user.password.equals(q.get("password"))) return back("Failed_userpass");
                JSONArray out = new JSONArray();
                for (JSONObject row : table(mobile, "contacts")) {
                    out.put(row);
                }
                return new JSONObject().put("contacts", out);
            }
            case "chat":
                return chat(q, body);
            default:
                return null;
        }
    }

    private JSONObject chat(Map<String, String> q, JSONObject body) throws JSONException {
        String me = q.get("sendNumber");
        switch (String.valueOf(q.get("type"))) {
            case "0": {
                List<JSONObject> queue = queues.remove(me);
                JSONObject reply = new JSONObject();
                if (queue != null && !queue.isEmpty()) reply.put("result", new JSONArray(queue));
                return reply;
            }
            case "1": {
                JSONObject msg = new JSONObject()
                        .put("sendNumber", body.optString("sendNumber", me))
                        .put("sendDate", body.optString("sendDate"))
                        .put("message", body.optString("message"));
                User peer = users.get(q.get("reciveNumber"));
                if (peer != null && peer.online) {
                    queues.computeIfAbsent(q.get("reciveNumber"), k -> new ArrayList<>()).add(msg);
                    return new JSONObject();
                }
                return new JSONObject().put("result", msg);  // not delivered: handed back to the sender
            }
            case "2": {
                User u = me == null ? null : users.get(me);
                if (u != null && u.online) {
                    u.online = false;
                    tellWatchers(me, "0");
                }
                return new JSONObject();
            }
            default:
                return new JSONObject();
        }
    }

    // ---- helpers ----

    private static JSONObject back(String value) throws JSONException {
        return new JSONObject().put(BACK, value);
    }

    private static boolean isNull(String s) {
        return s == null || s.equals("null");
    }

    /** "n$answer" split at the first '$'. */
    private static String[] splitReqans(String reqans) {
        if (reqans == null) return new String[]{"", ""};
        int d = reqans.indexOf('$');
        return d < 0 ? new String[]{reqans, ""} : new String[]{reqans.substring(0, d), reqans.substring(d + 1)};
    }

    private String newSession(String mobile) {
        String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sid, mobile);
        return sid;
    }

    private Iterable<JSONObject> table(String mobile, String table) {
        Map<String, Map<String, JSONObject>> mine = rows.get(mobile);
        Map<String, JSONObject> t = mine == null ? null : mine.get(table);
        return t == null ? new ArrayList<>() : t.values();
    }

    /** True when one of owner's backed-up contacts carries number in any number column. */
    private boolean hasContact(String owner, String number) {
        for (JSONObject row : table(owner, "contacts")) {
            for (String k : NUMBER_KEYS) {
                if (number.equals(row.optString(k, null))) return true;
            }
        }
        return false;
    }

    /** [{"sessionId":S}, {"mobile":friend,"status":"1"|"0"}...]: registered users among mobile's contacts. */
    private JSONArray sessionAndFriends(String sid, String mobile) throws JSONException {
        JSONArray array = new JSONArray().put(new JSONObject().put("sessionId", sid));
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (!e.getKey().equals(mobile) && hasContact(mobile, e.getKey())) {
                array.put(new JSONObject().put("mobile", e.getKey()).put("status", e.getValue().online ? "1" : "0"));
            }
        }
        return array;
    }

    /** Queues a presence change of mobile for the online users who have it among their contacts. */
    private void tellWatchers(String mobile, String status) throws JSONException {
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (e.getValue().online && !e.getKey().equals(mobile) && hasContact(e.getKey(), mobile)) {
                queues.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                        .add(new JSONObject().put("sendNumber", mobile).put("status", status));
            }
        }
    }
}
