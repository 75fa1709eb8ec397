// WebRTC 中 SdpObserver 的简单替身（plain stand-in），不是真正的 WebRTC 库。
package org.webrtc;

/**
 * createOffer / createAnswer / setLocalDescription / setRemoteDescription 的结果回调，
 * 在 {@link PeerConnectionFactory} 的信令线程上调用.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
