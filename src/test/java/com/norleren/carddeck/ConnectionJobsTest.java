/*
 * Checks how the socket client recovers from a lost connection. A connection dropped under the app
 * shows a reconnect message, while a stop in the background disconnects without one. In both cases
 * the app logs in again, rejoins and shows a card the other player turned face up while it was
 * away. A last test feeds replies to SocketClient and checks that each reaches the callback stored
 * under its i, and that a missing or blank err counts as success.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.AppPreferences;

import io.socket.client.Manager;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    @After
    public void close() {
        closeAll();
    }

    /**
     * This is the message shown on an unplanned drop, and the background test checks that it never
     * reaches the "Card" log.
     */
    private static final String DROPPED = "Disconnected. Trying to reconnect...";

    /** A table with a second player; the user id is cleared so that a new login shows. */
    private static ActivityController<GameActivity> tableWithPlayer(Player p) throws Exception {
        String room = roomName();
        ActivityController<GameActivity> game = createTable(launch(), room, false, null, null, false);
        p.request("joinroom", new JSONObject().put("name", room));
        // The joined player must be named Pia for this wait to end.
        waitFor("player seated", () -> texts(game.get().getWindow().getDecorView()).contains("Pia"));
        // Zeroing the id lets the later wait recognise a new login as a nonzero id.
        UserIdStore.getInstance().setUserId(0);
        return game;
    }

    /** Runs drop and waits until the app's socket has told its listeners of the disconnect. */
    private static void dropWith(Runnable drop) throws Exception {
        AtomicBoolean gone = new AtomicBoolean();
        // The once listener is added before the drop so a fast disconnect is not missed.
        appSocket().once(Socket.EVENT_DISCONNECT, a -> gone.set(true));
        drop.run();
        waitFor("disconnect", gone::get);
    }

    /** The other player turns card 0 up while the app is away; waits for a new login and the rejoined table to show it. */
    private static void awayMoveShowsAfterRejoin(Player p, Runnable comeBack) throws Exception {
        assertFalse(CommunalController.getInstance().table.cards.get(0).state.faceUp);
        // Turns card 0 face up and unowned, in the table frame.
        p.request("cardaction", new JSONObject().put("data", "0:-1:1:500:500"));
        comeBack.run();
        waitFor("login and rejoin", () -> UserIdStore.getInstance().getUserId() != 0
                && CommunalController.getInstance().table.cards.get(0).state.faceUp);
        p.close();
    }

    @Test
    public void droppedConnectionShowsMessageReconnectsAndRejoins() throws Exception {
        Player p = new Player("Pia");
        tableWithPlayer(p);
        // Manager keeps its engine in a private field, and closing that engine drops the transport
        // beneath the socket without any client disconnect call.
        Field f = Manager.class.getDeclaredField("engine");
        f.setAccessible(true);
        io.socket.engineio.client.Socket engine = (io.socket.engineio.client.Socket) f.get(appSocket().io());
        dropWith(engine::close);
        awayMoveShowsAfterRejoin(p, () -> waitFor("reconnect message", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (texts(d.getWindow().getDecorView()).contains(DROPPED)) return true;
            }
            return false;
        }));
    }

    @Test
    public void backgroundDisconnectsQuietlyAndComingBackRejoins() throws Exception {
        Player p = new Player("Pia");
        ActivityController<GameActivity> game = tableWithPlayer(p);
        dropWith(() -> game.pause().stop());
        awayMoveShowsAfterRejoin(p, () -> game.restart().resume());
        assertFalse(ShadowLog.getLogsForTag("Card").stream().anyMatch(l -> l.msg.contains(DROPPED)));
    }

    @Test
    public void repliesFindTheirRequestByIAndMissingNullOrBlankErrIsSuccess() throws Exception {
        launch();
        SocketClient sc = SocketClient.getInstance();
        int own = UserIdStore.getInstance().getUserId();
        List<String> got = new CopyOnWriteArrayList<>();
        sc.sendRequest("getaccount", new JSONObject().put("userkey", AppPreferences.getInstance().getString("UserKey")), (err, res) -> got.add("a " + err + " " + res));
        // Uses a fresh key on each run, and this reply is not checked.
        sc.sendRequest("getaccount", new JSONObject().put("userkey", "k" + System.nanoTime()), (err, res) -> got.add("b " + err + " " + res));
        sc.sendRequest("joinroom", new JSONObject().put("name", roomName()), (err, res) -> got.add("c " + err + " " + res));
        // Replies may arrive in any order, so they are matched with contains.
        waitFor("three replies", () -> got.size() == 3);
        assertTrue(got.contains("a null {\"userid\":" + own + "}"));
        assertTrue(got.contains("c Room not found null"));
        // storeCallback returns the i that the reply must echo back.
        int i = sc.storeCallback("joinroom_ret", (err, res) -> got.add("d " + err + " " + res));
        // Calls the client's first joinroom_ret listener directly; org.json accepts the unquoted
        // keys, and the blank err comes through as null.
        appSocket().listeners("joinroom_ret").get(0).call(new JSONObject("{err: ' ', res: {ok: 1}, i: " + i + "}"));
        assertEquals("d null {\"ok\":1}", got.get(3));
        i = sc.storeCallback("joinroom_ret", (err, res) -> got.add("e " + err + " " + res));
        // With no err key at all, the callback also gets null.
        appSocket().listeners("joinroom_ret").get(0).call(new JSONObject("{res: {ok: 2}, i: " + i + "}"));
        assertEquals("e null {\"ok\":2}", got.get(4));
    }
}
