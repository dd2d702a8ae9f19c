/*
 * Runs the join-room screen. The controls are laid out in code as fractions of the screen size,
 * and the field is prefilled with the saved room name. A join sends a "joinroom" request. On
 * success it saves the name, parses the cards and coins, and stores them with the room JSON in
 * ActivityStateHolder before finishing; GameActivity takes that state in loadRoomData. The Menu
 * button clears any stored state instead.
 */
package com.norleren.carddeck.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norleren.carddeck.R;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.ReviewPrompter;
import com.norleren.carddeck.util.UiHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGameActivity extends BaseActivity {
    private RelativeLayout rootLayout;
    private EditText roomNameInput;

    public JoinGameActivity() {
        super("JoinGameActivity");
    }

    /**
     * The four values are packed into one GameState and stored before finish, so they are in place
     * when GameActivity reads them.
     */
    private void startGame(ArrayList<CardState> cards, ArrayList<Coin> coins, JSONObject data, boolean ready) {
        ActivityStateHolder.GameState  state = new ActivityStateHolder.GameState();
        state.coins = coins;
        state.data = data;
        state.cards = cards;
        state.ready = ready;
        ActivityStateHolder.getInstance().setState(state);
        finish();
    }

    /**
     * Bounds take x, y, width and height. On a 1000x600 screen, the title spans (100,120) with
     * size 800x60. The label is at (200,210) and the field at (200,240), each 600x48. The Join
     * button is at y 300. The Menu button is at (290,420) and 420 wide, so its centre is at 290 +
     * 210 = 500, the middle of the screen.
     */
    private void buildLayout() {
        rootLayout = (RelativeLayout)findViewById(R.id.the_joingamelayout);
        ViewFactory.addBackgroundImage(this, rootLayout);
        Size screen = UiHelper.getScreenSize();
        float minx = screen.width * 0.10f;
        float miny = screen.height * 0.2f;
        float width = screen.width * 0.8f;
        float height = screen.height * 0.1f;

        // Make a large text explaining what's going on
        ViewFactory.createTextView(this,
                rootLayout,
                "Join Room",
                new Bounds(minx, miny, width, height));

        minx = screen.width * 0.2f;
        miny = screen.height * 0.35f;
        width = screen.width * 0.6f;
        height = screen.height * 0.08f;
        // Label
        ViewFactory.createLeftLabel(
                this,
                rootLayout,
                "Enter Room Name:",
                new Bounds(minx, miny, width, height));

        // Edit Text
        miny = screen.height * 0.4f;
        roomNameInput = ViewFactory.createEditText(
                this,
                rootLayout,
                new Bounds(minx, miny, width, height), false);
        // Set the current room name
        String roomName = AppPreferences.getInstance().getString("CurrentRoomName");
        roomNameInput.setText(roomName);

        miny = screen.height * 0.5f;
        ViewFactory.createButton(
                this,
                rootLayout,
                "Join Room",
                new Bounds(minx, miny, width, height),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View     v) {
                        submitJoin();
                    }
                });
        float button =  0.42f * screen.width;
        minx = screen.width * 0.29f;
        miny = screen.height * 0.7f;

        ViewFactory.createOutlinedButton(
                this,
                rootLayout,
                "Menu",
                new Bounds(minx, miny, button, height),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuClicked();
                    }
                });

        ReviewPrompter.getInstance().checkPrompt();
    }

    /**
     * Clears the stored state so no room data is left for GameActivity to take.
     */
    private void onMenuClicked() {
        ActivityStateHolder.getInstance().clearState();
        finish();
    }

    private boolean isRoomNameValid() {
        boolean valid = true;

        // Whitespace-only input counts as empty: it shows a message and sends nothing.
        if (roomNameInput.getText().toString().trim().isEmpty()) {
            UiHelper.showMessage("Room Name is required");
            valid = false;
        }
        return valid;
    }

    private void submitJoin() {
        if (isRoomNameValid()) {
            // The same trimmed text is sent, so " table1 " joins "table1".
            String roomName = roomNameInput.getText().toString().trim();

            joinRoom(roomName);
        }
    }

    public void joinRoom(final String roomName) {

        String msg = "Joining Room '" + roomName + "'";
        LoadingManager.getInstance().show(msg);

        JSONObject content = new JSONObject();
        try {
            content.put("name", roomName);
        } catch (JSONException e) {
            DebugLog.debug("JSON Error 12 - " + e.toString());
        }

        SocketClient.getInstance().sendRequest("joinroom", content, new MessageListener() {
            @Override
            public void onMessage(String error, JSONObject object) {

                // Dismissed before either outcome is handled. On error the user stays on this
                // screen with a message.
                LoadingManager.getInstance().dismiss();

                /*
                * Pull out all the values from the joinroom event
                * */
                if (error != null) {
                    UiHelper.showMessage("Could not join room: " + error);
                } else {
                    AppPreferences.getInstance().setString("CurrentRoomName", roomName);

                    JSONObject r = null;
                    String c = null;
                    String m = null;
                    // If a key is missing, the remaining values stay null, and startGame still
                    // runs with them.
                    try {
                        r = object.getJSONObject("r");
                        JSONObject cd = object.getJSONObject("c");
                        JSONObject md = object.getJSONObject("m");
                        c = cd.getString("c"); // cards string
                        m = md.getString("c"); // coins string
                    } catch (JSONException e) {
                        DebugLog.debug("JSON Error 13 - " + e.toString());
                    }
                    ArrayList<CardState> cards = DeckUtils.parseCards(c, false);
                    ArrayList<Coin> coins = DeckUtils.parseCoins(m, false);

                    // Update the state and finish the activity
                    startGame(cards, coins, r, true);
                }

            }
        });

        // Logged on every attempt, whether or not the join succeeds.
        AnalyticsLogger.getInstance().logEvent("JOINGAME_EVENT");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before buildLayout, because buildLayout finds the root
        // layout by id.
        setContentView(R.layout.activity_join_game);

        ActivityHolder.getInstance().activity = this;

        buildLayout();
    }

}
