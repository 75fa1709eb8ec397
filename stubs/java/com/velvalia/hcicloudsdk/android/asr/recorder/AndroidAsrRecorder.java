// 云语音 SDK 中 AndroidAsrRecorder 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.android.asr.recorder;

import com.velvalia.hcicloudsdk.recorder.AsrRecorder;
import com.velvalia.hcicloudsdk.recorder.AsrRecorderListener;
import com.velvalia.hcicloudsdk.recorder.AudioHelper;
import com.velvalia.hcicloudsdk.recorder.AudioRecorder;
import com.velvalia.hcicloudsdk.recorder.IRecordAudioSink;

import java.util.Arrays;

/**
 * Android 平台的语音识别录音机，用 {@link AndroidAudioRecorder} 录音.
 * <p>
 * 按 {@link #setAudioReportMethod(int)} 的设置，把录到的每段音频（和响度级别）报告给监听器的
 * onAudioRecorded，在录音线程上回调.
 */
public class AndroidAsrRecorder extends AsrRecorder {
    private volatile int reportMethod = REPORT_AUDIO_OFF;

    public AndroidAsrRecorder(AsrRecorderListener listener) {
        super(listener);
    }

    @Override
    public void setAudioReportMethod(int method) {
        super.setAudioReportMethod(method);
        this.reportMethod = method;
    }

    @Override
    protected AudioRecorder createAudioRecorder() {
        return new AndroidAudioRecorder() {
            @Override
            public void start(IRecordAudioSink sink) throws DeviceException {
                super.start(reportingSink(sink));
            }
        };
    }

    /**
     * 写入原来的 sink 之后报告这段音频.
     */
    private IRecordAudioSink reportingSink(final IRecordAudioSink sink) {
        return new IRecordAudioSink() {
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
                int method = reportMethod;
                if (method == REPORT_AUDIO_OFF || length <= 0)
                    return;
                byte[] audio = Arrays.copyOfRange(data, start, start + length);
                int level = 0;
                if (method == REPORT_AUDIO_AND_LEVEL)
                    level = AudioHelper.calcAudioLevel(audio, sink.sampleBits());
                listener.onAudioRecorded(audio, level);
            }
        };
    }
}
