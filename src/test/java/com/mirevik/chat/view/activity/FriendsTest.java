/*
 * Robolectric tests of finding an account and of friend requests in both directions. The app signs
 * in as a fresh account in each test, and Peer connections play the other side. search() goes from
 * the contacts tab through the new-friends list to the search screen and submits an account.
 * listsEachOther checks a new friend in three places: LocalData, the contacts tab, and the peer's
 * own list fetched with request 203. That list must name the app's uid and the same session id.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Contacter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Find an account and ask to be friends; accept a request under new friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private static int run;
    /**
     * JUnit builds a new instance for each test, so the shared counter gives hana1 in the first
     * test and hana2 in the next.
     */
    private final String me = "hana" + ++run;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        Screens.begin();
        Peer.register(me, "pw-hana", "Hana");
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-hana");
    }

    @After
    public void stop() throws Exception {
        Screens.stop();
    }

    private NewFriendListAct search(String account) throws Exception {
        main.findViewById(R.id.rl_tab_contacts).performClick();
        main.findViewById(R.id.ll_addfriend).performClick();
        NewFriendListAct newFriends = Screens.next(NewFriendListAct.class);
        newFriends.findViewById(R.id.rl_right).performClick();
        SearchAccountAct search = Screens.next(SearchAccountAct.class);
        Screens.type(search, R.id.et_content, account);
        search.findViewById(R.id.rl_right).performClick();
        // Returns the new-friends screen so the test can back out of it later; the caller picks up
        // the result screen with Screens.next.
        return newFriends;
    }

    private void listsEachOther(Peer peer, String nick) throws Exception {
        long myUid = Screens.server().uid(me);
        Screens.waitFor(nick + " in the store", () -> LocalData.queryContacterWithUserID(peer.uid) != null);
        Contacter friend = LocalData.queryContacterWithUserID(peer.uid);
        assertEquals(nick, friend.getUser().getNick());
        ListView contacts = main.findViewById(R.id.listview_contacts);
        Screens.waitFor(nick + " on the contacts tab", () -> shows(contacts, nick));
        // Reads only the first entry of page 0. That is the app's account when it is the peer's
        // only friend, as for bob5 and cara5 here.
        JSONObject theirs = peer.request(203, Peer.ct("pg", 0)).getJSONObject("ct").getJSONArray("ls").getJSONObject(0);
        assertEquals(myUid, theirs.getLongValue("uid"));
        assertEquals(friend.getSessionID(), theirs.getLongValue("sid"));
    }

    private static boolean shows(ListView list, String text) {
        // Checks laid-out rows first and refreshes the list only on a miss, so a row the adapter
        // already holds may show up only on the next poll.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_nickname);
            if (name != null && text.contentEquals(name.getText()))
                return true;
        }
        shadowOf(list).populateItems();
        return false;
    }

    @Test
    public void askAnAccountToBeFriendsAndAcceptARequest() throws Exception {
        Peer bob = Peer.register("bob5", "pw-bob", "Bob").connect();
        NewFriendListAct newFriends = search("bob5");
        SearchAccountResultAct result = Screens.next(SearchAccountResultAct.class);
        Screens.waitFor("Bob's details", () -> "Bob".contentEquals(((TextView) result.findViewById(R.id.tv_nickname)).getText()));
        result.findViewById(R.id.image_head).performClick();
        Screens.back(Screens.next(ShowImageAct.class));
        Screens.type(result, R.id.et_content, "我是Hana");
        result.findViewById(R.id.btn_send).performClick();
        // bob's push carries the note in "vfd". Its "pi" value is what bob's request 15 sends
        // back, with "ac" set to 0.
        JSONObject request = bob.push(14);
        assertEquals("我是Hana", request.getJSONObject("ms").getString("vfd"));
        bob.request(15, Peer.ct("rui", request.getLongValue("pi"), "ac", 0));
        Screens.back(result);
        Screens.back(newFriends);
        listsEachOther(bob, "Bob");

        Peer cara = Peer.register("cara5", "pw-cara", "Cara").connect();
        cara.request(13, Peer.ct("ui", Screens.server().uid(me), "nm", "Cara", "acc", "cara5", "vfd", "加个好友"));
        main.findViewById(R.id.rl_tab_contacts).performClick();
        // The red dot on the main screen must appear once the request arrives.
        Screens.waitFor("red dot", () -> main.findViewById(R.id.tv_msg_red).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ll_addfriend).performClick();
        newFriends = Screens.next(NewFriendListAct.class);
        ListView requests = newFriends.findViewById(R.id.listview_new_friend);
        shadowOf(requests).populateItems();
        View caraAsks = null;
        // Keeps the last row whose note matches; if no row matches, caraAsks stays null and the
        // tap below throws.
        for (int i = 0; i < requests.getChildCount(); i++) {
            if ("加个好友".contentEquals(((TextView) requests.getChildAt(i).findViewById(R.id.tv_fujia_content)).getText()))
                caraAsks = requests.getChildAt(i);
        }
        caraAsks.findViewById(R.id.tv_agree).performClick();
        // Agreeing must make the server push 16 to cara.
        assertNotNull(cara.push(16));
        listsEachOther(cara, "Cara");
    }

    @Test
    public void searchingAnAccountThatDoesNotExistSaysSo() throws Exception {
        search("nobody-here");
        Screens.toast("此账号不存在");
    }
}
