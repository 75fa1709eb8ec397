/*
 * Robolectric tests that register, sign in and reset a password through the app's screens. They
 * check toasts, the next screen, the saved user id and the profile in LocalData against the server
 * reached through Screens.server(). Each test calls Screens.begin and sets Constant.ISFIRST to
 * false before any activity is built, and calls Screens.stop afterwards. registerForm fills the
 * whole sign-up form, with the SMS code read back from the server, but leaves the register button
 * to the test.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: register, sign in, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void begin() throws Exception {
        Screens.begin();
        new PreferenceUtils(RuntimeEnvironment.getApplication()).setPrefBoolean(Constant.ISFIRST, false);
    }

    @After
    public void stop() throws Exception {
        Screens.stop();
    }

    /**
     * Gives each seed a fixed 11-digit number: 139 followed by the seed's absolute hash modulo
     * 100000000, zero padded to 8 digits; a hash of 123 gives 13900000123.
     */
    private static String phone(String seed) {
        return "139" + String.format("%08d", Math.abs(seed.hashCode()) % 100000000);
    }

    /** Fills the sign-up form and asks the stand-in for the SMS code. */
    private static RegisterAct registerForm(String account, String phone) throws Exception {
        // Reaches the sign-up screen through the register link of a fresh LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        RegisterAct register = Screens.next(RegisterAct.class);
        Screens.type(register, R.id.et_phonenumber, phone);
        register.findViewById(R.id.btn_send_code).performClick();
        // The code comes from the server's record for this phone, polled until it appears.
        Screens.waitFor("sms code", () -> Screens.server().smsCode(phone) != null);
        Screens.type(register, R.id.et_code, Screens.server().smsCode(phone));
        Screens.type(register, R.id.et_account, account);
        Screens.type(register, R.id.et_nickname, "新用户");
        Screens.type(register, R.id.et_password, "secret1");
        register.findViewById(R.id.et_language).performClick();
        ChooseLanguageAct_zhuce choose = Screens.next(ChooseLanguageAct_zhuce.class);
        ListView languages = choose.findViewById(R.id.listview_choose_language);
        // The test that registers newbie expects language "hw" to be stored from this pick at
        // position 3.
        shadowOf(languages).performItemClick(3);
        choose.findViewById(R.id.rl_right).performClick();
        assertTrue(choose.isFinishing());
        // The chooser and the form are built separately, so the chooser's result intent is handed
        // to the form's onActivityResult by hand.
        shadowOf(register).receiveResult(new Intent(register, ChooseLanguageAct_zhuce.class), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        return register;
    }

    @Test
    public void registerWithTheSmsCodeThenSignIn() throws Exception {
        RegisterAct register = registerForm("newbie", phone("newbie"));
        register.findViewById(R.id.btn_register).performClick();
        Screens.toast("注册成功");
        LoginActivity login = Screens.next(LoginActivity.class);

        Screens.signIn(login, "newbie", "secret1");
        // The id the app saved for its last user must equal the one the server gave newbie.
        long uid = SessionConfig.getLastUserID(login);
        assertEquals(Screens.server().uid("newbie"), uid);
        // The profile reaches LocalData after sign-in returns, so the test waits before reading
        // it.
        Screens.waitFor("profile stored", () -> LocalData.queryUserFromUserID(uid) != null);
        User me = LocalData.queryUserFromUserID(uid);
        assertEquals("新用户", me.getNick());
        assertEquals("newbie", me.getAccount());
        assertEquals("hw", me.getLanguage());
    }

    @Test
    public void anAccountNameTakenIsRefused() throws Exception {
        Peer.register("taken", "pw", "先来");
        // The phone comes from a different seed, so only the account name clashes.
        RegisterAct register = registerForm("taken", phone("taken2"));
        // Calls the account field's focus listener as if the field lost focus, the point where the
        // form checks the name.
        register.findViewById(R.id.et_account).getOnFocusChangeListener().onFocusChange(register.findViewById(R.id.et_account), false);
        Screens.toast("账号已存在");
        assertEquals(View.VISIBLE, register.findViewById(R.id.iv_error).getVisibility());
        // Clears the toasts recorded so far, so the earlier toast cannot satisfy the check after
        // the register press.
        ShadowToast.reset();
        register.findViewById(R.id.btn_register).performClick();
        Screens.toast("账号已存在");
        // A refused registration keeps the form open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        Peer.register("carol", "right", "Carol");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.type(login, R.id.et_phonenumber, "carol");
        Screens.type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        Screens.toast("账号或密码错误");
    }

    @Test
    public void resetAForgottenPasswordThenSignInWithIt() throws Exception {
        // The reset uses the phone the account was registered with.
        String phone = Peer.register("dave", "old-pw", "Dave").phone;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_pwd).performClick();
        ForgotPwdAct forgot = Screens.next(ForgotPwdAct.class);
        Screens.type(forgot, R.id.et_phonenumber, phone);
        forgot.findViewById(R.id.btn_send_code).performClick();
        Screens.waitFor("sms code", () -> Screens.server().smsCode(phone) != null);
        Screens.type(forgot, R.id.et_code, Screens.server().smsCode(phone));
        Screens.type(forgot, R.id.et_password, "new-pw1");
        forgot.findViewById(R.id.btn_ok).performClick();
        login = Screens.next(LoginActivity.class);

        Screens.signIn(login, "dave", "new-pw1");
    }
}
