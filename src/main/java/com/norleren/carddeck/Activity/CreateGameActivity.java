/*
 * Builds the room creation form: a room name, joker, points, coins and chips options, and one
 * start amount field shared by coins and chips. The coins and chips toggle handlers keep those two
 * options exclusive and move the shared amount field and its "$" label to the row of whichever was
 * switched on. Create runs isInputValid, then submitRoom sends the name, a deck string and the
 * start values while a loading indicator shows. A good reply is parsed into cards, coins and room
 * data, stored in ActivityStateHolder by openRoom, and the screen closes. Menu clears that state
 * instead.
 */
package com.norleren.carddeck.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norleren.carddeck.R;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.UiHelper;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.ReviewPrompter;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.callback.MessageListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGameActivity extends BaseActivity {


    private EditText roomNameField;
    private ToggleButton jokersToggle;
    private ToggleButton pointsToggle;
    private ToggleButton coinsToggle;
    private EditText pointsField;
    /**
     * One field serves both the coins and the chips start amount; its position follows whichever
     * toggle was last switched on.
     */
    private EditText amountField;
    private TextView dollarLabel;
    /**
     * Bounds of the amount field and "$" label on the coins row, kept so updateCoinsVisibility can
     * move them back there.
     */
    private Bounds coinsFieldBounds;
    private Bounds coinsLabelBounds;

    private ToggleButton chipsToggle;

    /**
     * Same pair for the chips row, used by updateChipsVisibility.
     */
    private Bounds chipsFieldBounds;
    private Bounds chipsLabelBounds;

    private RelativeLayout gameLayout;

    //////////////////////////
    // networking
    //////////////////////////

    private void submitRoom(final String roomName) {
        String loadMessage = "Creating Room "+roomName;

        JSONObject request;


        boolean pointsEnabled = pointsToggle.isChecked();
        boolean coinsEnabled = coinsToggle.isChecked();
        boolean chipsEnabled = chipsToggle.isChecked();


        // Defaults sent when an option is off. Points off is sent as -1, coins as 0. For chips,
        // the chips key is a 1 or 0 flag and the amount goes in coins. Example: chips on with 200
        // sends coins 200, chips 1; coins on with 500 sends coins 500, chips 0.
        int coinStart = 0;
        int pointStart = -1;
        int chipStart = 0;
        if ((coinsEnabled) || (chipsEnabled))    {
            // Only reached after isInputValid accepted this text for the active toggle, so it
            // parses as an amount of at least 1.
            coinStart = Integer.parseInt(amountField.getText().toString().trim());
            chipStart = chipsEnabled ? 1 : 0;
        }
        if (pointsEnabled) {
            // Points may start at 0, since validation accepts 0 here.
            pointStart = Integer.parseInt(pointsField.getText().toString().trim());
        }
        LoadingManager.getInstance().show(loadMessage);

        // The jokers toggle state is passed to DeckUtils to build the deck string.
        String deckString = DeckUtils.buildDeckString(jokersToggle.isChecked());

        // build request
        request = new JSONObject();
        try {
            request.put("name",roomName);
            request.put("cards",deckString);
            request.put("points", pointStart);
            request.put("coins", coinStart);
            request.put("chips",chipStart);

        } catch (JSONException e) {
            DebugLog.debug("JSON Error 2 - "+e.toString());
        }

        SocketClient.getInstance().sendRequest("createroom",request,new MessageListener() {
            public void onMessage(String errorMessage,JSONObject json) {

                String cardString = null;
                JSONObject room = null;
                String coins = null;
                // Dismissed before branching so the indicator goes away on both the error and the
                // success path.
                LoadingManager.getInstance().dismiss();

                if (errorMessage != null)   {
                    UiHelper.showMessage("Could not create room: " + errorMessage);
                } else {

                    // The room name is saved only when the server accepted the room.
                    AppPreferences.getInstance().setString("CurrentRoomName",roomName);

                    JSONObject jCards = null;
                    JSONObject jCoins = null;
                    // The reply holds the room under "r", and the card and coin objects under "c"
                    // and "m", each with its own "c" string. If a key is missing, the error is
                    // logged and the values not yet read stay null, but parsing and openRoom still
                    // run.
                    try {
                        room = json.getJSONObject("r");
                        jCards = json.getJSONObject("c");
                        jCoins = json.getJSONObject("m");

                        cardString = jCards.getString("c");
                        coins = jCoins.getString("c");
                    } catch (JSONException e)  {
                        DebugLog.debug("JSON Error 3 - "+e.toString());
                    }

                    ArrayList<CardState> cards =  DeckUtils.parseCards(cardString,false);
                    ArrayList<Coin> coinList = DeckUtils.parseCoins(coins,false);

                    // firstTime is true because this room was just created here, not joined.
                    openRoom(cards,coinList,room,true);
                }
            }
        });

        // One event per submit plus one per enabled option, logged right after sending and before
        // any reply arrives.
        AnalyticsLogger.getInstance().logEvent("CREATEGAME_EVENT");
        if (pointsEnabled)   {
            AnalyticsLogger.getInstance().logEvent("CREATEGAME_POINTS");
        }
        if (coinsEnabled) {
            AnalyticsLogger.getInstance().logEvent("CREATEGAME_COINS");
        }
        if (chipsEnabled) {
            AnalyticsLogger.getInstance().logEvent("CREATEGAME_CHIPS");
        }
    }

    /**
     * Hands the room data to the next screen through ActivityStateHolder and then closes.
     */
    private void openRoom(ArrayList<CardState> cards,ArrayList<Coin> coins,JSONObject room,boolean firstTime)    {

        // build the game state to keep around for the next activity
        ActivityStateHolder.GameState gameState = new ActivityStateHolder.GameState();
        gameState.coins = coins;
        gameState.data = room;
        gameState.cards = cards;
        gameState.firstTime = firstTime;

        // stash the data to carry over
        ActivityStateHolder.getInstance().setState(gameState);

        // exit out of this activity
        finish();


    }

    //////////////////////////
    // helpers
    //////////////////////////

    private void buildLayout() {

        // get layout
        gameLayout = (RelativeLayout) findViewById(R.id.the_creategamelayout);
        ViewFactory.addBackgroundImage(this,gameLayout);

        // screen size
        Size screenSize = UiHelper.getScreenSize();
        float screenWidth = screenSize.width;
        float screenHeight = screenSize.height;

        // Title
        ViewFactory.createTextView(this, gameLayout, "Create Room", new Bounds(screenWidth * 0.1f, screenHeight * 0.1f, screenWidth * 0.8f, screenHeight * 0.1f));

        // Every position is a fraction of the screen. m is the row step, gap is the row height,
        // space pushes the "$" label down, and yOffset is the current row's top. Traced: name
        // 0.22, jokers 0.32, points 0.42, coins 0.52, chips 0.62, Create 0.72, Menu 0.85.
        float m = 0.1f;
        float gap = 0.08f;
        float space = 0.02f;
        float yOffset = 0.1f;

        // Room name label
        yOffset += 0.12f;
        ViewFactory.createLeftLabel(this, gameLayout, "Room Name:", new Bounds(screenWidth * 0.1f, screenHeight * yOffset, screenWidth * 0.3f, screenHeight * gap));

        // Room name field
        roomNameField = ViewFactory.createEditText(this, gameLayout, new Bounds(screenWidth * 0.4f, screenHeight * yOffset, screenWidth * 0.5f, screenHeight * gap), false);

        // Jokers label
        yOffset += m;
        ViewFactory.createLeftLabel(this, gameLayout, "Include Jokers:", new Bounds(screenWidth * 0.1f, screenHeight * yOffset, screenWidth * 0.3f, screenHeight * gap));

        // Jokers toggle
        jokersToggle = ViewFactory.createToggleButton(this, gameLayout, "Yes", "No", false, new Bounds(screenWidth * 0.4f, screenHeight * yOffset, screenWidth * 0.2f, screenHeight * gap), null);

        // points label
        yOffset += m;
        ViewFactory.createLeftLabel(this, gameLayout, "Include Points:", new Bounds(screenWidth * 0.1f, screenHeight * yOffset, screenWidth * 0.3f, screenHeight * gap));

        // points toggle
        pointsToggle = ViewFactory.createToggleButton(this, gameLayout, "Yes", "No", false, new Bounds(screenWidth * 0.4f, screenHeight * yOffset, screenWidth * 0.2f, screenHeight * gap), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePointsVisibility();
            }
        });

        // points field
        pointsField = ViewFactory.createEditText(this, gameLayout, new Bounds(screenWidth * 0.7f, screenHeight * yOffset, screenWidth * 0.2f, screenHeight * gap), true);
        // A default of 0 is a points start that validation accepts.
        pointsField.setText("0");

        // coins label
        yOffset += m;
        // The "$" label sits at 0.65 width, just left of the field at 0.7, and is shifted down by
        // space.
        coinsFieldBounds = new Bounds(screenWidth*0.7f,screenHeight*yOffset,screenWidth*0.2f,screenHeight*gap);
        coinsLabelBounds = new Bounds(screenWidth*0.65f,screenHeight*(yOffset+space),screenWidth*0.3f,screenHeight*gap);
        ViewFactory.createLeftLabel(this, gameLayout, "Include Coins:", new Bounds(screenWidth * 0.1f, screenHeight * yOffset, screenWidth * 0.3f, screenHeight * gap));

        // coins toggle
        coinsToggle = ViewFactory.createToggleButton(this, gameLayout, "Yes", "No", false, new Bounds(screenWidth * 0.4f, screenHeight * yOffset, screenWidth * 0.2f, screenHeight * gap), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCoinsVisibility();
            }
        });

        // Dollar label
        dollarLabel = ViewFactory.createLeftLabel(this, gameLayout, "$", coinsLabelBounds);

        // amount field
        amountField = ViewFactory.createEditText(this, gameLayout, coinsFieldBounds, true);
        // A default of 500 fits both the coin range (1 to 1000000) and the chip range (1 to 1000).
        amountField.setText("500");

        // chips label
        yOffset += m;
        // Chip row bounds, one step below the coin row.
        chipsFieldBounds = new Bounds(screenWidth*0.7f,screenHeight*yOffset,screenWidth*0.2f,screenHeight*gap);
        chipsLabelBounds = new Bounds(screenWidth*0.65f,screenHeight*(yOffset+space),screenWidth*0.3f,screenHeight*gap);
        ViewFactory.createLeftLabel(this, gameLayout, "Include Chips:", new Bounds(screenWidth * 0.1f, screenHeight * yOffset, screenWidth * 0.3f, screenHeight * gap));

        // chips toggle
        chipsToggle = ViewFactory.createToggleButton(this, gameLayout, "Yes", "No", false, new Bounds(screenWidth * 0.4f, screenHeight * yOffset, screenWidth * 0.2f, screenHeight * gap), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateChipsVisibility();
            }
        });
        yOffset += m;

        // Create button
        ViewFactory.createButton(this, gameLayout, "Create Room", new Bounds(screenWidth * 0.2f, screenHeight * yOffset, screenWidth * 0.6f, screenHeight * gap), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateClicked();
            }
        });

        // Back button
        yOffset += 0.13f;

        ViewFactory.createOutlinedButton(this, gameLayout, "Menu", new Bounds(screenWidth * 0.29f, screenHeight * yOffset, screenWidth * 0.42f, screenHeight * gap), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuClicked();
            }
        });

        // initial setup
        updatePointsVisibility();
        updateCoinsVisibility();

        ReviewPrompter.getInstance().checkPrompt();

    }
    private void updatePointsVisibility() {
        boolean pointsChecked = pointsToggle.isChecked();
        // INVISIBLE rather than GONE keeps the field's space in the layout.
        int pointsFieldVisibility = View.INVISIBLE;

        if (pointsChecked) {
            pointsFieldVisibility = View.VISIBLE;
        }
        pointsField.setVisibility(pointsFieldVisibility);


    }
    private void updateCoinsVisibility() {
        boolean coinsChecked = coinsToggle.isChecked();

        // Shown if either toggle is on. Example: coins on, chips off gives VISIBLE; both off gives
        // INVISIBLE.
        boolean amountHidden = !((coinsToggle.isChecked())||(chipsToggle.isChecked()));
        int coinFieldVisibility = amountHidden ? View.INVISIBLE : View.VISIBLE;
        amountField.setVisibility(coinFieldVisibility);
        dollarLabel.setVisibility(coinFieldVisibility);

        // update the chips toggle
        if (coinsChecked)   {
            // setChecked does not fire the toggle's click listener, so updateChipsVisibility does
            // not run in response.
            chipsToggle.setChecked(false);

            UiHelper.applyLayout(amountField,coinsFieldBounds);
            UiHelper.applyLayout(dollarLabel,coinsLabelBounds);

        }
    }
    /**
     * Chips toggle handler, the mirror of updateCoinsVisibility. Turning chips on unchecks coins
     * and moves the amount field to the chips row.
     */
    private void updateChipsVisibility() {
        boolean chipsEnabled = chipsToggle.isChecked();
        boolean amountHidden = !((coinsToggle.isChecked())||(chipsToggle.isChecked()));
        int coinFieldVisibility = amountHidden ? View.INVISIBLE : View.VISIBLE;
        amountField.setVisibility(coinFieldVisibility);
        dollarLabel.setVisibility(coinFieldVisibility);

        // update the coins toggle
        if (chipsEnabled)   {
            // As in the coins handler, this uncheck does not run updateCoinsVisibility.
            coinsToggle.setChecked(false);

            UiHelper.applyLayout(amountField,chipsFieldBounds);
            UiHelper.applyLayout(dollarLabel,chipsLabelBounds);
        }

    }

    //////////////////////////
    // Events
    //////////////////////////

    private void onMenuClicked() {

        // clear the ActivityState
        ActivityStateHolder.getInstance().clearState();

        // pop back
        finish();
    }
    private void onCreateClicked() {


        // see if we have a valid set of input fields
        boolean inputValid = isInputValid();

        // validation
        if (inputValid) {
            // The same trimmed name that isInputValid just checked.
            String roomName = roomNameField.getText().toString().trim();

            // CREATE ROOM
            submitRoom(roomName);   // submit the room, if validation succeeds
        }
    }
    // returns -1 when the field does not hold a valid number
    private static int parseStartAmount(EditText field) {
        try {
            // Empty, non-numeric or out-of-int-range text throws and becomes -1, which is below
            // every lower bound checked in isInputValid.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    private boolean isInputValid() {

        boolean inputValid = false;
        String roomName = roomNameField.getText().toString().trim();


        // The do/while(false) lets each failed check show its message and break out with
        // inputValid still false, so only the first problem is reported.
        do {
            if (roomName.isEmpty()) {
                UiHelper.showMessage("Room Name is required");
                break;
            }

            // Coins allow 1 to 1000000. The chips limit of 1 to 1000 is checked only when coins is
            // off. Example: chips with 1500 shows "Invalid chip start amount".
            if (coinsToggle.isChecked()) {
                int startAmount = parseStartAmount(amountField);
                if ((startAmount <= 0)|| (startAmount>1000000)) {
                    UiHelper.showMessage("Invalid coin start amount");
                    break;
                }
            } else if (chipsToggle.isChecked()) {
                int startAmount = parseStartAmount(amountField);
                if ((startAmount <= 0)|| (startAmount>1000)) {
                    UiHelper.showMessage("Invalid chip start amount");
                    break;
                }
            }

            if (pointsToggle.isChecked()) {
                int startAmount = parseStartAmount(pointsField);
                // Points allow 0 to 1000000, so a start of 0 passes.
                if ((startAmount < 0)|| (startAmount>1000000)) {
                    UiHelper.showMessage("Invalid points start amount");
                    break;
                }
            }

            inputValid = true;
        } while(false);

        return inputValid;
    }

    //////////////////////////
    // Life-cycle incl. Constructors
    //////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before buildLayout looks up the_creategamelayout by id.
        setContentView(R.layout.activity_create_game);
        ActivityHolder.getInstance().activity = this;
        buildLayout();
    }

    public CreateGameActivity() {
        super("CreateGameActivity");
    }
}
