/*
 * Drives the app from its launcher activity under Robolectric against the test server reached
 * through Screens. It checks where first and later starts lead, that a stored session is renewed
 * on start, and that every activity declared in the manifest can be created. Tests that sign in
 * use restart, which stops the running app and waits until the server sees the user offline before
 * it builds a new splash activity. Each later wait for online can therefore only be met by the new
 * start. Screens.begin and Screens.stop bracket every test.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.database.DatabaseContext;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.ServiceCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenLoginAndLaterStartsGoToLogin() throws Exception {
        // On a fresh install the splash leads to the guide pages, and the guide's start button
        // then leads to login.
        Robolectric.buildActivity(SplashAct.class).setup();
        GuidePageAct guide = Screens.next(GuidePageAct.class);
        guide.findViewById(R.id.btn_start).performClick();
        Screens.next(LoginActivity.class);

        // A second launch must skip the guide and land directly on login.
        Robolectric.buildActivity(SplashAct.class).setup();
        Screens.next(LoginActivity.class);
    }

    @Test
    public void aSignedInUserStartsSignedInAndASessionPastHalfItsLifeIsRefreshed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Peer.register("erin", "pw-erin", "Erin");
        // Marks the guide as already seen, so the splash launches below go past it.
        new PreferenceUtils(app).setPrefBoolean(Constant.ISFIRST, false);
        Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "erin", "pw-erin");
        long uid = Screens.server().uid("erin");
        restart(uid);
        Screens.next(MainActivity.class);
        Screens.waitFor("online", () -> Screens.server().isOnline(uid));

        // The session is kept in a per-user preferences file named after the uid, and the test
        // reads and edits that file directly.
        SharedPreferences stored = app.getSharedPreferences("im.Account." + uid, Context.MODE_PRIVATE);
        String token = stored.getString("accessToken", null);
        // Backdates the token timestamp by 3700 seconds, just over an hour, and commits at once,
        // so the next start sees an aged token and must renew it; the check that the access token
        // changed confirms the renewal.
        stored.edit().putLong("tokenTimestamp", System.currentTimeMillis() - 3700 * 1000L).commit();
        restart(uid);
        MainActivity main = Screens.next(MainActivity.class);
        Screens.waitFor("online", () -> Screens.server().isOnline(uid));
        assertNotEquals(token, stored.getString("accessToken", null));
        // The main screen that opens after the renewal holds four fragments.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());

        // The splash screen's own refresh: an accepted one opens the main screen, a refused one the
        // login screen with automatic sign-in off.
        SplashAct splash = restart(uid);
        Screens.next(MainActivity.class);
        // Reloads the session data before each refresh, so the second refresh uses the refresh
        // token overwritten just before it.
        splash.getSessionData();
        splash.refreshToken();
        Screens.next(MainActivity.class);
        stored.edit().putString("refreshToken", "stale").commit();
        splash.getSessionData();
        splash.refreshToken();
        Screens.next(LoginActivity.class);
        // The default passed is true, so false here means the refused refresh stored automatic
        // sign-in as off.
        assertFalse(new PreferenceUtils(app).getPrefBoolean(Constant.IS_AUTO_LOGIN, true, app));
    }

    @Before
    public void begin() {
        Screens.begin();
    }

    @After
    public void stop() throws Exception {
        Screens.stop();
    }

    /** The app stops and is started again from the launcher. */
    private static SplashAct restart(long uid) throws Exception {
        // Without waiting for the server to drop the user, the caller's next wait for online could
        // pass on the old connection.
        Screens.stop();
        Screens.waitFor("offline", () -> !Screens.server().isOnline(uid));
        return Robolectric.buildActivity(SplashAct.class).setup().get();
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Builds a local store for user 5002 with a saved profile, a contact (session 77, user 2)
        // and a group (id 5), matching the ids in the extras below so that screens which look them
        // up find data.
        DatabaseContext.initDatabaseContext(app, 5002);
        SessionConfig.setLastUser(app, 5002, "amy");
        MyApplication.user = new User();
        MyApplication.user.setUserID(5002);
        MyApplication.user.setNick("Amy");
        MyApplication.user.setLanguage("hw");
        LocalData.saveUser(MyApplication.user);
        Contacter bob = new Contacter();
        bob.setSessionID(77);
        bob.setFriendID(2);
        bob.setUser(new User());
        bob.getUser().setUserID(2);
        bob.getUser().setNick("Bob");
        LocalData.saveContacter(bob);
        Group group = new Group();
        group.setGroupID(5);
        group.setGroupName("家人");
        LocalData.saveGroup(group);
        StringBuilder failed = new StringBuilder();
        // Walks every activity declared for the package and creates each one from a single intent
        // that carries all the extras the screens read, under each of the key names they use.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, cls).putExtra("sessionID", 77L).putExtra("user_id", 2L)
                    .putExtra("group_id", 5L).putExtra("gid", 5L).putExtra("groupID", 5L).putExtra("from", "new_group");
            if (cls == WaitingVideoCallAct.class) // an incoming say-hello push
                intent.putExtra("data", "{\"cd\":192,\"si\":77,\"pi\":2,\"oi\":\"m1\",\"ms\":{\"tl\":[{\"ui\":5002}],\"pn\":\"Bob\",\"au\":\"\"}}");
            try {
                // Left finishing, so that a request it sent without a connection (the group download of
                // GroupMemberAct) finds it finishing when it times out during a later test.
                Robolectric.buildActivity(cls, intent).setup().get().finish();
            } catch (RuntimeException e) {
                // Failures are collected instead of thrown, so one run reports every activity that
                // would not open, each with its exception and cause.
                failed.append(info.name).append(": ").append(e).append(" / ").append(e.getCause()).append('\n');
            }
        }
        // An empty string means every activity opened.
        assertEquals("", failed.toString());
    }
}
