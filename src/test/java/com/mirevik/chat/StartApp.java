package com.mirevik.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ChatServer;

/**
 * The start: the chat server stand-in on loopback, then the launcher activity of the manifest,
 * twice (a first start and the next one). Each screen reached is printed with the texts it shows;
 * a screen whose only button goes on (the guide) is tapped, and a screen that waits for input
 * (the login form) ends a start.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("chat.server") == null)
            System.setProperty("chat.server", ChatServer.start(0).url());
        System.out.println("chat server stand-in at " + System.getProperty("chat.server"));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        for (String run : new String[] { "first start", "next start" }) {
            System.out.println("== " + run);
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            print(screen);
            for (int waited = 0; waited < 20 && findAll(screen, EditText.class).isEmpty(); ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    print(screen);
                    waited = 0;
                } else if (++waited == 6 && findAll(screen, Button.class).size() == 1) {
                    Button go = findAll(screen, Button.class).get(0);
                    System.out.println("   tap " + go.getText());
                    go.performClick();
                }
            }
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        for (TextView t : findAll(screen, TextView.class)) {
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

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }
}
