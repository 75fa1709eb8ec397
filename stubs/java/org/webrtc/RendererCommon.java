// WebRTC 中 RendererCommon 的简单替身（plain stand-in），不是真正的 WebRTC 库。
package org.webrtc;

/**
 * 视频渲染的公共定义.
 */
public class RendererCommon {

    /**
     * 画面缩放方式：FIT 完整显示（留黑边），FILL 铺满裁剪，BALANCED 介于两者之间.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
