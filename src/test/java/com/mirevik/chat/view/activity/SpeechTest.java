/*
 * Exercises the chat screen's speech features under Robolectric, with Sue signed in and Tom as her
 * friend. A scripted Microphone feeds synthetic PCM to the recorder through ShadowAudioRecord. The
 * tests then check the messages that appear, the text Tom receives, and the lines Android's log
 * holds under given tags. The expected recognised text is worked out locally by said from the same
 * bytes, so each message is tied to exactly the audio that was played. Teardown clears the audio
 * source, so one test's Microphone cannot feed the next.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.im.model.SessionMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/** Speak to send text (a press too short dropped), read a message aloud, translated messages, the voice and text logs. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /** 16 kHz, 16 bit, mono (SinoASRRecorder's pcm16k16bit): 20 ms are 640 bytes. */
    private static final int FRAME = 640;
    /** The recorder's trial read of 50 ms when it opens the device; the recognizer never gets it. */
    private static final int TRIAL = 1600;

    private static int run;
    /**
     * The first test's account is "sue1".
     */
    private final String me = "sue" + ++run;
    private Peer sue, tom;
    private long session;
    private MainActivity main;

    @Before
    public void friends() throws Exception {
        Screens.begin();
        sue = Peer.register(me, "pw-sue", "Sue").connect();
        tom = Peer.register("tom14" + run, "pw-tom", "Tom").connect();
        // The session id lets Tom's peer send messages to Sue later on.
        session = tom.befriend(sue);
        // Sue's peer is closed so that only the app is signed in as her.
        sue.close();
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-sue");
    }

    @After
    public void stop() throws Exception {
        tom.close();
        ShadowAudioRecord.clearSource();
        Screens.stop();
    }

    /** The microphone: plays this audio once, then nothing more comes. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] audio;
        /**
         * The position in audio up to which bytes have been handed out.
         */
        private int read;

        Microphone(byte[] audio) {
            this.audio = audio;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            int n;
            // Locked together with played, so the test thread's polling always sees a consistent
            // position.
            synchronized (this) {
                // Hands out at most what is left; once all of it is read, n is 0.
                n = Math.min(size, audio.length - read);
                System.arraycopy(audio, read, data, offset, n);
                read += n;
            }
            // When nothing is left, it waits 20 ms, the length of one frame, before returning 0. A
            // caller that keeps reading is therefore slowed to about one frame's time per read.
            if (n == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared.
                    Thread.currentThread().interrupt();
                }
            }
            return n;
        }

        synchronized boolean played() {
            // True once every byte was handed out; an empty recording counts as played at once.
            return read == audio.length;
        }
    }

    /** Silence for the trial read and some frames, then `voiced` frames of a 400 Hz tone of amplitude 8000, then silence. */
    private static byte[] audio(int voiced) {
        // 5 leading and 10 trailing silent frames frame the voice. audio(50) is 1600 + 640*65 =
        // 43200 bytes.
        byte[] audio = new byte[TRIAL + FRAME * (5 + voiced + 10)];
        // Two bytes per sample, so 50 frames are 16000 samples, which is one second at 16 kHz.
        for (int i = 0; i < voiced * FRAME / 2; i++) {
            // At 16 kHz a 400 Hz wave repeats every 40 samples. The amplitude 8000 is the peak
            // that said puts in its text.
            short s = (short) Math.round(8000 * Math.sin(2 * Math.PI * 400 * i / 16000));
            // Little-endian: low byte first, then the high byte.
            audio[TRIAL + 5 * FRAME + 2 * i] = (byte) s;
            audio[TRIAL + 5 * FRAME + 2 * i + 1] = (byte) (s >> 8);
        }
        return audio;
    }

    /** The chat's settings, the translate switch on, and back. */
    private static void translateOn(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.rl_right).performClick();
        ContactsSettingAct settings = Screens.next(ContactsSettingAct.class);
        settings.findViewById(R.id.cb_yiwen).performClick();
        Screens.back(settings);
    }

    /** Holds the speak button (hold mode, Chinese) while the microphone plays this audio, and lets go. */
    private static void speak(ChatActivity chat, byte[] audio) throws Exception {
        Microphone microphone = new Microphone(audio);
        // The source is set before the press, so the recorder reads this audio from its first
        // read.
        ShadowAudioRecord.setSource(microphone);
        chat.findViewById(R.id.ib_voice).performClick();
        chat.findViewById(R.id.iv_changan).performClick();
        View button = chat.findViewById(R.id.tv_audio_han);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The button stays held until every byte was read, and then for 300 ms more before the
        // release.
        Screens.waitFor("the audio played", microphone::played);
        Screens.idle(300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static View row(ListView messages, int row) {
        // Rows are built from the adapter and picked by index, so row 0 is the first message.
        shadowOf(messages).populateItems();
        return messages.getChildAt(row);
    }

    private static String text(ListView messages, int row, int id) {
        return ((TextView) row(messages, row).findViewById(id)).getText().toString();
    }

    private static List<String> logs(String tag) {
        List<String> logs = new ArrayList<String>();
        // ShadowLog keeps every line logged under a tag, in order, so a test can read them back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            logs.add(item.msg);
        return logs;
    }

    @Test
    public void spokenWordsAreSentAsTheirTextAndTheRecordingIsLogged() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        translateOn(chat);
        byte[] audio = audio(50);
        // 50 voiced frames make one second of tone.
        speak(chat, audio);

        String said = said(audio);
        ListView messages = chat.findViewById(R.id.chat_listview);
        Screens.waitFor("the recognised text in the chat", () -> messages.getAdapter().getCount() == 1
                && said.equals(text(messages, 0, R.id.tv_top_text)));
        // Tom gets the recognised text itself as the message body.
        assertEquals(said, tom.push(2).getJSONObject("ms").getString("mb"));
        Screens.waitFor("the recording logged", () -> logs("翻译语音上传log").contains("成功"));
        // The first line under this tag is the value of ConstantNet.VoiceRegister, and a later
        // line is the success text.
        assertEquals(ConstantNet.VoiceRegister, logs("翻译语音上传log").get(0));

        // a press too short is dropped; the next recording goes once, with its own text and its own audio alone
        ShadowAudioRecord.setSource(new Microphone(audio(30)));
        View button = chat.findViewById(R.id.tv_audio_han);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.toast(chat.getString(R.string.shijiantaiduan));
        Screens.idle(300);
        byte[] again = audio(60);
        speak(chat, again);
        // Only one new row, holding the second recording's own text, appears.
        Screens.waitFor("the second text", () -> messages.getAdapter().getCount() == 2
                && said(again).equals(text(messages, 1, R.id.tv_top_text)));
        assertEquals(said(again), tom.push(2).getJSONObject("ms").getString("mb"));
        // After a further 500 ms the count is still 2, so the recording did not go out twice.
        Screens.idle(500);
        assertEquals(2, messages.getAdapter().getCount());
        // The stored message's bytes are the audio without the trial read, so the short press left
        // nothing in them.
        assertArrayEquals(Arrays.copyOfRange(again, TRIAL, again.length), ((SessionMessage) messages.getAdapter().getItem(1)).getBytes());
    }

    /** What the speech stand-in computes from the audio it read: the voiced time, the peak, the checksum. */
    private static String said(byte[] audio) {
        CRC32 crc = new CRC32();
        // The checksum covers everything after the trial read.
        crc.update(audio, TRIAL, audio.length - TRIAL);
        // Frames after the trial read minus the 15 silent ones. For audio(50) that is 41600/640 -
        // 15 = 50, and 50 * 0.02 gives "1.00" seconds.
        int voiced = (audio.length - TRIAL) / FRAME - 15;
        // The checksum is reduced mod 10000 and zero-padded to four digits. The peak is written as
        // 8000 for any audio, matching the tone audio builds.
        return String.format(Locale.ROOT, "语音%.2f秒 峰值8000 校验%04d", voiced * 0.02, crc.getValue() % 10000);
    }

    @Test
    public void aRecognitionThatFailsShowsTheAppsMessage() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        // All-silent audio gives a recognition failure, shown as a chat row with the app's failure
        // text.
        speak(chat, audio(0));
        ListView messages = chat.findViewById(R.id.chat_listview);
        Screens.waitFor("the failure in the chat", () -> messages.getAdapter().getCount() == 1
                && chat.getString(R.string.shibieshibai).equals(text(messages, 0, R.id.tv_top_text)));
    }

    @Test
    public void aMessageIsReadAloudUnlessItsLanguageHasNoVoice() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        Screens.type(chat, R.id.et_message, "你好");
        chat.findViewById(R.id.tv_send).performClick();
        // Reads Tom's push for this message, so the later message from Tom is the only thing left
        // to come.
        tom.push(2);
        ListView messages = chat.findViewById(R.id.chat_listview);
        Screens.waitFor("the message in the chat", () -> messages.getAdapter().getCount() == 1
                && row(messages, 0).findViewById(R.id.iv_sound).getVisibility() == View.VISIBLE);
        row(messages, 0).findViewById(R.id.iv_sound).performClick();
        // The player logs its events under this tag, and reading is done once the end event is
        // there.
        Screens.waitFor("read to the end", () -> logs("sino player").contains("onStateChange PLAYER_EVENT_END"));
        List<String> events = logs("sino player");
        // Exactly these four lines, in this order: a begin, two progress steps and an end.
        assertEquals(List.of("onStateChange PLAYER_EVENT_BEGIN",
                "onProcessChange PLAYER_EVENT_PROGRESS from 0 to 1",
                "onProcessChange PLAYER_EVENT_PROGRESS from 1 to 2",
                "onStateChange PLAYER_EVENT_END"), events);

        // Mongolian has no voice: the message shows no sound icon, and nothing is read
        tom.say(session, Screens.server().uid(me), "ᠰᠠᠶᠢᠨ ᠪᠠᠶᠢᠨ᠎ᠠ ᠤᠤ", "mgw");
        Screens.waitFor("the Mongolian message", () -> messages.getAdapter().getCount() == 2);
        View sound = row(messages, 1).findViewById(R.id.iv_sound);
        // The icon is INVISIBLE, not GONE, so it still takes its space and can be clicked.
        assertEquals(View.INVISIBLE, sound.getVisibility());
        sound.performClick();
        Screens.idle(400);
        // After 400 ms the player's log is unchanged, so the click read nothing.
        assertEquals(events, logs("sino player"));
    }

    @Test
    public void aMessageInAnotherLanguageShowsItsTranslation() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        translateOn(chat);
        tom.say(session, Screens.server().uid(me), "ياخشىمۇسىز", "www");
        ListView messages = chat.findViewById(R.id.chat_listview);
        // With translation on, the top text shows the translation with its language pair, and the
        // original goes below.
        Screens.waitFor("the translation", () -> messages.getAdapter().getCount() == 1
                && "(ug→zh) ياخشىمۇسىز".equals(text(messages, 0, R.id.tv_top_text)));
        assertEquals("ياخشىمۇسىز", text(messages, 0, R.id.tv_bottom_text));
        Screens.waitFor("the text logged", () -> logs("翻译文本上传log").contains("成功"));
        // The first line under this tag is the value of ConstantNet.VoiceText, and a later line is
        // the success text.
        assertEquals(ConstantNet.VoiceText, logs("翻译文本上传log").get(0));
    }
}
