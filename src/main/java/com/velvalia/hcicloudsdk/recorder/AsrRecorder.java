/*
 * Connects a platform recorder to a speech recognition engine through an AudioBuffer. start parses
 * the config, lets the listener veto in onStart and builds a 60-second mono buffer in the chosen
 * PCM format. It then starts the subclass's recorder writing into that buffer, picks an AsrCommon
 * by capkey and starts it asynchronously reading from the same buffer. Engine events come back
 * through asrHandler, which forwards them to the listener; on any ending event it cancels the
 * engine, stops the recorder, closes the buffer, reports a finish reason and returns to
 * UNINITIALIZED. Every state change runs under this object's monitor.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrCommon;
import com.velvalia.hcicloudsdk.common.asr.AsrFreetalk;
import com.velvalia.hcicloudsdk.common.asr.AsrFreetalkRT;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammar;
import com.velvalia.hcicloudsdk.common.asr.AsrResult;
import com.velvalia.hcicloudsdk.common.asr.IAsrHandler;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * 语音识别录音机.
 */
public abstract class AsrRecorder {
    /**
     * 录音机的状态：未启动，可以启动录音和识别.
     */
    public static final int UNINITIALIZED = 0;

    /**
     * 录音机的状态：已经启动，可以停止和取消录音和识别.
     */
    public static final int STARTED = 1;

    /**
     * 录音机的状态：正在停止中（已停止录音），可以取消识别.
     */
    public static final int STOPPING = 2;

    /**
     * 给识别引擎的音频报告方式：关闭音频报告.
     */
    public static final int REPORT_AUDIO_OFF = 0;

    /**
     * 给识别引擎的音频报告方式：报告音频
     */
    public static final int REPORT_AUDIO_ONLY = 1;

    /**
     * 给识别引擎的音频报告方式：报告音频和音量
     */
    public static final int REPORT_AUDIO_AND_LEVEL = 2;

    /**
     * Called for every event while this object's monitor is held; because the monitor is
     * reentrant, a listener may call stop or cancel from inside a callback.
     */
    protected final AsrRecorderListener listener;

    static String logTag = "AsrRecorder";

    /**
     * One of UNINITIALIZED, STARTED or STOPPING; written only inside synchronized methods or
     * inside the asrHandler blocks that lock this object.
     */
    private int state;
    /**
     * The engine of the running session, or null. Each asrHandler callback compares its engine
     * argument with this field and ignores a mismatch, so once cancelCommon clears it, late
     * callbacks from the cancelled engine are dropped.
     */
    private AsrCommon asrCommon = null;

    /**
     * Shared ring buffer: the recorder writes captured audio into it and the engine reads from it;
     * null outside a session.
     */
    private AudioBuffer audioBuffer = null;
    private AudioRecorder audioRecorder = null;

    /**
     * Parsed form of the config string given to start; read here for the keys audioFormat, capkey
     * and realtime.
     */
    private HashMap<String, String> config = null;

    int audioReportMethod = REPORT_AUDIO_OFF;

    /**
     * 创建一个新实例.
     * 
     * @param listener 监听器
     */
    public AsrRecorder(AsrRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * 获取录音机的状态.
     * 
     * @return 录音机的状态
     */
    public int getState() {
        return state;
    }

    /**
     * 设置识别引擎的音频报告方式.
     * 
     * @param method {@link #REPORT_AUDIO_OFF}, {@link #REPORT_AUDIO_ONLY}, {@link #REPORT_AUDIO_AND_LEVEL}
     * @throws IllegalArgumentException
     */
    public void setAudioReportMethod(int method) {
        // Only the three report constants are accepted; any other value throws and leaves the
        // current setting unchanged.
        if (method == REPORT_AUDIO_OFF || method == REPORT_AUDIO_ONLY || method == REPORT_AUDIO_AND_LEVEL) {
            this.audioReportMethod = method;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private final IAudioBufferHandler bufferHandler = new IAudioBufferHandler.Skeleton() {
        // Returns only bit 8, the bit AudioBuffer tests before calling onBufferFull, so no other
        // buffer callback is made.
        @Override
        public final int getFlags() {
            // 只接收缓冲满通知
            return 8;
        }

        // Empty, so a full buffer causes no action in this class.
        @Override
        public final void onBufferFull() {
        }
    };

    /**
     * Receives engine events. Finish reasons passed to the listener are 0 for engine exit code 0,
     * 2 when no-voice is not retried, 3 when end of voice does not continue, 5 for a recognition
     * error, and 6 when the engine reports exit code 5, throws, or a listener callback throws.
     */
    private final IAsrHandler asrHandler = new IAsrHandler.Skeleton() {
        @Override
        public final void onError(AsrCommon asrCommon, String error, int errorCode) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // Reason 5 reports the engine error; it becomes 6 when the listener's own
                // onRecogError throws.
                int reason = 5;
                try {
                    listener.onRecogError(AsrRecorder.this, error, errorCode);
                } catch (Exception e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, e);
                    reason = 6;
                }
                // Teardown order: clearing the engine first makes its further callbacks mismatch
                // and return early, stopping the recorder ends writes into the buffer, and closing
                // the buffer last wakes any blocked reader or writer.
                cancelCommon();
                stopRecorder();
                releaseBuffer();
                listener.onFinish(AsrRecorder.this, reason);
                // State is reset only after onFinish returns, so during onFinish getState still
                // reads STARTED or STOPPING and a call to start from there would throw
                // IllegalStateException.
                state = UNINITIALIZED;
            }
        }

        @Override
        public final void onException(AsrCommon asrCommon, Exception exception) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // An engine exception is logged with its stack trace, passed to the listener and
                // always ends the session with reason 6.
                final StringWriter sw = new StringWriter();
                exception.printStackTrace(new PrintWriter(sw));
                CloudLog.e(logTag, sw.toString());
                listener.onException(AsrRecorder.this, exception);
                cancelCommon();
                stopRecorder();
                releaseBuffer();
                listener.onFinish(AsrRecorder.this, 6);
                state = UNINITIALIZED;
            }
        }

        @Override
        public final void onResult(AsrCommon asrCommon, AsrResult result) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // A result leaves the session running; only a throwing listener ends it, with
                // reason 6.
                try {
                    listener.onRecogResult(AsrRecorder.this, result);
                } catch (Exception e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, e);
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                }
            }
        }

        @Override
        public final boolean onNoVoiceInput(AsrCommon asrCommon, int maxNoVoiceTime) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return false;

                // The listener's answer goes back to the engine: true keeps engine, recorder and
                // buffer running, false tears everything down with reason 2. A throwing listener
                // ends the session with reason 6 and yields false.
                boolean redo = false;
                try {
                    redo = listener.onNoVoiceInput(AsrRecorder.this, maxNoVoiceTime);
                } catch (Exception e) {
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, e);
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                    return false;
                }
                if (!redo) {
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 2);
                    state = UNINITIALIZED;
                }
                return redo;
            }
        }

        @Override
        public final boolean onEndOfVoice(AsrCommon asrCommon) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return false;

                // Same pattern as onNoVoiceInput: true leaves the session running, false tears it
                // down with reason 3, and a throwing listener ends it with reason 6.
                boolean nextAsr = false;
                try {
                    nextAsr = listener.onEndOfVoice(AsrRecorder.this);
                } catch (Exception exception) {
                    final StringWriter sw = new StringWriter();
                    exception.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, exception);
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                    return false;
                }
                if (!nextAsr) {
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 3);
                    state = UNINITIALIZED;
                }
                return nextAsr;
            }
        }

        @Override
        public final void onFinish(AsrCommon asrCommon, int exitCode) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // Exit code 0 ends with reason 0 and exit code 5 with reason 6, using the same
                // teardown as the other endings.
                if (exitCode == 0) {
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 0);
                    state = UNINITIALIZED;
                } else if (exitCode == 5) {
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                } else {
                    throw new RuntimeException("should't be here reason = " + exitCode);
                }
            }
        }

        @Override
        public final void onVoiceBegin(AsrCommon asrCommon) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // Voice begin and end are only forwarded; a throwing listener ends the session
                // with reason 6.
                try {
                    listener.onVoiceBegin(AsrRecorder.this);
                } catch (Exception exception) {
                    final StringWriter sw = new StringWriter();
                    exception.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, exception);
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                }
            }
        }

        @Override
        public final void onVoiceEnd(AsrCommon asrCommon) {
            synchronized (AsrRecorder.this) {
                if (AsrRecorder.this.asrCommon != asrCommon)
                    return;

                // Same handling as onVoiceBegin.
                try {
                    listener.onVoiceEnd(AsrRecorder.this);
                } catch (Exception exception) {
                    final StringWriter sw = new StringWriter();
                    exception.printStackTrace(new PrintWriter(sw));
                    CloudLog.e(logTag, sw.toString());
                    listener.onException(AsrRecorder.this, exception);
                    cancelCommon();
                    stopRecorder();
                    releaseBuffer();
                    listener.onFinish(AsrRecorder.this, 6);
                    state = UNINITIALIZED;
                }
            }
        }
    };

    /**
     * 启动录音机.
     * <p>
     * 先回调 onStart, 然后初始化音频缓冲和录音机, 最后按 capkey 创建识别并异步启动.
     * 
     * @param config 配置串，其中 audioFormat 指定音频格式，默认为pcm16k16bit:
     *            <ul>
     *            <li>pcm16k16bit：16K采样率，16位采样精度
     *            <li>pcm16k8bit：16K采样率，8位采样精度
     *            <li>pcm8k16bit：8K采样率，16位采样精度
     *            <li>pcm8k8bit：8K采样率，8位采样精度
     *            <li>pcm11k16bit：11K采样率，16位采样精度
     *            <li>pcm11k8bit：11K采样率，8位采样精度
     *            <li>pcm22k16bit：22K采样率，16位采样精度
     *            <li>pcm22k8bit：22K采样率，8位采样精度
     *            <li>pcm44k16bit：44K采样率，16位采样精度
     *            <li>pcm44k8bit：44K采样率，8位采样精度
     *            </ul>
     * @return 是否启动成功
     * @throws IllegalStateException 当前状态不是 {@link #UNINITIALIZED} 时
     */
    public synchronized boolean start(String config, String resDirPath, String serSession, String usrConfig) {
        if (getState() != UNINITIALIZED)
            throw new IllegalStateException();

        this.state = STARTED; // set state first, listener may alter it
        String source = "";

        this.config = AsrCommon.parseConfig(config);
        // For example, a listener that calls stop from onStart finds no engine, gets onFinish with
        // reason 1 and sets UNINITIALIZED, so the check below makes start return false.
        listener.onStart(this);
        if (getState() != STARTED)
            return false;

        // initializing buffer and recorder
        try {
            // source names the step in progress so a failure report says where it happened.
            source = "createAudioBuffer";
            {
                // The format string picks rate and bits: null, empty or pcm16k16bit give 16000 Hz
                // at 16 bits, and the 11k, 22k and 44k names map to 11025, 22050 and 44100 Hz. An
                // unknown name throws, which the catch below reports as a device error from
                // createAudioBuffer with code 1.
                int sampBits = 16, sampRate = 16000;
                String audioFormat = this.config.get("audioFormat");
                if (audioFormat == null || audioFormat.equals("") || audioFormat.equals("pcm16k16bit")) {
                    sampRate = 16000;
                    sampBits = 16;
                } else if (audioFormat.equals("pcm16k8bit")) {
                    sampRate = 16000;
                    sampBits = 8;
                } else if (audioFormat.equals("pcm8k16bit")) {
                    sampRate = 8000;
                    sampBits = 16;
                } else if (audioFormat.equals("pcm8k8bit")) {
                    sampRate = 8000;
                    sampBits = 8;
                } else if (audioFormat.equals("pcm11k16bit")) {
                    sampRate = 11025;
                    sampBits = 16;
                } else if (audioFormat.equals("pcm11k8bit")) {
                    sampRate = 11025;
                    sampBits = 8;
                } else if (audioFormat.equals("pcm22k16bit")) {
                    sampRate = 22050;
                    sampBits = 16;
                } else if (audioFormat.equals("pcm22k8bit")) {
                    sampRate = 22050;
                    sampBits = 8;
                } else if (audioFormat.equals("pcm44k16bit")) {
                    sampRate = 44100;
                    sampBits = 16;
                } else if (audioFormat.equals("pcm44k8bit")) {
                    sampRate = 44100;
                    sampBits = 8;
                } else {
                    throw new RuntimeException("unsupported audio format: " + audioFormat);
                }

                // One channel and 60000 ms of capacity, the most AudioBuffer accepts; at 16000 Hz
                // and 16 bits that is 2 * 60000 * 16000 / 1000 = 1,920,000 bytes.
                audioBuffer = new AudioBuffer(1, sampRate, sampBits, 60000, bufferHandler);
            }

            source = "createAudioRecorder";
            audioRecorder = createAudioRecorder();

            source = "startRecorder";
            audioRecorder.start(new Audio(audioBuffer));
        } catch (Exception e) {
            // Exit code 1 covers any failure; a DeviceException instead supplies its own errorCode
            // and appends its message to the step name, giving "startRecorder: " followed by the
            // message.
            int exitCode = 1;
            if (e instanceof AudioRecorder.DeviceException) {
                source += ": " + e.getMessage();
                exitCode = ((AudioRecorder.DeviceException) e).errorCode;
            }
            // The listener gets onDeviceError and then onFinish with reason 4 before the recorder
            // and buffer are released; no engine exists yet at this point.
            listener.onDeviceError(this, source, exitCode);
            listener.onFinish(this, 4);
            state = UNINITIALIZED;
            stopRecorder();
            releaseBuffer();
            return false;
        }

        // Engine choice: with realtime set to rt, only a capkey starting with asr.cloud.freetalk
        // is accepted. Otherwise, cloud or local freetalk prefixes give AsrFreetalk and local or
        // cloud grammar prefixes give AsrGrammar. A missing capkey becomes empty and matches
        // nothing, as does asr.cloud.grammar with realtime rt.
        String capkey = this.config.get("capkey");
        if (capkey == null)
            capkey = "";
        AsrCommon asr = null;
        if ("rt".equals(this.config.get("realtime"))) {
            if (capkey.startsWith("asr.cloud.freetalk")) {
                asr = new AsrFreetalkRT(asrHandler);
            }
        } else if (capkey.startsWith("asr.cloud.freetalk") || capkey.startsWith("asr.local.freetalk")) {
            asr = new AsrFreetalk(asrHandler);
        } else if (capkey.startsWith("asr.local.grammar") || capkey.startsWith("asr.cloud.grammar")) {
            asr = new AsrGrammar(asrHandler);
        }

        // An unsupported capkey reaches onException as an IllegalArgumentException, and the
        // session ends with reason 6 after the already running recorder is stopped.
        if (asr == null) {
            listener.onException(this, new IllegalArgumentException("unsupported capkey: " + capkey));
            stopRecorder();
            releaseBuffer();
            listener.onFinish(this, 6);
            state = UNINITIALIZED;
            return false;
        }
        // Set before startAsync so any callback from this engine passes the identity check in
        // asrHandler; callbacks from another thread wait until start releases the monitor.
        asrCommon = asr;
        // The engine reads audio from the buffer through a source built by AudioHelper, and it
        // receives the raw config string rather than the parsed map.
        asrCommon.startAsync(AudioHelper.newAudioSource(audioBuffer), config, resDirPath, serSession, usrConfig);

        return true;
    }

    /**
     * 停止录音机.
     * <p>
     * 如果当前状态是 {@link #UNINITIALIZED}, 则此方法不起作用.<br>
     * 停止录音后, 如果 cleanup 为 true 则取消识别, 否则等待识别结束.
     * 
     * @param cleanup 是否取消识别
     */
    public synchronized void stop(boolean cleanup) {
        if (getState() == UNINITIALIZED)
            return;

        // A second stop while STOPPING is allowed but does not repeat onStopping.
        boolean redundant = (getState() == STOPPING);

        // Stopping the recorder first ends writes into the buffer before the state changes.
        stopRecorder();

        // Without an engine there is nothing to wait for, so the session ends at once with reason
        // 1.
        if (asrCommon == null) {
            listener.onFinish(this, 1);
            state = UNINITIALIZED;
        } else {
            state = STOPPING;

            if (cleanup) {
                // State is already STOPPING, so cancel does not throw; it cancels the engine and
                // finishes with reason 1.
                cancel();
            } else {
                if (!redundant)
                    listener.onStopping(this);
                // 等待识别正常结束
            }
        }

        // Runs in every branch, including the one that waits for the engine: closing wakes a
        // reader blocked in getData and makes every later read return 0.
        releaseBuffer();
    }

    /**
     * 取消识别.
     * <p>
     * 如果当前状态是 {@link #UNINITIALIZED}, 则此方法不起作用; 在 {@link #STARTED} 状态下抛出 IllegalStateException.
     */
    public synchronized void cancel() {
        if (getState() == UNINITIALIZED)
            return;

        // Cancel is only allowed after stop has moved the session to STOPPING.
        if (getState() == STARTED)
            throw new IllegalStateException();

        if (getState() == STOPPING) {
            // Clearing the engine first means a callback it makes in response to the cancel no
            // longer matches and is ignored.
            cancelCommon();
            listener.onFinish(this, 1);
            state = UNINITIALIZED;
        }
    }

    /**
     * Each teardown helper nulls its field before acting on the old value, so when several paths
     * tear down, only the first call does any work.
     */
    private void stopRecorder() {
        AudioRecorder ar = audioRecorder;
        audioRecorder = null;
        if (ar != null)
            ar.stop();
    }

    private void releaseBuffer() {
        AudioBuffer ab = audioBuffer;
        audioBuffer = null;
        if (ab != null)
            ab.close();
    }

    private void cancelCommon() {
        AsrCommon asr = asrCommon;
        asrCommon = null;
        if (asr != null)
            asr.cancelAsync();
    }

    /**
     * Called once in each start, with the monitor held and before any engine exists; an exception
     * it throws is reported as a device error from the createAudioRecorder step.
     */
    protected abstract AudioRecorder createAudioRecorder();
}
