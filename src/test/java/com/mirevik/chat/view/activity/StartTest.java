package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.common.AesCrypt;
import com.mirevik.common.Base64;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.database.DatabaseContext;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.ServiceCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app's start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenLoginAndLaterStartsGoToLogin() throws Exception {
        Robolectric.buildActivity(SplashAct.class).setup();
        GuidePageAct guide = Screens.next(GuidePageAct.class);
        guide.findViewById(R.id.btn_start).performClick();
        Screens.next(LoginActivity.class);

        Robolectric.buildActivity(SplashAct.class).setup();
        Screens.next(LoginActivity.class);
    }

    @Test
    public void aStoredValidSessionOpensTheMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        IMSession session = new IMSession(app, 5001);
        session.setServerIp("127.0.0.1");
        session.setServerPort(Screens.server().imPort());
        session.setAccessToken("access");
        session.setRefreshToken("refresh");
        session.setExpiresIn(7200);
        session.setAesData(Base64.encodeToString(AesCrypt.generateAESKeyBytes()), Base64.encodeToString(new byte[16]));
        session.setTokenTimestamp();
        session.commit();
        SessionConfig.setLastUser(app, 5001, "amy");
        new PreferenceUtils(app).setPrefBoolean(Constant.ISFIRST, false);

        Robolectric.buildActivity(SplashAct.class).setup();
        MainActivity main = Screens.next(MainActivity.class);
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        ServiceCall.stopService(app);
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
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
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, cls).putExtra("sessionID", 77L).putExtra("user_id", 2L)
                    .putExtra("group_id", 5L).putExtra("gid", 5L).putExtra("groupID", 5L).putExtra("from", "new_group");
            if (cls == WaitingVideoCallAct.class) // an incoming say-hello push
                intent.putExtra("data", "{\"cd\":192,\"si\":77,\"pi\":2,\"oi\":\"m1\",\"ms\":{\"tl\":[{\"ui\":5002}],\"pn\":\"Bob\",\"au\":\"\"}}");
            try {
                Robolectric.buildActivity(cls, intent).setup();
            } catch (RuntimeException e) {
                failed.append(info.name).append(": ").append(e).append(" / ").append(e.getCause()).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }
}
