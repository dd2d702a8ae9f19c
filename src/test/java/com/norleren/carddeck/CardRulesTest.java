/*
 * Checks the card rules of a table the app creates through Create Room, with a scripted player,
 * Bob, joined over the socket in seat 2. The tests apply carddata entries straight through
 * CardActions, rearrange the hand, probe the round communal area and round-trip CardState strings.
 * After each step they idle Robolectric's main looper so posted work runs before they assert.
 * GameLog, SeatManager, CommunalController and UserIdStore are shared singletons, so each test
 * reads them only after table() has seated both players, and leave() closes Bob and every launched
 * activity.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.cardops.CardActions;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.HandController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.UiHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    private ActivityController<GameActivity> game;
    private Player bob;

    /** A new table made through Create Room, with Bob in the second seat. */
    private void table() throws Exception {
        String room = roomName();
        game = createTable(launch(), room, false, null, null, false);
        bob = new Player("Bob");
        bob.request("joinroom", new JSONObject().put("name", room));
        // Two sections means both the app and Bob are seated, so the owner values used below, 1
        // for the app's seat and 2 for Bob's, are in place.
        waitFor("Bob seated", () -> SeatManager.getInstance().state.sections.size() == 2);
    }

    @After
    public void leave() {
        // Bob stays null in tests that never call table(), such as cardNamesGiveRankAndSuit.
        if (bob != null) bob.close();
        closeAll();
    }

    private static void settle() {
        // Advances the paused main looper by one virtual second so posted UI updates and
        // animations finish before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<CardView> cards() {
        return CommunalController.getInstance().table.cards;
    }

    /** Applies one carddata entry from a player and returns the newest log line after its time. */
    private static String logged(int from, String entry) {
        // The entry is the sender's user id, '=', then slot:owner:faceUp:x:y, and the sender
        // decides whose name the log line carries.
        CardActions.dealCards(CommunalController.getInstance().table, from + "=" + entry);
        settle();
        String log = GameLog.getInstance().getLog();
        // Reads from 11 characters past the first "<br/>" (its five characters plus six more) up
        // to the first "</font>", so the newest line must come first and keep that fixed markup.
        return log.substring(log.indexOf("<br/>") + 11, log.indexOf("</font>"));
    }

    @Test
    public void moveCardLogsWhatHappenedToTheCard() throws Exception {
        table();
        int me = UserIdStore.getInstance().getUserId();
        String myName = SeatManager.getInstance().playerById(me).info.title;
        // Card 3 is face down (third field 0) and unowned (-1), so its name is hidden as "?".
        assertEquals("Bob : moved card ?", logged(bob.userId, "3:-1:0:400:500"));
        assertEquals("Bob : picked up card ?", logged(bob.userId, "3:2:0:400:500"));
        String log = GameLog.getInstance().getLog();
        // Moving the card inside Bob's hand (owner stays 2, only x changes) must add no log line.
        logged(bob.userId, "3:2:0:300:500");
        assertEquals(log, GameLog.getInstance().getLog());
        assertEquals("Bob : placed down card ?", logged(bob.userId, "3:-1:0:400:500"));
        // Turning card 3 face up reveals it, and it names as 4 of clubs because ranks count from 0
        // within each suit.
        assertEquals("Bob : flipped card card 4\u2663\ufe0e", logged(bob.userId, "3:-1:1:400:500"));
        // The app's own seat is 1, so its own pick-up shows the card's name even while the card is
        // face down.
        assertEquals(myName + " : picked up card 5\u2663\ufe0e", logged(me, "4:1:0:400:500"));
        // Passing card 4 from seat 1 to seat 2 is logged as a gift to Bob, and the name is hidden
        // again.
        assertEquals(myName + " : gave Bob card ?", logged(me, "4:2:0:400:500"));
    }

    @Test
    public void handCardsAreArrangedInCentredRows() throws Exception {
        table();
        // Each entry lists the expected cards per row, top to bottom, for n = 5, 7, 12, 17 and 30
        // hand cards.
        int[][] rows = {{5}, {4, 3}, {4, 4, 4}, {6, 6, 5}, {7, 7, 7, 7, 2}};
        for (int[] want : rows) {
            int n = 0;
            for (int r : want) n += r;
            // Section 1 puts a card in the hand and 0 puts it back on the table, so exactly the
            // slots below n go to the hand.
            for (CardView v : cards()) v.state.section = v.state.slot < n ? 1 : 0;
            HandController.getInstance().arrangeCards();
            settle();
            // The TreeMap is keyed on rounded y, so the rows come out sorted from top to bottom.
            Map<Integer, List<Float>> got = new TreeMap<>();
            for (CardView v : cards().subList(0, n)) {
                Vec2 p = v.sprite.getPosition();
                got.computeIfAbsent(Math.round(p.y), k -> new ArrayList<>()).add(p.x);
            }
            int i = 0;
            for (List<Float> row : got.values()) {
                assertEquals(n + " cards", want[i++], row.size());
                // The leftmost and rightmost x add up to the screen width within 1 pixel only when
                // the row's positions are symmetric about the middle, for example 100 and 980 on a
                // 1080 width.
                assertEquals(UiHelper.getScreenSize().width, row.stream().mapToDouble(x -> x).min().getAsDouble()
                        + row.stream().mapToDouble(x -> x).max().getAsDouble(), 1);
            }
            // No extra row may appear beyond those expected.
            assertEquals(want.length, i);
        }
    }

    @Test
    public void circleTestsKeepToTheRound() throws Exception {
        table();
        CommunalController cc = CommunalController.getInstance();
        Bounds c = cc.communalArea;
        // r is half the box width, treating the communal area as the circle inscribed in its
        // bounds.
        float cx = c.centerX(), cy = c.centerY(), r = c.width / 2;
        assertTrue(cc.isInCommunalArea(new Vec2(cx, cy)));
        assertTrue(cc.isInCommunalArea(new Vec2(c.left + 2, cy)));
        // The corner of the box lies outside the circle, which shows the test is round rather than
        // rectangular.
        assertFalse(cc.isInCommunalArea(new Vec2(c.left + 2, c.top + 2)));
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                // Each 0.15r square spans 0.5r to 0.65r from the centre on both axes, so its far
                // corner lies at 0.65·√2 ≈ 0.92r, inside the circle.
                assertTrue(cc.isRectInCommunalArea(new Bounds(cx + r * (sx < 0 ? -.65f : .5f), cy + r * (sy < 0 ? -.65f : .5f), .15f * r, .15f * r)));
                // A 0.3r square spanning 0.5r to 0.8r has its far corner at 0.8·√2 ≈ 1.13r,
                // outside the circle, so it fails because the whole rectangle must fit.
                assertFalse(cc.isRectInCommunalArea(new Bounds(cx + r * (sx < 0 ? -.8f : .5f), cy + r * (sy < 0 ? -.8f : .5f), .3f * r, .3f * r)));
            }
        }
        assertFalse(cc.isRectInCommunalArea(new Bounds(c.left - 1, cy, 10, 10)));
    }

    @Test
    public void cardNamesGiveRankAndSuit() {
        GameLog log = GameLog.getInstance();
        // The index is suit × 13 + rank counted from 0: 22 is 13 + 9 (10♦), 27 is 26 + 1 (2♥) and
        // 49 is 39 + 10 (J♠). The U+FE0E selector asks for text glyphs rather than emoji.
        assertEquals("A\u2663\ufe0e", log.cardName(0));
        assertEquals("K\u2663\ufe0e", log.cardName(12));
        assertEquals("10\u2666\ufe0e", log.cardName(22));
        assertEquals("2\u2665\ufe0e", log.cardName(27));
        assertEquals("J\u2660\ufe0e", log.cardName(49));
        // Both indexes past the 52 suited cards name as Joker.
        assertEquals("Joker", log.cardName(52));
        assertEquals("Joker", log.cardName(53));
    }

    @Test
    public void cardStringsAreInSeatZerosFrame() throws Exception {
        table();
        CardState card = new CardState();
        card.slot = 7;
        card.ownerId = 2;
        card.faceUp = true;
        card.position = new Vec2(300.4f, 200.6f);
        card.order = 5;
        // serialize(true, true) writes slot:owner:faceUp:x:y:order and rounds the position, so
        // 300.4 becomes 300 and 200.6 becomes 201.
        assertEquals("7:2:1:300:201:5", card.serialize(true, true));
        int me = UserIdStore.getInstance().getUserId();
        // Bob swaps the seats, moving the app to pos 2 and Bob to pos 1.
        bob.request("setroomuserdet", new JSONObject().put("users", new JSONArray()
                .put(new JSONObject().put("userid", me).put("pos", 2)).put(new JSONObject().put("userid", bob.userId).put("pos", 1))));
        waitFor("seats swapped", () -> SeatManager.localIndex() == 1);
        // Strings stay in seat 0's frame, so from the new seat the same local point is written as
        // 1000 − x and 1000 − y, which gives 700 and 799.
        assertEquals("7:2:1:700:799:5", card.serialize(true, true));
        card.faceUp = false;
        card.ownerId = -1;
        // With both flags false, the slot and order are left out.
        assertEquals("-1:0:700:799", card.serialize(false, false));

        CardState read = new CardState();
        // Reading the string back at seat index 1 undoes the turn, so 700:800 becomes 300, 200,
        // and the section follows the owner, 2.
        read.deserialize("9:2:1:700:800:4", true, true, true);
        assertEquals("9 2 true 4 2", read.slot + " " + read.ownerId + " " + read.faceUp + " " + read.order + " " + read.section);
        assertEquals(300, read.position.x, .01);
        assertEquals(200, read.position.y, .01);
        read = new CardState();
        // With the third flag false, the raw position of 100 stays in place.
        read.deserialize("-1:0:100:900", false, false, false);
        assertEquals("-1 false 0", read.ownerId + " " + read.faceUp + " " + read.section);
        assertEquals(100, read.position.x, 0);
        // settle() applies the frame change afterwards, so 100:900 ends at 900, 100.
        read.settle();
        assertEquals(900, read.position.x, .01);
        assertEquals(100, read.position.y, .01);
    }
}
