/*
 * Turns raw 8- or 16-bit PCM bytes into a loudness level from 0 to MAX_LEVEL, and wraps a byte
 * array, an InputStream or an AudioBuffer as an IAsrAudioSource, or an AudioBuffer as an
 * IRecordAudioSink. Only the byte-array source keeps state of its own, a read offset; the other
 * adapters forward each call to what they wrap, and the sink passes its fixed echo-canceller value
 * on every write.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.IAsrAudioSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 一些工具方法
 */
public class AudioHelper {
    /**
     * 可能返回的最大响度级别
     */
    public static final int MAX_LEVEL = 10;

    /**
     * 计算出音频的响度级别（0～MAX_LEVEL）
     * @param audio 音频数据
     * @param sampleBits 8 or 16
     */
    public static int calcAudioLevel(byte[] audio, int sampleBits) {
        final int[] wave;

        switch (sampleBits) {
            case 8:
                /* 8位采音，转换为无符号值 */
                wave = new int[audio.length];
                // Signed bytes -128..-1 become 128..255, so 8-bit samples are handled as unsigned
                // values.
                for (int i = 0; i < wave.length; ++i) {
                    wave[i] = audio[i];
                    if (wave[i] < 0) wave[i] += 256;
                }
                break;
            case 16:
                wave = new int[audio.length / 2];
                for (int i = 0; i < audio.length - 1; i += 2) {
                    // Two bytes form one little-endian sample, low byte plus high byte shifted by
                    // 8, then cast to short so 0x00,0xFF gives -256; an odd trailing byte is
                    // skipped.
                    wave[i>>1] = (short)((0xFF & (audio[i]<0 ? audio[i]+256 : audio[i])) + ((audio[i + 1]<0 ? audio[i + 1]+256 : audio[i + 1]) << 8));
                }
                break;
            default:
                throw new IllegalArgumentException("sampleBits can be only 8 or 16");
        }

        // Input with no whole sample (empty, or a single byte at 16 bits) returns 0 and avoids
        // dividing by zero.
        if (wave.length == 0) return 0;

        /* 计算各个音频点相加的平均值avg 和 平方的平均值avgSq */
        double avg = 0, avgSq = 0;
        for (double wav : wave) {
            avgSq += wav * wav;
            avg += wav;
        }
        avg /= wave.length;
        avgSq /= wave.length;

        double value;
        int maxValue = (int)(Math.pow(2, sampleBits-1) - 1.0);

        /* 计算DB对比比值 BaseDB=1 相对数   */
        double dbRatio = Math.sqrt(avgSq - avg * avg) * 10d * Math.sqrt(2d);
        value = dbRatio / maxValue;
        // Example at 16 bits: a deviation of 3276.7 gives a ratio near 46340 and value 1.414, and
        // 10*log10(2.414) truncates to 3.
        int dbValue = (int)(10.0 * Math.log10(value+1.0));

        return dbValue<0 ? 0 : (dbValue>MAX_LEVEL ? MAX_LEVEL : dbValue);
    }

    public static IAsrAudioSource newAudioSource(final byte[] data) {
        return new IAsrAudioSource() {
            private final int length = data.length;
            private int offset = 0;

            @Override
            public final int bytesAvailable() {
                return length - offset;
            }

            @Override
            public final int read(byte[] buffer, int start, int length) {
                // this.length is the array size while the parameter length is the request, so a
                // read returns the smaller of the two and 0 once the array is used up.
                int remaining = this.length - offset;
                int count = remaining>length ? length : remaining;
                System.arraycopy(data, offset, buffer, start, count);
                offset += count;
                return count;
            }
        };
    }

    public static IAsrAudioSource newAudioSource(final InputStream stream) {
        return new IAsrAudioSource() {
            @Override
            public final int bytesAvailable() {
                try {
                    return stream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            @Override
            public final int read(byte[] buffer, int start, int length) {
                int count;
                try {
                    count = stream.read(buffer, start, length);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                // End of stream (-1) is reported as 0, while an I/O failure returns -1.
                return count<0 ? 0 : count;
            }
        };
    }

    public static IAsrAudioSource newAudioSource(final AudioBuffer buffer) {
        return new IAsrAudioSource() {
            @Override
            public final int bytesAvailable() {
                return buffer.length();
            }

            @Override
            public final int read(byte[] data, int start, int length) {
                return buffer.getData(data, start, length, -1);
            }
        };
    }

    public static IRecordAudioSink newAudioSink(final AudioBuffer buffer, final int acousticEchoCanceler) {

        return new IRecordAudioSink() {
            @Override
            public final int channels() {
                return buffer.channels;
            }

            @Override
            public final int sampleBits() {
                return buffer.sampleBits;
            }

            @Override
            public final int sampleRate() {
                return buffer.sampleRate;
            }

            @Override
            public final void write(byte[] data, int start, int length) {
                buffer.putData(data, start, length, acousticEchoCanceler);
            }
        };
    }
}
