/*
 * Captures microphone PCM audio with Android's AudioRecord for the AudioRecorder base class.
 * prepare turns the sink's rate, 8 or 16 sample bits and 1 or 2 channels into a started
 * AudioRecord and checks it with a trial read. readAudio then fills buffers from it, and finish
 * stops and releases it. The shared field is set only by a prepare that succeeds, and failures
 * throw DeviceException with a numeric code.
 */
package com.velvalia.hcicloudsdk.android.asr.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.velvalia.hcicloudsdk.recorder.AudioRecorder;
import com.velvalia.hcicloudsdk.recorder.IRecordAudioSink;

/**
 * Android平台下本地音频采集器实现类
 */
public class AndroidAudioRecorder extends AudioRecorder {

    /**
     * 录音设备
     */
    private AudioRecord audioRecord = null;

    @Override
    protected final void prepare(IRecordAudioSink format) {
        int fmt;
        int ch;
        int frequency = format.sampleRate();

        if (format.sampleBits() == 8) {
            fmt = AudioFormat.ENCODING_PCM_8BIT;
        } else if (format.sampleBits() == 16) {
            fmt = AudioFormat.ENCODING_PCM_16BIT;
        } else
            throw new DeviceException("invalid sampleBits", 3);

        if (format.channels() == 1) {
            ch = AudioFormat.CHANNEL_IN_MONO;
        } else if (format.channels() == 2) {
            ch = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            throw new DeviceException("invalid channels", 2);
        }

        int minsize = AudioRecord.getMinBufferSize(frequency, ch, fmt);
        if (AudioRecord.ERROR == minsize || AudioRecord.ERROR_BAD_VALUE == minsize) {
            throw new DeviceException("getMinBufferSize", 4);
        }
        // The buffer is twice the reported minimum, e.g. 1280 bytes for a minimum of 640.
        audioRecord = new AudioRecord(AudioSource.MIC, frequency, ch, fmt, minsize << 1);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new DeviceException("open device failed", 5);
        }

        audioRecord.startRecording();
        // Trial read of 50 ms of audio to check that the device delivers data
        byte[] buffer = new byte[frequency * (format.sampleBits() / 8 * format.channels()) * 50 / 1000];
        // For 16000 Hz 16-bit mono the trial buffer is 16000 * 2 * 50 / 1000 = 1600 bytes; a
        // result of zero or a negative error code stops and releases the device.
        int size = audioRecord.read(buffer, 0, buffer.length);
        if (size <= 0) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            throw new DeviceException("read data failed", 5);
        }
    }

    @Override
    protected final void finish() {
        // The field is cleared before stopping, so a repeated finish does nothing; an
        // IllegalStateException from stop is ignored so release still runs.
        AudioRecord audioRecord = this.audioRecord;
        this.audioRecord = null;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                /* normal */
            }
            audioRecord.release();
        }
    }

    @Override
    protected final int readAudio(byte[] buffer) {
        return audioRecord.read(buffer, 0, buffer.length);
    }

}
