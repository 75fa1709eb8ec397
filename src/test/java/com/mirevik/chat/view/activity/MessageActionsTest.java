/*
 * Drives the chat app's screens under Robolectric against live peers that talk to the server. Each
 * test registers Amy and Bob as friends and has a peer send messages. It then signs Amy in through
 * the login screen and acts on her conversation list, chat list and popups. Assertions check both
 * what the screens show and what a peer's push carries, so each action is checked end to end.
 * Setup connects Amy's peer so befriending can run, and signIn closes it before the app logs in as
 * her.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.im.remotecall.ServiceCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Copy and forward a message, resend a failed one, delete a conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    /**
     * Static, so it keeps counting across the fresh instance JUnit creates for every test; each
     * test therefore registers new account names.
     */
    private static int run;
    /**
     * The first test registers "amy10-1", the second "amy10-2".
     */
    private final String me = "amy10-" + ++run;
    private Peer amy, bob;
    private long session, amyID;
    private MainActivity main;

    @Before
    public void friends() throws Exception {
        Screens.begin();
        amy = Peer.register(me, "pw-amy", "Amy").connect();
        bob = Peer.register("bob10" + run, "pw-bob", "Bob").connect();
        // befriend returns the session id that later pushes are matched against through their "si"
        // field.
        session = bob.befriend(amy);
        amyID = amy.uid;
    }

    @After
    public void stop() throws Exception {
        amy.close();
        bob.close();
        Screens.stop();
    }

    private void signIn() throws Exception {
        // Amy's own peer is closed first so that, from here on, the app alone is signed in as her.
        amy.close();
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-amy");
    }

    /** The row of a list whose text view shows this text, or null. */
    private static View find(ListView list, int textId, String text) {
        // Makes the list build its rows from the adapter; without this an unlaid-out ListView has
        // no children, and every lookup would return null.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            // Only built rows are searched, and rows without that view are skipped. The first
            // match wins, so two rows with the same text give the upper one.
            if (tv != null && text.contentEquals(tv.getText()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** The row of a list whose text view shows this text, once it is there. */
    private static View row(ListView list, int textId, String text) throws InterruptedException {
        // Polls until a matching row exists, then looks it up again, because each find builds the
        // rows afresh.
        Screens.waitFor(text + " listed", () -> find(list, textId, text) != null);
        return find(list, textId, text);
    }

    /** The conversation list on the messages tab. */
    private ListView sessions() {
        // The tab is clicked before the list is read, so the list returned is the one on the
        // messages tab.
        main.findViewById(R.id.rl_tab_msg).performClick();
        return main.findViewById(R.id.listview_msg);
    }

    /** Taps a message's text and picks an entry of the menu that opens. */
    private static void menu(View message, int entry) {
        message.findViewById(R.id.tv_top_text).performClick();
        // Takes the latest popup the application has shown, so the entry must be picked right
        // after the tap that opened the menu.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Waits for the chat screen to tell that a forward went out. */
    private static void forwarded() throws InterruptedException {
        // The toast count is taken first, so an earlier forward's toast with the same text cannot
        // satisfy the wait; the second forward below relies on this.
        int shown = ShadowToast.shownToastCount();
        Screens.waitFor("转发成功", () -> ShadowToast.shownToastCount() > shown && "转发成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void copyAndForwardToARecentChatAndAContact() throws Exception {
        // Cat and Dan become Amy's friends, but only Cat sends a message, so only Cat has a
        // conversation with her; Dan stays a plain contact.
        Peer cat = Peer.register("cat10" + run, "pw-cat", "Cat").connect();
        Peer dan = Peer.register("dan10" + run, "pw-dan", "Dan").connect();
        long catSession = cat.befriend(amy);
        long danSession = dan.befriend(amy);
        cat.say(catSession, amyID, "喵");
        bob.say(session, amyID, "明天见");
        signIn();

        ListView sessions = sessions();
        // Waiting for Cat's row makes sure both conversations are listed before Bob's is opened.
        row(sessions, R.id.tv_content, "喵");
        // getPositionForView turns the row view into the adapter position that performItemClick
        // needs.
        shadowOf(sessions).performItemClick(sessions.getPositionForView(row(sessions, R.id.tv_content, "明天见")));
        ChatActivity chat = Screens.next(ChatActivity.class);
        ListView messages = chat.findViewById(R.id.chat_listview);
        View message = row(messages, R.id.tv_top_text, "明天见");

        menu(message, R.id.tv_copy);
        Screens.toast("复制成功");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy entry puts the message's text on the system clipboard.
        assertEquals("明天见", clipboard.getText().toString());

        // The same message view is reused for the second menu, since the chat list still holds
        // just this one row.
        menu(message, R.id.tv_zhuanfa);
        Forward1LatelyAct lately = Screens.next(Forward1LatelyAct.class);
        ListView recent = lately.findViewById(R.id.listview);
        shadowOf(recent).performItemClick(recent.getPositionForView(row(recent, R.id.tv_name, "Cat")));
        forwarded();
        // Cat's next push with code 2 must belong to Cat's session and carry Bob's text in its
        // "mb" field.
        JSONObject got = cat.push(2);
        assertEquals(catSession, got.getLongValue("si"));
        assertEquals("明天见", got.getJSONObject("ms").getString("mb"));
        // Picking a recent chat finishes the forward screen at once.
        assertTrue(lately.isFinishing());

        menu(message, R.id.tv_zhuanfa);
        lately = Screens.next(Forward1LatelyAct.class);
        // The new-chat entry leads on to the contact list, where Dan, with no conversation yet,
        // can be picked.
        lately.findViewById(R.id.tv_new_chat).performClick();
        Forward2NewChatAct contacts = Screens.next(Forward2NewChatAct.class);
        ListView friends = contacts.findViewById(R.id.listview);
        shadowOf(friends).performItemClick(friends.getPositionForView(row(friends, R.id.tv_name, "Dan")));
        forwarded();
        got = dan.push(2);
        assertEquals(danSession, got.getLongValue("si"));
        assertEquals("明天见", got.getJSONObject("ms").getString("mb"));
        // After a pick from the contact list, both forward screens finish.
        assertTrue(contacts.isFinishing() && lately.isFinishing());
        // Forwarding to others adds no row to Bob's chat, so only his one message is there.
        assertEquals("the chat itself gets no copy", 1, messages.getAdapter().getCount());

        // The sessions list captured earlier is reused; once Amy is back on the main screen, each
        // forward shows as the last text of its conversation.
        Screens.back(chat);
        for (String name : new String[] { "Cat", "Dan" }) {
            Screens.waitFor("the forward in the conversation with " + name, () -> find(sessions, R.id.tv_name, name) != null
                    && "明天见".contentEquals(((TextView) find(sessions, R.id.tv_name, name).findViewById(R.id.tv_content)).getText()));
        }
        // The extra peers are closed here, because stop only closes Amy and Bob.
        cat.close();
        dan.close();
    }

    @Test
    public void aRefusedMessageIsSentAgainFromItsMark() throws Exception {
        // Sets up the state under which, as the assertions below show, Amy's first message comes
        // back with the failure mark. The same request with code 21 is later followed by a
        // successful resend.
        bob.request(19, Peer.ct("rui", amyID));
        signIn();
        main.findViewById(R.id.rl_tab_contacts).performClick();
        // The contact row gets a raw ACTION_UP touch, with zero times and position, rather than a
        // click.
        row(main.findViewById(R.id.listview_contacts), R.id.tv_nickname, "Bob")
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screens.next(ContactsInfoAct.class).findViewById(R.id.btn_send_msg).performClick();
        ChatActivity chat = Screens.next(ChatActivity.class);
        ListView messages = chat.findViewById(R.id.chat_listview);

        Screens.type(chat, R.id.et_message, "你好");
        chat.findViewById(R.id.tv_send).performClick();
        // The row exists once the message is drawn, but the wait holds until its failure mark is
        // visible.
        Screens.waitFor("the failure mark", () -> find(messages, R.id.tv_top_text, "你好") != null
                && find(messages, R.id.tv_top_text, "你好").findViewById(R.id.iv_send_fail).getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.jushoule),
                ((TextView) find(messages, R.id.tv_top_text, "你好").findViewById(R.id.tv_system_info)).getText().toString());

        bob.request(21, Peer.ct("rui", amyID));
        // Tapping the failure mark opens a confirm dialog, and its confirm button sends the
        // message again.
        find(messages, R.id.tv_top_text, "你好").findViewById(R.id.iv_send_fail).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_confirm).performClick();
        JSONObject got = bob.push(2);
        assertEquals(session, got.getLongValue("si"));
        assertEquals("你好", got.getJSONObject("ms").getString("mb"));
        // Sent means both the sending spinner and the failure mark are gone.
        Screens.waitFor("sent", () -> find(messages, R.id.tv_top_text, "你好") != null
                && find(messages, R.id.tv_top_text, "你好").findViewById(R.id.iv_sending).getVisibility() == View.GONE
                && find(messages, R.id.tv_top_text, "你好").findViewById(R.id.iv_send_fail).getVisibility() == View.GONE);
        // The resend replaces the failed row instead of adding another.
        assertEquals(1, messages.getAdapter().getCount());

        Screens.back(chat);
        ListView sessions = sessions();
        // Reopening the chat from the conversation list rebuilds it from stored data, so the
        // checks below see what was kept, not the old adapter.
        shadowOf(sessions).performItemClick(sessions.getPositionForView(row(sessions, R.id.tv_content, "你好")));
        ListView again = Screens.next(ChatActivity.class).findViewById(R.id.chat_listview);
        assertEquals("the failed copy is gone", 1, again.getAdapter().getCount());
        assertEquals(View.GONE, row(again, R.id.tv_top_text, "你好").findViewById(R.id.iv_send_fail).getVisibility());
    }

    @Test
    public void aLongPressDeletesAConversation() throws Exception {
        // Bob's message creates the conversation the long press acts on.
        bob.say(session, amyID, "再见");
        signIn();
        ListView sessions = sessions();
        row(sessions, R.id.tv_content, "再见").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_chat_msg).performClick();
        // An empty conversation list is hidden, and the no-chat text takes its place.
        Screens.waitFor("the list empty", () -> sessions.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nochat).getVisibility());
        // Deleting clears the stored data as well: no session status is left, and the session's
        // stored messages query comes back empty.
        assertTrue(ServiceCall.getInteractiveData().getSessionStatusList().isEmpty());
        assertTrue("its messages too", ServiceCall.getInteractiveData().querySessionMessageAfterRow(session, 1, -1, 20).isEmpty());
    }
}
