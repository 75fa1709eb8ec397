// 云语音 SDK 中 PlayerEvent 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.player;

/**
 * 播放器事件.
 */
public enum PlayerEvent {
    /** 开始播放. */
    PLAYER_EVENT_BEGIN,
    /** 播放进度. */
    PLAYER_EVENT_PROGRESS,
    /** 播放完毕. */
    PLAYER_EVENT_END,
    /** 播放被 stop 停止. */
    PLAYER_EVENT_STOP,
    /** 播放器错误. */
    PLAYER_EVENT_PLAYER_ERROR
}
