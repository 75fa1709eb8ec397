/*
 * Launches the app's launcher activity three times under Robolectric, after making an account
 * through Peer, and prints each screen reached with its visible texts. After each launch it polls
 * for newly started activities and builds each one. It fills in the login form once on the second
 * run, and taps the only button of a screen with no text field once that screen has sat quiet.
 * print, findAll and collect walk the window's view tree to gather texts and widgets.
 * Screens.begin runs once before all runs, and Screens.stop ends each run.
 */
package com.mirevik.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirevik.chat.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the chat server stand-in on loopback, then the launcher activity of the manifest, three
 * times: a first start, the next one, where the user signs in (an account "demo", password "demo123",
 * made at the stand-in), and one more, signed in. Each screen reached is printed with the texts it
 * shows; a screen whose only button goes on (the guide) is tapped.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Screens.begin();
        System.out.println("chat server stand-in at " + System.getProperty("chat.server"));
        Peer.register("demo", "demo123", "演示用户");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limiting the query to this package matches only this app's launcher; the explicit
        // component set next lets the same intent be given to each launcher activity built.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        for (String run : new String[] { "first start", "next start", "start after signing in" }) {
            System.out.println("== " + run);
            Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            print(screen);
            // waited counts quiet polls in a row and goes back to 0 whenever a screen opens; the
            // sign-in branch leaves it as it is. With no new screen, polls 1 to 3 just wait, poll
            // 4 may tap a lone button, and poll 5 ends the run.
            for (int waited = 0; waited < 20; ) {
                Screens.idle(500);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    print(screen);
                    waited = 0;
                } else if (screen instanceof LoginActivity && run.startsWith("next")) {
                    System.out.println("   sign in as demo");
                    ((EditText) screen.findViewById(R.id.et_phonenumber)).setText("demo");
                    ((EditText) screen.findViewById(R.id.et_password)).setText("demo123");
                    screen.findViewById(R.id.btn_login).performClick();
                    // Renaming the loop variable keeps the sign-in branch to one firing; the
                    // for-each still moves on to the next array entry.
                    run = "signing in";
                } else if (++waited == 4 && findAll(screen, Button.class).size() == 1 && findAll(screen, EditText.class).isEmpty()) {
                    Button go = findAll(screen, Button.class).get(0);
                    System.out.println("   tap " + go.getText());
                    go.performClick();
                } else if (waited > 4) {
                    break;
                }
            }
            Screens.stop();
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        for (TextView t : findAll(screen, TextView.class)) {
            // EditText and Button are TextView subclasses, so empty fields print their hint and
            // buttons print their labels.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (t.isShown() && s != null && s.length() > 0)
                texts.append(" [").append(s).append(']');
        }
        System.out.println("-> " + screen.getClass().getSimpleName() + texts);
    }

    private static <T extends View> List<T> findAll(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(screen.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Walks depth first in child order and adds a matching group before its children, so results
     * follow layout order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }
}
