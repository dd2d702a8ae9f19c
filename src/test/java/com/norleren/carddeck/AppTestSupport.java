/*
 * Drives the real app under Robolectric against a running server: activities are built through
 * ActivityController and tracked so closeAll can destroy them, every wait idles the main looper so
 * callbacks posted with runOnUiThread or post get to run, and a Player opens its own socket.io
 * connection to act as another user. Views are looked up by text and type rather than by id.
 */
package com.norleren.carddeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norleren.carddeck.Activity.CreateGameActivity;
import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.table.UserIdStore;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.thread.EventThread;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers shared by the tests: the launcher started as a user starts it, waiting for the server's
 * answers while the main looper runs, the texts on screen, and a second player as a plain
 * socket.io client.
 */
public class AppTestSupport {
    /**
     * Taken from the carddeck.server system property, with a local default.
     */
    public static final String SERVER = System.getProperty("carddeck.server", "http://127.0.0.1:38452");

    /** Runs the main looper until cond holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        // Idles first, so answers queued on the main looper are handled before the condition is
        // tested; between tries the thread sleeps 10 ms so the socket threads can deliver.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the launcher and logs in afresh; returns it once the server has answered. */
    public static ActivityController<MainActivity> launch() {
        // setup takes the launcher through create, start and resume, as a user's launch does.
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class).setup());
        login();
        return main;
    }

    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    private static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    /**
     * Destroys what the test opened (call it from @After), so no table of an earlier test still
     * answers the shared socket's events.
     */
    public static void closeAll() {
        // Newest first, so screens are destroyed in the reverse of the order they opened; ones
        // already destroyed, such as a screen closed through back, are skipped.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) controllers.get(i).destroy();
        }
        controllers.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that from asked for, as Android would, and stops from behind it. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // getNextStartedActivity takes the intent off the recorded queue, so each call consumes
        // one start.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> opened = track(Robolectric.buildActivity(type, next).setup());
        // The source stops only after the new screen is set up, as on a device; the new screen is
        // then ActivityHolder's activity, so BaseActivity.onStop sees another screen and keeps the
        // connection.
        from.pause().stop();
        return opened;
    }

    /**
     * Fills in Create Room as a user does (toggles in screen order: jokers, points, coins, chips;
     * fields: name, points, amount) and opens the table on the new room. amount is for coins, or
     * for chips when chips is true; null leaves coins and chips off, and points null leaves points
     * off.
     */
    public static ActivityController<GameActivity> createTable(ActivityController<MainActivity> main, String room,
            boolean jokers, Integer points, Integer amount, boolean chips) {
        click(main.get().getWindow().getDecorView(), "Create Room");
        ActivityController<CreateGameActivity> create = open(main, CreateGameActivity.class);
        View root = create.get().getWindow().getDecorView();
        List<EditText> fields = views(root, EditText.class);
        List<ToggleButton> toggles = views(root, ToggleButton.class);
        fields.get(0).setText(room);
        if (jokers) toggles.get(0).performClick();
        if (points != null) {
            toggles.get(1).performClick();
            fields.get(1).setText("" + points);
        }
        if (amount != null) {
            // Coins and chips share the third field; chips use the fourth toggle and coins the
            // third.
            toggles.get(chips ? 3 : 2).performClick();
            fields.get(2).setText("" + amount);
        }
        click(root, "Create Room");
        // Create finishing is the sign that the room was stored; back then resumes the launcher,
        // whose onResume asks for the table that open reads.
        waitFor("room created", create.get()::isFinishing);
        back(create, main);
        return open(main, GameActivity.class);
    }

    /** A room name no other test uses. */
    public static String roomName() {
        // nanoTime differs between calls, so rooms do not collide across tests.
        return "r" + System.nanoTime();
    }

    /** Sends one touch event of action at pixel (x, y) to the table, as Android does. */
    public static void touch(GameActivity game, int action, float x, float y) {
        // Down time 0 and meta state 0; the looper is idled afterwards so anything the touch
        // posted has run.
        game.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag from one pixel point to another: down, a few moves, up. */
    public static void drag(GameActivity game, Vec2 from, Vec2 to) {
        touch(game, MotionEvent.ACTION_DOWN, from.x, from.y);
        // Four moves at quarter steps: from (100, 100) to (300, 500) they land at (150, 200),
        // (200, 300), (250, 400) and (300, 500).
        for (int i = 1; i <= 4; i++) {
            touch(game, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4);
        }
        touch(game, MotionEvent.ACTION_UP, to.x, to.y);
    }

    /** Finishes the screen on top and brings back the one below it, as the back stack does. */
    public static void back(ActivityController<?> top, ActivityController<?> below) {
        // The screen below resumes before the top one stops, so ActivityHolder already points at
        // it and the top's onStop does not disconnect.
        below.restart().start().resume();
        top.pause().stop().destroy();
    }

    /** A fresh getaccount, as SessionManager does it after a reconnect. */
    public static void login() {
        // Clearing the id first lets the wait tell the new answer from a login done earlier.
        UserIdStore.getInstance().setUserId(0);
        SessionManager.getInstance().loginWithoutCallback();
        waitFor("login", () -> UserIdStore.getInstance().getUserId() != 0);
    }

    /** The app's own socket, which SocketClient keeps to itself. */
    public static Socket appSocket() throws Exception {
        Field f = SocketClient.class.getDeclaredField("socket");
        // Reflection, since the field is private; Field.get returns the live socket object itself.
        f.setAccessible(true);
        return (Socket) f.get(SocketClient.getInstance());
    }

    /**
     * Runs send, which makes the app request name, and answers that request with the error err
     * before the server's own answer can arrive (the socket's event thread is held meanwhile).
     */
    public static void failNextRequest(String name, String err, Runnable send) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The queued task blocks the socket's event thread on the latch, so the server's real
        // reply waits behind it while the fake one is delivered.
        EventThread.exec(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            send.run();
            Field f = SocketClient.class.getDeclaredField("requestCounter");
            f.setAccessible(true);
            // The reply carries requestCounter's value after send as its id, with err set and res
            // null; it is handed straight to the first listener registered for name plus "_ret".
            JSONObject answer = new JSONObject().put("err", err).put("res", JSONObject.NULL).put("i", f.getInt(SocketClient.getInstance()));
            appSocket().listeners(name + "_ret").get(0).call(answer);
        } finally {
            // Released even when send or the reflection throws, so the event thread never stays
            // blocked.
            hold.countDown();
        }
    }

    /** The message of the newest alert, or null. */
    public static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; other dialogs and dismissed alerts give null.
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView msg = d.findViewById(android.R.id.message);
        return msg == null ? null : msg.getText().toString();
    }

    /** Every text shown under root, depth first. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Pre-order: a view's own text comes before its children's; buttons and edit fields count,
        // since they are TextViews.
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** The views of type under root, in the order they were added. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    /** Clicks the first clickable view under root whose text is text. */
    public static void click(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // Requiring a click listener skips a plain label that carries the same text.
            if (v.getText().toString().equals(text) && v.hasOnClickListeners()) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button says " + text);
    }

    /**
     * Returns the first view with exactly this text, clickable or not, depth first; null when none
     * matches.
     */
    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A second player: a plain socket.io client that records every event it gets. */
    public static class Player {
        public final Socket socket;
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public int userId;

        public Player(String name) throws Exception {
            socket = IO.socket(SERVER);
            // Listeners go on before connect, so no event is missed; each is recorded as its name,
            // a space and its first argument's text.
            for (String e : new String[] {"getroom_ret", "carddata", "coindata", "onnewgame", "ondata"}) {
                socket.on(e, args -> events.add(e + " " + args[0]));
            }
            socket.connect();
            // A userkey made unique with the clock gives each Player a new account.
            userId = request("getaccount", new JSONObject().put("userkey", "key-" + name + System.nanoTime()).put("username", name)).getInt("userid");
        }

        /** Sends a request and returns its res; fails on an error. */
        public JSONObject request(String name, JSONObject body) throws Exception {
            BlockingQueue<JSONObject> answer = new LinkedBlockingQueue<>();
            // once is registered before emit so the answer cannot arrive unheard; every request
            // carries i 1.
            socket.once(name + "_ret", args -> answer.add((JSONObject) args[0]));
            socket.emit(name, body.put("i", 1));
            JSONObject a = answer.poll(10, TimeUnit.SECONDS);
            // A timeout leaves a null, which fails as well; fail throws, so the getJSONObject line
            // runs only on success.
            if (a == null || !a.isNull("err")) fail(name + ": " + a);
            return a.getJSONObject("res");
        }

        /** The next event whose text starts with prefix, skipping others. */
        public String next(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Idles the main looper between polls so the app answers what the player sent;
                // events that do not match are dropped for good.
                shadowOf(Looper.getMainLooper()).idle();
                String e = events.poll(20, TimeUnit.MILLISECONDS);
                if (e != null && e.startsWith(prefix)) return e;
            }
            fail("no event " + prefix);
            return null;
        }

        public void close() {
            socket.disconnect();
        }
    }
}
