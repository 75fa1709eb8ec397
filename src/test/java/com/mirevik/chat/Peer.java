/*
 * Plays a second device for the tests. register and connect use the server's HTTP forms. connect
 * then opens a socket and sends CONNECT unencrypted with the login iv as seed, takes a serial from
 * the reply, and seeds every later frame with that serial. request, upload and download send a
 * frame with a fresh oi and read until the answer with that oi. Push frames read on the way are
 * acknowledged and their entries queued in pushes, where push and await claim them by trade code.
 */
package com.mirevik.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.common.Utils;
import com.mirevik.common.Base64;
import com.mirevik.common.LYUUID;
import com.mirevik.common.MD5;
import com.mirevik.im.client.DataPacketDecoder;
import com.mirevik.im.client.DataPacketEncoder;
import com.mirevik.im.client.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** Another device in the tests: signs up and in over HTTP and speaks the chat protocol with the project's codec. */
public class Peer {

    public final String account;
    public final String password;
    public final String phone;
    public long uid;
    /**
     * key and iv come from the login answer; serial comes from the CONNECT reply and seeds every
     * frame after it.
     */
    private byte[] key, iv, serial;
    private Socket socket;
    private DataInputStream in;
    /** The attachment of the last frame read. */
    private byte[] attachment;

    private Peer(String account, String password, String phone) {
        this.account = account;
        this.password = password;
        this.phone = phone;
    }

    /** A new account, registered with the code the stand-in sent to its phone. */
    public static Peer register(String account, String password, String nick) throws Exception {
        // The phone is 1 plus ten digits of the account's hash; any int's absolute value is below
        // 10^10, so the modulo never changes it, and a hash of 12345 gives 10000012345. Accounts
        // with equal hashes get the same phone.
        String phone = "1" + String.format("%010d", Math.abs((long) account.hashCode()) % 10000000000L);
        post("/oauth2/regist", "method=getRegistCode&phone=" + phone);
        // The verification code is read back from the server's record of what it sent to that
        // phone.
        String code = Screens.server().smsCode(phone);
        // Only the nick is URL-encoded; the password is sent hashed by Utils.getPwd, as the app
        // does.
        JSONObject res = post("/oauth2/regist", "method=regist&phone=" + phone + "&acc=" + account + "&name=" + enc(nick)
                + "&pwd=" + Utils.getPwd(password) + "&ln=hw&verifycode=" + code);
        // Any ack_code but "0" fails the test, with the whole response in the message.
        if (!"0".equals(res.getString("ack_code")))
            throw new AssertionError(res);
        return new Peer(account, password, phone);
    }

    /** A JSON object from keys and values. */
    public static JSONObject ct(Object... keysAndValues) {
        // Keys sit at even indexes and values at odd ones; an odd count throws on the last key,
        // and a non-String key throws ClassCastException.
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Screens.server().url() + path).openConnection();
        // Writing the body makes this a POST; reading the input stream sends it and waits for the
        // JSON reply.
        c.setDoOutput(true);
        c.getOutputStream().write(("client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&" + form).getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs in over HTTP and opens the chat connection until it is online. */
    public Peer connect() throws Exception {
        JSONObject login = post("/oauth2/auth", "grant_type=password&clienttype=2&username=" + account + "&password=" + Utils.getPwd(password));
        JSONObject parameter = login.getJSONObject("parameter");
        uid = parameter.getLongValue("uid");
        key = Base64.decode(parameter.getString("aeskey"));
        iv = Base64.decode(parameter.getString("aesiv"));
        // Only the first host listed is used.
        JSONObject host = parameter.getJSONArray("hosts").getJSONObject(0);
        socket = new Socket(host.getString("ip"), host.getIntValue("port"));
        // A read waits at most five seconds, so push() fails with a timeout if no frame comes in
        // that time.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        JSONObject connect = new JSONObject();
        connect.put("at", login.getString("access_token"));
        connect.put("did", LYUUID.randomUUID());
        send(MessageType.CONNECT, false, connect, iv);
        JSONObject conack = read(iv);
        serial = Base64.decode(conack.getJSONObject("dt").getString("ai"));
        JSONObject online = new JSONObject();
        online.put("tk", login.getString("access_token"));
        send(MessageType.ONLINEREQ, true, online, serial);
        // Anything but ak 0 to the online request leaves the peer unusable, so it fails here.
        if (read(serial).getIntValue("ak") != 0)
            throw new AssertionError("not online");
        return this;
    }

    /**
     * Push entries read but not yet claimed; entries are added from every push frame and each is
     * removed when push() returns it.
     */
    private final java.util.List<JSONObject> pushes = new java.util.ArrayList<JSONObject>();

    /** Makes this peer and another friends through the protocol: a request and its approval. Returns the session id. */
    public long befriend(Peer other) throws Exception {
        // Bob's request (13) reaches the other peer as push 14; its approval (15, ac 0) brings
        // push 16 to both, and this peer's 16 carries the session id.
        request(13, ct("ui", other.uid, "nm", account, "acc", account, "vfd", "hi"));
        other.push(14);
        other.request(15, ct("rui", uid, "ac", 0));
        other.push(16);
        return push(16).getLongValue("si");
    }

    /** Sends a text message to a friend (trade code 1). */
    public JSONObject say(long session, long to, String text) throws Exception {
        return say(session, to, text, "hw");
    }

    /** Sends a text message in a language (its code, e.g. "www") to a friend. */
    public JSONObject say(long session, long to, String text, String ln) throws Exception {
        // mt 1 marks text; pi names this peer as sender.
        return request(1, ct("mt", 1, "si", session, "tu", to, "pi", uid, "ms", ct("mb", text, "ln", ln)));
    }

    /** Sends a request (trade code and content) and returns the answer; pushes read meanwhile are kept. */
    public JSONObject request(int cd, JSONObject ct) throws Exception {
        return call(MessageType.PUBLISH, cd, ct, null);
    }

    private JSONObject call(MessageType type, int cd, Object ct, byte[] attachment) throws Exception {
        JSONObject json = new JSONObject();
        String oi = LYUUID.randomUUID();
        json.put("oi", oi);
        json.put("cd", cd);
        json.put("ct", ct);
        send(type, true, json, attachment, serial);
        while (true) {
            JSONObject answer = readFrame();
            // Frames with another oi are dropped here, though readFrame has already queued and
            // acknowledged them if they were pushes.
            if (oi.equals(answer.getString("oi")))
                return answer;
        }
    }

    /** Uploads a file as the app does: its url (1901), then its chunks of 16 KB (1902). */
    public String upload(String name, byte[] bytes) throws Exception {
        // ft is the text after the last dot, or the whole name when there is none, since
        // lastIndexOf gives -1.
        JSONObject info = ct("fn", name, "av", 0, "ft", name.substring(name.lastIndexOf('.') + 1), "fs", bytes.length, "fd", 0,
                "m5", MD5.toHex(bytes));
        String url = call(MessageType.FILEOPERREQ, 1901, new JSONArray(Collections.singletonList(info)), null)
                .getJSONArray("ct").getJSONObject(0).getString("fu");
        // 40000 bytes go as three chunks at offsets 0, 16384 and 32768, of 16384, 16384 and 7232
        // bytes.
        for (int at = 0; at < bytes.length; at += 16384) {
            byte[] chunk = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 16384));
            JSONObject answer = call(MessageType.FILEOPERREQ, 1902, ct("fu", url, "fo", at, "ss", chunk.length), chunk);
            if (answer.getIntValue("ak") != 0)
                throw new AssertionError(answer);
        }
        return url;
    }

    /** Downloads a file as the app does: its size (1911), then its chunks (1912). */
    public byte[] download(String url) throws Exception {
        // A size of 0 skips the loop and returns an empty array.
        int size = call(MessageType.FILEOPERREQ, 1911, ct("fu", url), null).getJSONObject("ct").getIntValue("fs");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (bytes.size() < size) {
            JSONObject answer = call(MessageType.FILEOPERREQ, 1912, ct("fu", url, "fo", bytes.size(), "ss", 16384), null);
            // attachment holds the last frame read, so each chunk must be there and match the
            // length the answer reports.
            if (answer.getIntValue("ak") != 0 || attachment == null || attachment.length != answer.getJSONObject("ct").getIntValue("ss"))
                throw new AssertionError(answer);
            bytes.write(attachment);
        }
        return bytes.toByteArray();
    }

    /** Waits for a push entry with this trade code, acknowledging each push read. */
    public JSONObject push(int cd) throws Exception {
        while (true) {
            // Queued entries are searched first, so a push that came during an earlier request is
            // still found.
            for (JSONObject entry : pushes) {
                if (entry.getIntValue("cd") == cd) {
                    // Returning right after the removal keeps the loop from going on over the
                    // changed list.
                    pushes.remove(entry);
                    return entry;
                }
            }
            readFrame();
        }
    }

    /** push(cd) on another thread while the app's main looper runs: for a push the app sends only as its screens go on. */
    public JSONObject await(int cd) throws Exception {
        // The socket is read on another thread because waitFor must keep running the main looper
        // for the app to send the push; task.get rethrows push() failures.
        java.util.concurrent.FutureTask<JSONObject> task = new java.util.concurrent.FutureTask<JSONObject>(() -> push(cd));
        new Thread(task).start();
        Screens.waitFor("push " + cd, task::isDone);
        return task.get();
    }

    /** Reads one frame; a push is acknowledged and kept. */
    private JSONObject readFrame() throws Exception {
        JSONObject json = read(serial);
        // Only push frames carry both mi and ms; their mi is acknowledged with ak 0.
        if (json.containsKey("mi") && json.containsKey("ms")) {
            for (Object entry : json.getJSONArray("ms"))
                pushes.add((JSONObject) entry);
            JSONObject ack = new JSONObject();
            ack.put("mi", json.getString("mi"));
            ack.put("ak", 0);
            send(MessageType.PUSHACK, true, ack, serial);
        }
        return json;
    }

    public void close() throws Exception {
        socket.close();
    }

    private void send(MessageType type, boolean encrypt, JSONObject json, byte[] seed) throws Exception {
        send(type, encrypt, json, null, seed);
    }

    private void send(MessageType type, boolean encrypt, JSONObject json, byte[] attachment, byte[] seed) throws Exception {
        DataPacketEncoder encoder = new DataPacketEncoder(type, encrypt, json, attachment);
        encoder.encode(key, iv, seed);
        OutputStream out = socket.getOutputStream();
        out.write(encoder.getPacket());
        out.flush();
    }

    private JSONObject read(byte[] seed) throws Exception {
        int b = in.read();
        // The header byte holds the message type in its top four bits, two flags in bits 3 and 2,
        // and in its low two bits how many length bytes follow.
        int lenBytes = b & 3;
        int len = 0;
        for (int i = 0; i < lenBytes; i++)
            len = (len << 8) + in.read();
        byte[] packet = new byte[1 + lenBytes + len];
        packet[0] = (byte) b;
        for (int i = 0, shift = 8 * (lenBytes - 1); i < lenBytes; i++, shift -= 8)
            packet[1 + i] = (byte) (len >> shift);
        in.readFully(packet, 1 + lenBytes, len);
        DataPacketDecoder decoder = new DataPacketDecoder(MessageType.toMessageType((b & 0xf0) >>> 4), (b & 8) != 0, packet, lenBytes, len, (b & 4) != 0);
        decoder.decode(key, iv, seed);
        // Kept for download(), which reads it right after the answer.
        attachment = decoder.getAttachment();
        return decoder.getJsonObject();
    }
}
