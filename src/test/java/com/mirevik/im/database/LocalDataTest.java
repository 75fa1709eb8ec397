/*
 * Checks LocalData's save and query paths against a real SQLite store. It covers contacts, groups
 * with their members, session messages with unread counts and the session list, and rollback of a
 * transaction run through DatabaseContext's template. Before each test a store is opened for a new
 * user id, so no test sees another test's rows.
 */
package com.mirevik.im.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.model.User;
import com.mirevik.sqlite.ResultSetExtractor;
import com.mirevik.sqlite.TransactionCallback;
import com.mirevik.sqlite.TransactionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * Incremented before use, so the first store belongs to user 1001.
     */
    private static long nextUser = 1000;

    @Before
    public void openStore() {
        DatabaseContext.initDatabaseContext(RuntimeEnvironment.getApplication(), ++nextUser);
    }

    /**
     * Builds a user with the given id and nick and an account name made from the id, for example
     * acc2.
     */
    private static User user(long id, String nick) {
        User u = new User();
        u.setUserID(id);
        u.setNick(nick);
        u.setAccount("acc" + id);
        return u;
    }

    @Test
    public void contactsAreReadBackAsSaved() {
        Contacter c = new Contacter();
        c.setSessionID(77);
        c.setFriendID(2);
        c.setRemark("老王");
        c.setUser(user(2, "王"));
        LocalData.saveContacter(c);

        // Clears the cache, so the query below has to read past what the save left in memory.
        LocalData.cacheReset();
        Contacter back = LocalData.queryContacterWithUserID(2);
        assertEquals(77, back.getSessionID());
        assertEquals("王", back.getUser().getNick());
        assertTrue(LocalData.isFriendBySessionID(77));
        // Session 78 was never saved, so it is not a friend's session.
        assertFalse(LocalData.isFriendBySessionID(78));
    }

    @Test
    public void groupMembersAreReadBackWithTheirUsers() {
        Group g = new Group();
        g.setGroupID(5);
        g.setGroupName("家人");
        LocalData.saveGroup(g);
        LocalData.saveUser(user(2, "Bob"));
        LocalData.saveUser(user(3, "Amy"));
        GroupMember bob = new GroupMember();
        bob.setGroupID(5);
        bob.setUserID(2);
        GroupMember amy = new GroupMember();
        amy.setGroupID(5);
        amy.setUserID(3);
        amy.setNick("小艾");
        // Saves both members of group 5 in one call, and the call must report success.
        assertTrue(LocalData.saveGroupMemberList(5, Arrays.asList(bob, amy)));

        LocalData.cacheReset();
        assertEquals("家人", LocalData.queryGroupWithGroupID(5).getGroupName());
        List<GroupMember> members = LocalData.queryGroupMemberList(5);
        assertEquals(2, members.size());
        // ordered by the users' nick; the group nick is the name shown
        assertEquals(3, members.get(0).getUserID());
        // Amy sorts before Bob by user nick, and her group nick comes back as the remark.
        assertEquals("小艾", members.get(0).getRemark());
        assertEquals("Bob", members.get(1).getUser().getNick());
    }

    private static SessionMessage message(long session, String id, String text, String time) {
        SessionMessage m = new SessionMessage();
        m.setSessionID(session);
        m.setMessageID(id);
        m.setFromUserID(2);
        m.setTradeCode(2);
        m.setMessageType(1);
        m.setContent(text);
        m.setOccurTime(time);
        m.setCreateTime(time);
        // Each message counts as one unread, so the unread totals grow by one per stored message.
        m.setUnreadCN(1);
        return m;
    }

    @Test
    public void sessionMessagesAndTheSessionListAreReadBack() {
        // m1 is new, so the save reports an insert.
        assertTrue(LocalData.saveFriendMessage(message(77, "m1", "你好", "2026-01-01 10:00:00")).isInserted());
        LocalData.saveFriendMessage(message(77, "m2", "在吗", "2026-01-01 10:01:00"));
        LocalData.saveFriendMessage(message(88, "m3", "hi", "2026-01-01 09:00:00"));
        // the same message delivered again is not stored twice
        assertFalse(LocalData.saveFriendMessage(message(77, "m2", "在吗", "2026-01-01 10:01:00")).isInserted());

        List<SessionMessage> chat = LocalData.queryChatMsgByUserID(77);
        assertEquals(2, chat.size());
        assertEquals("你好", chat.get(0).getContent());
        assertEquals("在吗", chat.get(1).getContent());

        List<SessionStat> sessions = LocalData.getSessionStatusList();
        assertEquals(2, sessions.size());
        // Session 77 comes first because its latest message is later than session 88's only one;
        // its two unread are one per distinct message, so the duplicate added none.
        assertEquals(77, sessions.get(0).getSessionID());
        assertEquals("在吗", sessions.get(0).getSessionMessage().getContent());
        assertEquals(2, sessions.get(0).getUnreadNumber());
        // Two unread in session 77 plus one in session 88 make 3, and marking session 77 read
        // leaves only session 88's one.
        assertEquals(3, LocalData.totalSessionUnread());
        LocalData.markedSessionRead(77, 1);
        assertEquals(1, LocalData.totalSessionUnread());
    }

    @Test
    public void aTransactionMarkedForRollbackLeavesNothing() {
        Boolean done = DatabaseContext.template().executeInTransaction(new TransactionCallback<Boolean>() {
            @Override
            public Boolean execute(SQLiteDatabase db, TransactionStatus status) {
                DatabaseContext.template().executeUpdate(db,
                        "insert into FRIENDS(SESSIONID,FRIENDID,STAT,UPTIME,CRTTIME)values(?,?,?,?,?)",
                        new Object[]{90L, 9L, 0, "2026-01-01 00:00:00", "2026-01-01 00:00:00"});
                // Asks for rollback from inside the callback, so the insert must not survive.
                status.setRollback();
                return true;
            }
        });
        // The callback's return value comes back even though its work was rolled back.
        assertTrue(done);
        int rows = DatabaseContext.template().query("select count(*) from FRIENDS where SESSIONID=?",
                new Object[]{90L}, new ResultSetExtractor<Integer>() {
                    @Override
                    public Integer extractData(Cursor c) {
                        // count(*) always yields exactly one row, so moving to it and reading
                        // column 0 gives the count.
                        c.moveToNext();
                        return c.getInt(0);
                    }
                });
        assertEquals(0, rows);
    }
}
