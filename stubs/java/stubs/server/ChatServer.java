package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.common.AesCrypt;
import com.mirevik.common.Base64;
import com.mirevik.common.LYUUID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chat server (not the real one): the HTTP sign-up and sign-in calls and the
 * IM connection, in memory, on loopback. The SMS codes it makes are printed on its console.
 * Start it with main (port as the first argument, default 18080) or in-process with start(0).
 */
public class ChatServer {

    /** Token lifetime in seconds handed to the client. */
    static final long EXPIRES_IN = 7200;

    final Map<Long, Account> accounts = new ConcurrentHashMap<Long, Account>();
    final Map<String, Login> logins = new ConcurrentHashMap<String, Login>();
    final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    final Map<String, Integer> failedLogins = new ConcurrentHashMap<String, Integer>();
    final Map<String, String> verifyCodes = new ConcurrentHashMap<String, String>();
    final Map<Long, ImConnection> online = new ConcurrentHashMap<Long, ImConnection>();
    /** Friendships: user to friend to the friendship, one per side. */
    final Map<Long, Map<Long, Friend>> friends = new HashMap<Long, Map<Long, Friend>>();
    /** Remarks a user gave other users. */
    final Map<Long, Map<Long, String>> remarks = new HashMap<Long, Map<Long, String>>();
    /** Users each user has blocked, in order. */
    final Map<Long, LinkedHashMap<Long, Long>> blacklists = new HashMap<Long, LinkedHashMap<Long, Long>>();
    final Map<Long, GroupRoom> groups = new HashMap<Long, GroupRoom>();
    /** Calls by their session id. */
    final Map<String, CallRoom> calls = new HashMap<String, CallRoom>();
    /** QR code texts and the user or group each names. */
    final Map<String, Object> codes = new HashMap<String, Object>();
    /** Files by the url handed out for them. */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Pushes not yet acknowledged, per user, in order of sending: push id to entry. */
    final Map<Long, LinkedHashMap<String, JSONObject>> pushes = new HashMap<Long, LinkedHashMap<String, JSONObject>>();

    /** The version figures version_query answers: the newest client and the oldest still served. */
    public String lastVersion = "1.0.0", minVersion = "0";

    private final SecureRandom random = new SecureRandom();
    private long nextId = 10001;
    private HttpServer http;
    private ServerSocket im;

    /** One user of the chat. */
    static class Account {
        long uid;
        String acc, phone, pwd, nick, language, sign = "", avatar = "";
        /** Machine code of the user's last connection. */
        String did;
        long friendVer, groupVer, blacklistVer, remarkVer;
    }

    /** A group chat: its members and their group nicknames. */
    static class GroupRoom {
        long gid, manager, memberVer = 1;
        String name, avatar = "", notice = "";
        final Map<Long, String> members = new LinkedHashMap<Long, String>();
    }

    /** A call: who is in it. */
    static class CallRoom {
        final java.util.Set<Long> members = new java.util.LinkedHashSet<Long>();
    }

    /** One side of a friendship: the session both sides share, and whether this side follows. */
    static class Friend {
        long sessionID;
        int follow;
    }

    /** One sign-in: its tokens and the AES key and IV of its connection. */
    static class Login {
        Account account;
        String accessToken, refreshToken;
        byte[] aesKey, aesIV;
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("chat server stand-in: " + server.url() + ", IM port " + server.imPort());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.http.createContext("/oauth2/regist", server::regist);
        server.http.createContext("/oauth2/auth", server::auth);
        server.http.createContext("/tlog/", server::tlog);
        server.http.createContext("/translate/", server::translate);
        server.http.start();
        server.im = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(server::acceptLoop, "im-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int imPort() {
        return im.getLocalPort();
    }

    /** The last SMS code made for a phone number, as printed on the console. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The id of an account, or -1. */
    public long uid(String account) {
        Account a = findAccount(account);
        return a == null ? -1 : a.uid;
    }

    /** Whether the user's chat connection is online (ONLINERESP given). */
    public boolean isOnline(long uid) {
        ImConnection c = online.get(uid);
        return c != null && c.isOnline();
    }

    /** Drops a user's chat connection, as a lost network does. */
    public void drop(long uid) {
        ImConnection c = online.get(uid);
        if (c != null)
            c.close();
    }

    public void stop() throws IOException {
        http.stop(0);
        im.close();
        for (ImConnection c : online.values())
            c.close();
    }

    synchronized long newId() {
        return nextId++;
    }

    String randomBase64(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b);
    }

    Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (a.acc.equals(name) || a.phone.equals(name))
                return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, JSONObject json) throws IOException {
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject ack(int code, String desc) {
        JSONObject json = new JSONObject();
        json.put("ack_code", String.valueOf(code));
        if (desc != null)
            json.put("ack_desc", desc);
        return json;
    }

    private String newSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[chat server] 短信验证码 " + phone + ": " + code);
        return code;
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    private synchronized void regist(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex);
        String method = String.valueOf(p.get("method"));
        String phone = p.get("phone");
        JSONObject res;
        if (method.equals("getRegistCode")) {
            if (phone == null || phone.isEmpty())
                res = ack(1, "手机号不能为空");
            else if (findAccount(phone) != null)
                res = ack(1, "该手机号已注册");
            else {
                newSmsCode(phone);
                res = ack(0, null);
            }
        } else if (method.equals("checkAcc")) {
            res = findAccount(String.valueOf(p.get("acc"))) == null ? ack(0, null) : ack(1, "账号已存在");
        } else if (method.equals("regist")) {
            String acc = p.get("acc");
            if (!codeMatches(phone, p.get("verifycode")))
                res = ack(1, "验证码错误");
            else if (acc == null || acc.isEmpty() || findAccount(acc) != null || findAccount(phone) != null)
                res = ack(1, "账号已存在");
            else {
                Account a = new Account();
                a.uid = newId();
                a.acc = acc;
                a.phone = phone;
                a.pwd = p.get("pwd");
                a.nick = p.get("name") == null ? acc : p.get("name");
                a.language = p.get("ln") == null ? "hw" : p.get("ln");
                accounts.put(a.uid, a);
                smsCodes.remove(phone);
                res = ack(0, null);
            }
        } else if (method.equals("getResetCode")) {
            if (phone == null || findAccount(phone) == null)
                res = ack(1, "该手机号未注册");
            else {
                newSmsCode(phone);
                res = ack(0, null);
            }
        } else if (method.equals("reset")) {
            Account a = phone == null ? null : findAccount(phone);
            if (a == null || !codeMatches(phone, p.get("verifycode")))
                res = ack(1, "验证码错误");
            else {
                a.pwd = p.get("pwd");
                smsCodes.remove(phone);
                res = ack(0, null);
            }
        } else {
            res = ack(1, "不支持的请求");
        }
        answer(ex, res);
    }

    private synchronized void auth(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex);
        String grant = String.valueOf(p.get("grant_type"));
        JSONObject res;
        if (grant.equals("password")) {
            String name = String.valueOf(p.get("username"));
            String wanted = verifyCodes.get(name);
            Account a = findAccount(name);
            if (wanted != null && !wanted.equalsIgnoreCase(String.valueOf(p.get("verifycode")))) {
                res = ack(2, "请输入图片验证码");
                res.put("verify_pic", verifyPicture(name));
            } else if (a == null || !a.pwd.equals(p.get("password"))) {
                int failed = failedLogins.merge(name, 1, Integer::sum);
                res = ack(1, "账号或密码错误");
                verifyCodes.remove(name);
                if (failed >= 3)
                    res.put("verify_pic", verifyPicture(name));
            } else {
                failedLogins.remove(name);
                verifyCodes.remove(name);
                res = loginAnswer(a);
            }
        } else if (grant.equals("checkVerify")) {
            String name = String.valueOf(p.get("acc"));
            if (failedLogins.getOrDefault(name, 0) >= 3) {
                res = ack(2, null);
                res.put("verify_pic", verifyPicture(name));
            } else {
                res = ack(0, null);
            }
        } else if (grant.equals("refresh_token")) {
            Login old = null;
            for (Login l : logins.values()) {
                if (l.refreshToken.equals(p.get("refresh_token")))
                    old = l;
            }
            if (old == null) {
                res = ack(1, "登录已失效，请重新登录");
            } else {
                logins.remove(old.accessToken);
                res = loginAnswer(old.account);
            }
        } else if (grant.equals("version_query")) {
            res = ack(0, null);
            res.put("minver", minVersion);
            res.put("lastver", lastVersion);
            res.put("upgradeurl", url() + "/download/chat.apk");
        } else {
            res = ack(1, "不支持的请求");
        }
        answer(ex, res);
    }

    /** A new sign-in: new tokens and a new AES key and IV. */
    private JSONObject loginAnswer(Account a) {
        Login l = new Login();
        l.account = a;
        l.accessToken = LYUUID.randomUUID();
        l.refreshToken = LYUUID.randomUUID();
        l.aesKey = AesCrypt.generateAESKeyBytes();
        l.aesIV = Base64.decode(randomBase64(16));
        logins.put(l.accessToken, l);
        JSONObject res = ack(0, null);
        res.put("access_token", l.accessToken);
        res.put("refresh_token", l.refreshToken);
        res.put("expires_in", EXPIRES_IN);
        JSONObject parameter = new JSONObject();
        parameter.put("uid", String.valueOf(a.uid));
        parameter.put("aeskey", Base64.encodeToString(l.aesKey));
        parameter.put("aesiv", Base64.encodeToString(l.aesIV));
        JSONArray hosts = new JSONArray();
        JSONObject host = new JSONObject();
        host.put("ip", "127.0.0.1");
        host.put("port", imPort());
        hosts.add(host);
        parameter.put("hosts", hosts);
        res.put("parameter", parameter);
        return res;
    }

    /** A picture code: four characters drawn on a small PNG, as Base64. */
    private String verifyPicture(String name) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++)
            code.append(chars.charAt(random.nextInt(chars.length())));
        verifyCodes.put(name, code.toString());
        System.out.println("[chat server] 图片验证码 " + name + ": " + code);
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(80, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 80, 30);
            g.setColor(java.awt.Color.BLACK);
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 20));
            g.drawString(code.toString(), 8, 22);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            return Base64.encodeToString(png.toByteArray());
        } catch (Throwable e) {
            return "";
        }
    }

    /** Voice and text logs: taken and logged. */
    private void tlog(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        int json = 0;
        while (json < body.length && body[json] != 0)
            json++;
        System.out.println("[chat server] " + ex.getRequestURI().getPath() + " " + new String(body, 0, json, StandardCharsets.UTF_8)
                + (json < body.length ? " + " + (body.length - json - 1) + " bytes of audio" : ""));
        answer(ex, ack(0, null));
    }

    /**
     * Translation stand-in (not a translator): the answer is made from the text and the two
     * languages, "(from→to) text".
     */
    private void translate(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject res = new JSONObject();
        if (q.get("content") == null || q.get("from") == null || q.get("to") == null) {
            res.put("abc", 1);
            res.put("error_msg", "参数错误");
        } else {
            res.put("abc", 0);
            res.put("translation_result_app", "(" + q.get("from") + "→" + q.get("to") + ") " + q.get("content"));
        }
        answer(ex, res);
    }

    // ---------------------------------------------------------------- IM

    private void acceptLoop() {
        while (!im.isClosed()) {
            try {
                Socket s = im.accept();
                new ImConnection(this, s).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Queues a push for a user and sends it at once when the user is online. */
    void push(long uid, JSONObject entry) {
        String mi = LYUUID.randomUUID();
        synchronized (pushes) {
            pushes.computeIfAbsent(uid, k -> new LinkedHashMap<String, JSONObject>()).put(mi, entry);
        }
        ImConnection c = online.get(uid);
        if (c != null && c.isOnline())
            c.sendPush(mi, entry);
    }

    /** The pushes a user has not acknowledged yet. */
    List<Map.Entry<String, JSONObject>> pendingPushes(long uid) {
        synchronized (pushes) {
            LinkedHashMap<String, JSONObject> q = pushes.get(uid);
            return q == null ? new ArrayList<Map.Entry<String, JSONObject>>() : new ArrayList<Map.Entry<String, JSONObject>>(q.entrySet());
        }
    }

    void pushAcked(long uid, String mi) {
        synchronized (pushes) {
            LinkedHashMap<String, JSONObject> q = pushes.get(uid);
            if (q != null)
                q.remove(mi);
        }
    }

    /** Answers a request (its message id, trade code and content): the answer's ct, or an error code through Reply. */
    synchronized Object handle(Account me, String oi, int cd, Object ct, byte[] attachment) throws Reply {
        JSONObject in = ct instanceof JSONObject ? (JSONObject) ct : new JSONObject();
        switch (cd) {
        case 201: {
            JSONObject res = new JSONObject();
            res.put("nm", me.nick);
            res.put("acc", me.acc);
            res.put("ph", me.phone);
            res.put("dp", 0);
            res.put("au", me.avatar);
            res.put("ln", me.language);
            res.put("sn", me.sign);
            res.put("fv", me.friendVer);
            res.put("gv", me.groupVer);
            res.put("bv", me.blacklistVer);
            res.put("rv", me.remarkVer);
            return res;
        }
        case 203: { // contacts
            JSONArray ls = new JSONArray();
            for (Map.Entry<Long, Friend> f : friendsOf(me.uid).entrySet()) {
                Account a = accounts.get(f.getKey());
                JSONObject o = userJson(a);
                o.put("sid", f.getValue().sessionID);
                o.put("rm", remarksOf(me.uid).get(a.uid));
                o.put("dp", 0);
                o.put("cr", f.getValue().follow);
                ls.add(o);
            }
            return page(in, ls);
        }
        case 208: { // blacklist
            JSONArray ls = new JSONArray();
            for (long uid : blacklistOf(me.uid).keySet()) {
                JSONObject o = userJson(accounts.get(uid));
                o.put("rid", uid);
                o.put("rm", remarksOf(me.uid).get(uid));
                ls.add(o);
            }
            return page(in, ls);
        }
        case 211: { // remarks
            JSONArray ls = new JSONArray();
            for (Map.Entry<Long, String> r : remarksOf(me.uid).entrySet()) {
                JSONObject o = new JSONObject();
                o.put("uid", r.getKey());
                o.put("nm", r.getValue());
                ls.add(o);
            }
            return page(in, ls);
        }
        case 230: { // my groups
            JSONArray ls = new JSONArray();
            for (GroupRoom g : groups.values()) {
                if (g.members.containsKey(me.uid))
                    ls.add(groupJson(g));
            }
            return page(in, ls);
        }
        case 231: { // members of a group
            JSONArray ls = new JSONArray();
            GroupRoom g = group(me, in.getLongValue("gu"));
            for (Map.Entry<Long, String> m : g.members.entrySet()) {
                JSONObject o = userJson(accounts.get(m.getKey()));
                o.put("gnm", m.getValue());
                ls.add(o);
            }
            return page(in, ls);
        }
        case 232: // one group
            return groupJson(group(me, in.getLongValue("gu")));
        case 53: { // create a group of the listed users (me among them)
            GroupRoom g = new GroupRoom();
            g.gid = newId();
            g.name = in.getString("nm");
            g.manager = me.uid;
            groups.put(g.gid, g);
            for (Object o : in.getJSONArray("ls"))
                g.members.put(account(((JSONObject) o).getLongValue("uid")).uid, null);
            g.members.put(me.uid, null);
            for (long uid : g.members.keySet())
                accounts.get(uid).groupVer++;
            toOthers(g, me, 54, ct("nm", g.name, "ls", memberList(g.members.keySet())));
            JSONObject res = ct("rid", g.gid);
            res.put("st", entry(0, 0, 0, null).getString("st"));
            return res;
        }
        case 55: { // rename
            GroupRoom g = group(me, in.getLongValue("gid"));
            g.name = in.getString("nm");
            toOthers(g, me, 56, ct("nm", g.name));
            return null;
        }
        case 57: { // group avatar
            GroupRoom g = group(me, in.getLongValue("gid"));
            g.avatar = in.getString("avu");
            toOthers(g, me, 58, ct("avu", g.avatar));
            return null;
        }
        case 59: { // add members
            GroupRoom g = group(me, in.getLongValue("gid"));
            List<Long> added = new ArrayList<Long>();
            for (Object o : in.getJSONArray("ls")) {
                long uid = account(((JSONObject) o).getLongValue("uid")).uid;
                if (!g.members.containsKey(uid)) {
                    g.members.put(uid, null);
                    accounts.get(uid).groupVer++;
                    added.add(uid);
                }
            }
            g.memberVer++;
            toOthers(g, me, 60, ct("ls", memberList(added)));
            return null;
        }
        case 61: { // remove members: the removed are told too
            GroupRoom g = group(me, in.getLongValue("gid"));
            List<Long> removed = new ArrayList<Long>();
            for (Object o : in.getJSONArray("ls"))
                removed.add(((JSONObject) o).getLongValue("uid"));
            JSONObject entry = entry(62, g.gid, me.uid, ct("ls", memberList(removed)));
            for (long uid : g.members.keySet()) {
                if (uid != me.uid)
                    push(uid, entry);
            }
            for (long uid : removed) {
                if (g.members.containsKey(uid)) {
                    g.members.remove(uid);
                    accounts.get(uid).groupVer++;
                }
            }
            g.memberVer++;
            return null;
        }
        case 63: { // leave
            GroupRoom g = group(me, in.getLongValue("gid"));
            g.members.remove(me.uid);
            me.groupVer++;
            g.memberVer++;
            toOthers(g, me, 64, ct("nm", in.getString("nm")));
            return null;
        }
        case 69: { // join by a scanned group code: everyone is told, me too
            Object target = codes.get(in.getString("gb"));
            if (!(target instanceof GroupRoom))
                throw new Reply(1, "二维码无效");
            GroupRoom g = (GroupRoom) target;
            g.members.put(me.uid, null);
            g.memberVer++;
            me.groupVer++;
            JSONObject ms = userJson(me);
            ms.put("bnm", accounts.get(g.manager).nick);
            JSONObject entry = entry(70, g.gid, me.uid, ms);
            for (long uid : g.members.keySet())
                push(uid, entry);
            return null;
        }
        case 73: // a group's code
            return ct("bar", code(group(me, in.getLongValue("gid"))));
        case 202: // my code
            return ct("bar", code(me));
        case 210: { // a scanned personal code
            Object target = codes.get(in.getString("bar"));
            if (!(target instanceof Account))
                throw new Reply(1, "二维码无效");
            return ct("uid", ((Account) target).uid);
        }
        case 233: { // a scanned group code
            Object target = codes.get(in.getString("bar"));
            if (!(target instanceof GroupRoom))
                throw new Reply(1, "二维码无效");
            GroupRoom g = (GroupRoom) target;
            JSONObject res = groupJson(g);
            res.put("nt", g.notice);
            return res;
        }
        case 81: { // my nickname in a group
            GroupRoom g = group(me, in.getLongValue("gid"));
            g.members.put(me.uid, in.getString("nm"));
            toOthers(g, me, 82, ct("nm", in.getString("nm")));
            return null;
        }
        case 83: { // notice
            GroupRoom g = group(me, in.getLongValue("gid"));
            g.notice = in.getString("nt");
            toOthers(g, me, 84, ct("nt", g.notice));
            return null;
        }
        case 207: { // user info
            Account a = accounts.get(in.getLongValue("uid"));
            if (a == null)
                throw new Reply(22, "用户不存在");
            JSONObject res = userJson(a);
            res.put("sn", a.sign);
            res.put("ph", a.phone);
            res.put("dp", 0);
            res.put("uv", 0);
            return res;
        }
        case 209: { // search by account or phone
            JSONArray res = new JSONArray();
            Account a = findAccount(String.valueOf(in.getString("ac")));
            if (a != null)
                res.add(userJson(a));
            return res;
        }
        case 13: { // friend request: push 14 to the target
            Account to = account(in.getLongValue("ui"));
            JSONObject ms = new JSONObject();
            ms.put("nm", me.nick);
            ms.put("acc", me.acc);
            ms.put("au", me.avatar);
            ms.put("vfd", in.getString("vfd"));
            push(to.uid, entry(14, 0, me.uid, ms));
            return null;
        }
        case 15: { // approve: one session for both, push 16 to both
            Account from = account(in.getLongValue("rui"));
            if (friendsOf(me.uid).containsKey(from.uid))
                throw new Reply(1, "已经是好友");
            long session = newId();
            befriend(me, from, session);
            befriend(from, me, session);
            JSONObject ms = new JSONObject();
            ms.put("rui", from.uid);
            ms.put("ac", 0);
            JSONObject entry = entry(16, session, me.uid, ms);
            push(from.uid, entry);
            push(me.uid, entry);
            JSONObject res = new JSONObject();
            res.put("si", session);
            return res;
        }
        case 10: { // remark
            remarksOf(me.uid).put(in.getLongValue("ui"), in.getString("nm"));
            me.remarkVer++;
            return null;
        }
        case 88: { // follow; deleting a friend sends status 0 after 17, which has nothing left to change
            Friend f = friendsOf(me.uid).get(in.getLongValue("ui"));
            if (f == null && in.getIntValue("status") != 0)
                throw new Reply(27, "对方不是你的好友");
            if (f != null) {
                f.follow = in.getIntValue("status");
                me.friendVer++;
            }
            return null;
        }
        case 17: { // delete a friend, on both sides
            Account other = account(in.getLongValue("rui"));
            friendsOf(me.uid).remove(other.uid);
            friendsOf(other.uid).remove(me.uid);
            me.friendVer++;
            other.friendVer++;
            return null;
        }
        case 1: { // a message to a friend: push 2
            Account to = account(in.getLongValue("tu"));
            if (blacklistOf(to.uid).containsKey(me.uid))
                throw new Reply(24, "对方拒收了您的消息");
            Friend f = friendsOf(me.uid).get(to.uid);
            if (f == null || f.sessionID != in.getLongValue("si"))
                throw new Reply(27, "您与对方已不是好友");
            push(to.uid, chat(2, f.sessionID, me, oi, in));
            return null;
        }
        case 51: { // a message to a group: push 52 to the other members
            GroupRoom g = groups.get(in.getLongValue("si"));
            if (g == null || !g.members.containsKey(me.uid))
                throw new Reply(28, "您已不是该群成员");
            for (long member : g.members.keySet()) {
                if (member != me.uid)
                    push(member, chat(52, g.gid, me, oi, in));
            }
            return null;
        }
        case 303: // signature and language
            if (in.containsKey("sn"))
                me.sign = in.getString("sn");
            if (in.getString("ln") != null && !in.getString("ln").isEmpty())
                me.language = in.getString("ln");
            return null;
        case 305: // nickname
            if (in.getString("nm") == null || in.getString("nm").trim().isEmpty())
                throw new Reply(1, "昵称不能为空");
            me.nick = in.getString("nm");
            return null;
        case 306: // the nickname change told: taken
            return null;
        case 301: // my avatar: a file url from 1901
            me.avatar = in.getString("avu");
            return null;
        case 1901: { // files to upload: a url for each, in order
            JSONArray res = new JSONArray();
            for (Object o : (JSONArray) ct) {
                JSONObject f = (JSONObject) o;
                String ext = f.getString("ft") == null || f.getString("ft").isEmpty() ? "" : "." + f.getString("ft");
                String url = "/f/" + newId() + ext;
                files.put(url, new byte[(int) f.getLongValue("fs")]);
                res.add(ct("fu", url));
            }
            return res;
        }
        case 1902: { // a chunk, written at its offset
            byte[] file = files.get(in.getString("fu"));
            int at = in.getIntValue("fo");
            if (file == null)
                throw new Reply(6100, "文件地址无效");
            if (attachment == null || attachment.length != in.getIntValue("ss") || at < 0 || at + attachment.length > file.length)
                throw new Reply(1, "文件块无效");
            System.arraycopy(attachment, 0, file, at, attachment.length);
            return null;
        }
        case 1911: // a file's size
            return ct("fs", file(in).length);
        case 1912: { // a chunk of a file
            byte[] file = file(in);
            int at = in.getIntValue("fo");
            int n = Math.max(0, Math.min(in.getIntValue("ss"), file.length - at));
            return new Chunk(ct("ss", n), java.util.Arrays.copyOfRange(file, at, at + n));
        }
        case 191: { // say hello to a friend: push 192
            Account to = account(in.getLongValue("ui"));
            JSONObject ms = ct("pn", in.getString("pn"), "au", in.getString("au"), "sv", in.getIntValue("sv"),
                    "tl", memberList(java.util.Collections.singletonList(to.uid)));
            JSONObject entry = entry(192, in.getLongValue("si"), me.uid, ms);
            entry.put("oi", oi);
            push(to.uid, entry);
            return null;
        }
        case 193: // the answer to a say-hello: push 194 to the other side
            push(account(in.getLongValue("ui")).uid, entry(194, in.getLongValue("si"), me.uid,
                    ct("sr", in.getIntValue("sr"), "pn", in.getString("pn"), "au", in.getString("au"))));
            return null;
        case 101: { // a call: push 111 to everyone in it, the caller too
            CallRoom call = new CallRoom();
            call.members.add(me.uid);
            for (Object o : in.getJSONArray("tl"))
                call.members.add(account(((JSONObject) o).getLongValue("ui")).uid);
            calls.put(in.getString("si"), call);
            JSONObject ms = ct("st", in.getIntValue("st"), "pn", in.getString("pn"), "au", in.getString("au"),
                    "tl", in.getJSONArray("tl"), "srl", ct("acc", "stand-in", "pwd", randomBase64(6), "urls", new JSONArray()));
            JSONObject entry = entry(111, 0, me.uid, ms);
            entry.put("si", in.getString("si"));
            for (long uid : call.members)
                push(uid, entry);
            return null;
        }
        case 103: // the answer to a call: push 113
            toCall(me, in, 113, ct("sr", in.getIntValue("sr"), "st", in.getIntValue("st")));
            return null;
        case 104: // an SDP for one side: push 114
            callPush(me, in, account(in.getLongValue("tu")).uid, 114, ct("sdp", in.getString("sdp")));
            return null;
        case 105: // candidates for one side: push 115
            callPush(me, in, account(in.getLongValue("tu")).uid, 115, in.getJSONArray("cdds"));
            return null;
        case 109: { // leave a call: push 119
            toCall(me, in, 119, new JSONObject());
            CallRoom call = calls.get(in.getString("si"));
            if (call != null)
                call.members.remove(me.uid);
            return null;
        }
        case 19: // block
            blacklistOf(me.uid).put(account(in.getLongValue("rui")).uid, System.currentTimeMillis());
            me.blacklistVer++;
            return null;
        case 21: // unblock
            blacklistOf(me.uid).remove(in.getLongValue("rui"));
            me.blacklistVer++;
            return null;
        default:
            throw new Reply(1, "不支持的交易码 " + cd);
        }
    }

    private CallRoom call(Account me, JSONObject in) throws Reply {
        CallRoom call = calls.get(in.getString("si"));
        if (call == null || !call.members.contains(me.uid))
            throw new Reply(1, "通话不存在");
        return call;
    }

    /** A call push to one side; si is the call's id. */
    private void callPush(Account me, JSONObject in, long to, int cd, Object ms) throws Reply {
        call(me, in);
        JSONObject entry = entry(cd, 0, me.uid, ms);
        entry.put("si", in.getString("si"));
        push(to, entry);
    }

    /** A call push to everyone else in the call. */
    private void toCall(Account me, JSONObject in, int cd, Object ms) throws Reply {
        for (long uid : call(me, in).members) {
            if (uid != me.uid)
                callPush(me, in, uid, cd, ms);
        }
    }

    private GroupRoom group(Account me, long gid) throws Reply {
        GroupRoom g = groups.get(gid);
        if (g == null || !g.members.containsKey(me.uid))
            throw new Reply(28, "您已不是该群成员");
        return g;
    }

    /** Pushes a group notice to every member but the one who made it. */
    private void toOthers(GroupRoom g, Account me, int cd, JSONObject ms) {
        JSONObject entry = entry(cd, g.gid, me.uid, ms);
        for (long uid : g.members.keySet()) {
            if (uid != me.uid)
                push(uid, entry);
        }
    }

    private JSONArray memberList(java.util.Collection<Long> uids) {
        JSONArray ls = new JSONArray();
        for (long uid : uids)
            ls.add(userJson(accounts.get(uid)));
        return ls;
    }

    /** A group as its list entry; the manager goes as both mr and mu, as its callers read it. */
    private static JSONObject groupJson(GroupRoom g) {
        JSONObject o = ct("rid", g.gid);
        o.put("nm", g.name);
        o.put("au", g.avatar);
        o.put("mv", g.memberVer);
        o.put("nt", g.notice);
        o.put("mr", g.manager);
        o.put("mu", g.manager);
        return o;
    }

    /** The text of a QR code for a user or a group. */
    private String code(Object target) {
        for (Map.Entry<String, Object> c : codes.entrySet()) {
            if (c.getValue() == target)
                return c.getKey();
        }
        String code = "mirevik:" + (target instanceof GroupRoom ? "group:" : "user:") + LYUUID.randomUUID();
        codes.put(code, target);
        return code;
    }

    private byte[] file(JSONObject in) throws Reply {
        byte[] file = files.get(in.getString("fu"));
        if (file == null)
            throw new Reply(6102, "文件不存在");
        return file;
    }

    /** A JSON object from keys and values. */
    static JSONObject ct(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private Account account(long uid) throws Reply {
        Account a = accounts.get(uid);
        if (a == null)
            throw new Reply(22, "用户不存在");
        return a;
    }

    private void befriend(Account me, Account other, long session) {
        Friend f = new Friend();
        f.sessionID = session;
        friendsOf(me.uid).put(other.uid, f);
        me.friendVer++;
    }

    Map<Long, Friend> friendsOf(long uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashMap<Long, Friend>());
    }

    Map<Long, String> remarksOf(long uid) {
        return remarks.computeIfAbsent(uid, k -> new LinkedHashMap<Long, String>());
    }

    Map<Long, Long> blacklistOf(long uid) {
        return blacklists.computeIfAbsent(uid, k -> new LinkedHashMap<Long, Long>());
    }

    static JSONObject userJson(Account a) {
        JSONObject o = new JSONObject();
        o.put("uid", a.uid);
        o.put("nm", a.nick);
        o.put("acc", a.acc);
        o.put("au", a.avatar);
        o.put("ln", a.language);
        return o;
    }

    /** A chat push: the sender's message id, type and content as sent. */
    private static JSONObject chat(int cd, long si, Account from, String oi, JSONObject in) {
        JSONObject e = entry(cd, si, from.uid, in.get("ms"));
        e.put("oi", oi);
        e.put("mt", in.getIntValue("mt"));
        return e;
    }

    /** A push entry: its code, message id, session, time and sender. */
    static JSONObject entry(int cd, long si, long pi, Object ms) {
        JSONObject e = new JSONObject();
        e.put("cd", cd);
        e.put("oi", LYUUID.randomUUID());
        e.put("si", si);
        e.put("st", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        e.put("pi", pi);
        e.put("ms", ms);
        return e;
    }

    /** One page of a list: everything fits on page 0. */
    static JSONObject page(JSONObject in, JSONArray ls) {
        JSONObject res = new JSONObject();
        res.put("pg", in.getLongValue("pg"));
        res.put("nxt", 0);
        res.put("ls", ls);
        return res;
    }

    /** An answer that carries a file chunk. */
    static class Chunk {
        final JSONObject ct;
        final byte[] bytes;

        Chunk(JSONObject ct, byte[] bytes) {
            this.ct = ct;
            this.bytes = bytes;
        }
    }

    /** A refused request: its ak and ad. */
    static class Reply extends Exception {
        final int ak;

        Reply(int ak, String ad) {
            super(ad);
            this.ak = ak;
        }
    }
}
