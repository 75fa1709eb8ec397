// 云语音 SDK 中 TTSPlayerListener 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;

/**
 * 合成播放器的监听器，在播放线程上（stop 的事件在调用 stop 的线程上）回调.
 */
public interface TTSPlayerListener {
    void onPlayerEventPlayerError(PlayerEvent event, int errorCode);

    void onPlayerEventStateChange(PlayerEvent event);

    /**
     * 播放进度.
     *
     * @param startPos 正在播放的文字在文本中的起始位置
     * @param endPos 结束位置（不含）
     * @param playTime 已播放的毫秒数
     */
    void onPlayerEventProgressChange(PlayerEvent event, int startPos, int endPos, int playTime);

    void onPlayerEventProgressChange(PlayerEvent event, int startPos, int endPos, String text,
            TtsSynthSyllable syllable);

    void onPlayerEventSeek(PlayerEvent event, int pos);
}
