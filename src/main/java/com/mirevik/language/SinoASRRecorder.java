/*
 * Wraps the speech-recognition SDK in one lazily created shared recorder. The constructor
 * initialises the ASR engine once and builds an AndroidAsrRecorder whose callbacks go to an inner
 * relay. Each startRecord call installs the caller's listener and autoStop flag, then starts a new
 * session. The relay reposts every SDK callback to the application's handler and reads the
 * volatile recordListener only when the posted task runs, so a listener replaced before then
 * receives the event instead. startRecord re-attempts initialisation on every call, so a failed
 * first init can succeed later.
 */
package com.mirevik.language;

import com.mirevik.chat.MyApplication;
import com.velvalia.hcicloudsdk.android.asr.recorder.AndroidAsrRecorder;
import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrConfig;
import com.velvalia.hcicloudsdk.common.asr.AsrInitParam;
import com.velvalia.hcicloudsdk.common.asr.AsrResult;
import com.velvalia.hcicloudsdk.recorder.AsrRecorder;
import com.velvalia.hcicloudsdk.recorder.AsrRecorderListener;

public class SinoASRRecorder {

    /**
     * Single shared instance, created and read only inside the synchronized
     * generateSinoAsrRecorder.
     */
    private static SinoASRRecorder sinoASRRecorder;

    /**
     * Assigned at the end of initAsrRecorder and left null if an exception is thrown before that
     * point, which is why getRecorderState, stopAndRecog and cancel check for null.
     */
    private AndroidAsrRecorder asrRecorder = null;
    /**
     * Ends up true only when hciAsrInit returned 0 and the recorder was built; it makes later
     * initAsrRecorder calls return at once and makes startRecord report failure instead of
     * starting.
     */
    boolean isInit = false;
    /**
     * Kept after init because startRecord passes its string form to every recorder start.
     */
    AsrInitParam asrInitParam = null;

    ASRResultProcess asrResultProcess = new ASRResultProcess();
    /**
     * Listener of the latest startRecord call; volatile because it is written by the caller's
     * thread and read later inside tasks run by the handler.
     */
    private volatile AsrRecorderListener recordListener = null;
    /**
     * Returned to the SDK from onNoVoiceInput and onEndOfVoice; it holds startRecord's autoStop
     * argument.
     */
    private boolean isChangAn = true;

    /**
     * Relay between the SDK and the current listener: each override posts a Runnable that forwards
     * the same arguments to recordListener as read at run time, or does nothing when it is null,
     * so the SDK callback returns without waiting for the listener.
     */
    private class ASRResultProcess extends AsrRecorderListener.Skeleton {
        @Override
        public void onStart(final AsrRecorder asrRecorder) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onStart(asrRecorder);
                    }
                }
            });
        }

        @Override
        public void onStopping(final AsrRecorder asrRecorder) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onStopping(asrRecorder);
                    }
                }
            });
        }

        @Override
        public void onFinish(final AsrRecorder asrRecorder, final int i) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onFinish(asrRecorder, i);
                    }
                }
            });
        }

        @Override
        public void onDeviceError(final AsrRecorder asrRecorder,
                                  final String errorInfo, final int errorCode) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onDeviceError(asrRecorder, errorInfo, errorCode);
                    }
                }
            });
        }

        @Override
        public void onRecogError(final AsrRecorder asrRecorder,
                                 final String errorInfo, final int errorCode) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;

                    if (listener != null) {
                        listener.onRecogError(asrRecorder, errorInfo, errorCode);
                    }
                }
            });
        }

        @Override
        public void onException(final AsrRecorder asrRecorder,
                                final Exception exception) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onException(asrRecorder, exception);
                    }
                }
            });
        }

        @Override
        public void onRecogResult(final AsrRecorder asrRecorder,
                                  final AsrResult asrResult) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onRecogResult(asrRecorder, asrResult);
                    }
                }
            });
        }

        /**
         * The SDK gets isChangAn immediately, before the posted listener call runs, so the
         * listener's own boolean result is never used.
         */
        @Override
        public boolean onNoVoiceInput(final AsrRecorder asrRecorder, final int timeout) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onNoVoiceInput(asrRecorder, timeout);
                    }
                }
            });

            return isChangAn;
        }

        @Override
        public boolean onEndOfVoice(final AsrRecorder asrRecorder) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onEndOfVoice(asrRecorder);
                    }
                }
            });

            return isChangAn;
        }

        /**
         * The Runnable captures the array reference itself, not a copy, and hands it over only
         * when the handler runs the task.
         */
        @Override
        public void onAudioRecorded(final byte[] data, final int length) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onAudioRecorded(data, length);
                    }
                }
            });
        }

        @Override
        public void onVoiceBegin(final AsrRecorder asrRecorder) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onVoiceBegin(asrRecorder);
                    }
                }
            });
        }

        @Override
        public void onVoiceEnd(final AsrRecorder asrRecorder) {
            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    AsrRecorderListener listener = recordListener;
                    if (listener != null) {
                        listener.onVoiceEnd(asrRecorder);
                    }
                }
            });
        }
    }

    private SinoASRRecorder() {
        initAsrRecorder();
    }

    /**
     * Synchronized so concurrent first callers cannot build two instances and initialise the
     * engine twice.
     */
    public synchronized static SinoASRRecorder generateSinoAsrRecorder() {
        if (sinoASRRecorder == null) {
            sinoASRRecorder = new SinoASRRecorder();
        }
        return sinoASRRecorder;
    }

    /**
     * Builds init parameters from all recognizer capability keys, the data path and the file flag,
     * calls hciAsrInit, records success in isInit and then creates the recorder bound to the
     * relay. An exception leaves isInit false, so the next startRecord retries the whole sequence.
     */
    private synchronized void initAsrRecorder() {
        if (isInit)
            return;
        try {
            String capKeys = Recognizer.allRecognizerConfig();
            asrInitParam = new AsrInitParam();
            // String.replace substitutes every occurrence, so a files directory such as
            // /data/user/0/com.x/files becomes /data/user/0/com.x/lib, and any other "files" in
            // the path is replaced too.
            String sdPath = MyApplication.getInstance().getFilesDir().getPath().replace("files", "lib");
            // 配置初始化参数
            asrInitParam.addParam("initCapKeys", capKeys);
            asrInitParam.addParam("dataPath", sdPath);
            asrInitParam.addParam("fileFlag", "android_so");
            isInit = true;

            // Only a return code of 0 counts as success; the recorder below is created for any
            // code.
            int intRet = HciCloudAsr.hciAsrInit(asrInitParam.getStringConfig());
            if (intRet == 0) {
                isInit = true;
            } else {
                isInit = false;
            }
            asrRecorder = new AndroidAsrRecorder(asrResultProcess);

        } catch (Exception e) {
            e.printStackTrace();

            isInit = false;

        }
    }

    /**
     * Delegates with the recognizer of the given language.
     */
    public void startRecord(Language l, boolean autoStop, AsrRecorderListener listener) {
        startRecord(l.getRecognizer(), autoStop, listener);
    }

    /**
     * Listener and autoStop are stored before the init check so that even the failure report
     * reaches this caller's listener. On failure the error goes through the relay asynchronously
     * and nothing starts. Otherwise, a recorder not in UNINITIALIZED is first ended with cancel,
     * then a fresh config for recognizer r is built and the recorder is started.
     */
    public void startRecord(Recognizer r, boolean autoStop, AsrRecorderListener listener) {
        initAsrRecorder();
        recordListener = listener;
        isChangAn = autoStop;
        if (!isInit) {
            // asrRecorder may still be null here if init threw; the relay forwards whatever it
            // gets.
            asrResultProcess.onRecogError(asrRecorder, "录音机初始化失败", 8);
            return;
        }
        // 录音机不在就绪状态时先取消
        if (asrRecorder.getState() != AsrRecorder.UNINITIALIZED)
            cancel();

        // 增加Config
        AsrConfig asrConfig = new AsrConfig();
        // Only the capability key depends on r; the other parameters are the same for every
        // session and are handed to the SDK as written.
        asrConfig.addParam("capKey", r.getCode());
        asrConfig.addParam("audioFormat", "pcm16k16bit");
        asrConfig.addParam("encode", "speex");
        asrConfig.addParam("addPunc", "yes");
        asrConfig.addParam("candNum", "10");
        asrConfig.addParam("realtime", "yes");
        asrConfig.addParam("vadTail", "500");
        asrConfig.addParam("vadHead", "2000");
        // A failure to start is reported to the listener through the relay's onException instead
        // of being thrown to the caller.
        try {
            asrRecorder.setAudioReportMethod(2);

            asrRecorder.start(asrConfig.getStringConfig(),
                    asrInitParam.getStringConfig(), null, null);
        } catch (Exception e) {
            asrResultProcess.onException(asrRecorder, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no recorder exists, otherwise the SDK's state value.
     */
    public int getRecorderState() {
        return asrRecorder == null ? 0 : asrRecorder.getState();
    }

    /**
     * Passes recog straight to the SDK stop; a missing recorder makes this a no-op, and exceptions
     * are printed and swallowed.
     */
    public void stopAndRecog(boolean recog) {
        if (asrRecorder == null)
            return;
        try {
            asrRecorder.stop(recog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops with cleanup, which cancels in every state; the SDK's cancel alone throws while the
     * recorder is still STARTED.
     */
    public void cancel() {
        if (asrRecorder == null)
            return;
        try {
            // This is the same call as stopAndRecog(true).
            asrRecorder.stop(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the session when the garbage collector finalizes this instance; exceptions are
     * printed and swallowed before super.finalize runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            asrRecorder.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

}
