// 云语音 SDK 中 IAsrAudioSource 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 识别引擎读取音频的来源.
 */
public interface IAsrAudioSource {
    /**
     * 当前可以读取的字节数.
     */
    int bytesAvailable();

    /**
     * 读取音频.
     *
     * @return 读到的字节数; 0 表示音频已结束, 小于 0 表示读取出错
     */
    int read(byte[] buffer, int start, int length);
}
