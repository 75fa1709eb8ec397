// 云语音 SDK 中 IRecordAudioSink 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.recorder;

/**
 * 录音数据的去处，同时说明要录取的音频格式.
 */
public interface IRecordAudioSink {
    /**
     * 声道数.
     */
    int channels();

    /**
     * 采样精度（8 或 16）.
     */
    int sampleBits();

    /**
     * 采样率.
     */
    int sampleRate();

    /**
     * 写出录到的音频.
     */
    void write(byte[] data, int start, int length);
}
