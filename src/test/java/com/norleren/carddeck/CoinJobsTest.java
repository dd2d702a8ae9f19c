/*
 * Drives coins and chips on the table. The app drags its stack or table coins and fills in the
 * amount, bet and split dialogs. The tests then read the coindata messages a scripted player
 * receives and wait for the shown amounts to change. Other tests feed coin actions and coin
 * strings straight into CoinManager and Coin, checking the turn between the seat-0 table frame (0
 * to 1000 on each axis, y upward) and the screen. Each seat's stack has its seat number as coin
 * id, so the waits look up ids 1, 2 and 3, and the main looper is idled a virtual second to let
 * coin animations finish.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.Activity.JoinGameActivity;
import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.cardops.CoinManager;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.ui.AmountDialog;
import com.norleren.carddeck.ui.BaseDialog;
import com.norleren.carddeck.ui.BetDialog;
import com.norleren.carddeck.ui.SplitDialog;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.LayoutUtils;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoinJobsTest {
    private ActivityController<MainActivity> main;
    private ActivityController<GameActivity> game;
    /**
     * Every setup creates other as the scripted player, while third joins only the three-seat
     * room.
     */
    private Player other;
    private Player third;

    @After
    public void leave() {
        closeAll();
        other.close();
        if (third != null) third.close();
    }

    private void table(int amount, boolean chips) throws Exception {
        String room = roomName();
        // amount sets each stack's starting coins, and chips switches the table to the chip bet
        // dialog.
        game = createTable(main = launch(), room, false, null, amount, chips);
        other = new Player("bob");
        other.request("joinroom", new JSONObject().put("name", room));
        // Bob's stack, coin 2, appearing means his join has reached the app.
        waitFor("bob's coin", () -> CoinManager.getInstance().findCoinById(2) != null);
    }

    /** The app joins, through Join Room, a room of three made by others, so it sits in seat 2. */
    private void joinedAsSecondOfThree() throws Exception {
        String room = roomName();
        other = new Player("ann");
        // ann creates the room over the socket with 500 coins per stack, so the app joining next
        // lands in seat 2.
        other.request("createroom", new JSONObject().put("name", room).put("cards", DeckUtils.buildDeckString(false))
                .put("points", -1).put("coins", 500).put("chips", 0));
        main = launch();
        click(main.get().getWindow().getDecorView(), "Join Room");
        ActivityController<JoinGameActivity> join = open(main, JoinGameActivity.class);
        View root = join.get().getWindow().getDecorView();
        views(root, EditText.class).get(0).setText(room);
        click(root, "Join Room");
        // The join screen finishes once the join succeeds, and back() then returns to
        // MainActivity, which opens the game.
        waitFor("joined", join.get()::isFinishing);
        back(join, main);
        game = open(main, GameActivity.class);
        third = new Player("cy");
        third.request("joinroom", new JSONObject().put("name", room));
        // cy takes seat 3, making three seats, so the table turns by 2π/3 per seat.
        waitFor("third coin", () -> CoinManager.getInstance().findCoinById(3) != null);
    }

    /** A point of the circle, offset from its centre by fractions of its width. */
    private static Vec2 at(float dx, float dy) {
        Bounds a = CommunalController.getInstance().communalArea;
        // Both offsets are scaled by the width because the area is round, so (0, 0.3) lies 0.3
        // widths below the centre.
        return new Vec2(a.centerX() + dx * a.width, a.centerY() + dy * a.width);
    }

    private static ChipDisplay coinAt(Vec2 p) {
        return CoinManager.getInstance().findCoinAt(p);
    }

    /** The shown dialog's container, once built. */
    private View dialog() {
        // A one-slot array lets the lambda hand the found dialog back out.
        BaseDialog[] d = new BaseDialog[1];
        waitFor("dialog", () -> {
            d[0] = (BaseDialog) game.get().getFragmentManager().findFragmentByTag("Dialog");
            // Waits until the fragment tagged "Dialog" is showing and its container holds a Set
            // button, so the contents exist before any click.
            return d[0] != null && d[0].getDialog() != null && d[0].getDialog().isShowing() && find(d[0].container, "Set") != null;
        });
        return d[0].container;
    }

    private View show(BaseDialog dialog) {
        dialog.setBounds(new Bounds(0, 0, 800, 400));
        dialog.showFromManager();
        return dialog();
    }

    private static void waitGone(View dialog) {
        // A dismissed dialog's container detaches from the window.
        waitFor("dialog closed", () -> !dialog.isAttachedToWindow());
    }

    /** Types text into the amount dialog and presses Set. */
    private static void set(View dialog, String text) {
        views(dialog, EditText.class).get(0).setText(text);
        click(dialog, "Set");
    }

    private static void assertNear(float x, float y, Vec2 p) {
        assertEquals(x, p.x, 1.5f);
        assertEquals(y, p.y, 1.5f);
    }

    /** The pixel of a table-space point, worked out from the circle's box. */
    private static Vec2 pixel(float x, float y) {
        Bounds a = CommunalController.getInstance().communalArea;
        // Table y grows upward, so y = 0 is the bottom of the box, and pixel(250, 67) lies a
        // quarter of the way across, near the bottom.
        return new Vec2(a.left + x / 1000 * a.width, a.top + (1 - y / 1000) * a.height);
    }

    private static String amount(int coinId) {
        ChipDisplay c = CoinManager.getInstance().findCoinById(coinId);
        // null means the coin no longer exists, as after a merge or a full split.
        return c == null ? null : c.amountText.getText().toString();
    }

    private static boolean animate() {
        // Returns true so it can run inside waitFor conditions, idling one virtual second on each
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return true;
    }

    @Test
    public void coinsMoveBetweenTheTableAndPlayers() throws Exception {
        table(500, false);
        // A touch where the app hit-tests bob's coin drags no coin
        Vec2 bobs = CoinManager.getInstance().findCoinById(2).frame.getPosition();
        drag(game.get(), new Vec2(bobs.x + 2, bobs.y + 2), at(0, 0.3f));
        // Bob's coin is still found at the same point, so it did not move.
        assertNotNull(CoinManager.getInstance().findCoinAt(new Vec2(bobs.x + 2, bobs.y + 2)));
        ChipDisplay own = CoinManager.getInstance().findCoinById(1);
        // Dragging the app's own stack into the circle opens the amount dialog instead of moving
        // the stack.
        drag(game.get(), own.getCenter(), at(-0.2f, 0));
        View d = dialog();
        set(d, "");
        assertTrue(texts(d).contains("Invalid amount"));
        set(d, "600");
        // 600 is more than the 500 in the stack, so the error names the maximum.
        assertTrue(texts(d).contains("Not enough to transfer. Max: $500"));
        set(d, "200");
        String s = other.next("coindata");
        // S,1,new:200:x:y splits 200 off coin 1 into a new coin at the drop point, and the new id
        // and position vary from run to run.
        assertTrue(s, s.matches("coindata \\d+=S,1,\\d+:200:\\d+:\\d+"));
        waitGone(d);
        ChipDisplay a = coinAt(at(-0.2f, 0));
        int id = a.node.coinId;
        // 500 − 200 leaves $300 in the stack.
        waitFor("coin of $200", () -> "$300".equals(amount(1)) && "$200".equals(amount(id)));

        drag(game.get(), a.getCenter(), at(0, -0.2f));
        // A table coin moves without a dialog and sends M,id,x,y with its position truncated to
        // int.
        assertTrue(other.next("coindata").endsWith("=M," + id + "," + (int) a.node.position.x + "," + (int) a.node.position.y));
        waitFor("coin moved", () -> animate() && coinAt(at(0, -0.2f)) == a);

        // A second split of $50 leaves $250 in the stack.
        drag(game.get(), own.getCenter(), at(0.2f, 0.1f));
        d = dialog();
        set(d, "50");
        other.next("coindata");
        waitGone(d);
        ChipDisplay b = coinAt(at(0.2f, 0.1f));
        waitFor("coin of $50", () -> "$50".equals(amount(b.node.coinId)));

        drag(game.get(), b.getCenter(), a.getCenter());
        // Dropping b onto a sends C,target,source, and a absorbs b.
        assertTrue(other.next("coindata").endsWith("=C," + id + "," + b.node.coinId));
        // 200 + 50 = 250, and b's id disappears.
        waitFor("combined", () -> animate() && "$250".equals(amount(id)) && amount(b.node.coinId) == null);

        drag(game.get(), own.getCenter(), a.getCenter());
        set(dialog(), "100");
        // Dropping the stack onto an existing coin transfers into that coin with S,1,id:amount.
        assertTrue(other.next("coindata").contains("=S,1," + id + ":100:"));
        // a ends at 250 + 100 = 350 and the stack at 250 − 100 = 150.
        waitFor("transfer", () -> "$350".equals(amount(id)) && "$150".equals(amount(1)));

        // Two quick taps on a table coin open the split dialog.
        for (int i = 0; i < 2; i++) {
            touch(game.get(), MotionEvent.ACTION_DOWN, a.getCenter().x, a.getCenter().y);
            touch(game.get(), MotionEvent.ACTION_UP, a.getCenter().x, a.getCenter().y);
        }
        set(dialog(), "150");
        s = other.next("coindata");
        // Splitting 350 at 150 gives new coins of 150 and 200, and a's id is gone.
        assertTrue(s, s.matches("coindata \\d+=S," + id + ",\\d+:150:\\d+:\\d+,\\d+:200:\\d+:\\d+"));
        waitFor("split", () -> animate() && amount(id) == null && coinAt(a.getCenter()) != null);
        assertEquals("$150", coinAt(a.getCenter()).amountText.getText().toString());
    }

    @Test
    public void chipsAreBetThroughTheBetDialog() throws Exception {
        table(500, true);
        ChipDisplay own = CoinManager.getInstance().findCoinById(1);
        drag(game.get(), own.getCenter(), at(0, 0));
        View d = dialog();
        // The chip buttons are the clickable images, in layout order.
        View[] chips = views(d, ImageView.class).stream().filter(View::hasOnClickListeners).toArray(View[]::new);
        click(d, "Set");
        assertTrue(texts(d).contains("Invalid amount"));
        click(d, "All In");
        // All In fills the whole $500, and chip 3 then adds $1, giving $501, which is more than
        // the stack holds.
        chips[3].performClick();
        assertTrue(texts(d).contains("$501"));
        click(d, "Set");
        assertTrue(texts(d).contains("Not enough to transfer. Max: $500"));
        click(d, "Clear");
        for (View c : chips) c.performClick();
        // Clear resets the bet to 0, and one click on every chip adds up to $131.
        assertTrue(texts(d).contains("$131"));
        click(d, "Set");
        String s = other.next("coindata");
        assertTrue(s, s.matches("coindata \\d+=S,1,\\d+:131:\\d+:\\d+"));
        waitGone(d);
        // 500 − 131 leaves $369.
        waitFor("bet placed", () -> "$369".equals(amount(1)));
        assertEquals("$131", coinAt(at(0, 0)).amountText.getText().toString());
    }

    @Test
    public void dialogsCheckTheirAmounts() throws Exception {
        table(500, false);
        // A detached ChipDisplay holding a $10 coin serves as the dialogs' source.
        ChipDisplay src = new ChipDisplay();
        src.node = new Coin();
        src.node.amount = 10;
        List<String> got = new ArrayList<>();
        SplitDialog split = new SplitDialog();
        split.source = src;
        // Records each confirmed split as its list of amounts.
        split.listener = (c, amounts) -> got.add("" + amounts);
        View d = show(split);
        set(d, "10");
        assertTrue(texts(d).contains("$0"));
        assertTrue(texts(d).contains("Invalid amount"));
        set(d, "3");
        assertTrue(texts(d).contains("$7"));
        // Split Evenly sets two parts of $5, and + makes three parts of 4, 3 and 3, with the first
        // part taking the remainder.
        click(d, "Split Evenly");
        assertTrue(texts(d).contains("$5"));
        click(d, "+");
        assertTrue(texts(d).contains("$3"));
        click(d, "Set");
        for (int i = 0; i < 6; i++) click(d, "+");
        assertTrue(texts(d).contains("8"));
        assertTrue(texts(d).contains("$1"));
        // Shrinking the source to 5 means the chosen number of parts can no longer be filled.
        src.node.amount = 5;
        click(d, "Set");
        assertTrue(texts(d).contains("Not enough to split"));
        // Seven − clicks stop at 2 parts.
        for (int i = 0; i < 7; i++) click(d, "-");
        assertTrue(texts(d).contains("2"));
        // Only the two accepted splits reached the listener.
        assertEquals("[[3, 7], [4, 3, 3]]", "" + got);
        click(d, "Cancel");
        waitGone(d);

        src.node.amount = 10;
        AmountDialog.AmountCallback log = new AmountDialog.AmountCallback() {
            public void onAmountConfirmed(int amount, ChipDisplay source, ChipDisplay target) {
                got.add("set " + amount);
            }

            public void onCancelled(ChipDisplay source, ChipDisplay target) {
                got.add("cancel");
            }
        };
        AmountDialog amount = new AmountDialog();
        amount.source = src;
        amount.listener = log;
        set(d = show(amount), "10");
        // Right after Set, the amount dialog is still attached, and it closes only through Cancel
        // here.
        assertTrue(d.isAttachedToWindow());
        click(d, "Cancel");
        waitGone(d);

        BetDialog bet = new BetDialog();
        bet.source = src;
        bet.listener = log;
        d = show(bet);
        // The bet dialog labels the source stack's amount.
        assertTrue(texts(d).contains("Stack ($10):"));
        click(d, "All In");
        click(d, "Set");
        click(d, "Cancel");
        waitGone(d);
        // Set in each dialog reports the amount, and Cancel calls onCancelled.
        assertEquals("[[3, 7], [4, 3, 3], set 10, cancel, set 10, cancel]", "" + got);

        // The app comes back to the open dialog, which is not built a second time
        d = show(amount);
        other.events.clear();
        Socket socket = appSocket();
        // Stopping the activity disconnects the socket, and restarting rejoins the room, which the
        // player sees as getroom_ret.
        game.pause().stop();
        waitFor("disconnected", () -> !socket.connected());
        game.restart().resume();
        other.next("getroom_ret");
        // The restored dialog has one text field, not a doubled set of views.
        assertEquals(1, views(d, EditText.class).size());
    }

    @Test
    public void coinActionsFromTheRoomAreApplied() throws Exception {
        joinedAsSecondOfThree();
        CoinManager coins = CoinManager.getInstance();
        // Actions arrive as the sender's id, '=', then the action.
        String from = other.userId + "=";
        // S,2,21:40:1000:500 takes 40 from the app's stack, coin 2, into a new coin 21 at table
        // point (1000, 500).
        coins.handleCoinAction(from + "S,2,21:40:1000:500");
        animate();
        assertEquals("$40", amount(21));
        assertEquals("$460", amount(2));
        // From seat 2 of three, table point (1000, 500) shows at local (250, 67).
        Vec2 p = pixel(250, 67);
        assertNear(p.x, p.y, coins.findCoinById(21).getCenter());
        // Splitting into the existing coin 21 adds to it, 40 + 10 = 50, with no idling needed for
        // the amounts.
        coins.handleCoinAction(from + "S,2,21:10:0:0");
        assertEquals("$50", amount(21));
        assertEquals("$450", amount(2));
        // Splitting coin 21 into 22 and 23 uses up all 50 of it, so coin 21 disappears.
        coins.handleCoinAction(from + "S,21,22:20:500:500,23:30:500:900");
        animate();
        assertNull(amount(21));
        assertEquals("$20", amount(22));
        assertEquals("$30", amount(23));
        // C,22,23 merges 23 into 22, giving 20 + 30 = 50.
        coins.handleCoinAction(from + "C,22,23");
        animate();
        assertEquals("$50", amount(22));
        assertNull(amount(23));
        // A merge that names the missing coin 99 leaves coin 22 as it was.
        coins.handleCoinAction(from + "C,22,99");
        coins.handleCoinAction(from + "M,22,1000,500");
        animate();
        assertNear(p.x, p.y, coins.findCoinById(22).getCenter());
        // An action carrying the app's own id is not applied again, so coin 22 keeps its place.
        coins.handleCoinAction(UserIdStore.getInstance().getUserId() + "=M,22,500,500");
        animate();
        assertEquals("$50", amount(22));
        assertNear(p.x, p.y, coins.findCoinById(22).getCenter());
        // New ids follow the highest of the seat's synced coins, in whatever order they come
        coins.syncCoins(DeckUtils.parseCoins("2:2:450:0:0,23:0:30:500:900,22:0:50:500:500", false));
        // The highest synced id is 23, so the next id is 24.
        assertEquals(24, coins.nextCoinId(2));
    }

    @Test
    public void coinStringsTurnWithTheSeat() throws Exception {
        joinedAsSecondOfThree();
        Coin c = new Coin();
        // Coin strings read id:owner:amount:x:y, and with the flag false the position stays in the
        // seat-0 frame.
        c.deserialize("7:0:40:1000:500", false);
        assertEquals("7 0 40", c.coinId + " " + c.ownerId + " " + c.amount);
        assertNear(1000, 500, c.position);
        // With the flag true, (1000, 500) turns into this seat's frame as (250, 67).
        c.deserialize("7:3:40:1000:500", true);
        assertNear(250, 67, c.position);
        // Converting the screen pixel back gives the same local point.
        c.setPositionFromScreen(pixel(250, 67));
        assertNear(250, 67, c.position);
        c.position = new Vec2(600, 500);
        // Turning by π/2 about the centre (500, 500) takes the offset (100, 0) to (0, 100).
        c.rotateBy((float) Math.PI / 2);
        assertNear(500, 600, c.position);
        // getPosition turns by 2π/3 about (500, 500), taking the offset (500, 0) to (−250, 433),
        // that is (250, 933), and getMirroredPosition turns the other way.
        assertNear(250, 933, LayoutUtils.getPosition(1000, 500));
        assertNear(1000, 500, LayoutUtils.getPosition(250, 67));
        assertNear(250, 67, LayoutUtils.getMirroredPosition(1000, 500));
        int local = SeatManager.localIndex();
        assertEquals(1, local);
        // getScrollDelta keeps state: each call measures from the seat passed last, so the first
        // call for the app's own seat gives 0.
        assertEquals(0, LayoutUtils.getScrollDelta(local), 0);
        assertEquals(2 * Math.PI / 3, LayoutUtils.getScrollDelta(0), 1e-5);
        // After moving to seat 0, coming back to seat 1 is the opposite turn, and with three seats
        // each step is 2π/3.
        assertEquals(-2 * Math.PI / 3, LayoutUtils.getScrollDelta(local), 1e-5);
    }
}
