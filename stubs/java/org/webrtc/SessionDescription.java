// WebRTC 中 SessionDescription 的简单替身（plain stand-in），不是真正的 WebRTC 库。
package org.webrtc;

/**
 * 会话描述：类型（offer / answer）和 SDP 文本.
 */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
