/*
 * Makes two accounts friends over Peer connections and signs the app in as one of them. The other,
 * bob, stays connected to read what the app sends and to answer it. Tests check the pushes bob
 * receives, the rows of the chat and conversation lists, and the notifications posted. Each test
 * gets fresh account names from the static counter, and bob is closed before Screens.stop.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text and emoji between two friends, the conversation list with its unread count, notifications. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static int run;
    /**
     * JUnit builds a new instance for each test, so the shared counter gives ivy1 and bob81 in the
     * first test and ivy2 and bob82 in the second.
     */
    private final String me = "ivy" + ++run;
    private Peer ivy, bob;
    private long session;
    private MainActivity main;

    @Before
    public void friends() throws Exception {
        Screens.begin();
        ivy = Peer.register(me, "pw-ivy", "Ivy").connect();
        bob = Peer.register("bob8" + run, "pw-bob", "Bob").connect();
        // The app's messages must carry this session id in "si".
        session = bob.befriend(ivy);
        ivy.close();
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-ivy");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        Screens.stop();
    }

    private static String text(ListView messages, int row) {
        // populateItems lays out the adapter's rows so getChildAt can find them; row is a child
        // index.
        shadowOf(messages).populateItems();
        return ((TextView) messages.getChildAt(row).findViewById(R.id.tv_top_text)).getText().toString();
    }

    @Test
    public void textAndEmojiGoBothWays() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Bob");
        Screens.type(chat, R.id.et_message, "你好");
        chat.findViewById(R.id.tv_send).performClick();
        JSONObject got = bob.push(2);
        assertEquals(session, got.getLongValue("si"));
        assertEquals("你好", got.getJSONObject("ms").getString("mb"));

        chat.findViewById(R.id.ib_biaoqing).performClick();
        ViewPager pages = chat.findViewById(R.id.face_viewpager);
        // Builds the first pager page directly as the GridView of faces. Its item 1 must arrive as
        // code point 0x1F601, which Character.toChars turns into a surrogate pair.
        GridView faces = (GridView) pages.getAdapter().instantiateItem(pages, 0);
        shadowOf(faces).performItemClick(1);
        chat.findViewById(R.id.tv_send).performClick();
        assertEquals(new String(Character.toChars(0x1F601)), bob.push(2).getJSONObject("ms").getString("mb"));

        bob.say(session, Screens.server().uid(me), "在的");
        ListView messages = chat.findViewById(R.id.chat_listview);
        // Three rows are expected: the two sent messages and the answer. Own rows have view type 1
        // and received rows have view type 0.
        Screens.waitFor("the answer in the chat", () -> messages.getAdapter().getCount() == 3);
        assertEquals("你好", text(messages, 0));
        assertEquals("在的", text(messages, 2));
        assertEquals(1, messages.getAdapter().getItemViewType(0));
        assertEquals(0, messages.getAdapter().getItemViewType(2));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is expected while the chat with the sender is open.
        assertTrue("no notice for the open chat", shadowOf(notifications).getAllNotifications().isEmpty());

        Screens.back(chat);
        bob.say(session, Screens.server().uid(me), "晚上见");
        main.findViewById(R.id.rl_tab_msg).performClick();
        ListView sessions = main.findViewById(R.id.listview_msg);
        Screens.waitFor("the conversation with one unread", () -> {
            // The rows are laid out again on each poll because the list changes when the message
            // arrives.
            shadowOf(sessions).populateItems();
            View row = sessions.getChildCount() > 0 ? sessions.getChildAt(0) : null;
            return row != null && "1".contentEquals(((TextView) row.findViewById(R.id.tv_unread)).getText());
        });
        assertEquals("晚上见", ((TextView) sessions.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        // With the chat closed, the same kind of message posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aMessageToAFriendWhoBlockedMeShowsTheRefusal() throws Exception {
        // bob's request 19, which names the app user's uid, comes before the send; the first chat
        // row must then show R.string.jushoule as system info.
        bob.request(19, Peer.ct("rui", Screens.server().uid(me)));
        ChatActivity chat = Screens.openChat(main, "Bob");
        Screens.type(chat, R.id.et_message, "还在吗");
        chat.findViewById(R.id.tv_send).performClick();
        ListView messages = chat.findViewById(R.id.chat_listview);
        Screens.waitFor("the refusal", () -> {
            shadowOf(messages).populateItems();
            TextView info = messages.getChildAt(0).findViewById(R.id.tv_system_info);
            return info.getVisibility() == View.VISIBLE && chat.getString(R.string.jushoule).contentEquals(info.getText());
        });
    }
}
