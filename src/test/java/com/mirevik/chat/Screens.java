package com.mirevik.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.chat.view.activity.ContactsInfoAct;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.im.remotecall.ServiceCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.server.ChatServer;

/** Test helpers: the stand-in server, shared by every test, and following the screens the app opens. */
public class Screens {

    private static ChatServer server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static long clock;
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Before each test: the stand-in, and AsyncTasks on a pool of their own, so that a request a
     * screen of an earlier test left waiting for its answer does not hold up this test's requests.
     */
    public static void begin() {
        server();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        // Each test is a new process: ServiceCall registers its receiver once per process, on this test's application.
        ReflectionHelpers.setStaticField(ServiceCall.class, "messageReceiver", null);
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(ServiceCall.class, "serviceMessageQueue").clear();
    }

    /** Started once; the chat.server setting points at it before the app reads it. */
    public static synchronized ChatServer server() {
        if (server == null) {
            try {
                server = ChatServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("chat.server", server.url());
        }
        return server;
    }

    /**
     * Runs the main looper as real time passes, letting background threads post to it, and runs the
     * services the app starts, one instance each, as Android does.
     */
    private static void step() throws InterruptedException {
        Thread.sleep(10);
        long now = System.currentTimeMillis();
        long passed = clock == 0 ? 10 : Math.min(now - clock, 200);
        clock = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        // a screen that finished itself goes away, as on Android
        for (Activity screen : new ArrayList<>(screens.keySet())) {
            if (screen.isFinishing())
                back(screen);
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(cls);
                if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication())
                    services.put(cls, service = Robolectric.buildService(cls, started).create());
                service.withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
            step();
    }

    /** Waits, 20 seconds at most, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Waits for the app to start an activity, and opens it. */
    public static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null)
                started[0] = intent;
            return started[0] != null;
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(expected, started[0]).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Leaves a screen opened by next(), as the back key does. */
    public static void back(Activity screen) {
        screen.finish();
        ActivityController<? extends Activity> controller = screens.remove(screen);
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Stops the app, as leaving a test must: its chat connection, whose threads would outlive the test, and its screens. */
    public static void stop() throws InterruptedException {
        ServiceCall.stopService(RuntimeEnvironment.getApplication());
        idle(100);
        for (Activity screen : new ArrayList<>(screens.keySet()))
            back(screen);
    }

    /** Waits for a toast with this text. */
    public static void toast(String text) throws InterruptedException {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a row of the list whose view textId shows this text, and returns its position. */
    public static int row(ListView list, int textId, String text) throws InterruptedException {
        int[] at = { -1 };
        waitFor(text + " listed", () -> {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && text.contentEquals(view.getText()))
                    at[0] = list.getPositionForView(list.getChildAt(i));
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** Taps the row of the list that shows this text. */
    public static void tapRow(ListView list, int textId, String text) throws InterruptedException {
        shadowOf(list).performItemClick(row(list, textId, text));
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Signs in through the login screen, and waits for the main screen and the chat connection online. */
    public static MainActivity signIn(LoginActivity login, String account, String password) throws Exception {
        type(login, R.id.et_phonenumber, account);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        MainActivity main = next(MainActivity.class);
        long uid = server().uid(account);
        waitFor("online", () -> server().isOnline(uid));
        return main;
    }

    /** Opens the chat with a friend from the main screen: contacts tab, the friend's row, details, send a message. */
    public static ChatActivity openChat(MainActivity main, String nick) throws InterruptedException {
        main.findViewById(R.id.rl_tab_contacts).performClick();
        ListView contacts = main.findViewById(R.id.listview_contacts);
        View[] row = new View[1];
        waitFor(nick + " listed", () -> {
            shadowOf(contacts).populateItems();
            for (int i = 0; i < contacts.getChildCount(); i++) {
                TextView name = contacts.getChildAt(i).findViewById(R.id.tv_nickname);
                if (name != null && nick.contentEquals(name.getText()))
                    row[0] = contacts.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        next(ContactsInfoAct.class).findViewById(R.id.btn_send_msg).performClick();
        return next(ChatActivity.class);
    }
}
