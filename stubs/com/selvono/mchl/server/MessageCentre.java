/*
 * Replacement for the message centre server (HTTP), which can't be had: written from what
 * MsgSyncCenter and PushMsgReceiver send and read. Users log in for a token; a message sent to a
 * user is stored for them and pushed, as a chat message whose packet property "properties" holds
 * a JSON object, to the user's XMPP account; getMsgs hands out the undelivered messages and
 * msgReport marks them delivered.
 *
 * Usage: MessageCentre port xmppHost xmppPort xmppUser xmppPassword loginName:password:xmppAccount...
 */
package com.selvono.mchl.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCentre {
    private final Map<String, String[]> users = new HashMap<String, String[]>(); // name -> {password, xmpp account}
    private final Map<String, String> tokens = new HashMap<String, String>();     // token -> name
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Map<JSONObject, String> addressees = new HashMap<JSONObject, String>();
    private final List<JSONObject> delivered = new ArrayList<JSONObject>();
    private final String xmppHost, xmppUser, xmppPassword;
    private final int xmppPort;
    private XMPPConnection xmpp;
    private long version;

    MessageCentre(String xmppHost, int xmppPort, String xmppUser, String xmppPassword) {
        this.xmppHost = xmppHost;
        this.xmppPort = xmppPort;
        this.xmppUser = xmppUser;
        this.xmppPassword = xmppPassword;
    }

    public static void main(String[] args) throws IOException {
        MessageCentre centre = new MessageCentre(args[1], Integer.parseInt(args[2]), args[3], args[4]);
        for (int i = 5; i < args.length; i++) {
            String[] user = args[i].split(":");
            centre.users.put(user[0], new String[] { user[1], user[2] });
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", centre::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = ex.getRequestURI().getPath();
            String user;
            synchronized (this) {
                user = tokens.get(ex.getRequestHeaders().getFirst("X-xSimple-AuthToken"));
            }
            if (path.equals("/x_mchl/mchl/login")) {
                answer = login(in.optString("loginName"), in.optString("password"));
            } else if (user == null) {
                status = 401;
                answer = fail(401, "not logged in");
            } else if (path.equals("/x_mchl/mchl/logout")) {
                synchronized (this) {
                    tokens.remove(ex.getRequestHeaders().getFirst("X-xSimple-AuthToken"));
                }
                answer = ok(new JSONObject());
            } else if (path.equals("/jsse/mchl/getMsgs")) {
                answer = getMsgs(user, in.optInt("count", 10));
            } else if (path.equals("/jsse/mchl/msgReport")) {
                answer = report(user, in.getLong("clientMaxVer"));
            } else if (path.equals("/jsse/mchl/sendMsg")) {
                answer = send(user, in);
            } else {
                status = 404;
                answer = fail(404, "no such call");
            }
        } catch (Exception e) {
            status = 500;
            answer = fail(500, String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject fail(int code, String msg) {
        try {
            return new JSONObject().put("errorCode", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("data", data);
    }

    private synchronized JSONObject login(String name, String password) throws JSONException {
        String[] user = users.get(name);
        if (user == null || !user[0].equals(password)) return fail(1, "wrong login name or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return ok(new JSONObject().put("authToken", token).put("loginName", name));
    }

    private synchronized List<JSONObject> undelivered(String user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : messages) {
            if (user.equals(addressees.get(m)) && !delivered.contains(m)) list.add(m);
        }
        return list;
    }

    private synchronized JSONObject getMsgs(String user, int count) throws JSONException {
        List<JSONObject> list = undelivered(user);
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.size() && i < count; i++) data.put(list.get(i));
        JSONObject answer = ok(data);
        if (data.length() > 0) answer.put("clientMaxVer", data.getJSONObject(data.length() - 1).getString("msgVersion"));
        return answer;
    }

    private synchronized JSONObject report(String user, long maxVersion) throws JSONException {
        for (JSONObject m : undelivered(user)) {
            if (m.getLong("msgVersion") <= maxVersion) delivered.add(m);
        }
        return ok(new JSONObject().put("hasMore", undelivered(user).isEmpty() ? "no" : "yes"));
    }

    private JSONObject send(String sender, JSONObject in) throws JSONException, XMPPException {
        String to = in.getString("to");
        JSONObject msg;
        synchronized (this) {
            if (!users.containsKey(to)) return fail(2, "no such user: " + to);
            version++;
            msg = new JSONObject()
                    .put("msgID", UUID.randomUUID().toString())
                    .put("sender", sender)
                    .put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("msgVersion", String.valueOf(version))
                    .put("label", in.optString("label"))
                    .put("msgContent", new JSONObject().put("type", in.optString("type", "text")).put("content", in.optString("content")));
            messages.add(msg);
            addressees.put(msg, to);
        }
        push(users.get(to)[1], new JSONObject().put("msgID", msg.getString("msgID")).put("msgVersion", msg.getString("msgVersion")));
        return ok(new JSONObject().put("msgID", msg.getString("msgID")));
    }

    /** Pushes a chat message to an XMPP account of the centre's host, logging in first if needed. */
    private synchronized void push(String account, JSONObject properties) throws XMPPException {
        if (xmpp == null || !xmpp.isAuthenticated()) {
            if (xmpp != null) xmpp.disconnect();
            ConnectionConfiguration config = new ConnectionConfiguration(xmppHost, xmppPort);
            config.setSendPresence(false);
            config.setRosterLoadedAtLogin(false);
            xmpp = new XMPPConnection(config);
            xmpp.connect();
            xmpp.login(xmppUser, xmppPassword, "centre");
        }
        Message message = new Message(account + "@" + xmppHost, Message.Type.chat);
        message.setBody(properties.toString());
        message.setProperty("properties", properties.toString());
        xmpp.sendPacket(message);
    }
}
