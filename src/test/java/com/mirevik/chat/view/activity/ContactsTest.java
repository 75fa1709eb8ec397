/*
 * Robolectric tests of a friend's details screen, remark, follow setting, deletion, blocking and
 * the blacklist. friends() makes two accounts friends over Peer connections and closes both. It
 * then signs the app in as the first account and opens the contacts tab. The second account's Peer
 * is kept in the static friend so the test can reconnect it later. rowOf and row find list rows by
 * any text they show; row waits until such a row appears.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: a friend's details, remark and deletion; block, the blacklist, unblock. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void begin() throws Exception {
        Screens.begin();
        new PreferenceUtils(RuntimeEnvironment.getApplication()).setPrefBoolean(Constant.ISFIRST, false);
    }

    @After
    public void stop() throws Exception {
        Screens.stop();
    }

    /** Bob's device, closed. */
    private static Peer friend;

    /** A and Bob become friends on two devices; then A signs in through the app and opens the contacts tab. */
    private static MainActivity friends(String a, String b) throws Exception {
        Peer me = Peer.register(a, "pw-" + a, a).connect();
        Peer bob = Peer.register(b, "pw-" + b, "Bob").connect();
        // bob's request 13 goes first, then me answers with request 15 naming bob's uid.
        // me.push(16) waits for the push that follows, so both sides are done before the
        // connections close.
        bob.request(13, Peer.ct("ui", me.uid, "nm", "Bob", "acc", b, "vfd", "你好"));
        me.request(15, Peer.ct("rui", bob.uid));
        me.push(16);
        me.close();
        bob.close();
        friend = bob;
        MainActivity main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), a, "pw-" + a);
        main.findViewById(R.id.rl_tab_contacts).performClick();
        return main;
    }

    /** The row of a list (below its headers) that shows this text, or null. */
    private static View rowOf(ListView list, String text) {
        // Searches only the rows laid out as children, starting at the first index after the
        // headers. innerText covers every text in a row, and contains also matches part of it.
        shadowOf(list).populateItems();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            if (shadowOf(list.getChildAt(i)).innerText().contains(text))
                return list.getChildAt(i);
        }
        return null;
    }

    private static View row(ListView list, String text) throws Exception {
        Screens.waitFor(text + " listed", () -> rowOf(list, text) != null);
        // After the wait the row is looked up again and returned.
        return rowOf(list, text);
    }

    /** Taps Bob in the contacts list. */
    private static ContactsInfoAct details(MainActivity main) throws Exception {
        View bob = row(main.findViewById(R.id.listview_contacts), "Bob");
        // Sends the row a bare ACTION_UP at (0, 0), with times and meta state 0, in place of a
        // click.
        bob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return Screens.next(ContactsInfoAct.class);
    }

    /** The remark shows on the details and in the list, where the search box finds the friend; follow on and off; delete. */
    @Test
    public void aFriendsRemarkFollowingAndDeletion() throws Exception {
        MainActivity main = friends("amy6", "bob6");
        ContactsInfoAct details = details(main);
        details.findViewById(R.id.rl_remarks).performClick();
        UpdateInfoAct remark = Screens.next(UpdateInfoAct.class);
        Screens.type(remark, R.id.et_content, "老鲍");
        remark.findViewById(R.id.rl_right).performClick();
        // The editor finishing means the remark was saved.
        Screens.waitFor("remark saved", remark::isFinishing);
        TextView name = details.findViewById(R.id.tv_nick_or_remark);
        Screens.waitFor("remark on the details", () -> "老鲍".equals(name.getText().toString()));
        ListView contacts = main.findViewById(R.id.listview_contacts);
        row(contacts, "老鲍");
        // Both "bob", part of the account bob6, and "鲍", part of the remark, must keep the
        // friend's row in the filtered list.
        Screens.type(main, R.id.et_ic_search, "bob");
        row(contacts, "老鲍");
        Screens.type(main, R.id.et_ic_search, "鲍");
        row(contacts, "老鲍");

        details.findViewById(R.id.btn_send_msg).performClick();
        ChatActivity chat = Screens.next(ChatActivity.class);
        chat.findViewById(R.id.rl_right).performClick();
        ContactsSettingAct settings = Screens.next(ContactsSettingAct.class);
        // This strip on the main screen becomes visible once a contact is followed.
        View followed = main.findViewById(R.id.addcon_layout);
        settings.findViewById(R.id.cb_addcon).performClick();
        Screens.waitFor("Bob on the messages tab's followed strip", () -> followed.getVisibility() == View.VISIBLE);
        // Bob ends the friendship on his side, where following him is refused now. Opening the
        // settings again sends nothing; a refused follow is shown and leaves the box off.
        friend.connect().request(17, Peer.ct("rui", Screens.server().uid("amy6")));
        friend.close();
        Screens.back(settings);
        chat.findViewById(R.id.rl_right).performClick();
        settings = Screens.next(ContactsSettingAct.class);
        CheckBox follow = settings.findViewById(R.id.cb_addcon);
        Screens.idle(500);
        // After idling, the reopened settings still show the earlier follow.
        assertTrue(follow.isChecked());
        // Unfollowing still works and empties the strip. Following again is refused with a toast,
        // and the box goes back to off.
        follow.performClick();
        Screens.waitFor("followed strip empty", () -> followed.getVisibility() == View.GONE);
        follow.performClick();
        Screens.toast("对方不是你的好友");
        assertFalse(follow.isChecked());
        // The settings' head image reopens the details screen, using the same bare ACTION_UP as
        // the list row.
        settings.findViewById(R.id.contacts_head_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ContactsInfoAct info = Screens.next(ContactsInfoAct.class);

        info.findViewById(R.id.rl_right).performClick();
        // The details' right button opens a popup; its delete item asks for confirmation in a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_delete_contacts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_confirm).performClick();
        Screens.waitFor("details closed", info::isFinishing);
        // Deleting the friend closes the settings screen as well as the details.
        assertTrue(settings.isFinishing());
        // The row is looked up by the remark, which is the text the list shows for this friend.
        Screens.waitFor("friend gone", () -> rowOf(contacts, "老鲍") == null);
    }

    /** Block from the details, find the user on the blacklist screen, unblock there with a long press. */
    @Test
    public void aBlockedUserIsOnTheBlacklistUntilUnblocked() throws Exception {
        MainActivity main = friends("amy7", "bob7");
        ContactsInfoAct info = details(main);
        info.findViewById(R.id.btn_black_list).performClick();
        Screens.toast("加入黑名单成功");
        // tv_black appears on the details once the block succeeds.
        assertEquals(View.VISIBLE, info.findViewById(R.id.tv_black).getVisibility());
        info.findViewById(R.id.iv_back).performClick();

        main.findViewById(R.id.rl_tab_discover).performClick();
        // The blacklist is reached from the discover tab.
        main.findViewById(R.id.ll_black_list).performClick();
        BlackListAct blacklist = Screens.next(BlackListAct.class);
        ListView blocked = blacklist.findViewById(R.id.listview_new_friend);
        // A long press opens a dialog, and its tv_delete_chat_msg item unblocks the user.
        row(blocked, "Bob").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_chat_msg).performClick();
        Screens.toast("移出黑名单成功");
        // Checked right after the toast, without waiting.
        assertNull(rowOf(blocked, "Bob"));
    }
}
