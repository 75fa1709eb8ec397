// 云语音 SDK 中 AsrCommon 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.common.asr;

import com.velvalia.hcicloudsdk.api.HciCloudSys;

import java.util.HashMap;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * 语音识别. {@link #startAsync} 在自己的线程上读完音频源给出的全部音频，再通过 {@link IAsrHandler}
 * 报告结果.
 * <p>
 * 替身不做真正的识别: 它按 20 毫秒一帧检测有无语音（去掉直流后的均方根不低于满幅的 2%），
 * 随之报告 onVoiceBegin / onVoiceEnd（语音后静音满 vadTail 毫秒）和 onNoVoiceInput（开头静音满
 * vadHead 毫秒，只问一次）. 音频结束（read 返回 0）后，若有语音则报告 onResult，其文本由音频算出:
 * 语音时长、最大采样幅度和全部音频的 CRC32 取模 10000，例如 "语音1.24秒 峰值8123 校验0415"，
 * 置信度为有语音的帧所占的百分比; 没有音频或只有静音时报告 onError. 最后报告 onFinish(0).
 * 取消之后不再报告任何事件.
 */
public abstract class AsrCommon {
    /**
     * 最多读取的音频时长（秒），配置 maxSeconds 可以改小.
     */
    private static final int MAX_SECONDS = 60;

    protected final IAsrHandler handler;

    private Thread thread = null;
    private volatile boolean cancelled = false;

    protected AsrCommon(IAsrHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("handler");
        this.handler = handler;
    }

    /**
     * 解析配置串 "key1=value1,key2=value2".
     * <p>
     * 每个键都以小写存入（例如 capKey 存为 capkey）; 写法不是全小写的键也按原样再存一份.
     *
     * @param config 配置串, 可以为 null
     * @return 键值表
     */
    public static HashMap<String, String> parseConfig(String config) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (config == null)
            return map;
        for (String item : config.split(",")) {
            int eq = item.indexOf('=');
            if (eq < 0)
                continue;
            String key = item.substring(0, eq).trim();
            if (key.length() == 0)
                continue;
            String value = item.substring(eq + 1).trim();
            map.put(key, value);
            map.put(key.toLowerCase(Locale.ROOT), value);
        }
        return map;
    }

    /**
     * 在新线程上开始识别.
     *
     * @param source 音频源
     * @param config 会话配置串（capKey, audioFormat, vadHead, vadTail, maxSeconds）
     * @param resDir 资源目录（替身不用）
     * @param serSession 会话（替身不用）
     * @param usrConfig 用户配置（替身不用）
     * @throws IllegalStateException 已经开始过
     */
    public synchronized void startAsync(final IAsrAudioSource source, String config, String resDir,
            String serSession, String usrConfig) {
        if (source == null)
            throw new IllegalArgumentException("source");
        if (thread != null)
            throw new IllegalStateException("already started");
        final HashMap<String, String> cfg = parseConfig(config);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recognize(source, cfg);
                } catch (Exception e) {
                    if (!cancelled)
                        handler.onException(AsrCommon.this, e);
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 取消识别. 不等待识别线程; 线程在下一次读取返回后退出（音频源关闭时读取返回 0）.
     */
    public void cancelAsync() {
        cancelled = true;
    }

    private void recognize(IAsrAudioSource source, HashMap<String, String> cfg) {
        String capkey = cfg.get("capkey");
        if (capkey == null || capkey.length() == 0) {
            error(HciCloudSys.HCI_ERR_PARAM_INVALID);
            return;
        }

        int sampleRate = 16000, sampleBits = 16;
        String format = cfg.get("audioformat");
        if (format != null && format.matches("pcm(8|11|16|22|44)k(8|16)bit")) {
            int k = Integer.parseInt(format.substring(3, format.indexOf('k')));
            sampleRate = k == 11 ? 11025 : k == 22 ? 22050 : k == 44 ? 44100 : k * 1000;
            sampleBits = format.endsWith("16bit") ? 16 : 8;
        }
        int vadHead = intParam(cfg, "vadhead", 10000);
        int vadTail = intParam(cfg, "vadtail", 500);
        int maxSeconds = Math.max(1, Math.min(MAX_SECONDS, intParam(cfg, "maxseconds", MAX_SECONDS)));

        Voice voice = new Voice(sampleRate, sampleBits, vadHead, vadTail);
        long maxBytes = (long) voice.sampleBytes * sampleRate * maxSeconds;
        // 一帧 20 毫秒，按整个采样取整（AudioBuffer 只接受整采样的读取数组）
        byte[] frame = new byte[sampleRate * 20 / 1000 * voice.sampleBytes];
        byte[] buffer = new byte[frame.length];
        int frameFill = 0;
        long total = 0;
        CRC32 crc = new CRC32();

        while (!cancelled && total < maxBytes) {
            int n = source.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - total));
            if (cancelled)
                return;
            if (n < 0) {
                error(HciCloudSys.HCI_ERR_AUDIO_READ);
                return;
            }
            if (n == 0)
                break; // 音频结束
            crc.update(buffer, 0, n);
            total += n;
            for (int off = 0; off < n;) {
                int count = Math.min(n - off, frame.length - frameFill);
                System.arraycopy(buffer, off, frame, frameFill, count);
                off += count;
                frameFill += count;
                if (frameFill == frame.length) {
                    frameFill = 0;
                    if (!voice.frame(frame, frame.length))
                        return;
                }
            }
        }
        if (cancelled)
            return;
        // 最后不满一帧的音频
        if (frameFill >= voice.sampleBytes && !voice.frame(frame, frameFill - frameFill % voice.sampleBytes))
            return;
        voice.end();
        if (cancelled)
            return;

        if (total == 0) {
            error(HciCloudSys.HCI_ERR_NO_AUDIO);
        } else if (voice.voicedFrames == 0) {
            error(HciCloudSys.HCI_ERR_NO_VOICE);
        } else {
            // Only voiced frames count toward the duration. For example, 62 voiced 20 ms frames at
            // 16 kHz are 19840 samples, which is 1240 ms and is shown as 语音1.24秒. A real
            // recognizer returns the recognized words instead of these audio statistics.
            long ms = voice.voicedSamples * 1000L / sampleRate;
            String text = String.format(Locale.ROOT, "语音%d.%02d秒 峰值%d 校验%04d", ms / 1000, ms % 1000 / 10,
                    voice.peak, crc.getValue() % 10000);
            handler.onResult(this, new AsrResult(text, voice.voicedFrames * 100 / voice.frames));
            if (!cancelled)
                handler.onFinish(this, 0);
        }
    }

    private void error(int code) {
        if (cancelled)
            return;
        handler.onError(this, HciCloudSys.hciGetErrorInfo(code), code);
        if (!cancelled)
            handler.onFinish(this, 0);
    }

    private static int intParam(HashMap<String, String> cfg, String key, int defaultValue) {
        try {
            String value = cfg.get(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 逐帧的语音检测和统计.
     */
    private final class Voice {
        final int sampleRate;
        final int sampleBits;
        final int sampleBytes;
        final int vadHead;
        final int vadTail;

        int frames = 0;
        int voicedFrames = 0;
        long voicedSamples = 0;
        int peak = 0;

        boolean inVoice = false;
        boolean everVoice = false;
        boolean askedNoVoice = false;
        long silentSamples = 0;

        Voice(int sampleRate, int sampleBits, int vadHead, int vadTail) {
            this.sampleRate = sampleRate;
            this.sampleBits = sampleBits;
            this.sampleBytes = sampleBits / 8;
            this.vadHead = vadHead;
            this.vadTail = vadTail;
        }

        /**
         * @return false 识别应当结束（已取消，或不再等待语音）
         */
        boolean frame(byte[] data, int length) {
            int samples = length / sampleBytes;
            if (samples == 0)
                return true;
            long sum = 0, sumSq = 0;
            for (int i = 0; i < samples; i++) {
                int s;
                if (sampleBits == 16)
                    s = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
                else
                    s = (data[i] & 0xFF) - 128;
                sum += s;
                sumSq += (long) s * s;
                peak = Math.max(peak, Math.abs(s));
            }
            double mean = (double) sum / samples;
            double rms = Math.sqrt(Math.max(0, (double) sumSq / samples - mean * mean));
            int fullScale = (1 << (sampleBits - 1)) - 1;

            frames++;
            // For 16-bit audio full scale is 32767, so a frame counts as speech from an RMS of
            // about 655. For 8-bit audio full scale is 127, so the threshold is about 2.5. A real
            // engine's voice detection does not follow this fixed threshold.
            if (rms >= fullScale * 0.02) {
                voicedFrames++;
                voicedSamples += samples;
                silentSamples = 0;
                if (!inVoice) {
                    inVoice = true;
                    everVoice = true;
                    handler.onVoiceBegin(AsrCommon.this);
                }
            } else {
                silentSamples += samples;
                long silentMs = silentSamples * 1000 / sampleRate;
                if (inVoice && silentMs >= vadTail) {
                    inVoice = false;
                    handler.onVoiceEnd(AsrCommon.this);
                } else if (!everVoice && !askedNoVoice && vadHead > 0 && silentMs >= vadHead) {
                    askedNoVoice = true;
                    if (!handler.onNoVoiceInput(AsrCommon.this, vadHead)) {
                        if (!cancelled)
                            handler.onFinish(AsrCommon.this, 0);
                        return false;
                    }
                }
            }
            return !cancelled;
        }

        void end() {
            if (inVoice && !cancelled) {
                inVoice = false;
                handler.onVoiceEnd(AsrCommon.this);
            }
        }
    }
}
