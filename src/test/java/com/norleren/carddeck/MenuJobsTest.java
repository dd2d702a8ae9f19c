/*
 * Exercises the app's menu screens under Robolectric by clicking buttons by their text, typing
 * into fields picked by position and reading the alert left on top. Each test starts from launch()
 * and opens a sub-screen from the main menu through screen(). Outcomes are checked on screen, in
 * the AppPreferences and UserIdStore singletons, or by a separate Player client that makes its own
 * requests to the same server. Those singletons outlive a single test in one JVM, so tests read
 * values such as the current user id instead of assuming fresh ones, and close() runs after each
 * test.
 */
package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.norleren.carddeck.Activity.AccountActivity;
import com.norleren.carddeck.Activity.CreateGameActivity;
import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.Activity.JoinGameActivity;
import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.ReviewPrompter;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    @After
    public void close() {
        // Runs after every test, pass or fail, so that each test begins from its own launch().
        closeAll();
    }

    private static View root(ActivityController<?> c) {
        // The decor view is the root of the whole window, so text and view searches from it cover
        // everything the activity shows.
        return c.get().getWindow().getDecorView();
    }

    /**
     * Clicks the main-menu button with this label, then takes the activity it started from open(),
     * so the caller gets a controller for the new screen.
     */
    private static <T extends Activity> ActivityController<T> screen(ActivityController<MainActivity> main, String button, Class<T> type) {
        click(root(main), button);
        return open(main, type);
    }

    private static EditText field(ActivityController<?> c, int i) {
        // Fields are chosen by their order in the view tree, with index 0 being the first EditText
        // found, so the tests depend on the layouts keeping that order.
        return views(root(c), EditText.class).get(i);
    }

    /** The message of the alert on top, which is then closed. */
    private static String said() {
        String m = alertMessage();
        // Dismissing the alert stops a later call from reading the same message again; with no
        // alert the null is returned so callers can assert that nothing was shown.
        if (m != null) ShadowDialog.getLatestDialog().dismiss();
        return m;
    }

    /** Checks the alert on top says msg and offers buttons, then presses which. */
    private static void answer(String msg, List<String> buttons, int which) {
        // The cast is needed for getButton and holds only while the newest dialog is an
        // AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(msg, alertMessage());
        // containsAll ignores order and extra texts, so the dialog may show more than the listed
        // labels.
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(buttons));
        d.getButton(which).performClick();
        // Idling the main looper runs what the click posted, such as a follow-up dialog, before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheMenuConnectsAndLogsIn() throws Exception {
        if (ActivityHolder.getInstance().activity != null) {
            // Started before in this JVM: the app goes to the background first (BaseActivity.onStop).
            launch().pause().stop();
            // The wait is on the socket itself, so the stop's disconnect is complete before a new
            // main activity is built.
            Socket socket = appSocket();
            waitFor("disconnected", () -> !socket.connected());
            // With the id cleared, the login wait below can pass only through a new login, not
            // through the id kept from before.
            UserIdStore.getInstance().setUserId(0);
        }
        // setup() takes a new MainActivity through create, start and resume, so it is on screen as
        // in a real launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(texts(root(main)).containsAll(asList("Create Room", "Join Room", "Account")));
        // Login completes asynchronously, so the test polls until the store holds a non-zero id;
        // zero stands for not logged in here.
        waitFor("login", () -> UserIdStore.getInstance().getUserId() != 0);
    }

    @Test
    public void accountSavesTheName() throws Exception {
        ActivityController<MainActivity> main = launch();
        ActivityController<AccountActivity> account = screen(main, "Account", AccountActivity.class);
        // A first and last name are typed, but only the first word may read back, so the field
        // keeps one word as it is set.
        field(account, 0).setText("Rosalind Franklin");
        assertEquals("Rosalind", field(account, 0).getText().toString());
        assertNotEquals("typed text on the white field", Color.WHITE, field(account, 0).getCurrentTextColor());
        // With the id zeroed, the later check against the server's account can pass only if saving
        // stored the id again.
        UserIdStore.getInstance().setUserId(0);
        click(root(account), "Save");
        waitFor("saved", account.get()::isFinishing);
        assertEquals("Rosalind", AppPreferences.getInstance().getString("Username"));
        // A separate client checks what the server holds: asking for the account by the app's
        // stored user key must return the app's user id.
        Player same = new Player("x");
        JSONObject key = new JSONObject().put("userkey", AppPreferences.getInstance().getString("UserKey"));
        assertEquals(UserIdStore.getInstance().getUserId(), same.request("getaccount", key).getInt("userid"));
        // Once that client holds the app's account, a room it creates must list its first user
        // under the saved name, which shows the server stored the name.
        JSONObject room = same.request("createroom", new JSONObject().put("name", roomName())).getJSONObject("r");
        assertEquals("Rosalind", room.getJSONArray("u").getJSONObject(0).getString("nm"));
        same.close();
        back(account, main);
        account = screen(main, "Account", AccountActivity.class);
        // A new Account screen shows the saved name again, so the name does not depend on the
        // earlier screen instance.
        assertEquals("Rosalind", field(account, 0).getText().toString());
        click(root(account), "Menu");
        // Menu finishes the screen at once, so isFinishing is checked without waiting.
        assertTrue(account.get().isFinishing());
    }

    @Test
    public void getaccountErrorsAreShownAndStoreNothing() throws Exception {
        ActivityController<MainActivity> main = launch();
        int id = UserIdStore.getInstance().getUserId();
        // The given action runs with the next getaccount request failing with this text, and the
        // alert must show the text after the login prefix.
        failNextRequest("getaccount", "Server busy", SessionManager.getInstance()::loginWithoutCallback);
        assertEquals("Could not log in: Server busy", said());
        ActivityController<AccountActivity> account = screen(main, "Account", AccountActivity.class);
        // Read before the failed save, so the end of the test can show that the stored name stayed
        // the same.
        String name = AppPreferences.getInstance().getString("Username");
        field(account, 0).setText("Grace");
        failNextRequest("getaccount", "Name not allowed", () -> click(root(account), "Save"));
        assertEquals("Could not update account: Name not allowed", said());
        // A failed save keeps the screen open and leaves both the id and the stored name
        // unchanged.
        assertFalse(account.get().isFinishing());
        assertEquals(id, UserIdStore.getInstance().getUserId());
        assertEquals(name, AppPreferences.getInstance().getString("Username"));
    }

    @Test
    public void createRoomOpensItsTableWithTheCreatorAsHost() {
        ActivityController<MainActivity> main = launch();
        String room = roomName();
        ActivityController<GameActivity> game = createTable(main, room, true, null, null, false);
        // The room made through createTable with its options holds 54 cards, while the later room
        // made with the form's defaults holds 52.
        assertEquals(54, CommunalController.getInstance().table.cards.size());
        click(root(game), "Options");
        // Deal and New Game show in the Options menu for the room's creator, which marks the
        // creator as host here.
        assertEquals(View.VISIBLE, find(root(game), "Deal").getVisibility());
        assertEquals(View.VISIBLE, find(root(game), "New Game").getVisibility());
        back(game, main);
        ActivityController<CreateGameActivity> create = screen(main, "Create Room", CreateGameActivity.class);
        field(create, 0).setText(room);
        click(root(create), "Create Room");
        // The reply arrives asynchronously, so the test polls for the server's refusal of the
        // reused name instead of reading the alert once.
        waitFor("name taken", () -> "Could not create room: Room name already taken".equals(alertMessage()));
        field(create, 0).setText(roomName());
        click(root(create), "Create Room");
        waitFor("created", create.get()::isFinishing);
        back(create, main);
        open(main, GameActivity.class);
        assertEquals(52, CommunalController.getInstance().table.cards.size());
    }

    @Test
    public void joinRoomOpensItsTableAndOthersSeeTheNewPlayer() throws Exception {
        ActivityController<MainActivity> main = launch();
        Player pia = new Player("Pia");
        String room = roomName();
        // The other client makes the room directly with a deck from
        // DeckUtils.buildDeckString(false), and the joined table must then hold 52 cards.
        pia.request("createroom", new JSONObject().put("name", room).put("cards", DeckUtils.buildDeckString(false)));
        ActivityController<JoinGameActivity> join = screen(main, "Join Room", JoinGameActivity.class);
        field(join, 0).setText(room);
        click(root(join), "Join Room");
        waitFor("joined", join.get()::isFinishing);
        back(join, main);
        ActivityController<GameActivity> game = open(main, GameActivity.class);
        assertTrue(texts(root(game)).contains("Pia"));
        assertEquals(52, CommunalController.getInstance().table.cards.size());
        // The trailing comma pins the whole id, so with id 12 the pattern {"id":12, does not match
        // an entry {"id":123,.
        String me = "{\"id\":" + UserIdStore.getInstance().getUserId() + ",";
        while (!pia.next("getroom_ret").contains(me)) ;
        // Keeps reading the other client's getroom_ret messages until one lists the app's user,
        // which proves the other players were told; the loop has no timeout of its own.
        pia.close();
        back(game, main);
        join = screen(main, "Join Room", JoinGameActivity.class);
        // The Join screen comes back holding the last room name that was used.
        assertEquals(room, field(join, 0).getText().toString());
        field(join, 0).setText("no" + room);
        click(root(join), "Join Room");
        waitFor("unknown room", () -> "Could not join room: Room not found".equals(alertMessage()));
    }

    @Test
    public void reviewPromptOnTheThirdAndPastTheTenthOpening() {
        ActivityController<MainActivity> main = launch();
        List<String> three = asList("Yes", "Maybe Later", "No");
        for (int i = 1; i <= 11; i++) {
            // Odd openings go to Create Room and even ones to Join Room, so both screens count:
            // opening 3 is Create and opening 10 is Join.
            ActivityController<?> s = i % 2 == 0 ? screen(main, "Join Room", JoinGameActivity.class) : screen(main, "Create Room", CreateGameActivity.class);
            if (i == 3) {
                // On the third opening the negative answer leads to a second question, which gets
                // the neutral button.
                answer("Do you like our app?", asList("Yes", "No"), DialogInterface.BUTTON_NEGATIVE);
                answer("Do you want to let us know why you dont like our app?", three, DialogInterface.BUTTON_NEUTRAL);
            } else if (i == 10) {
                answer("Do you like our app?", asList("Yes", "No"), DialogInterface.BUTTON_POSITIVE);
                answer("Can you please rate our app?", three, DialogInterface.BUTTON_POSITIVE);
                // The positive answers on the tenth opening start an activity with the store link,
                // read from the screen's shadow.
                assertEquals("market://details?id=com.example.carddeck", shadowOf(s.get()).getNextStartedActivity().getDataString());
            } else {
                // Opening 11 also lands here with no alert, so rating at opening 10 stops the
                // prompts, unlike the unanswered calls in the next test.
                assertNull("opening " + i, alertMessage());
            }
            click(root(s), "Menu");
            // Menu finishes the sub-screen and back() returns to the main menu, so the next
            // screen() starts from there.
            back(s, main);
        }
    }

    @Test
    public void reviewPromptCountsEveryCall() {
        launch();
        List<Integer> prompted = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            int shown = ShadowDialog.getShownDialogs().size();
            ReviewPrompter.getInstance().checkPrompt();
            // A call counts as prompting when the number of shown dialogs grows during that single
            // checkPrompt.
            if (ShadowDialog.getShownDialogs().size() > shown) prompted.add(i);
        }
        // No dialog is answered, so the prompts come on calls 3 and 11 through 13, and the stored
        // count equals the 13 calls.
        assertEquals(asList(3, 11, 12, 13), prompted);
        assertEquals(13, AppPreferences.getInstance().getInt("REVIEWSTATUSSTOREKEY"));
        // Rate on a device with no app store
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ReviewPrompter.getInstance().rateNow();
        assertEquals("There is no app store installed.", ShadowToast.getTextOfLatestToast());
        // On that failure the stored status becomes -1 instead of staying at 13.
        assertEquals(-1, AppPreferences.getInstance().getInt("REVIEWSTATUSSTOREKEY"));
    }

    @Test
    public void accountAndJoinRejectBlankNames() {
        ActivityController<MainActivity> main = launch();
        rejectsBlank(main, screen(main, "Account", AccountActivity.class), "Save", "Username is required");
        rejectsBlank(main, screen(main, "Join Room", JoinGameActivity.class), "Join Room", "Room Name is required");
    }

    private static void rejectsBlank(ActivityController<MainActivity> main, ActivityController<?> s, String submit, String msg) {
        // Both empty and spaces-only text must be refused with the same alert, so spaces alone
        // count as blank; said() closes each alert before the next try.
        for (String blank : new String[] {"", "   "}) {
            field(s, 0).setText(blank);
            click(root(s), submit);
            assertEquals(msg, said());
        }
        back(s, main);
    }

    @Test
    public void createShowsTheFirstFailingCheck() {
        ActivityController<MainActivity> main = launch();
        ActivityController<CreateGameActivity> create = screen(main, "Create Room", CreateGameActivity.class);
        // Toggles are found by view order; after pressing 1 and 2 the coin check applies, and
        // pressing 3 adds the chip check.
        List<ToggleButton> t = views(root(create), ToggleButton.class);
        t.get(1).performClick();
        t.get(2).performClick();
        // A one-space name fails first even though the coin and points values are also invalid, so
        // the name is checked before the amounts.
        assertEquals("Room Name is required", tryCreate(create, " ", "0", "-1"));
        String name = roomName();
        for (String coins : new String[] {"0", "1000001", "x"}) {
            // Coins reject 0, 1000001 and text that is not a number.
            assertEquals("Invalid coin start amount", tryCreate(create, name, coins, "-1"));
        }
        t.get(3).performClick();
        // With the third toggle on, 1001 fails the chip check and 1000 passes it, so chips stop at
        // 1000; points then accept 0 but refuse -1 and 1000001.
        assertEquals("Invalid chip start amount", tryCreate(create, name, "1001", "-1"));
        assertEquals("Invalid points start amount", tryCreate(create, name, "1000", "-1"));
        assertEquals("Invalid points start amount", tryCreate(create, name, "1000", "1000001"));
        // null means no alert appeared, so every check passed and the room is being created.
        assertNull(tryCreate(create, name, "1000", "0"));
        waitFor("created", create.get()::isFinishing);
        back(create, main);
        open(main, GameActivity.class);
    }

    private static String tryCreate(ActivityController<?> c, String name, String amount, String points) {
        field(c, 0).setText(name);
        // Field 1 takes points and field 2 the amount, in the reverse of the argument order,
        // because the indices follow the layout.
        field(c, 1).setText(points);
        field(c, 2).setText(amount);
        click(root(c), "Create Room");
        return said();
    }
}
