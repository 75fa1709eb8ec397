/*
 * Drives the app's group screens under Robolectric while Bob, Cara and Dan stay connected as Peer
 * clients, and checks both what Ann's screens show and what each peer receives. Before each test,
 * Ann registers and befriends the three peers, her Peer is closed, and the app signs in as her.
 * Ann's clicks travel to the server and come back as pushes that each peer reads with push(n). The
 * peers' own request(n, ...) calls reach Ann's screens, which the tests await with
 * Screens.waitFor. Navigation helpers open screens; reading helpers pull names, tiles, text and
 * payloads out of them.
 */
package com.mirevik.chat.view.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.apprtc.CallActivity;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.dialog.ChoosePicDialog;
import com.mirevik.im.database.LocalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ann creates a group with her friends and runs it from the member screen; each change reaches the other
 * members. Forwarding a message to a group, a group call reaching each member, and the rules creating and leaving
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Counts test instances in this JVM; each instance bumps it once in the initializer of me, so
     * the first test uses "ann1" and "bob111", the second "ann2" and "bob112", and the registered
     * names differ between tests.
     */
    private static int run;
    private final String me = "ann" + ++run;
    /**
     * Peers stay connected for the whole test and are closed in stop().
     */
    private Peer bob, cara, dan;
    /**
     * ann keeps Ann's uid after her Peer is closed; bobSession is what Bob's befriend returned,
     * later passed to bob.say for the one-to-one chat.
     */
    private long ann, bobSession;
    private MainActivity main;

    @Before
    public void friends() throws Exception {
        // The harness is started before any peer registers.
        Screens.begin();
        // Ann's own Peer only registers her and takes the friendships; it is closed before the app
        // signs in with the same account.
        Peer annPeer = Peer.register(me, "pw-ann", "Ann").connect();
        ann = annPeer.uid;
        bob = Peer.register("bob11" + run, "pw-bob", "Bob").connect();
        cara = Peer.register("cara11" + run, "pw-cara", "Cara").connect();
        dan = Peer.register("dan11" + run, "pw-dan", "Dan").connect();
        // Only Bob's befriend result is kept, since only the forwarding test needs his session
        // with Ann.
        bobSession = bob.befriend(annPeer);
        cara.befriend(annPeer);
        dan.befriend(annPeer);
        annPeer.close();
        // signIn leads to a MainActivity; flows that end on a new one replace main.
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-ann");
    }

    @After
    public void stop() throws Exception {
        // Peers are closed before Screens.stop, the reverse of the order in friends().
        bob.close();
        cara.close();
        dan.close();
        Screens.stop();
    }

    /** Contacts tab, the friend's details, the chat with him. */
    private ChatActivity openChat(String nick) throws Exception {
        main.findViewById(R.id.rl_tab_contacts).performClick();
        ListView contacts = main.findViewById(R.id.listview_contacts);
        // row gives the adapter position of the row whose tv_nickname shows nick; ListView
        // children count only drawn rows, so the first visible position is subtracted, e.g.
        // position 5 with first visible 3 is child 2.
        int at = Screens.row(contacts, R.id.tv_nickname, nick);
        View row = contacts.getChildAt(at - contacts.getFirstVisiblePosition());
        // The row gets an ACTION_UP event at (0, 0) instead of performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ContactsInfoAct info = Screens.next(ContactsInfoAct.class);
        info.findViewById(R.id.btn_send_msg).performClick();
        return Screens.next(ChatActivity.class);
    }

    /** The chat with Bob, his settings, a new group: Bob is picked already. */
    private ChooseContactsAct newGroup() throws Exception {
        // newGroup starts from the chat with Bob, so Bob comes already checked in the chooser.
        ChatActivity chat = openChat("Bob");
        // The right button of a one-to-one chat leads to ContactsSettingAct.
        chat.findViewById(R.id.rl_right).performClick();
        Screens.next(ContactsSettingAct.class).findViewById(R.id.iv_new_group).performClick();
        return Screens.next(ChooseContactsAct.class);
    }

    private GroupListAct groupList() throws Exception {
        main.findViewById(R.id.rl_tab_contacts).performClick();
        // The group entry sits on the contacts tab, so the tab is selected first.
        main.findViewById(R.id.ll_group).performClick();
        return Screens.next(GroupListAct.class);
    }

    /** A group Bob made with Ann and Dan, through the protocol; Ann is told by push 54. */
    private long bobsGroup() throws Exception {
        // The list holds all three uids, Bob's own among them, each wrapped as {"uid": ...}.
        JSONArray ls = new JSONArray();
        for (long uid : new long[] { ann, bob.uid, dan.uid })
            ls.add(Peer.ct("uid", uid));
        // The group id is read from ct.rid of the reply to request 53.
        long gid = bob.request(53, Peer.ct("nm", "读书会", "ls", ls)).getJSONObject("ct").getLongValue("rid");
        // Ann learns of the group asynchronously; without this wait the group list could still be
        // empty when a test opens it.
        Screens.waitFor("the group stored", () -> LocalData.queryGroupWithGroupID(gid) != null);
        return gid;
    }

    /** The names under the member tiles, the add and delete tiles left out. */
    private static List<String> members(GroupMemberAct screen) {
        // getView(i, null, grid) builds each tile anew with no recycled view, so tiles need not be
        // laid out on screen.
        GridView grid = screen.findViewById(R.id.gv_member);
        ListAdapter tiles = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < tiles.getCount(); i++) {
            TextView name = tiles.getView(i, null, grid).findViewById(R.id.tv_member_name);
            // Tiles whose name is not VISIBLE are the add and delete tiles, so only member names
            // are collected.
            if (name.getVisibility() == View.VISIBLE)
                names.add(name.getText().toString());
        }
        return names;
    }

    /** The tile this many places from the end of the grid: 2 adds members, 1 removes them (the manager's). */
    private static View tile(GroupMemberAct screen, int fromEnd) {
        GridView grid = screen.findViewById(R.id.gv_member);
        // Position is count minus fromEnd: with three member tiles plus the add and delete tiles,
        // count is 5, so fromEnd 2 gives position 3 and fromEnd 1 gives position 4.
        return grid.getAdapter().getView(grid.getAdapter().getCount() - fromEnd, null, grid).findViewById(R.id.image_group);
    }

    /**
     * Pushes carry their payload under "ms"; si and pi sit beside it on the push itself.
     */
    private static JSONObject ms(JSONObject push) {
        return push.getJSONObject("ms");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void createAGroupChatInItAndRunItFromTheMemberScreen() throws Exception {
        // Bob is checked already and Dan is added here, so with Ann the group has three members,
        // as the size check on ls below shows.
        ChooseContactsAct choose = newGroup();
        Screens.tapRow(choose.findViewById(R.id.listview_new_group), R.id.tv_name, "Dan");
        choose.findViewById(R.id.rl_right).performClick();
        // Confirming the choice opens a dialog that asks for the group name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_team)).setText("周末爬山");
        name.findViewById(R.id.b_confirm).performClick();
        ChatActivity chat = Screens.next(ChatActivity.class);
        // Bob's push 54 carries the new group's id as si and the name and member list in ms.
        JSONObject made = bob.push(54);
        long gid = made.getLongValue("si");
        assertEquals("周末爬山", ms(made).getString("nm"));
        assertEquals(3, ms(made).getJSONArray("ls").size());
        // Dan is told of the same group id.
        assertEquals(gid, dan.push(54).getLongValue("si"));
        // The app goes straight into the new group's chat, titled with its name.
        assertEquals("周末爬山", text(chat, R.id.tv_title));

        Screens.type(chat, R.id.et_message, "周六早上八点");
        chat.findViewById(R.id.tv_send).performClick();
        // A message typed in the group chat reaches each member as push 52 with si set to the
        // group id.
        JSONObject said = bob.push(52);
        assertEquals(gid, said.getLongValue("si"));
        assertEquals("周六早上八点", ms(said).getString("mb"));
        assertEquals("周六早上八点", ms(dan.push(52)).getString("mb"));
        // Bob answers through request 51 with both si and tu set to the group id; the list then
        // holds two rows, Ann's message and Bob's.
        bob.request(51, Peer.ct("mt", 1, "si", gid, "tu", gid, "pi", bob.uid, "ms", Peer.ct("mb", "好的", "ln", "hw")));
        ListView messages = chat.findViewById(R.id.chat_listview);
        Screens.waitFor("Bob's answer in the group chat", () -> messages.getAdapter().getCount() == 2);
        Screens.back(chat);

        // Request 230 with pg 0 lists Bob's groups; the first rid must be this group.
        assertEquals(gid, bob.request(230, Peer.ct("pg", 0)).getJSONObject("ct").getJSONArray("ls").getJSONObject(0).getLongValue("rid"));
        GroupListAct groups = groupList();
        Screens.tapRow(groups.findViewById(R.id.listview_group), R.id.tv_name, "周末爬山");
        chat = Screens.next(ChatActivity.class);
        chat.findViewById(R.id.rl_right).performClick();
        GroupMemberAct group = Screens.next(GroupMemberAct.class);
        // The grid is filled asynchronously, so the test waits for Ann, Bob and Dan in that order.
        Screens.waitFor("Ann, Bob and Dan on the grid", () -> members(group).equals(asList("Ann", "Bob", "Dan")));

        // Tile 2 from the end opens the contact chooser for adding members.
        tile(group, 2).performClick();
        ChooseContactsAct add = Screens.next(ChooseContactsAct.class);
        Screens.tapRow(add.findViewById(R.id.listview_new_group), R.id.tv_name, "Cara");
        add.findViewById(R.id.rl_right).performClick();
        // Bob's push 60 lists only the added member, Cara, under ls.
        JSONObject added = bob.push(60);
        assertEquals(cara.uid, ms(added).getJSONArray("ls").getJSONObject(0).getLongValue("uid"));
        // Cara herself is told by push 60 with the group id.
        assertEquals(gid, cara.push(60).getLongValue("si"));
        Screens.waitFor("Cara on the grid", () -> members(group).equals(asList("Ann", "Bob", "Cara", "Dan")));

        // Tile 1 from the end is the delete tile, shown to the manager, which Ann is here.
        tile(group, 1).performClick();
        DeleteGroupMemberAct remove = Screens.next(DeleteGroupMemberAct.class);
        Screens.tapRow(remove.findViewById(R.id.listview_new_group), R.id.tv_name, "Bob");
        remove.findViewById(R.id.rl_right).performClick();
        // Both the removed Bob and the remaining Dan get push 62 naming Bob.
        assertEquals(bob.uid, ms(bob.push(62)).getJSONArray("ls").getJSONObject(0).getLongValue("uid"));
        assertEquals(bob.uid, ms(dan.push(62)).getJSONArray("ls").getJSONObject(0).getLongValue("uid"));
        Screens.waitFor("Bob off the grid", () -> members(group).equals(asList("Ann", "Cara", "Dan")));

        group.findViewById(R.id.ll_group_name).performClick();
        UpdateGroupnameAct rename = Screens.next(UpdateGroupnameAct.class);
        // The rename field opens holding the current name.
        assertEquals("周末爬山", text(rename, R.id.et_content));
        Screens.type(rename, R.id.et_content, "周日爬山");
        rename.findViewById(R.id.rl_right).performClick();
        // Dan's push 56 carries the new name in ms.nm.
        assertEquals("周日爬山", ms(dan.push(56)).getString("nm"));
        Screens.waitFor("the new name", () -> "周日爬山".equals(text(group, R.id.tv_group_name)));

        group.findViewById(R.id.ll_group_notice).performClick();
        GroupUpdateSignAct notice = Screens.next(GroupUpdateSignAct.class);
        Screens.type(notice, R.id.et_content, "带好水和干粮");
        notice.findViewById(R.id.rl_right).performClick();
        // Cara gets the notice through push 84 under ms.nt.
        assertEquals("带好水和干粮", ms(cara.push(84)).getString("nt"));
        // Reopening before the notice screen has finished could read the notice before it is
        // saved.
        Screens.waitFor("the notice saved", notice::isFinishing);
        group.findViewById(R.id.ll_group_notice).performClick();
        assertEquals("带好水和干粮", text(Screens.next(GroupUpdateSignAct.class), R.id.et_content));

        group.findViewById(R.id.ll_group_my_name).performClick();
        UpdateGroupnickname nickname = Screens.next(UpdateGroupnickname.class);
        Screens.type(nickname, R.id.et_content, "领队安妮");
        nickname.findViewById(R.id.rl_right).performClick();
        // Dan's push 82 carries Ann's uid as pi and her group nickname in ms.nm.
        JSONObject renamed = dan.push(82);
        assertEquals(ann, renamed.getLongValue("pi"));
        assertEquals("领队安妮", ms(renamed).getString("nm"));
        Screens.waitFor("my group nickname", () -> "领队安妮".equals(text(group, R.id.tv_group_my_name)));
        // Ann's tile now shows her group nickname in place of "Ann".
        assertEquals(asList("领队安妮", "Cara", "Dan"), members(group));

        group.findViewById(R.id.rl_group_img).performClick();
        // Item 0 of the avatar dialog starts an ACTION_PICK for the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent album = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The photo is written to ChoosePicDialog.IMAGE_FILE_NAME under Constant.APP_DIR, and its
        // uri is handed back as the album's pick.
        File picked = new File(Constant.APP_DIR, ChoosePicDialog.IMAGE_FILE_NAME);
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(group).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries an empty Intent; the upload is then awaited through the local
        // group record.
        shadowOf(group).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Screens.waitFor("the group avatar saved", () -> !TextUtils.isEmpty(LocalData.queryGroupWithGroupID(gid).getAvatar()));
        String avatar = LocalData.queryGroupWithGroupID(gid).getAvatar();
        // The stored avatar is a server path beginning "/f/", the same value Cara receives as avu
        // in push 58.
        assertTrue(avatar, avatar.startsWith("/f/"));
        assertEquals(avatar, ms(cara.push(58)).getString("avu"));

        // Dan leaves through request 63 with the group id; his tile goes and Cara is told by push
        // 64 with Dan's uid as pi.
        dan.request(63, Peer.ct("gid", gid, "nm", "Dan"));
        Screens.waitFor("Dan gone from the grid", () -> members(group).equals(asList("领队安妮", "Cara")));
        assertEquals(dan.uid, cara.push(64).getLongValue("pi"));

        // The exit button refuses Ann, who manages the group, with a toast.
        group.findViewById(R.id.btn_exit_group).performClick();
        Screens.toast("群主不可用退出群！");
    }

    @Test
    public void aGroupNeedsTwoFriendsBesideMeAndANameThatIsNotEmpty() throws Exception {
        // Only Bob is checked at this point, one friend, so confirming shows the too-few-friends
        // toast.
        ChooseContactsAct choose = newGroup();
        choose.findViewById(R.id.rl_right).performClick();
        Screens.toast("创建群时，好友不可少于3人！");

        ListView friends = choose.findViewById(R.id.listview_new_group);
        Screens.tapRow(friends, R.id.tv_name, "Dan");
        choose.findViewById(R.id.rl_right).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_team)).setText("   ");
        name.findViewById(R.id.b_confirm).performClick();
        Screens.toast(choose.getString(R.string.shuruqunming));
        assertTrue(name.isShowing());

        // each confirm counts the rows checked now: Dan unchecked is one too few, Bob unchecked is left out
        name.findViewById(R.id.b_concel).performClick();
        Screens.tapRow(friends, R.id.tv_name, "Dan");
        choose.findViewById(R.id.rl_right).performClick();
        Screens.toast("创建群时，好友不可少于3人！");
        // After Dan was unchecked, these taps uncheck Bob and check Cara and Dan, so the group is
        // Ann, Cara and Dan.
        for (String nick : asList("Bob", "Cara", "Dan"))
            Screens.tapRow(friends, R.id.tv_name, nick);
        choose.findViewById(R.id.rl_right).performClick();
        name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_team)).setText("三人行");
        name.findViewById(R.id.b_confirm).performClick();
        // Cara's push lists three members, Ann, Cara and Dan.
        assertEquals(3, ms(cara.push(54)).getJSONArray("ls").size());
        // Bob was left out, so his group list from request 230 is empty.
        assertTrue(bob.request(230, Peer.ct("pg", 0)).getJSONObject("ct").getJSONArray("ls").isEmpty());
    }

    @Test
    public void aMemberLeavesAGroupSomeoneElseManages() throws Exception {
        // The group is made from Bob's side, so Bob manages it and Ann may leave.
        bobsGroup();
        Screens.tapRow(groupList().findViewById(R.id.listview_group), R.id.tv_name, "读书会");
        Screens.next(ChatActivity.class).findViewById(R.id.rl_right).performClick();
        GroupMemberAct group = Screens.next(GroupMemberAct.class);
        group.findViewById(R.id.btn_exit_group).performClick();
        // Leaving asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_confirm).performClick();
        // Each remaining member gets push 64 with Ann's uid as pi.
        assertEquals(ann, bob.push(64).getLongValue("pi"));
        assertEquals(ann, dan.push(64).getLongValue("pi"));
        // Leaving returns to a new MainActivity, so main is replaced before groupList uses it.
        main = Screens.next(MainActivity.class);
        // The left group no longer appears in Ann's group list.
        assertEquals(0, groupList().<ListView>findViewById(R.id.listview_group).getAdapter().getCount());
    }

    @Test
    public void aGroupCallSendsItsOfferToEachMemberWhoAnswers() throws Exception {
        bobsGroup();
        Screens.tapRow(groupList().findViewById(R.id.listview_group), R.id.tv_name, "读书会");
        // tv_video in a group chat starts a CallActivity.
        Screens.next(ChatActivity.class).findViewById(R.id.tv_video).performClick();
        Screens.next(CallActivity.class);
        for (Peer peer : asList(bob, dan))
            peer.request(103, Peer.ct("si", peer.await(111).getString("si"), "st", 2, "sr", 0, "pn", "", "au", ""));
        for (Peer peer : asList(bob, dan)) {
            // After answering, each peer receives push 114 whose ms.sdp holds a video media line,
            // followed by push 115.
            assertTrue(peer.await(114).getJSONObject("ms").getString("sdp").contains("m=video"));
            peer.await(115);
        }
    }

    @Test
    public void aMessageIsForwardedToAGroup() throws Exception {
        long gid = bobsGroup();
        // Bob writes in his one-to-one session with Ann, so the message shows in Ann's chat with
        // Bob.
        bob.say(bobSession, ann, "周五聚餐");
        ChatActivity chat = openChat("Bob");
        ListView messages = chat.findViewById(R.id.chat_listview);
        // The returned position is not used; the call checks that the message row is there, and
        // child 0 is that row.
        Screens.row(messages, R.id.tv_top_text, "周五聚餐");
        messages.getChildAt(0).findViewById(R.id.tv_top_text).performClick();
        // Tapping the message text opens a popup menu; tv_zhuanfa in it starts forwarding.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_zhuanfa).performClick();
        // Forwarding passes through three screens: recent chats, new chat, and the group chooser.
        Forward1LatelyAct recent = Screens.next(Forward1LatelyAct.class);
        recent.findViewById(R.id.tv_new_chat).performClick();
        Forward2NewChatAct contacts = Screens.next(Forward2NewChatAct.class);
        contacts.findViewById(R.id.tv_choose_group).performClick();
        Forward3ChooseGroupAct groups = Screens.next(Forward3ChooseGroupAct.class);
        // Choosing the group sends at once and shows the toast, with no further confirm.
        Screens.tapRow(groups.findViewById(R.id.listview), R.id.tv_name, "读书会");
        Screens.toast("转发成功");
        // The forwarded text reaches Dan as push 52 with the group id as si and Ann's uid as pi.
        JSONObject got = dan.push(52);
        assertEquals(gid, got.getLongValue("si"));
        assertEquals(ann, got.getLongValue("pi"));
        assertEquals("周五聚餐", ms(got).getString("mb"));
        assertEquals("周五聚餐", ms(bob.push(52)).getString("mb"));
        // Once the message is sent, all three forwarding screens are finishing.
        assertTrue(recent.isFinishing() && contacts.isFinishing() && groups.isFinishing());
    }
}
