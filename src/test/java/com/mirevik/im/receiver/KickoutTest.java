/*
 * Checks two connection behaviours of a signed-in client against the test server. A sign-in of the
 * same account from another connection finishes the main screen and shows the login screen with a
 * notice, even after the session was renewed. A dropped connection is not restored while there is
 * no network, but it returns once the network does.
 */
package com.mirevik.im.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.im.client.IMSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A newer sign-in of the same account elsewhere sends this one to the login screen, after a renewed session too; the connection comes back with the network. */
@RunWith(RobolectricTestRunner.class)
public class KickoutTest {

    @Test
    public void aSecondSignInSendsTheFirstToTheLoginScreen() throws Exception {
        Screens.begin();
        Peer elsewhere = Peer.register("gina", "pw-gina", "Gina");
        MainActivity main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "gina", "pw-gina");
        // The session is renewed after the client's connection errors; the kick carries the new token.
        Context app = RuntimeEnvironment.getApplication();
        long uid = Screens.server().uid("gina");
        String token = new IMSession(app, uid).getAccessToken();
        // A connection error broadcast makes the client renew its session, and the wait checks
        // that the stored access token changed.
        app.sendBroadcast(new Intent(ActionMessage.ACTION_CONNECT_SERVER_ERROR));
        Screens.waitFor("a renewed session", () -> !token.equals(new IMSession(app, uid).getAccessToken()));
        // Idles for half a second, then waits for the renewed session to be online before the
        // second sign-in, so the kick is tested against the renewed connection.
        Screens.idle(500);
        Screens.waitFor("online again", () -> Screens.server().isOnline(uid));

        // Connecting as the same account from another connection triggers the kick.
        elsewhere.connect();
        LoginActivity login = Screens.next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // The login screen is filled with the kicked account, and the latest dialog shows the
        // kickout string.
        assertEquals("gina", ((EditText) login.findViewById(R.id.et_phonenumber)).getText().toString());
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals(login.getString(R.string.kickout), notice.getText().toString());
        elsewhere.close();
        Screens.stop();
    }

    @Test
    public void theConnectionComesBackWhenTheNetworkReturns() throws Exception {
        Screens.begin();
        Peer.register("hugo", "pw-hugo", "Hugo");
        Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "hugo", "pw-hugo");
        long uid = Screens.server().uid("hugo");
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // Removes the active network before the server drops the user, so after 1.5 seconds of
        // idling the client must still be offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.server().drop(uid);
        Screens.idle(1500);
        assertFalse("no connection without a network", Screens.server().isOnline(uid));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network and announcing it with the connectivity broadcast must bring the
        // client back online.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor("online again", () -> Screens.server().isOnline(uid));
        Screens.stop();
    }
}
