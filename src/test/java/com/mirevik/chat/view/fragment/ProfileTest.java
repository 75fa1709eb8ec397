/*
 * Exercises the profile tab of the main screen and the screens it opens, signed in as a fresh
 * account against the test server. It covers editing the nickname, signature and language and
 * reading them back from the server, refusing a blank nickname, and keeping the sound setting over
 * a restart. It also covers logging out, the about page and the version check. signIn runs before
 * each test and leaves main holding the signed-in main screen. Helpers such as meTab and
 * personalInfo start from main, and after restart the tests reassign main to the screen the new
 * launch reaches.
 */
package com.mirevik.chat.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.view.activity.AboutAct;
import com.mirevik.chat.view.activity.ChooseLanguageAct;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.chat.view.activity.PersonalInfoAct;
import com.mirevik.chat.view.activity.SetSoundsAct;
import com.mirevik.chat.view.activity.SplashAct;
import com.mirevik.chat.view.activity.UpdateInfoAct;
import com.mirevik.chat.view.activity.UpdateSignAct;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The "me" tab, personal info, sounds, about, the version check, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Counts test instances, and JUnit makes one per test, so me becomes mia1, mia2 and so on,
     * giving each test its own account.
     */
    private static int run;
    private final String me = "mia" + ++run;
    private Peer mia;
    private long uid;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        Screens.begin();
        // Marks the guide as seen so that later launches through the splash skip it.
        new PreferenceUtils(RuntimeEnvironment.getApplication()).setPrefBoolean(Constant.ISFIRST, false);
        mia = Peer.register(me, "pw-mia", "Mia");
        uid = Screens.server().uid(me);
        // Signs in through the login screen and keeps the main screen it leads to.
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-mia");
    }

    @After
    public void stop() throws Exception {
        Screens.stop();
    }

    /** The "me" tab, once the profile has come from the server. */
    private View meTab() throws Exception {
        // Opens the me tab and takes the view of the fragment tagged tab_profile.
        main.findViewById(R.id.rl_tab_me).performClick();
        View tab = main.getSupportFragmentManager().findFragmentByTag("tab_profile").getView();
        // The nickname is filled only once the profile has arrived, so an empty one means the tab
        // is not ready yet.
        Screens.waitFor("profile shown", () -> text(tab, R.id.tv_nickname).length() > 0);
        return tab;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private PersonalInfoAct personalInfo() throws Exception {
        meTab().findViewById(R.id.rl_head_img).performClick();
        return Screens.next(PersonalInfoAct.class);
    }

    /** Stops the app and starts it again from the launcher. */
    private void restart() throws Exception {
        Screens.stop();
        // Without this wait, a later check for the user being online could pass on the old
        // connection.
        Screens.waitFor("offline", () -> !Screens.server().isOnline(uid));
        Robolectric.buildActivity(SplashAct.class).setup();
    }

    @Test
    public void nicknameSignatureAndLanguageComeBackFromTheServerAfterSigningInAgain() throws Exception {
        PersonalInfoAct info = personalInfo();
        assertEquals(me, text(info, R.id.tv_account));
        info.findViewById(R.id.rl_nickname).performClick();
        UpdateInfoAct nickname = Screens.next(UpdateInfoAct.class);
        assertEquals("Mia", text(nickname, R.id.et_content));
        // The typed text is checked on the personal info screen, which must pick up the change
        // after the editor closes.
        Screens.type(nickname, R.id.et_content, "米娅");
        nickname.findViewById(R.id.rl_right).performClick();
        // Waits for the editor to finish after the save.
        Screens.waitFor("nickname saved", nickname::isFinishing);
        Screens.waitFor("nickname shown", () -> "米娅".equals(text(info, R.id.tv_nickname)));

        info.findViewById(R.id.rl_sign).performClick();
        UpdateSignAct sign = Screens.next(UpdateSignAct.class);
        Screens.type(sign, R.id.content_content, "今天也要开心");
        sign.findViewById(R.id.rl_right).performClick();
        Screens.waitFor("signature saved", sign::isFinishing);
        Screens.waitFor("signature shown", () -> "今天也要开心".equals(text(info, R.id.tv_sign)));
        Screens.back(info);

        View tab = meTab();
        assertEquals("米娅", text(tab, R.id.tv_nickname));
        tab.findViewById(R.id.rl_language).performClick();
        ChooseLanguageAct choose = Screens.next(ChooseLanguageAct.class);
        shadowOf((ListView) choose.findViewById(R.id.listview_choose_language)).performItemClick(8);
        choose.findViewById(R.id.rl_right).performClick();
        Screens.waitFor("language saved", choose::isFinishing);
        // Robolectric does not hand a finished activity's result back by itself, so the result the
        // language screen set is delivered to the main screen here; the tab then shows the new
        // language.
        shadowOf(main).receiveResult(new Intent(main, ChooseLanguageAct.class), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals("维吾尔语", text(tab, R.id.tv_language));

        tab.findViewById(R.id.btn_exit_login).performClick();
        LoginActivity login = Screens.next(LoginActivity.class);
        // Logging out leads to login, and the wait makes sure the server has seen the disconnect
        // before the other connection signs in.
        Screens.waitFor("offline", () -> !Screens.server().isOnline(uid));
        // meanwhile the account signs in on another phone, which reads what the server stored
        JSONObject profile = mia.connect().request(201, new JSONObject()).getJSONObject("ct");
        mia.close();
        assertEquals("米娅", profile.getString("nm"));
        assertEquals("今天也要开心", profile.getString("sn"));
        assertEquals("www", profile.getString("ln"));
        // and this phone's copy is turned back, so what it shows next can only come from the server
        User old = LocalData.queryUserFromUserID(uid);
        old.setNick("Mia");
        old.setSignInfo("");
        old.setLanguage("hw");
        LocalData.saveUser(old);
        // Signs in again with the reverted local copy in place.
        main = Screens.signIn(login, me, "pw-mia");
        main.findViewById(R.id.rl_tab_me).performClick();
        View again = main.getSupportFragmentManager().findFragmentByTag("tab_profile").getView();
        Screens.waitFor("the profile from the server", () -> "米娅".equals(text(again, R.id.tv_nickname)));
        assertEquals("维吾尔语", text(again, R.id.tv_language));
        // Signing in again must also write the server's profile to the local store and to
        // MyApplication.user, and the personal info screen must show it.
        User stored = LocalData.queryUserFromUserID(uid);
        assertEquals("米娅", stored.getNick());
        assertEquals("今天也要开心", stored.getSignInfo());
        assertEquals("www", stored.getLanguage());
        assertEquals("今天也要开心", MyApplication.user.getSignInfo());
        assertEquals("今天也要开心", text(personalInfo(), R.id.tv_sign));
    }

    @Test
    public void anEmptyNicknameIsRefused() throws Exception {
        PersonalInfoAct info = personalInfo();
        info.findViewById(R.id.rl_nickname).performClick();
        UpdateInfoAct nickname = Screens.next(UpdateInfoAct.class);
        // Text of only spaces counts as empty: the editor shows the empty-content toast, stays
        // open, and the stored nickname stays Mia.
        Screens.type(nickname, R.id.et_content, "   ");
        nickname.findViewById(R.id.rl_right).performClick();
        Screens.toast("内容不能为空");
        assertFalse(nickname.isFinishing());
        assertEquals("Mia", LocalData.queryUserFromUserID(uid).getNick());
    }

    @Test
    public void theSoundChoiceHoldsAfterARestart() throws Exception {
        meTab().findViewById(R.id.ll_sound_set).performClick();
        SetSoundsAct sounds = Screens.next(SetSoundsAct.class);
        CheckBox sound = sounds.findViewById(R.id.cb_shengyin);
        // Sound starts switched on for a new account.
        assertTrue(sound.isChecked());
        sound.performClick();
        Screens.back(sounds);

        // After a relaunch the choice is read back: sound stays off, while cb_zhendong, left
        // untouched, stays checked.
        restart();
        // The relaunch leads to the main screen, which replaces main so that meTab works on it.
        main = Screens.next(MainActivity.class);
        meTab().findViewById(R.id.ll_sound_set).performClick();
        sounds = Screens.next(SetSoundsAct.class);
        assertFalse(((CheckBox) sounds.findViewById(R.id.cb_shengyin)).isChecked());
        assertTrue(((CheckBox) sounds.findViewById(R.id.cb_zhendong)).isChecked());
    }

    @Test
    public void logOutOpensTheLoginScreenWithTheAccountAndTheNextStartStaysThere() throws Exception {
        meTab().findViewById(R.id.btn_exit_login).performClick();
        LoginActivity login = Screens.next(LoginActivity.class);
        // Logging out finishes the main screen and fills the login screen with the account name.
        assertTrue(main.isFinishing());
        assertEquals(me, text(login, R.id.et_phonenumber));
        Screens.waitFor("offline", () -> !Screens.server().isOnline(uid));

        // The next launch lands on login again, with the account still filled in, instead of
        // signing in automatically.
        Robolectric.buildActivity(SplashAct.class).setup();
        login = Screens.next(LoginActivity.class);
        assertEquals(me, text(login, R.id.et_phonenumber));
    }

    @Test
    public void aboutShowsTheVersionAndTheCheckReportsANewerVersion() throws Exception {
        View tab = meTab();
        tab.findViewById(R.id.ll_about).performClick();
        AboutAct about = Screens.next(AboutAct.class);
        // The installed version is 1.0.0, shown with its prefix.
        assertEquals("版本 1.0.0", text(about, R.id.tv_version));
        Screens.back(about);

        tab.findViewById(R.id.ll_check_update).performClick();
        // With the server at the same version, the check reports being up to date; the dialog is
        // then dismissed so that dialogText reads the next one.
        Screens.waitFor("up to date", () -> dialogText().equals("已经是最新版本"));
        ShadowDialog.getLatestDialog().dismiss();

        // the installed version may be the lowest the server still takes
        assertEquals(0, LoginActivity.compare("1.0.0", "1.0.0"));
        // The server now offers 1.1.0 while still accepting 1.0.0, so a restart still reaches the
        // main screen and must flag the newer version.
        Screens.server().lastVersion = "1.1.0";
        Screens.server().minVersion = "1.0.0";
        try {
            restart();
            main = Screens.next(MainActivity.class);
            View red = main.findViewById(R.id.tv_me_red);
            // Waits for the me tab's red dot to become visible after the restart.
            Screens.waitFor("the red dot on the me tab", () -> red.getVisibility() == View.VISIBLE);
            tab = meTab();
            // The tab names the newer version the server offers.
            assertEquals("发现新版本，请点击更新(1.1.0)", text(tab, R.id.tv_version_name));
            tab.findViewById(R.id.ll_check_update).performClick();
            Screens.waitFor("a newer version", () -> dialogText().equals("发现新版本(1.1.0)，是否更新？"));
        } finally {
            // Puts the server's versions back to 1.0.0 and 0 even when an assertion above fails.
            Screens.server().lastVersion = "1.0.0";
            Screens.server().minVersion = "0";
        }
    }

    private static String dialogText() {
        // Returns an empty string while no dialog or no message view exists, so waitFor can poll
        // it before a dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return message == null ? "" : message.getText().toString();
    }
}
