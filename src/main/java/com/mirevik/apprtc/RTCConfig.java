/*
 * Holds the settings for one peer connection call and turns an ICE server description in JSON into
 * WebRTC server objects. The only way to get an instance is generateDefaultConfig. It fixes the
 * session id and connection type, then fills the codec, capture and audio-processing settings with
 * fixed defaults, which callers may change through the setters. ICE servers and the recipient
 * arrays are not set by the factory and must be supplied afterwards. The two toIceServers
 * overloads build that list: the String form parses the text and hands the resulting JSONObject to
 * the other, turning any failure into an empty list.
 */
package com.mirevik.apprtc;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Configuration for a peer connection call
 */
public class RTCConfig {

    /**
     * String keys under an rtc. prefix that name call settings; this class only declares them, so
     * any code that passes settings by key must use these exact values.
     */
    public static final String EXTRA_LOOPBACK = "rtc.LOOPBACK";               // 回送
    public static final String EXTRA_VIDEO_CALL = "rtc.VIDEO_CALL";
    public static final String EXTRA_CAMERA2 = "rtc.CAMERA2";                 // 摄像头
    public static final String EXTRA_VIDEO_WIDTH = "rtc.VIDEO_WIDTH";         // 视频宽度
    public static final String EXTRA_VIDEO_HEIGHT = "rtc.VIDEO_HEIGHT";
    public static final String EXTRA_VIDEO_FPS = "rtc.VIDEO_FPS";
    public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "rtc.VIDEO_CAPTUREQUALITYSLIDER";
    public static final String EXTRA_VIDEO_BITRATE = "rtc.VIDEO_BITRATE";
    public static final String EXTRA_VIDEOCODEC = "rtc.VIDEOCODEC";
    public static final String EXTRA_HWCODEC_ENABLED = "rtc.HWCODEC";
    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "rtc.CAPTURETOTEXTURE";
    public static final String EXTRA_AUDIO_BITRATE = "rtc.AUDIO_BITRATE";     // 音频比特率
    public static final String EXTRA_AUDIOCODEC = "rtc.AUDIOCODEC";           // 音频编码格式
    public static final String EXTRA_NOAUDIOPROCESSING_ENABLED = "rtc.NOAUDIOPROCESSING";
    public static final String EXTRA_AECDUMP_ENABLED = "rtc.AECDUMP";         // AEC dump
    public static final String EXTRA_OPENSLES_ENABLED = "rtc.OPENSLES";       // OPENSLES模块
    public static final String EXTRA_DISABLE_BUILT_IN_AEC = "rtc.DISABLE_BUILT_IN_AEC";       // 禁用内建AEC
    public static final String EXTRA_DISABLE_BUILT_IN_AGC = "rtc.DISABLE_BUILT_IN_AGC";       // 禁用内建AGC
    public static final String EXTRA_DISABLE_BUILT_IN_NS = "rtc.DISABLE_BUILT_IN_NS";         // 禁用内建NS
    public static final String EXTRA_ENABLE_LEVEL_CONTROL = "rtc.ENABLE_LEVEL_CONTROL";
    public static final String EXTRA_DISPLAY_HUD = "rtc.DISPLAY_HUD";
    public static final String EXTRA_TRACING = "rtc.TRACING";
    public static final String EXTRA_CMDLINE = "rtc.CMDLINE";
    public static final String EXTRA_RUNTIME = "rtc.RUNTIME";
    public static final String EXTRA_SESSIONID = "rtc.SESSIONID";
    /**
     * Log tag used when generateDefaultConfig cannot parse a resolution or fps value.
     */
    public static final String TAG = "RTCDefines";                            // 标记Tag
    /**
     * The role a call was started with; it is stored by generateDefaultConfig and has no setter,
     * so it cannot change afterwards.
     */
    public enum ConnectionType {Join, Create}

    private ConnectionType connectionType;                                      // 联接类型
    private boolean videoCallEnabled;                                           // 是否开启视频通话
    private boolean useCamera2;                                                 // 是否使用Camera2，默认为false
    private String videoCodec;                                                  // Video默认编码VP9
    private String audioCodec;                                                  // Audio默认编码OPUS
    private boolean hwCodec;                                                    // 是否使用硬编码true
    private boolean captureToTexture;                                           // 是否使用将帧缓存到渲染纹理true
    private boolean noAudioProcessing;                                          // 是否禁用语音处理false
    private boolean aecDump;                                                    // 是否开启AEC dump
    private boolean useOpenSLES;                                                // 是否使用OPENSLES，false
    private boolean disableBuiltInAEC;                                          // 是否禁用内建AEC
    private boolean disableBuiltInAGC;                                          // 是否禁用内建AGC
    private boolean disableBuiltInNS;                                           // 是否禁用内建NS
    private boolean enableLevelControl;                                         // 是否支持控制通话音量
    private int videoWidth;                                                     // 通话视频宽度
    private int videoHeight;                                                    // 通话视频高度
    private int cameraFps;                                                      // 摄像头fps
    private boolean captureQualitySlider;                                       // 捕捉质量
    private int videoStartBitrate;                                              // 开启视频码率
    private int audioStartBitrate;                                              // 开启音频码率
    private boolean displayHud;                                                 // 是否显示HUD
    private boolean tracing;                                                    // 是否开启追踪
    /**
     * Set only by the private constructor; like connectionType it has a getter but no setter, so
     * it stays fixed for the life of the config.
     */
    private String sessionId;                                                   // Session ID
    /**
     * Starts null and is filled only through setIceServers, for example with a list built by
     * toIceServers.
     */
    private List<PeerConnection.IceServer> iceServers;
    /**
     * The recipient arrays are stored and returned as the same array objects, with no copying and
     * no check that their lengths agree.
     */
    private long[] toUserId;                                                    // 对方ID
    private String[] toUserName;                                                // 对方名称
    private String[] toUserAvatar;                                              // 对方头像

    public boolean isAecDump() {
        return aecDump;
    }

    public void setAecDump(boolean aecDump) {
        this.aecDump = aecDump;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public int getAudioStartBitrate() {
        return audioStartBitrate;
    }

    public void setAudioStartBitrate(int audioStartBitrate) {
        this.audioStartBitrate = audioStartBitrate;
    }

    public int getCameraFps() {
        return cameraFps;
    }

    public void setCameraFps(int cameraFps) {
        this.cameraFps = cameraFps;
    }

    public boolean isCaptureQualitySlider() {
        return captureQualitySlider;
    }

    public void setCaptureQualitySlider(boolean captureQualitySlider) {
        this.captureQualitySlider = captureQualitySlider;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public void setCaptureToTexture(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public boolean isDisableBuiltInAEC() {
        return disableBuiltInAEC;
    }

    public void setDisableBuiltInAEC(boolean disableBuiltInAEC) {
        this.disableBuiltInAEC = disableBuiltInAEC;
    }

    public boolean isDisableBuiltInAGC() {
        return disableBuiltInAGC;
    }

    public void setDisableBuiltInAGC(boolean disableBuiltInAGC) {
        this.disableBuiltInAGC = disableBuiltInAGC;
    }

    public boolean isDisableBuiltInNS() {
        return disableBuiltInNS;
    }

    public void setDisableBuiltInNS(boolean disableBuiltInNS) {
        this.disableBuiltInNS = disableBuiltInNS;
    }

    public boolean isDisplayHud() {
        return displayHud;
    }

    public void setDisplayHud(boolean displayHud) {
        this.displayHud = displayHud;
    }

    public boolean isEnableLevelControl() {
        return enableLevelControl;
    }

    public void setEnableLevelControl(boolean enableLevelControl) {
        this.enableLevelControl = enableLevelControl;
    }

    public boolean isHwCodec() {
        return hwCodec;
    }

    public void setHwCodec(boolean hwCodec) {
        this.hwCodec = hwCodec;
    }

    public boolean isNoAudioProcessing() {
        return noAudioProcessing;
    }

    public void setNoAudioProcessing(boolean noAudioProcessing) {
        this.noAudioProcessing = noAudioProcessing;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public boolean isUseCamera2() {
        return useCamera2;
    }

    public void setUseCamera2(boolean useCamera2) {
        this.useCamera2 = useCamera2;
    }

    public boolean isUseOpenSLES() {
        return useOpenSLES;
    }

    public void setUseOpenSLES(boolean useOpenSLES) {
        this.useOpenSLES = useOpenSLES;
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public void setVideoCallEnabled(boolean videoCallEnabled) {
        this.videoCallEnabled = videoCallEnabled;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoStartBitrate() {
        return videoStartBitrate;
    }

    public void setVideoStartBitrate(int videoStartBitrate) {
        this.videoStartBitrate = videoStartBitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this config's list.
     */
    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public String[] getToUserAvatar() {
        return toUserAvatar;
    }

    public void setToUserAvatar(String[] toUserAvatar) {
        this.toUserAvatar = toUserAvatar;
    }

    public long[] getToUserId() {
        return toUserId;
    }

    public void setToUserId(long[] toUserId) {
        this.toUserId = toUserId;
    }

    public String[] getToUserName() {
        return toUserName;
    }

    public void setToUserName(String[] toUserName) {
        this.toUserName = toUserName;
    }

    /**
     * Private, so generateDefaultConfig is the only way to create a config; every other field
     * keeps its Java default until that method fills it.
     */
    private RTCConfig(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 加载默认视频参数配置
     */
    public static RTCConfig generateDefaultConfig(String sessionId, boolean videoCallEnabled, RTCConfig.ConnectionType connectionType) {
        // Fills every setting except the ICE servers and the recipient arrays, which stay null
        // until their setters are called.
        RTCConfig config = new RTCConfig(sessionId);
        config.connectionType = connectionType;
        config.videoCallEnabled = videoCallEnabled;
        // Codecs are chosen by name, hardware coding and texture capture are switched on, and
        // every audio-processing override stays off.
        config.useCamera2 = false;
        config.videoCodec = "VP9";
        config.audioCodec = "OPUS";
        config.hwCodec = true;
        config.captureToTexture = true;
        config.noAudioProcessing = false;
        config.aecDump = false;
        config.useOpenSLES = false;
        config.disableBuiltInAEC = false;
        config.disableBuiltInAGC = false;
        config.disableBuiltInNS = false;
        config.enableLevelControl = false;

        // Width and height start at 0 and change only if the resolution text splits into exactly
        // two parts.
        config.videoWidth = 0;
        config.videoHeight = 0;
        String resolution = "Default";
        // The pattern splits on runs of spaces or the letter x, so "1280 x 720" gives
        // {"1280","720"}; "Default" gives a single element, so the branch is skipped and both
        // sizes stay 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                config.videoWidth = Integer.parseInt(dimensions[0]);
                config.videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                // Both values are reset because the width may already be parsed when the height
                // fails, as with "1280 x abc", which would otherwise leave 1280 by 0.
                config.videoWidth = 0;
                config.videoHeight = 0;
                Log.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }
        config.cameraFps = 0;
        String fps = "Default";
        // Uses the same split as the resolution: "30 fps" gives {"30","fps"} and sets 30, while
        // "Default" yields one element and keeps 0.
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                // Only the first part is parsed; if it fails, the assignment never happens, so
                // cameraFps stays at 0 and no reset is needed.
                config.cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong camera fps setting: " + fps);
            }
        }
        config.captureQualitySlider = false;

        // Both start bitrates are 0, the same value the sizes and fps keep when nothing is parsed.
        config.videoStartBitrate = 0;
        config.audioStartBitrate = 0;

        config.displayHud = false;
        config.tracing = false;
        return config;
    }

    /**
     * Parses the text with fastjson and delegates to the JSONObject overload; catching Throwable
     * means any parse error, or any exception inside the other overload, ends in a new empty list
     * instead of an exception.
     */
    public static LinkedList<PeerConnection.IceServer> toIceServers(String iceServers) {
        try {
            return toIceServers(JSON.parseObject(iceServers));
        } catch (Throwable ex) {
            // 解析失败时返回空列表
        }
        return new LinkedList<PeerConnection.IceServer>();
    }

    /**
     * 转成ICE Server对象列表
     */
    public static LinkedList<PeerConnection.IceServer> toIceServers(JSONObject jsonObject) {
        // The credentials are read once from the acc and pwd keys, and every URL in urls is paired
        // with those same two values.
        String accessToken = jsonObject.getString("acc");
        String password = jsonObject.getString("pwd");
        JSONArray urls = jsonObject.getJSONArray("urls");
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        // Keeps the array order, so {"urls":["a","b"]} yields two servers, a then b, both with the
        // same credentials; an empty urls array gives an empty list.
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.getString(i);
            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, accessToken, password);
            iceServers.add(iceServer);
        }
        return iceServers;
    }
}
