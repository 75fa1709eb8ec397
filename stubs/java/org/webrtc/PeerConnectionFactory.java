// WebRTC 中 PeerConnectionFactory 的简单替身（plain stand-in），不是真正的 WebRTC 库：没有音视频。
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 创建 {@link PeerConnection}. 工厂有一条信令线程，它创建的连接的所有回调都在这条线程上执行.
 */
public class PeerConnectionFactory {
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The constraints argument is ignored here, while WebRTC applies it to the new connection.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        // 替身只收集本机 host 候选，不访问 STUN / TURN 服务器
        return new PeerConnection(signalingThread, observer);
    }

    /**
     * 停止信令线程，之后不再有回调.
     */
    public void dispose() {
        signalingThread.shutdown();
    }
}
