// 云语音 SDK 中 HciCloudSys 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.api;

/**
 * 灵云系统接口. 错误码是替身自己的（不是真正 SDK 的编号）.
 */
public class HciCloudSys {
    /** 成功. */
    public static final int HCI_ERR_NONE = 0;
    /** 参数错误，例如配置中没有 capKey. */
    public static final int HCI_ERR_PARAM_INVALID = 1;
    /** 读取音频失败. */
    public static final int HCI_ERR_AUDIO_READ = 2;
    /** 没有音频数据. */
    public static final int HCI_ERR_NO_AUDIO = 3;
    /** 音频中未检测到语音. */
    public static final int HCI_ERR_NO_VOICE = 4;
    /** 播放器状态不对，例如正在播放时又要播放. */
    public static final int HCI_ERR_PLAYER_STATE = 5;

    /**
     * 初始化 SDK；替身不连云端，总是成功.
     *
     * @return 0 成功
     */
    public static int hciInit(String config, android.content.Context context) {
        // The stub ignores both the config string and the context, so a missing or wrong setting
        // never fails here. A real SDK's initialization checks that configuration before it
        // succeeds.
        return HCI_ERR_NONE;
    }

    /**
     * 释放 SDK.
     *
     * @return 0 成功
     */
    public static int hciRelease() {
        return HCI_ERR_NONE;
    }

    /**
     * 错误码的说明.
     */
    public static String hciGetErrorInfo(int errorCode) {
        switch (errorCode) {
            case HCI_ERR_NONE:
                return "成功";
            case HCI_ERR_PARAM_INVALID:
                return "参数错误";
            case HCI_ERR_AUDIO_READ:
                return "读取音频失败";
            case HCI_ERR_NO_AUDIO:
                return "没有音频数据";
            case HCI_ERR_NO_VOICE:
                return "未检测到语音";
            case HCI_ERR_PLAYER_STATE:
                return "播放器状态错误";
            default:
                return "未知错误(" + errorCode + ")";
        }
    }
}
