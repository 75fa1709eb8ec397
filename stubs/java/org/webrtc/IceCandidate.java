// WebRTC 中 IceCandidate 的简单替身（plain stand-in），不是真正的 WebRTC 库。
package org.webrtc;

/**
 * 一条 ICE 候选地址：所属媒体段的 mid、媒体段序号和 SDP 形式的 candidate 行.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
