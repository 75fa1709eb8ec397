package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.common.Base64;
import com.mirevik.im.client.DataPacketDecoder;
import com.mirevik.im.client.DataPacketEncoder;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.PacketException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

/**
 * Part of the chat server stand-in (not the real server): one client's IM connection, framed and
 * encrypted with the project's own codec.
 */
class ImConnection extends Thread {

    private final ChatServer server;
    private final Socket socket;
    private final OutputStream out;
    private ChatServer.Login login;
    private byte[] serial;
    private volatile boolean online;

    ImConnection(ChatServer server, Socket socket) throws IOException {
        super("im-connection");
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    boolean isOnline() {
        return online;
    }

    void close() {
        online = false;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** A newer sign-in of the same account: KICKOUT, then close. */
    void kick() {
        try {
            write(new byte[] { 0 });
        } catch (IOException e) {
        }
        close();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int b = in.read();
                if (b < 0)
                    break;
                int lenBytes = b & 3;
                MessageType type = MessageType.toMessageType((b & 0xf0) >>> 4);
                if (lenBytes == 0) {
                    if (type != MessageType.PINGREQ)
                        break;
                    write(new byte[] { (byte) 0xE0 });
                    continue;
                }
                byte[] len = new byte[lenBytes];
                in.readFully(len);
                int bodyLen = 0;
                for (byte l : len)
                    bodyLen = (bodyLen << 8) + (l & 0xff);
                byte[] packet = new byte[1 + lenBytes + bodyLen];
                packet[0] = (byte) b;
                System.arraycopy(len, 0, packet, 1, lenBytes);
                in.readFully(packet, 1 + lenBytes, bodyLen);
                DataPacketDecoder decoder = new DataPacketDecoder(type, (b & 8) != 0, packet, lenBytes, bodyLen, (b & 4) != 0);
                if (!received(decoder, packet, lenBytes))
                    break;
            }
        } catch (IOException | PacketException e) {
            // connection ends
        } finally {
            close();
            if (login != null)
                server.online.remove(login.account.uid, this);
        }
    }

    private boolean received(DataPacketDecoder decoder, byte[] packet, int lenBytes) throws PacketException, IOException {
        MessageType type = decoder.getMessageType();
        if (login == null) {
            return type == MessageType.CONNECT && connect(decoder, packet, lenBytes);
        }
        decoder.decode(login.aesKey, login.aesIV, serial);
        JSONObject json = decoder.getJsonObject();
        switch (type) {
        case ONLINEREQ: {
            JSONObject res = new JSONObject();
            res.put("ak", login.accessToken.equals(json.getString("tk")) ? 0 : 21);
            send(MessageType.ONLINERESP, res, null);
            online = res.getIntValue("ak") == 0;
            if (online) {
                for (Map.Entry<String, JSONObject> p : server.pendingPushes(login.account.uid))
                    sendPush(p.getKey(), p.getValue());
            }
            return online;
        }
        case PUSHACK:
            server.pushAcked(login.account.uid, json.getString("mi"));
            return true;
        case PUBLISH:
        case FILEOPERREQ: {
            JSONObject res = new JSONObject();
            res.put("oi", json.getString("oi"));
            byte[] attachment = null;
            try {
                Object ct = server.handle(login.account, json.getString("oi"), json.getIntValue("cd"), json.get("ct"), decoder.getAttachment());
                if (ct instanceof ChatServer.Chunk) {
                    attachment = ((ChatServer.Chunk) ct).bytes;
                    ct = ((ChatServer.Chunk) ct).ct;
                }
                res.put("ak", 0);
                if (ct != null)
                    res.put("ct", ct);
                if (ct instanceof JSONObject && ((JSONObject) ct).containsKey("nxt")) {
                    // list pages: some callers read pg and nxt at the top
                    res.put("pg", ((JSONObject) ct).get("pg"));
                    res.put("nxt", ((JSONObject) ct).get("nxt"));
                }
            } catch (ChatServer.Reply r) {
                res.put("ak", r.ak);
                res.put("ad", r.getMessage());
            }
            send(type == MessageType.PUBLISH ? MessageType.PUBACK : MessageType.FILEOPERRESP, res, attachment);
            return true;
        }
        default:
            return false;
        }
    }

    /** CONNECT: plain JSON; its access token names the sign-in whose AES IV seeds the digest. */
    private boolean connect(DataPacketDecoder decoder, byte[] packet, int lenBytes) throws PacketException, IOException {
        JSONObject json = JSON.parseObject(new String(packet, lenBytes + 1, packet.length - lenBytes - 9, StandardCharsets.UTF_8));
        ChatServer.Login l = server.logins.get(String.valueOf(json.getString("at")));
        if (l == null)
            return false;
        decoder.decode(l.aesKey, l.aesIV, l.aesIV);
        login = l;
        serial = new byte[12];
        new SecureRandom().nextBytes(serial);
        ChatServer.Account a = l.account;
        JSONObject res = new JSONObject();
        res.put("ak", 0);
        JSONObject dt = new JSONObject();
        dt.put("ai", Base64.encodeToString(serial));
        dt.put("did", a.did);
        res.put("dt", dt);
        a.did = json.getString("did");
        DataPacketEncoder encoder = new DataPacketEncoder(MessageType.CONACK, true, res, null);
        encoder.encode(l.aesKey, l.aesIV, l.aesIV);
        write(encoder.getPacket());
        ImConnection older = server.online.put(a.uid, this);
        if (older != null && older != this) {
            if (older.login.accessToken.equals(l.accessToken))
                older.close();
            else
                older.kick();
        }
        return true;
    }

    void sendPush(String mi, JSONObject entry) {
        JSONObject push = new JSONObject();
        push.put("mi", mi);
        push.put("ms", Arrays.asList(entry));
        try {
            send(MessageType.PUSHSUBS, push, null);
        } catch (IOException e) {
            close();
        }
    }

    private void send(MessageType type, JSONObject json, byte[] attachment) throws IOException {
        DataPacketEncoder encoder = new DataPacketEncoder(type, true, json, attachment);
        encoder.encode(login.aesKey, login.aesIV, serial);
        write(encoder.getPacket());
    }

    private void write(byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }
}
