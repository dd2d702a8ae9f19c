/*
 * Tests the host's table controls: the Options menu's Deal, New Game and Menu items, the score
 * dialog opened by touching the app's seat, and dragging one player's seat card onto another's to
 * swap their seats. Scripted players join over the socket, and the events they receive (carddata,
 * onnewgame, getroom_ret) show what the app sent. Helpers find the newest showing dialog by its
 * text and count cards by ownerId, which holds a seat number. The app creates each table, so it
 * sits in seat 1.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.cardops.SeatViews;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.table.AdsState;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private ActivityController<MainActivity> main;
    private ActivityController<GameActivity> game;
    private String room;

    private void table(Integer points) {
        main = launch();
        room = roomName();
        game = createTable(main, room, false, points, null, false);
    }

    @After
    public void close() {
        closeAll();
    }

    private Player join(String name) throws Exception {
        Player p = new Player(name);
        // The reply's r.u lists every seated user, so its length is the section count to wait for.
        int n = p.request("joinroom", new JSONObject().put("name", room)).getJSONObject("r").getJSONArray("u").length();
        waitFor(name + " seated", () -> SeatManager.getInstance().state.sections.size() == n);
        return p;
    }

    private void menu(String item) {
        View root = game.get().getWindow().getDecorView();
        click(root, "Options");
        click(root, item);
    }

    /** Answers the newest "Are you sure?" with Yes. */
    private static void yes() {
        click(dialog("Are you sure?"), "Yes");
    }

    /** The newest showing dialog that holds text. */
    private static View dialog(String text) {
        View[] found = new View[1];
        waitFor("dialog with " + text, () -> {
            List<Dialog> ds = ShadowDialog.getShownDialogs();
            // Scans from the newest dialog backwards, so a dialog opened later wins over an older
            // one with the same text.
            for (int i = ds.size() - 1; i >= 0 && found[0] == null; i--) {
                View v = ds.get(i).getWindow().getDecorView();
                if (ds.get(i).isShowing() && find(v, text) != null) found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int owned(int seat) {
        int n = 0;
        for (CardView c : CommunalController.getInstance().table.cards) if (c.state.ownerId == seat) n++;
        return n;
    }

    private static JSONObject user(String getroom, int id) throws Exception {
        // substring(12) drops the "getroom_ret " prefix that next() puts before the JSON.
        JSONArray u = new JSONObject(getroom.substring(12)).getJSONObject("res").getJSONObject("r").getJSONArray("u");
        for (int i = 0; i < u.length(); i++) if (u.getJSONObject(i).getInt("id") == id) return u.getJSONObject(i);
        return null;
    }

    /** Skips p's getroom_ret events until one where id's key is value. */
    private static void awaitUser(Player p, int id, String key, int value) throws Exception {
        while (user(p.next("getroom_ret"), id).getInt(key) != value) ;
    }

    @Test
    public void dealSomeGivesEverySeatItsCards() throws Exception {
        table(null);
        Player p = join("Bo");
        menu("Deal");
        View d = dialog("Deal Some");
        click(d, "Deal Some");
        // Deal Some starts at 1 card per seat, and +, +, − ends at 2.
        click(d, "+");
        click(d, "+");
        click(d, "-");
        click(d, "Deal");
        String deal = p.next("carddata");
        // The deal is sent as one carddata message from the app's user id.
        assertTrue(deal, deal.startsWith("carddata " + UserIdStore.getInstance().getUserId() + "="));
        String[] cards = deal.substring(deal.indexOf('=') + 1).split(",");
        assertEquals(4, cards.length);
        // Four entries for two seats, two of them owned by Bo's seat 2.
        assertEquals(2, Arrays.stream(cards).filter(c -> c.split(":")[1].equals("2")).count());
        waitFor("own share", () -> owned(1) == 2);
        assertEquals(2, owned(2));
        assertFalse(d.isShown());
        p.close();
    }

    @Test
    public void newGameResetsEveryCardThenAsksForAnAd() throws Exception {
        table(null);
        Player p = join("Bo");
        for (int round = 1; round <= 2; round++) {
            // Bo picks up card 3 face up so that there is something to reset.
            p.request("cardaction", new JSONObject().put("data", "3:2:1:500:500"));
            waitFor("pick-up", () -> CommunalController.getInstance().table.cards.get(3).state.ownerId == 2);
            menu("New Game");
            yes();
            // substring(10) drops "onnewgame ", and every card comes back unowned (-1) and face
            // down (0).
            String[] cards = new JSONObject(p.next("onnewgame").substring(10)).getJSONObject("res").getString("cards").split(",");
            assertEquals(52, cards.length);
            for (String c : cards) assertTrue(c, c.startsWith("-1:0:"));
            waitFor("reset", () -> CommunalController.getInstance().table.cards.stream().allMatch(c -> c.state.ownerId == -1 && !c.state.faceUp));
            // The ad log stays at one entry in round two because ads were removed after round one.
            assertEquals(1, ShadowLog.getLogsForTag("AdManager").size());
            AdsState.getInstance().purchaseRemoveAds();
        }
        // With ads back on and no room on the server, New Game now fails with a message.
        AdsState.getInstance().adsRemoved = false;
        SessionManager.getInstance().disconnect();
        menu("New Game");
        yes();
        SessionManager.getInstance().reconnect();
        dialog("Could not create new game: Not in a room");
        p.close();
    }

    @Test
    public void scoreDialogSetsPointsForEveryone() throws Exception {
        table(10);
        Player p = join("Bo");
        EditText in = openScore();
        assertEquals("10", in.getText().toString());
        View d = dialog("Score:");
        click(d, "Up");
        click(d, "Up");
        // 10, up twice and down once gives 11.
        click(d, "Down");
        click(d, "Set");
        // Bo's room updates carry each user's score under s.
        awaitUser(p, UserIdStore.getInstance().getUserId(), "s", 11);
        waitFor("label", () -> find(game.get().getWindow().getDecorView(), "11") != null);
        assertFalse(d.isShown());
        p.close();
    }

    private EditText openScore() {
        int me = UserIdStore.getInstance().getUserId();
        // Touching the centre of the app's own seat view opens its score dialog.
        Vec2 at = SeatViews.getInstance().getSeatView(me).holder.getPosition();
        Size s = SeatViews.getInstance().seatSize(me);
        touch(game.get(), MotionEvent.ACTION_DOWN, at.x + s.width / 2, at.y + s.height / 2);
        touch(game.get(), MotionEvent.ACTION_UP, at.x + s.width / 2, at.y + s.height / 2);
        return views(dialog("Score:"), EditText.class).get(0);
    }

    @Test
    public void hostSwapsTwoPlayersSeats() throws Exception {
        table(null);
        Player a = join("Al");
        Player b = join("Bea");
        PlayerCardView pa = SeatManager.getInstance().playerById(a.userId);
        PlayerCardView pb = SeatManager.getInstance().playerById(b.userId);
        Vec2 from = pa.cardSprite.getPosition();
        Vec2 to = pb.cardSprite.getPosition();
        // Bea's card rotation, which Al's card should take over.
        float turn = pb.cardSprite.getView().getRotation();
        drag(game.get(), new Vec2(from.x + 10, from.y + 10), new Vec2(to.x + 10, to.y + 10));
        // po is the seat position, so Al moves from 2 to 3, and both players must see the change.
        awaitUser(a, a.userId, "po", 3);
        awaitUser(b, a.userId, "po", 3);
        waitFor("re-seated", () -> pa.info.seat == 3 && pb.info.seat == 2);
        // Idles a virtual second so the seat cards finish moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(to.x, pa.cardSprite.getPosition().x, 1);
        assertEquals(to.y, pa.cardSprite.getPosition().y, 1);
        assertEquals(from.x, pb.cardSprite.getPosition().x, 1);
        assertEquals(turn, pa.cardSprite.getView().getRotation(), 0.1);
        a.close();
        b.close();
    }

    @Test
    public void menuLeavesForTheLauncherAndTheNextTableStartsClean() throws Exception {
        table(null);
        Player p = join("Bo");
        p.request("cardaction", new JSONObject().put("data", "3:2:1:500:500"));
        waitFor("logged", () -> !GameLog.getInstance().getLog().isEmpty());
        menu("Menu");
        yes();
        // Answering Yes on Menu finishes the game activity.
        assertTrue(game.get().isFinishing());
        back(game, main);
        p.close();
        room = roomName();
        game = createTable(main, room, false, null, null, false);
        // The new table starts with an empty log and only the app's seat.
        assertEquals("", GameLog.getInstance().getLog());
        assertEquals(1, SeatManager.getInstance().state.sections.size());
    }

    @Test
    public void dealDialogSharesAndErrors() throws Exception {
        table(null);
        Player a = join("Al");
        Player b = join("Bea");
        menu("Deal");
        // With the first toggle pressed, Deal All gives 17 cards to each seat and leaves one of
        // the 52 cards face down.
        views(dialog("Deal All"), ToggleButton.class).get(0).performClick();
        click(dialog("Deal All"), "Deal");
        waitFor("even shares", () -> owned(1) == 17 && owned(2) == 17 && owned(3) == 17);
        assertEquals(1, CommunalController.getInstance().table.getFaceDownCards().size());
        menu("Deal");
        // Dealing again without the toggle hands out the leftover card, so one seat ends up with
        // 18.
        click(dialog("Deal All"), "Deal");
        waitFor("leftover dealt", () -> owned(1) + owned(2) + owned(3) == 52);
        int[] shares = {owned(1), owned(2), owned(3)};
        Arrays.sort(shares);
        assertArrayEquals(new int[] {17, 17, 18}, shares);
        menu("Deal");
        View d = dialog("Deal All");
        click(d, "Deal");
        // With nothing left on the table, the deal gives an error dialog.
        dialog("No cards to deal");
        click(d, "Deal Some");
        click(d, "-");
        // − stops at 1.
        assertNotNull(find(d, "1"));
        for (int i = 0; i < 20; i++) click(d, "+");
        // Twenty + clicks stop at 17, which is 52 ÷ 3 rounded down.
        assertNotNull(find(d, "17"));
        click(d, "Deal");
        // All the cards are already held, so 17 each cannot be dealt.
        dialog("Not enough cards to deal 17 cards to each player");
        a.close();
        b.close();
    }

    @Test
    public void scoreDialogAmountsAndMessages() throws Exception {
        table(0);
        // Non-numbers, empty text and values past ±1000000 are rejected.
        for (String bad : new String[] {"abc", "", "1000001", "-1000001"}) {
            EditText in = openScore();
            in.setText(bad);
            click(dialog("Score:"), "Set");
            dialog("Invalid amount");
            click(dialog("Score:"), "Cancel");
        }
        EditText in = openScore();
        in.setText("");
        click(dialog("Score:"), "Up");
        // Empty text counts as 0 for Up, giving 1.
        assertEquals("1", in.getText().toString());
        in.setText("-");
        click(dialog("Score:"), "Down");
        // A lone minus sign also counts as 0, so Down gives −1.
        assertEquals("-1", in.getText().toString());
        in.setText("-1000000");
        // −1000000 itself is within range.
        click(dialog("Score:"), "Set");
        waitFor("label", () -> find(game.get().getWindow().getDecorView(), "-1000000") != null);
    }
}
