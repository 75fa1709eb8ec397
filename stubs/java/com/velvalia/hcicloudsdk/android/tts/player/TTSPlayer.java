// 云语音 SDK 中 TTSPlayer 的简单替身（plain stand-in），不是真正的 SDK。
package com.velvalia.hcicloudsdk.android.tts.player;

import android.content.Context;

import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.player.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

/**
 * 合成播放器.
 * <p>
 * 替身不出声: play 在自己的线程上逐字走过文本，先报告 PLAYER_EVENT_BEGIN，每个字报告一次
 * PLAYER_EVENT_PROGRESS（该字的起止位置和已播放毫秒数）并停留一个字的时长（speed 5 时 150 毫秒），
 * 最后回到就绪状态并报告 PLAYER_EVENT_END. stop 立即回到就绪状态并报告 PLAYER_EVENT_STOP，
 * 之后这次播放不再报告任何事件. 回调时持有播放器的锁.
 */
public class TTSPlayer {
    /** 就绪，可以播放. */
    public static final int PLAYER_STATE_IDLE = 1;
    /** 正在播放. */
    public static final int PLAYER_STATE_PLAYING = 2;
    /** 暂停（替身不会进入此状态）. */
    public static final int PLAYER_STATE_PAUSE = 3;

    private final TTSPlayerListener listener;
    private Context context = null;
    private int routeFlag = 0;

    private int state = PLAYER_STATE_IDLE;
    /**
     * 每次 play 和 stop 加一; 播放线程发现它变了就退出.
     */
    private int session = 0;

    public TTSPlayer(TTSPlayerListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener");
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 设置声音输出通道（替身只记下）.
     */
    public void setRouteFlag(int routeFlag) {
        this.routeFlag = routeFlag;
    }

    /**
     * @return {@link #PLAYER_STATE_IDLE} 或 {@link #PLAYER_STATE_PLAYING}
     */
    public synchronized int getPlayerState() {
        return state;
    }

    /**
     * 开始播放. 不在就绪状态时报告 PLAYER_EVENT_PLAYER_ERROR.
     *
     * @param text 文本
     * @param config 配置串（speed 0～10，默认 5）
     */
    public synchronized void play(final String text, String config) {
        if (state != PLAYER_STATE_IDLE) {
            listener.onPlayerEventPlayerError(PlayerEvent.PLAYER_EVENT_PLAYER_ERROR,
                    HciCloudSys.HCI_ERR_PLAYER_STATE);
            return;
        }
        state = PLAYER_STATE_PLAYING;
        final int id = ++session;
        // The stub times playback at a fixed pause per code point of 750 ms divided by speed
        // clamped to 1..10: a missing or unparsable speed gives 5, so 150 ms; speed 0 gives 750
        // ms; speed 20 gives 75 ms. A real player's progress follows the audio it synthesizes.
        final int charTime = 750 / Math.max(1, Math.min(10, speed(config)));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playText(id, text == null ? "" : text, charTime);
            }
        }, "TTSPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 停止播放. 不在播放时不起作用.
     */
    public synchronized void stop() {
        if (state != PLAYER_STATE_PLAYING)
            return;
        session++;
        state = PLAYER_STATE_IDLE;
        notifyAll();
        listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_STOP);
    }

    private synchronized void playText(int id, String text, int charTime) {
        if (id != session)
            return;
        listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN);
        int playTime = 0;
        for (int pos = 0; pos < text.length();) {
            if (id != session)
                return;
            int end = text.offsetByCodePoints(pos, 1);
            listener.onPlayerEventProgressChange(PlayerEvent.PLAYER_EVENT_PROGRESS, pos, end, playTime);
            // 停留一个字的时长; stop 会提前唤醒
            long deadline = System.currentTimeMillis() + charTime;
            for (long left = charTime; id == session && left > 0; left = deadline - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    stop();
                    return;
                }
            }
            playTime += charTime;
            pos = end;
        }
        if (id != session)
            return;
        state = PLAYER_STATE_IDLE;
        listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
    }

    private static int speed(String config) {
        if (config != null) {
            for (String item : config.split(",")) {
                int eq = item.indexOf('=');
                if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase("speed")) {
                    try {
                        return Integer.parseInt(item.substring(eq + 1).trim());
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return 5;
    }
}
