// 云语音 SDK 中 Audio 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.recorder;

/**
 * 把录音写入 {@link AudioBuffer} 的 {@link IRecordAudioSink}.
 * <p>
 * 格式取自缓冲; 写入不等待（waitMs 0），缓冲满时这段音频被丢弃.
 */
public class Audio implements IRecordAudioSink {
    private final IRecordAudioSink sink;

    public Audio(AudioBuffer audioBuffer) {
        this.sink = AudioHelper.newAudioSink(audioBuffer, 0);
    }

    @Override
    public int channels() {
        return sink.channels();
    }

    @Override
    public int sampleBits() {
        return sink.sampleBits();
    }

    @Override
    public int sampleRate() {
        return sink.sampleRate();
    }

    @Override
    public void write(byte[] data, int start, int length) {
        sink.write(data, start, length);
    }
}
