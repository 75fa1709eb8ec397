/*
 * Runs a background recording loop around three subclass hooks: start calls prepare with the sink,
 * then launches a thread that fills a 20 ms buffer through readAudio and forwards it to the sink
 * until stop is requested, then calls finish. The sink, thread and stop flag are shared with that
 * thread, which resets them when it ends so start can be called again. stop waits for the thread
 * unless called on it.
 */
package com.velvalia.hcicloudsdk.recorder;

/**
 * 从系统里录取audio
 */
public abstract class AudioRecorder {
    private IRecordAudioSink sink = null;
    private Thread thread = null;
    private volatile boolean stopRequested = false;
    
    /**
     * 没知道的错误
     */
    public static final int UNKNOWN_ERROR = 1;
    /**
     * 录音通道数量不正确
     */
    public static final int INVALID_CHANNELS = 2;
    /**
     * 录音采样大小不正确
     */
    public static final int INVALID_SAMPLE_BITS = 3;
    /**
     * 录音参数不被录音设备支持
     */
    public static final int UNSUPPORTED_CONFIG = 4;
    /**
     * 没有录音权限
     */
    public static final int PERMISSION_ERROR = 5;
    /**
     * 录音设备无法使用
     */
    public static final int DEVICE_NOT_AVAILABLE = 6;

    protected abstract void prepare(IRecordAudioSink sink);
    protected abstract int readAudio(byte[] output);
    protected abstract void finish();

    public class DeviceException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public final int errorCode;

        public DeviceException(Throwable cause, int error) {
            super(cause);
            this.errorCode = error;
        }

        public DeviceException(String message, int error) {
            super(message);
            this.errorCode = error;
        }
    }

    /**
     * 开始录音
     * @param sink 负责把audio写出
     */
    public void start(IRecordAudioSink sink) throws DeviceException {
        synchronized (this) {
            if (this.sink != null) {
                throw new IllegalStateException("already started");
            }
            // prepare runs before sink is set, so if it throws the recorder stays idle and start
            // can be retried; sink is set before thread.start because the task reads it at once.
            prepare(sink);
            thread = new Thread(recordTask);
            this.sink = sink;
            thread.start();
        }
    }

    /**
     * 停止录音
     */
    public void stop() {
        /* 不做接口调用的检查 */
        Thread thread = null;
        synchronized (this) {
            if (this.thread != null) {
                stopRequested = true;
                thread = this.thread;
            }
        }
        // Joining from the recording thread itself, such as inside sink.write, would wait forever,
        // so that case only sets the flag.
        if (thread != null && thread.getId() != Thread.currentThread().getId()) {
            /* 避免在callback里stop */
            while (true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
    }

    private final Runnable recordTask = new Runnable() {
        @Override
        public final void run() {
            /* 每次读取20毫秒的音频 */
            byte[] audio = new byte[sink.sampleBits() / 8 * sink.channels() * 20 * sink.sampleRate() / 1000];
            while (!stopRequested) {
                int len = readAudio(audio);
                
                // Rechecking the flag drops audio read after stop was requested.
                if (!stopRequested && len > 0) {
                    sink.write(audio, 0, len);
                }
            }
            finish();
            synchronized (AudioRecorder.this) {
                AudioRecorder.this.sink = null;
                AudioRecorder.this.thread = null;
                stopRequested = false;
            }
        }
    };
}
