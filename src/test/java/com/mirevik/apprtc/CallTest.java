/*
 * Runs the app's say-hello and call screens under Robolectric, with Bob played by a Peer socket
 * client on the chat server that Screens starts. Each test registers two fresh accounts and makes
 * them friends over the protocol. It then signs Ann in through the real login screen and opens her
 * chat with Bob. Tests click the app's buttons and follow the screens it starts with Screens.next.
 * Bob's side reads the frames the app sends with await and answers with request. Outcomes are
 * checked through the status extra of CallActivity's result and the text of the chat's last row.
 */
package com.mirevik.apprtc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.WaitingSayHelloAct;
import com.mirevik.chat.view.activity.WaitingVideoCallAct;
import com.mirevik.common.LYUUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Say-hello invites and calls between Ann (the app) and her friend Bob (a peer speaking the
 * protocol), signalled through the stand-in; the call records Ann's chat writes from CallActivity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Static because JUnit makes a new instance for each test method, so every test registers
     * account names no earlier test used.
     */
    private static int run;
    /**
     * Incremented here, before friends() builds Bob's name from the same value, so the first test
     * uses ann151 and bob151.
     */
    private final String me = "ann15" + ++run;
    private Peer bob;
    /**
     * ann is Ann's uid as the server gave it; session is the id from the befriend exchange, sent
     * as si in every say-hello frame.
     */
    private long ann, session;
    private ChatActivity chat;

    @Before
    public void friends() throws Exception {
        // Must come first: it resets ServiceCall's static receiver and queue left by an earlier
        // test before the app signs in again.
        Screens.begin();
        // Ann's own peer only registers her and approves Bob's friend request.
        Peer her = Peer.register(me, "pw-ann", "Ann").connect();
        bob = Peer.register("bob15" + run, "pw-bob", "Bob").connect();
        session = bob.befriend(her);
        // Closed before the app signs in as the same account, so the app's connection is Ann's
        // only open one.
        her.close();
        ann = her.uid;
        // signIn returns only once the server reports Ann online, so frames Bob sends from here on
        // can reach the app.
        chat = Screens.openChat(Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-ann"), "Bob");
    }

    @After
    public void stop() throws Exception {
        // Bob's socket is closed before the app's screens and service are torn down.
        bob.close();
        Screens.stop();
    }

    /** A remote description as Bob's side sends it: one section per medium, with his ICE user fragment. */
    private static String sdp(String... media) {
        // The fixed session header; each medium then adds an m= section with payload 111, Bob's
        // ufrag bob1 and a mid equal to the medium's name, so sdp("audio", "video") gives sections
        // with mids audio and video.
        StringBuilder sb = new StringBuilder("v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String m : media)
            sb.append("m=").append(m).append(" 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:bob1\r\na=mid:").append(m).append("\r\n");
        return sb.toString();
    }

    private static JSONArray candidates() {
        JSONArray cdds = new JSONArray();
        // Index 0 and mid audio tie the candidate to the first section of sdp(), and its ufrag
        // bob1 matches that description.
        cdds.add(Peer.ct("ix", 0, "mid", "audio", "sdp", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host ufrag bob1"));
        return cdds;
    }

    /** Bob calls Ann (101); he gets the 111 too, as everyone in the call does. */
    private String bobCalls(int st) throws Exception {
        // Bob chooses the call id; the later frames of this call carry it as si.
        String si = LYUUID.randomUUID();
        JSONArray tl = new JSONArray();
        // The callee list holds only Ann.
        tl.add(Peer.ct("ui", ann, "un", "Ann", "au", ""));
        // st is the call type as the caller sends it; the voice-answer test passes 1, the other
        // tests 2.
        bob.request(101, Peer.ct("si", si, "st", st, "sv", 1, "pn", "Bob", "au", "", "tl", tl));
        // Taking the 111 here keeps it out of pushes, where it would otherwise answer a later
        // await(111) of another call.
        bob.await(111);
        return si;
    }

    /** Bob's say-hello to Ann (191). */
    private void bobSaysHello() throws Exception {
        // Reuses the chat session id as si instead of a fresh id, with ci naming Bob as sender and
        // ui naming Ann.
        bob.request(191, Peer.ct("si", session, "sv", 1, "ci", bob.uid, "pn", "Bob", "au", "", "ui", ann));
    }

    /** The result CallActivity set, handed back to the chat that started it; returns its status. */
    private int result(CallActivity call) {
        Intent result = shadowOf(call).getResultIntent();
        // Delivers the result to the chat as onActivityResult would, with the call's starting
        // intent as the request; this is what makes the chat write its record row.
        shadowOf(chat).receiveResult(call.getIntent(), Activity.RESULT_OK, result);
        // 0 when CallActivity put no status extra.
        return result.getIntExtra("status", 0);
    }

    private int rows() {
        // Counts the adapter's items, so it needs no layout pass, unlike lastRow().
        return ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getCount();
    }

    /** The text of the chat's last row. */
    private String lastRow() {
        ListView messages = chat.findViewById(R.id.chat_listview);
        // Lays out the list's children so getChildAt works; the last child is the last row shown.
        shadowOf(messages).populateItems();
        // Fails with a null pointer on an empty list, since getChildAt(-1) gives null; callers
        // check rows() first where the list may be empty.
        TextView text = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.tv_top_text);
        return text.getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void sayHelloAccepted() throws Exception {
        // tv_say sends the invite; Bob's 192 carries the session id and Ann's display name in
        // ms.pn.
        chat.findViewById(R.id.tv_say).performClick();
        WaitingSayHelloAct waiting = Screens.next(WaitingSayHelloAct.class);
        JSONObject invite = bob.await(192);
        assertEquals(session, invite.getLongValue("si"));
        assertEquals("Ann", invite.getJSONObject("ms").getString("pn"));
        // Bob accepts with sr 0; the app closes the waiting screen and opens the chat again with
        // call_state set.
        bob.request(193, Peer.ct("si", session, "sr", 0, "ui", ann, "pn", "Bob", "au", ""));
        Intent opened = Screens.next(ChatActivity.class).getIntent();
        assertTrue(waiting.isFinishing());
        assertEquals(session, opened.getLongExtra("sessionID", 0));
        assertTrue(opened.getBooleanExtra("call_state", false));

        // The second half reverses the roles: Bob invites and Ann answers from the incoming
        // screen.
        bobSaysHello();
        WaitingVideoCallAct incoming = Screens.next(WaitingVideoCallAct.class);
        assertEquals("Bob", text(incoming, R.id.tv_nickname));
        assertEquals(incoming.getString(R.string.yaoqingyuyinliaotian), text(incoming, R.id.tv_info));
        incoming.findViewById(R.id.iv_agree).performClick();
        // Agreeing sends 194 with sr 0.
        assertEquals(0, bob.await(194).getJSONObject("ms").getIntValue("sr"));
        assertEquals(session, Screens.next(ChatActivity.class).getIntent().getLongExtra("sessionID", 0));
        // The rows() check guards lastRow() against an empty list.
        assertTrue("an accepted invite is not recorded as refused", rows() == 0 || !chat.getString(R.string.yijujue).equals(lastRow()));
    }

    @Test
    public void sayHelloRefused() throws Exception {
        chat.findViewById(R.id.tv_say).performClick();
        WaitingSayHelloAct waiting = Screens.next(WaitingSayHelloAct.class);
        bob.await(192);
        // sr 1 from Bob makes the app show a toast and finish the waiting screen.
        bob.request(193, Peer.ct("si", session, "sr", 1, "ui", ann, "pn", "Bob", "au", ""));
        Screens.toast("对方忙");
        assertTrue(waiting.isFinishing());
        Screens.back(waiting); // destroyed, as Android destroys a finished screen: its receiver goes too

        chat.findViewById(R.id.tv_say).performClick();
        waiting = Screens.next(WaitingSayHelloAct.class);
        // Ann withdraws her own pending invite: the app still sent 192 first, then 194 with sr 1.
        waiting.findViewById(R.id.say_refuse).performClick();
        Screens.back(waiting);
        // Queued pushes make the await order free: 192 is found in pushes even though it arrived
        // before the back step.
        bob.await(192);
        assertEquals(1, bob.await(194).getJSONObject("ms").getIntValue("sr"));

        bobSaysHello();
        WaitingVideoCallAct incoming = Screens.next(WaitingVideoCallAct.class);
        // Ann refuses Bob's invite: 194 with sr 1, and a yijujue row in the chat.
        incoming.findViewById(R.id.iv_refuse).performClick();
        Screens.back(incoming);
        assertEquals(1, bob.await(194).getJSONObject("ms").getIntValue("sr"));
        assertEquals(chat.getString(R.string.yijujue), lastRow());

        bobSaysHello();
        incoming = Screens.next(WaitingVideoCallAct.class);
        // Counted before Bob's cancel, so the check below proves exactly one row is added.
        int rows = rows();
        // Bob withdraws his invite while Ann's incoming screen is still open; the screen shows a
        // toast and finishes.
        bob.request(193, Peer.ct("si", session, "sr", 1, "ui", ann, "pn", "Bob", "au", ""));
        Screens.toast(incoming.getString(R.string.dfguaduan));
        assertTrue(incoming.isFinishing());
        assertEquals(rows + 1, rows());
        assertEquals(chat.getString(R.string.yijujue), lastRow());
    }

    @Test
    public void aVideoCallIsSetUpAndHungUp() throws Exception {
        // tv_video opens CallActivity at once and sets the app-wide isVideoCalling flag.
        chat.findViewById(R.id.tv_video).performClick();
        CallActivity call = Screens.next(CallActivity.class);
        assertTrue(MyApplication.isVideoCalling);
        JSONObject invite = bob.await(111);
        String si = invite.getString("si");
        // Ann calls as herself (pi) with call type 2 in ms.st.
        assertEquals(ann, invite.getLongValue("pi"));
        assertEquals(2, invite.getJSONObject("ms").getIntValue("st"));
        // Bob accepts with sr 0; the app then sends its offer (114) with audio and video sections
        // and its candidates (115).
        bob.request(103, Peer.ct("si", si, "st", 2, "sr", 0, "pn", "Bob", "au", ""));
        String offer = bob.await(114).getJSONObject("ms").getString("sdp");
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video"));
        assertTrue(bob.await(115).getJSONArray("ms").getJSONObject(0).getString("sdp").startsWith("candidate:"));

        // Bob's answer and candidate reach the app as 104 and 105 with tu set to Ann.
        bob.request(104, Peer.ct("si", si, "tu", ann, "sdp", sdp("audio", "video")));
        bob.request(105, Peer.ct("si", si, "tu", ann, "cdds", candidates()));
        Screens.waitFor("the call connected", () -> text(call, R.id.tv_call_state).startsWith("通话中"));
        // Moves the main looper's clock on by three seconds, the 00:03 the record row shows below.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Hanging up sends 119 for the same si and clears isVideoCalling.
        call.findViewById(R.id.iv_hangup).performClick();
        assertEquals(si, bob.await(119).getString("si"));
        assertFalse(MyApplication.isVideoCalling);
        assertEquals(5, result(call));
        assertEquals("通话时长：00:03", lastRow());
    }

    @Test
    public void anIncomingVoiceCallIsAnsweredUntilTheCallerHangsUp() throws Exception {
        // Bob calls with type 1, and the incoming screen shows the yaoqingyuyinliaotian text.
        String si = bobCalls(1);
        WaitingVideoCallAct incoming = Screens.next(WaitingVideoCallAct.class);
        assertEquals(incoming.getString(R.string.yaoqingyuyinliaotian), text(incoming, R.id.tv_info));
        // Agreeing opens CallActivity and answers Bob with 113, sr 0.
        incoming.findViewById(R.id.iv_agree).performClick();
        CallActivity call = Screens.next(CallActivity.class);
        assertEquals(0, bob.await(113).getJSONObject("ms").getIntValue("sr"));

        // Here Bob sends the offer, audio only, and Ann's answer (114) must carry no video
        // section.
        bob.request(104, Peer.ct("si", si, "tu", ann, "sdp", sdp("audio")));
        bob.request(105, Peer.ct("si", si, "tu", ann, "cdds", candidates()));
        String answer = bob.await(114).getJSONObject("ms").getString("sdp");
        assertTrue(answer, answer.contains("m=audio") && !answer.contains("m=video"));
        assertTrue(bob.await(115).getJSONArray("ms").getJSONObject(0).getString("sdp").startsWith("candidate:"));
        Screens.waitFor("the call connected", () -> text(call, R.id.tv_call_state).startsWith("通话中"));

        // 109 from Bob ends the call; the app shows a toast, finishes CallActivity and sets status
        // 5.
        bob.request(109, Peer.ct("si", si));
        Screens.toast("对方已挂断");
        assertTrue(call.isFinishing());
        assertEquals(5, shadowOf(call).getResultIntent().getIntExtra("status", 0));
        // The result is handed to the incoming screen, not the chat, and the record row is then
        // awaited rather than read at once.
        shadowOf(incoming).receiveResult(new Intent(incoming, CallActivity.class), Activity.RESULT_OK, shadowOf(call).getResultIntent());
        Screens.waitFor("the record in the chat", () -> rows() > 0 && lastRow().startsWith(chat.getString(R.string.tonghuashichang)));
    }

    @Test
    public void refusedCalls() throws Exception {
        // Ann's voice call is refused by Bob (103 with sr 1), which gives status 2 and a
        // duifangyiquxiao row.
        chat.findViewById(R.id.tv_voice).performClick();
        CallActivity call = Screens.next(CallActivity.class);
        String si = bob.await(111).getString("si");
        bob.request(103, Peer.ct("si", si, "st", 1, "sr", 1, "pn", "Bob", "au", ""));
        Screens.toast("对方已拒绝");
        assertEquals(2, result(call));
        assertEquals(chat.getString(R.string.duifangyiquxiao), lastRow());

        // Ann refuses Bob's video call: 113 with sr 1, then a yijujue row.
        bobCalls(2);
        Screens.next(WaitingVideoCallAct.class).findViewById(R.id.iv_refuse).performClick();
        assertEquals(1, bob.await(113).getJSONObject("ms").getIntValue("sr"));
        Screens.waitFor("the refusal in the chat", () -> chat.getString(R.string.yijujue).equals(lastRow()));
    }

    @Test
    public void unansweredCalls() throws Exception {
        chat.findViewById(R.id.tv_video).performClick();
        CallActivity call = Screens.next(CallActivity.class);
        String si = bob.await(111).getString("si");
        // A second call while the first is ringing shows only the zhengzaitonghua toast and opens
        // no second CallActivity.
        chat.findViewById(R.id.tv_voice).performClick();
        Screens.toast(chat.getString(R.string.zhengzaitonghua));
        // Sixty seconds on the looper clock lets the unanswered call time out; the app then
        // cancels with 113 (sr 1), sends 119, and sets status 4.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screens.toast("对方无应答");
        JSONObject cancel = bob.await(113);
        assertEquals(si, cancel.getString("si"));
        assertEquals(1, cancel.getJSONObject("ms").getIntValue("sr"));
        assertEquals(si, bob.await(119).getString("si"));
        assertEquals(4, result(call));
        assertEquals(chat.getString(R.string.duifangwuyingda), lastRow());

        // Bob cancels his own call with 103 and sr 1 before Ann answers, and her incoming screen
        // closes with a yijujue row.
        si = bobCalls(2);
        WaitingVideoCallAct incoming = Screens.next(WaitingVideoCallAct.class);
        bob.request(103, Peer.ct("si", si, "st", 2, "sr", 1, "pn", "Bob", "au", ""));
        Screens.waitFor("the incoming screen closed", incoming::isFinishing);
        assertEquals(chat.getString(R.string.yijujue), lastRow());
    }
}
