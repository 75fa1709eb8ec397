// WebRTC 中 PeerConnection 的简单替身（plain stand-in），不是真正的 WebRTC 库：没有音视频，
// 只按会话生成 offer / answer 的 SDP 文本和本机的 host 候选地址，并据双方的描述与候选报告 ICE 状态。
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * 点对点连接. 由 {@link PeerConnectionFactory#createPeerConnection} 创建，回调都在工厂的信令线程上执行.
 */
public class PeerConnection {

    /**
     * STUN / TURN 服务器.
     */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED
    }

    /**
     * 连接事件.
     */
    public interface Observer {
        /**
         * 收集到一条本地候选地址，应经信令发给对方.
         */
        void onIceCandidate(IceCandidate candidate);

        /**
         * ICE 连接状态变化.
         */
        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final int MAX_HOST_ADDRESSES = 2;

    private final ExecutorService signalingThread;
    private final Observer observer;
    private final SecureRandom random = new SecureRandom();
    /** SDP o= 行的会话号 */
    private final long sdpSessionId;
    /** 本端 ICE 用户名片段与密码 */
    private final String iceUfrag;
    private final String icePwd;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(ExecutorService signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
        this.sdpSessionId = random.nextLong() & Long.MAX_VALUE;
        this.iceUfrag = randomToken(4);
        this.icePwd = randomToken(24);
    }

    /**
     * 生成 offer：总有音频段，约束 OfferToReceiveVideo 为 true 时再加视频段.
     */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (isClosed()) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                    return;
                }
                List<String[]> sections = new ArrayList<String[]>();
                sections.add(new String[] {"audio", "audio"});
                if (constraints.isTrue("OfferToReceiveVideo")) {
                    sections.add(new String[] {"video", "video"});
                }
                // Only OfferToReceiveVideo is read from the constraints, and no tracks exist, so
                // the offer holds one audio section and, if that flag is set, one video section.
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        buildSdp(sections, "actpass")));
            }
        });
    }

    /**
     * 生成 answer：按对方 offer 的媒体段逐段应答，须先设置对方的 offer.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription remote;
                synchronized (PeerConnection.this) {
                    remote = closed ? null : remoteDescription;
                }
                if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                    return;
                }
                List<String[]> sections = parseSections(remote.description);
                if (sections.isEmpty()) {
                    sdpObserver.onCreateFailure("Remote offer has no media section");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        buildSdp(sections, "active")));
            }
        });
    }

    /**
     * 设置本端描述，成功后开始收集候选地址.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    if (closed) {
                        sdpObserver.onSetFailure("PeerConnection is closed");
                        return;
                    }
                    localDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                gatherCandidates(sdp);
                checkConnection();
            }
        });
    }

    /**
     * 设置对方的描述.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String ufrag = attribute(sdp.description, "ice-ufrag");
                synchronized (PeerConnection.this) {
                    if (closed) {
                        sdpObserver.onSetFailure("PeerConnection is closed");
                        return;
                    }
                    // Any text with an ice-ufrag line and at least one m= line is accepted,
                    // whereas WebRTC parses and checks the whole SDP.
                    if (ufrag == null || parseSections(sdp.description).isEmpty()) {
                        sdpObserver.onSetFailure("Invalid remote description");
                        return;
                    }
                    remoteDescription = sdp;
                    remoteUfrag = ufrag;
                }
                sdpObserver.onSetSuccess();
                checkConnection();
            }
        });
    }

    /**
     * 加入对方的候选地址. 未设置对方描述、候选不是 candidate 行、或其 ufrag 与对方描述不符时返回 false.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate.sdp == null) {
                return false;
            }
            String sdp = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
            // Only the candidate: prefix and the ufrag field are checked here, whereas WebRTC
            // parses the whole candidate line and rejects malformed ones.
            if (!sdp.startsWith("candidate:")) {
                return false;
            }
            String ufrag = candidateUfrag(sdp);
            if (ufrag != null && !ufrag.equals(remoteUfrag)) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(new Runnable() {
            @Override
            public void run() {
                checkConnection();
            }
        });
        return true;
    }

    /**
     * 移除对方已作废的候选地址.
     */
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            if (closed) {
                return false;
            }
            for (IceCandidate removed : candidates) {
                Iterator<IceCandidate> it = remoteCandidates.iterator();
                while (it.hasNext()) {
                    IceCandidate c = it.next();
                    if (c.sdp.equals(removed.sdp) && c.sdpMLineIndex == removed.sdpMLineIndex) {
                        it.remove();
                    }
                }
            }
            return true;
        }
    }

    /**
     * 关闭连接，之后不再回调.
     */
    public synchronized void close() {
        closed = true;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /**
     * 双方描述都已设置且有可用的对方候选时，连接经 CHECKING 进入 CONNECTED.
     */
    private void checkConnection() {
        synchronized (this) {
            if (closed || iceConnectionState != IceConnectionState.NEW || localDescription == null
                    || remoteDescription == null || remoteCandidates.isEmpty()) {
                return;
            }
            // WebRTC reaches CONNECTED only after STUN connectivity checks succeed. This stub
            // sends no packets: it reports CHECKING and then CONNECTED as soon as both
            // descriptions and one remote candidate are present, and it never reports FAILED or
            // DISCONNECTED.
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * 为本端描述的每个媒体段报告本机 IPv4 地址上的 host 候选.
     */
    private void gatherCandidates(SessionDescription sdp) {
        List<String> addresses = hostAddresses();
        List<String[]> sections = parseSections(sdp.description);
        for (int index = 0; index < sections.size(); ++index) {
            // Unlike WebRTC, no socket is bound here; the port is drawn at random from 49152 to
            // 65534 and only written into the candidate line.
            int port = 49152 + random.nextInt(16383);
            for (int i = 0; i < addresses.size(); ++i) {
                if (isClosed()) {
                    return;
                }
                String ip = addresses.get(i);
                long priority = (126L << 24) + ((65535L - i) << 8) + (256 - 1);
                String foundation = Long.toString(("host" + ip).hashCode() & 0xffffffffL);
                String line = "candidate:" + foundation + " 1 udp " + priority + " " + ip + " " + port
                        + " typ host generation 0 ufrag " + iceUfrag + " network-id " + (i + 1);
                observer.onIceCandidate(new IceCandidate(sections.get(index)[1], index, line));
            }
        }
    }

    private static List<String> hostAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 host addresses are offered, at most two of them, whereas WebRTC
                    // also gathers IPv6, server-reflexive and relay candidates.
                    if (address instanceof Inet4Address && addresses.size() < MAX_HOST_ADDRESSES) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // 取不到网卡时用回环地址
        }
        if (addresses.isEmpty()) {
            addresses.add("127.0.0.1");
        }
        return addresses;
    }

    private String buildSdp(List<String[]> sections, String setup) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sdpSessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=group:BUNDLE");
        for (String[] section : sections) {
            sb.append(' ').append(section[1]);
        }
        sb.append("\r\n");
        String fingerprint = fingerprint();
        for (String[] section : sections) {
            boolean video = "video".equals(section[0]);
            // The codec lists are fixed (Opus for audio, VP8 and VP9 for video), whereas WebRTC
            // offers the many codecs it supports.
            sb.append("m=").append(section[0]).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(video ? "96 98" : "111").append("\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sb.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sb.append("a=setup:").append(setup).append("\r\n");
            sb.append("a=mid:").append(section[1]).append("\r\n");
            sb.append("a=sendrecv\r\n");
            sb.append("a=rtcp-mux\r\n");
            if (video) {
                sb.append("a=rtpmap:96 VP8/90000\r\n");
                sb.append("a=rtpmap:98 VP9/90000\r\n");
            } else {
                sb.append("a=rtpmap:111 opus/48000/2\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * 由本端会话号和 ICE 凭据计算的 sha-256 指纹（替身没有 DTLS 证书）.
     */
    private String fingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((sdpSessionId + ":" + iceUfrag + ":" + icePwd).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; ++i) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析 SDP 的媒体段，每段为 {媒体类型, mid}.
     */
    private static List<String[]> parseSections(String sdp) {
        List<String[]> sections = new ArrayList<String[]>();
        if (sdp == null) {
            return sections;
        }
        String[] current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int end = line.indexOf(' ');
                String kind = end > 2 ? line.substring(2, end) : line.substring(2);
                current = new String[] {kind, String.valueOf(sections.size())};
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring("a=mid:".length()).trim();
            }
        }
        return sections;
    }

    private static String attribute(String sdp, String name) {
        if (sdp == null) {
            return null;
        }
        String prefix = "a=" + name + ":";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static String candidateUfrag(String candidate) {
        String[] parts = candidate.trim().split(" +");
        for (int i = 0; i + 1 < parts.length; ++i) {
            if ("ufrag".equals(parts[i])) {
                return parts[i + 1];
            }
        }
        return null;
    }

    private String randomToken(int length) {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void post(Runnable runnable) {
        try {
            signalingThread.execute(runnable);
        } catch (RejectedExecutionException e) {
            // 工厂已释放
        }
    }
}
