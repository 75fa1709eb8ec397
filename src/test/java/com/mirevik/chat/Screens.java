package com.mirevik.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.ChatServer;

/** Test helpers: the stand-in server, shared by every test, and following the screens the app opens. */
public class Screens {

    private static ChatServer server;

    /** Started once; the chat.server setting points at it before the app reads it. */
    public static synchronized ChatServer server() throws Exception {
        if (server == null) {
            server = ChatServer.start(0);
            System.setProperty("chat.server", server.url());
        }
        return server;
    }

    /** Runs the main looper for a while, letting background threads post to it. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Waits (a few seconds at most) for the app to start an activity, and opens it. */
    public static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                assertEquals(expected.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
            idle(50);
        }
        assertNotNull("no screen opened, expected " + expected.getSimpleName(), null);
        return null;
    }
}
