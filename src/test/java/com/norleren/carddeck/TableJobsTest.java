/*
 * Plays a shared card table in the app's GameActivity while a second Player client sits in the
 * same room, and checks what each side sends and sees. table() creates the room and seats that
 * player. Every card action the app makes must then reach the player and also come back to the
 * app's own carddata listener, which sent() checks before it returns the entry. Entries are
 * colon-separated as index:owner:face:x:y in table units, which at() turns into screen pixels. A
 * swapped default handler catches crashes on any thread, and noCrash() fails the test if any were
 * caught.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.HandController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.cardops.TableState;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.UiHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {
    /**
     * Filled by the app's carddata listener, which may run off the test thread, so a blocking
     * queue lets sent() wait with a timeout.
     */
    private final BlockingQueue<String> back = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write, so the crash handler can add from any thread while noCrash reads the list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The handler in place before the test, put back in noCrash so the catching handler does not
     * outlive the test.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<GameActivity> game;
    private Player bob;

    /** A new room made through Create Room, Bob in the second seat; the app's carddata and crashes are watched. */
    private void table(Integer points, Integer coins) throws Exception {
        // Set first, so that crashes during room set-up are caught as well.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> crashes.add(x));
        String room = roomName();
        game = createTable(launch(), room, false, points, coins, false);
        SocketClient.getInstance().registerStringListener("carddata", (s, d) -> back.add(d));
        bob = new Player("Bob");
        bob.request("joinroom", new JSONObject().put("name", room));
        // Two seat sections mean the app has seen the second player join; without this wait, the
        // first actions could run before the join.
        waitFor("Bob seated", () -> SeatManager.getInstance().state.sections.size() == 2);
    }

    @After
    public void noCrash() {
        if (bob != null) bob.close();
        closeAll();
        // The old handler is restored before the assert, so a failing check does not leave the
        // catching handler installed; the list's text puts every caught throwable into the failure
        // message.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
    }

    /** Lets animations and posted work finish. */
    private static void settle() {
        // Moves the paused main looper's clock a full second, so animations shorter than that have
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static TableState state() {
        return CommunalController.getInstance().table;
    }

    private View root() {
        return game.get().getWindow().getDecorView();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String myName() {
        return SeatManager.getInstance().playerById(UserIdStore.getInstance().getUserId()).info.title;
    }

    /** The entry Bob got next, once the app has had the same carddata back. */
    private String sent() throws Exception {
        String seen = bob.next("carddata ");
        // The player's copy is read first and must equal the app's echoed copy under the same
        // prefix; the poll waits up to 10 seconds, and a null fails the comparison.
        assertEquals(seen, "carddata " + back.poll(10, TimeUnit.SECONDS));
        settle();
        // The returned entry is everything after the first '='.
        return seen.substring(seen.indexOf('=') + 1);
    }

    private String move(Vec2 from, Vec2 to) throws Exception {
        drag(game.get(), from, to);
        return sent();
    }

    private void bobSends(String entry) throws Exception {
        // The player's own action also goes through sent(), so the app has applied it before the
        // test goes on.
        bob.request("cardaction", new JSONObject().put("data", entry));
        sent();
    }

    private static CardView card(String entry) {
        // The first field of an entry indexes the table's card list.
        return state().cards.get(Integer.parseInt(entry.split(":")[0]));
    }

    /** The whole pixel of a table position, as a touch reports it. */
    private static Vec2 at(float x, float y) {
        Vec2 p = ChipDisplay.toPixels(new Vec2(x, y));
        // Truncation matches a touch, so a pixel at 123.7 is reported as 123.
        return new Vec2((int) p.x, (int) p.y);
    }

    /** Checks a card-action entry's owner, face and position (a touch lands on whole pixels). */
    private static void assertEntry(String e, String ownerFace, float x, float y) {
        String[] f = e.split(":");
        assertEquals(e, ownerFace, f[1] + ":" + f[2]);
        // The slack of 5 absorbs the whole-pixel rounding of the touch on its way back to table
        // units.
        assertEquals(e, x, Integer.parseInt(f[3]), 5);
        assertEquals(e, y, Integer.parseInt(f[4]), 5);
    }

    @Test
    public void tableShowsSeatsScoresCoinsCardsAndButtons() throws Exception {
        table(10, 500);
        PlayerCardView me = state().sections.get(0), other = state().sections.get(1);
        // Card 5 goes to owner 2, so it must sit at the second player's seat while every other
        // card stays on the pile at table position 700, 500.
        bobSends("5:2:0:500:500");
        Bounds c = CommunalController.getInstance().communalArea;
        ImageView bg = views(state().container, ImageView.class).get(0);
        assertEquals((int) UiHelper.getScreenSize().height, ((BitmapDrawable) bg.getDrawable()).getBitmap().getHeight());
        // A half-transparent view laid exactly over the communal area marks that area on the
        // table.
        assertTrue(views(state().container, View.class).stream().anyMatch(v -> v.getAlpha() == 0.5f
                && v.getX() == c.left && v.getY() == c.top && v.getLayoutParams().width == (int) c.width));
        assertTrue(texts(other.cardSprite.getView()).containsAll(Arrays.asList("Bob", "10", "$500")));
        List<String> texts = texts(root());
        assertTrue(texts.containsAll(Arrays.asList(myName(), "Chat", "Options")));
        // Both seats share the points of 10 and coins of 500 set in table(), so each text appears
        // twice.
        assertEquals(2, Collections.frequency(texts, "10"));
        assertEquals(2, Collections.frequency(texts, "$500"));
        // The other seat is above the communal area, and the app's own seat is below its centre.
        assertTrue(other.cardSprite.getPosition().y < c.top && me.cardSprite.getPosition().y > c.centerY());
        assertEquals(Color.RED, SeatManager.getInstance().colorForSeat(bob.userId));
        assertEquals(1, views(other.cardSprite.getView(), ImageView.class).size());
        for (CardView v : state().cards) {
            Vec2 want = v.state.slot == 5 ? SeatManager.getInstance().seatPosition(bob.userId, 1f) : ChipDisplay.toPixels(new Vec2(700, 500));
            assertEquals(want.x, v.sprite.getPosition().x, 1);
            assertEquals(want.y, v.sprite.getPosition().y, 1);
        }
        // The card given to the other seat is not shown as a table sprite.
        assertEquals(View.INVISIBLE, state().cards.get(5).sprite.view.getVisibility());
        assertEquals(View.INVISIBLE, find(root(), "History").getVisibility());
        click(root(), "Options");
        for (String b : new String[] {"History", "Menu", "Deal", "New Game"}) {
            assertEquals(b, View.VISIBLE, find(root(), b).getVisibility());
        }
    }

    @Test
    public void cardsMoveByTouch() throws Exception {
        table(null, null);
        // Presses 12 pixels right of the pile centre, still on the top card.
        Vec2 pile = at(700, 500), grab = new Vec2(pile.x + 12, pile.y);
        String e = move(pile, at(650, 480));
        CardView a = card(e);
        assertEntry(e, "-1:0", 650, 480);
        // findCardAt at the card's new position must return that same card, so hit-testing follows
        // the move.
        assertSame(a, CommunalController.getInstance().findCardAt(a.sprite.getPosition()));

        Bounds hand = HandController.getInstance().handArea;
        Vec2 inHand = new Vec2(hand.centerX(), hand.centerY());
        e = move(grab, inHand);
        // Dropping at the centre of the hand area changes the owner field to 1.
        assertEquals(e, "1", e.split(":")[1]);
        CardView c1 = card(e), c2 = card(move(grab, inHand));
        // A second card dropped in the hand lands to the right of the first.
        assertTrue(c1.sprite.getPosition().x < c2.sprite.getPosition().x);
        Vec2 p2 = c2.sprite.getPosition();
        drag(game.get(), c1.sprite.getPosition(), new Vec2(p2.x + 5, p2.y));
        // settle() is used here, not sent(): this reorder within the hand is checked by positions
        // below, not by an entry.
        settle();
        CardView c3 = card(move(grab, inHand));
        // After the reorder the hand reads c2, c1, c3 from left to right, all at one height: the
        // top of the hand plus half a card at scale .2.
        float x = 0, y = hand.top + CardView.sizeForScale(.2f).height / 2;
        for (CardView v : new CardView[] {c2, c1, c3}) {
            assertEquals(y, v.sprite.getPosition().y, 1);
            assertTrue(v.sprite.getPosition().x > x);
            x = v.sprite.getPosition().x;
        }

        e = move(grab, at(30, 970));
        // A drop at table position 30, 970 comes back as 700, 500, so the card returns to the
        // pile.
        assertEntry(e, "-1:0", 700, 500);
        assertEquals(pile.x, card(e).sprite.getPosition().x, 1);

        // A card moved from the hand to open table gets -1:0 again.
        assertEntry(move(c1.sprite.getPosition(), at(400, 500)), "-1:0", 400, 500);
        e = move(c2.sprite.getPosition(), SeatManager.getInstance().seatPosition(bob.userId, 1f));
        // Dropping on the second player's seat sends owner 2, and the seat still shows a single
        // card image.
        assertTrue(e, e.startsWith(c2.state.slot + ":2:"));
        assertEquals(1, views(state().sections.get(1).cardSprite.getView(), ImageView.class).size());

        Vec2 p = new Vec2(a.sprite.getPosition().x - 10, a.sprite.getPosition().y);
        // Two down-up pairs 10 pixels left of the card's centre flip it; the entry keeps 650, 480
        // and its face field becomes 1.
        for (int i = 0; i < 2; i++) {
            touch(game.get(), MotionEvent.ACTION_DOWN, p.x, p.y);
            touch(game.get(), MotionEvent.ACTION_UP, p.x, p.y);
        }
        assertEntry(sent(), "-1:1", 650, 480);
        assertTrue(a.state.faceUp);
    }

    @Test
    public void chatLineReachesEveryPlayer() throws Exception {
        table(null, null);
        click(root(), "Chat");
        // Pausing the choreographer holds frames back until the clock moves, which the wait below
        // relies on.
        ShadowChoreographer.setPaused(true);
        EditText input = views(dialog(), EditText.class).get(0);
        // The spaces-only line goes first and must not be sent, because the first ondata the
        // player receives carries the trimmed "hello".
        for (String line : new String[] {"   ", "  hello "}) {
            input.setText(line);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // "ondata " is 7 characters long, so the JSON starts right after it.
        JSONObject got = new JSONObject(bob.next("ondata ").substring(7));
        assertEquals(UserIdStore.getInstance().getUserId(), got.getInt("sender"));
        assertEquals("CM", got.getJSONObject("data").getString("type"));
        assertEquals("hello", got.getJSONObject("data").getJSONObject("data").getString("msg"));
        bob.socket.emit("broadcastdata", new JSONObject().put("data",
                new JSONObject().put("type", "CM").put("data", new JSONObject().put("msg", "hi"))));
        // Waits for the player's copy of its own broadcast before the app side is checked.
        bob.next("ondata ");
        String mine = myName() + " : hello";
        // Adding the first line schedules a layout pass whose frame the paused choreographer gives
        // only as the clock moves, and until then the second line is held back; so the clock moves
        // a millisecond a try, far less than the lines' fades.
        waitFor("lines on the table", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            return texts(root()).containsAll(Arrays.asList(mine, "Bob : hi"));
        });
        // The chat dialog keeps both lines in order, separated by a newline.
        assertTrue(texts(dialog()).toString().contains(": hello\nBob : hi"));
    }

    @Test
    public void historyShowsCardActionsNewestFirstInSeatColours() throws Exception {
        table(null, null);
        move(at(700, 500), at(400, 500));
        bobSends("3:2:0:500:500");
        click(root(), "Options");
        click(root(), "History");
        // The log view is found by a line it already shows, then read again after a third action
        // to check that it updates.
        TextView log = views(dialog(), TextView.class).stream().filter(t -> t.getText().toString().contains("Bob : picked up card ?")).findFirst().get();
        // Card 7 is turned face up on the table by the second player.
        bobSends("7:-1:1:600:500");
        String text = log.getText().toString();
        int flipped = text.indexOf("Bob : flipped card card 8\u2663"), picked = text.indexOf("Bob : picked up card ?");
        // Newest first: the flip comes before the pick-up, which comes before the app's move; the
        // face-up card is named, while face-down ones read "?".
        assertTrue(text, 0 <= flipped && flipped < picked && picked < text.indexOf(myName() + " : moved card ?"));
        ForegroundColorSpan[] colours = ((Spanned) log.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        // The first span must be red, the seat colour of the second player; the last must be
        // rgb(255, 160, 0), the oldest line being the app's own move.
        assertEquals(Color.RED, colours[0].getForegroundColor());
        assertEquals(Color.rgb(255, 160, 0), colours[colours.length - 1].getForegroundColor());
    }
}
