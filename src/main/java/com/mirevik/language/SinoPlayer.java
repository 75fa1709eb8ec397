/*
 * Wraps the text-to-speech SDK in one lazily created shared player that speaks text in a given
 * language. PlayText drops empty text, unsupported languages and requests made while autoPlay is
 * off. It then schedules a PlayTask 100 ms later on the application's handler, first removing the
 * pending one. When the task runs it starts a new thread that re-initialises if needed, stops
 * playback in progress and plays the text with the language's vocoder. lock guards the pending
 * playTask, and SDK player events are logged and reposted to the volatile playerListener.
 */
package com.mirevik.language;

import android.util.Log;
import android.widget.Toast;

import com.mirevik.chat.MyApplication;
import com.velvalia.hcicloudsdk.android.tts.player.TTSPlayer;
import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.api.tts.HciCloudTts;
import com.velvalia.hcicloudsdk.common.tts.TtsConfig;
import com.velvalia.hcicloudsdk.common.tts.TtsInitParam;
import com.velvalia.hcicloudsdk.common.tts.TtsSynthSyllable;
import com.velvalia.hcicloudsdk.player.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SinoPlayer {
    private static SinoPlayer player;
    /**
     * Toggled by setOpenPlay; when false PlayText drops new requests, but a task already scheduled
     * still plays.
     */
    private AtomicBoolean autoPlay = new AtomicBoolean(true);
    private final String TAG = "sino player";

    private TTSPlayer mTtsPlayer = null;
    /**
     * Guards checking and removing playTask against the handler-run task clearing the same field.
     */
    private Object lock = new Object();
    /**
     * Set only once the player reports state 1; initPlayer then returns immediately.
     */
    private boolean isInit = false;
    private volatile TTSPlayerListener playerListener = null;

    /**
     * The three main events are logged on the SDK's calling thread and forwarded through the
     * handler to whichever playerListener is set when the task runs; the syllable-progress and
     * seek overloads do nothing.
     */
    private class TTSEventProcess implements TTSPlayerListener {

        @Override
        public void onPlayerEventPlayerError(final PlayerEvent playerEvent, final int nError) {
            Log.i(TAG, "onError " + playerEvent.name() + " code: " + nError);

            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    TTSPlayerListener listener = playerListener;
                    if (listener != null) {
                        listener.onPlayerEventPlayerError(playerEvent, nError);
                    }
                }
            });
        }

        @Override
        public void onPlayerEventStateChange(final PlayerEvent playerEvent) {
            Log.i(TAG, "onStateChange " + playerEvent.name());

            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    TTSPlayerListener listener = playerListener;
                    if (listener != null) {
                        listener.onPlayerEventStateChange(playerEvent);
                    }
                }
            });
        }

        @Override
        public void onPlayerEventProgressChange(final PlayerEvent playerEvent, final int startPos, final int endPos, final int nPlayTime) {
            Log.i(TAG, "onProcessChange " + playerEvent.name() + " from " + startPos + " to " + endPos);

            MyApplication.handler().post(new Runnable() {
                @Override
                public void run() {
                    TTSPlayerListener listener = playerListener;
                    if (listener != null) {
                        listener.onPlayerEventProgressChange(playerEvent, startPos, endPos, nPlayTime);
                    }
                }
            });
        }

        @Override
        public void onPlayerEventProgressChange(PlayerEvent playerEvent, int i, int i1, String s, TtsSynthSyllable ttsSynthSyllable) {

        }

        @Override
        public void onPlayerEventSeek(PlayerEvent playerEvent, int i) {

        }
    }

    /**
     * A failed init shows a toast but the instance is still created and returned, and every
     * PlayTask retries initPlayer.
     */
    private SinoPlayer() {
        if (!initPlayer()) {
            Toast.makeText(MyApplication.getInstance(), "播放器初始化失败", Toast.LENGTH_LONG).show();
            System.err.print("sino播放器初始化失败");
            return;
        }
        System.err.print("sino播放器初始化成功");
    }

    /**
     * Releases the SDK only when a player exists and init succeeded; exceptions are printed and
     * swallowed.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mTtsPlayer != null) {
            if (isInit) {
                try {
                    int nRet = HciCloudSys.hciRelease();
                    Log.i(TAG, "HciCloud release, result = " + nRet);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        super.finalize();
    }

    /**
     * Synchronized so the constructor and PlayTask threads never initialise at once. Initialises
     * the engine with all vocoder keys, the data path and the file flag, logs the result code,
     * creates the player and binds it to the app context. Success is judged only by the player
     * state being 1, not by the init return code; an exception yields false.
     */
    private synchronized boolean initPlayer() {
        if (isInit)
            return isInit;
        try {
            String vocoderKeys = Vocoder.allVocoderConfig();

            // 配置初始化参数
            TtsInitParam initParam = new TtsInitParam();

            // Every "files" in the absolute files-dir path becomes "lib", as in the recorder.
            String sdPath = MyApplication.getInstance().getFilesDir().getAbsolutePath().replace("files", "lib");

            initParam.addParam("dataPath", sdPath);

            System.out.println("init play cap keys = " + vocoderKeys);
            // 添加Tts配置
            initParam.addParam("initCapKeys", vocoderKeys);
            // 设置加载的文件的标识
            initParam.addParam("fileFlag", "android_so");
            int initResultCode = HciCloudTts.hciTtsInit(initParam
                    .getStringConfig());
            Log.e("tts init code", "tts init code = [" + initResultCode + "] msg = [" + HciCloudSys
                    .hciGetErrorInfo(initResultCode) + "]");

            TTSEventProcess ttsEventProcess = new TTSEventProcess();
            // Created once; later retries reuse the same player and only recheck its state.
            if (mTtsPlayer == null) {
                mTtsPlayer = new TTSPlayer(ttsEventProcess);
            }

            mTtsPlayer.setContext(MyApplication.getInstance());
            // 设置输出声音的通道，手机设置RouteFlag为0
            mTtsPlayer.setRouteFlag(0);
            // 状态1: 播放器已就绪
            if (mTtsPlayer.getPlayerState() == 1) {
                isInit = true;
                return true;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public synchronized static SinoPlayer generateSinoPlayer() {
        if (player == null)
            player = new SinoPlayer();
        return player;
    }

    public void PlayText(String text, Language language) {
        if (text == null || text.trim().isEmpty())
            return;
        // The language actually used is whatever getLanguageFromText returns for this text and the
        // passed language; a null or non-speaking result drops the request.
        language = Language.getLanguageFromText(text, language);
        if (language == null || !language.supportPlayText())
            return;
        if (!autoPlay.get())
            return;
        // Removing the pending task means only the latest text inside the 100 ms delay is spoken,
        // e.g. calls with "A" then "B" 50 ms apart play only "B".
        synchronized (lock) {
            if (playTask != null) {
                MyApplication.handler().removeCallbacks(playTask);
            }
        }
        playTask = new PlayTask(text, language);
        MyApplication.handler().postDelayed(playTask, 100);
    }

    public boolean isOpenPlay() {
        return autoPlay.get();
    }

    public void setOpenPlay(boolean b) {
        autoPlay.set(b);
    }

    private PlayTask playTask = null;

    /**
     * Holds one text and language; run clears playTask, then does the SDK work on a new thread,
     * keeping init and play calls off the handler's thread.
     */
    private class PlayTask implements Runnable {
        private String text;
        private Language language;

        private PlayTask(String text, Language language) {
            this.text = text;
            this.language = language;
        }

        @Override
        public void run() {
            synchronized (lock) {
                // Clear the field only if no newer task has replaced it meanwhile.
                if (this == playTask) {
                    playTask = null;
                }
            }
            new Thread() {
                @Override
                public void run() {
                    // Retries init because the constructor may have failed; on failure a toast is
                    // posted to the handler and this text is abandoned.
                    if (!initPlayer()) {
                        MyApplication.handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyApplication.getInstance(), "播放器初始化失败", Toast.LENGTH_LONG).show();
                            }
                        });
                        System.err.print("sino播放器初始化失败");
                        return;
                    }
                    TtsConfig ttsConfig = new TtsConfig();
                    ttsConfig.addParam(
                            "audioFormat", "pcm16k16bit");

                    System.out.println("play cap key = " + language.getVocoder().getCode());
                    ttsConfig.addParam("capKey",
                            language.getVocoder().getCode());
                    ttsConfig.addParam("speed", "5");
                    if (text == null || text.length() == 0) {

                        return;
                    }

                    // 正在播放时先停止
                    if (mTtsPlayer.getPlayerState() == 2
                            || mTtsPlayer.getPlayerState() == 3) {
                        mTtsPlayer.stop();
                    }
                    // State 1 is ready; if the player is in any other state after the stop, a
                    // toast reports an internal state error and the text is not played.
                    if (mTtsPlayer.getPlayerState() == 1) {
                        mTtsPlayer.play(text,
                                ttsConfig.getStringConfig());
                    } else {
                        MyApplication.handler().post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             Toast.makeText(MyApplication.getInstance(), "播放器内部状态错误", Toast.LENGTH_SHORT).show();
                                                         }
                                                     }
                        );

                    }
                }
            }.start();
        }
    }

    /**
     * Removes the pending task and stops playback in states 2 or 3, the states PlayTask stops
     * before playing; a PlayTask whose thread has already started is not affected except through
     * that stop.
     */
    public void cancel() {
        synchronized (lock) {
            if (playTask != null) {
                MyApplication.handler().removeCallbacks(playTask);
            }
        }
        if (mTtsPlayer != null && (mTtsPlayer.getPlayerState() == 2
                || mTtsPlayer.getPlayerState() == 3)) {
            mTtsPlayer.stop();
        }
    }

}
