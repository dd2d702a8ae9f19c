/*
 * Runs the card-table screen. onCreate registers the activity with ActivityHolder and
 * SessionManager and takes the cards, coins and room JSON that JoinGameActivity stored. The first
 * onStart builds the table once: layout, settings, the shared controller singletons bound to one
 * TableState, background, chat, players, card views and coins, and only then the server listeners.
 * Socket callbacks pass their parsed data to runOnUiThread before touching any view. Touches go to
 * the coin, seat, hand, communal and seat-drag handlers in a fixed priority. onDestroy unregisters
 * the same events and detaches from SessionManager.
 */
package com.norleren.carddeck.Activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.callback.PairListener;
import com.norleren.carddeck.callback.ResponseListener;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.CardActions;
import com.norleren.carddeck.cardops.CoinManager;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.HandController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.cardops.SectionController;
import com.norleren.carddeck.cardops.SeatViews;
import com.norleren.carddeck.cardops.TableState;
import com.norleren.carddeck.events.CallbackRegistry;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.table.AdManager;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.ChatManager;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.table.GameMenu;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.table.AdsState;
import com.norleren.carddeck.game.messages.MessageOverlay;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.BitmapLoader;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.LayoutUtils;
import com.norleren.carddeck.util.UiHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionManager's listener is set to this activity, which receives onReconnected and
 * onDisconnected; ChatManager calls onPlayerMessage, and GameMenu calls onExit.
 */
public class GameActivity extends BaseActivity implements ChatManager.PlayerChatListener, GameMenu.ExitListener, CallbackRegistry {
    private RelativeLayout rootLayout;
    /**
     * One TableState is handed to every controller singleton in initGame, so they all read and
     * change the same cards and sections.
     */
    private TableState table;
    private MessageOverlay chatView;
    private GameMenu gameMenu;
    /**
     * Card data for the room; rejoinRoom replaces the whole list, and card views are matched to
     * entries by slot.
     */
    private ArrayList<CardState> cards;
    private ArrayList<Coin> coins;
    private JSONObject roomJson;
    /**
     * Set after the first initGame so later onStart calls do not build the table a second time.
     */
    private boolean started;

    public GameActivity() {
        super("GameActivity");
    }

    /**
     * Creates a view only when no view with the same slot exists, so a duplicate slot in the card
     * list adds nothing. Cards not in play are placed at once with moveTo; cards in play are
     * positioned later through updateCardPositions.
     */
    private void addCardView(CardState card) {
        CardView v = findCardView(card);
        if (v == null) {
            v = new CardView(rootLayout, card);
            // The z position follows the card's order plus a fixed offset, so higher-order cards
            // stack above lower ones.
            ViewLayers.getInstance().setZPosition(v.sprite.view, v.state.order + 10000);
            table.cards.add(v);
            boolean notplayed = !card.isInPlay();
            if (notplayed) v.moveTo(null, false);
        }
    }

    /**
     * Scans every view linearly and returns the first with a matching slot, or null if none has
     * it.
     */
    private CardView findCardView(CardState c) {
        for (int i = 0; i < table.cards.size(); i ++) {
            CardView v = table.cards.get(i);
            if (v.state.slot == c.slot) return v;
        }
        return null;
    }

    private void loadRoomData() {
        // takeState hands over what JoinGameActivity stored. When it returns null, cards, coins
        // and roomJson keep their current values.
        ActivityStateHolder.GameState state  = (ActivityStateHolder.GameState) ActivityStateHolder.getInstance().takeState();
        if (state != null) {
            cards = state.cards;
            coins = state.coins;
            roomJson = state.data;
        }
    }

    /**
     * The order matters. The controllers get the table before drawBackground because the
     * background reads CommunalController's communalArea. Card views are built after players are
     * loaded, and listeners are registered last, so incoming events find the views already in
     * place.
     */
    private void initGame() {
        Size screen = UiHelper.getScreenSize();

        rootLayout = new RelativeLayout(this);
        UiHelper.applyLayout(rootLayout, new Bounds(0, 0, screen.width, screen.height));

        setContentView(rootLayout);

        table = new TableState();
        table.container = rootLayout;    // Set the container before loading the settings

        parseSettings(roomJson, true);

        CommunalController.getInstance().setTable(table);
        HandController.getInstance().setTable(table);

        SeatManager.getInstance().setState(table);
        SectionController.getInstance().setTable(table);
        CoinManager.getInstance().initialize(table);
        SeatViews.getInstance().attach(table);

        drawBackground();
        createChatOverlay();

        // With init true, loadUsers skips updateCardPositions; that call comes after the card
        // views exist.
        loadUsers(roomJson, true);

        createCardViews();

        updateCardPositions();

        CoinManager.getInstance().syncCoins(coins);
        SeatManager.getInstance().refreshAll();

        // Runs after coins are synced so that both cards and coins turn toward the local seat.
        rotateCards();

        registerServerEvents();

        ChatManager.getInstance().playerListener = this;

        gameMenu = new GameMenu();
        gameMenu.exitListener = this;
        gameMenu.table = this.table;
        gameMenu.init(rootLayout);

        //---- Bring all objects to the front
        ViewLayers.getInstance().bringLayersToFront();
    }

    /**
     * The rejoin callback uses this to move refreshGame onto the UI thread, because refreshGame
     * changes views.
     */
    private void scheduleRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshGame();
            }
        });
    }

    /**
     * Re-applies replaced room data to the existing views. It clears selections and reloads
     * players, which also rearranges the sections because init is false. It then settles each card
     * and moves it, rearranges the hand, syncs coins and refreshes the seats.
     */
    private void refreshGame() {

        CardActions.clearSelections();
        loadUsers(roomJson, false);

        int i = 0;
        for (i = 0; i < cards.size(); i++) {
            CardState c = cards.get(i);
            c.settle();
            CardActions.moveCard(c, table, 0, true);
        }

        HandController.getInstance().arrangeCards();

        CoinManager.getInstance().syncCoins(coins);

        SeatManager.getInstance().refreshAll();

        LayoutUtils.getScrollDelta(SeatManager.localIndex());

    }


    /**
     * The full-screen ImageView is added before any other child of rootLayout, so every later view
     * draws above it. The elapsed time is logged in nanoseconds.
     */
    private void drawBackground() {

        long startTime = System.nanoTime();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        ImageView imgView = new ImageView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        imgView.setLayoutParams(layoutParams);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(imgView);

        // The image is loaded at the display size for sharpness and then stretched to UiHelper's
        // screen size. It is copied into a mutable ARGB_8888 bitmap so a Canvas can draw a faint
        // white ring around the communal area.
        Bitmap finalBitmap = createBackgroundBitmap();
        imgView.setImageBitmap(finalBitmap);

        DebugLog.debug("Time taken " + (System.nanoTime() - startTime) + " ns");
    }

    private Bitmap createBackgroundBitmap() {

        Size screen = UiHelper.getScreenSize();
        Bounds frame = CommunalController.getInstance().communalArea;


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // Load the image at desired screen width so we have sharpness
        Bitmap bg1 = BitmapLoader.loadScaledBitmap("background01", screenWidth, screenHeight);

        // Scale the loaded image to the screen size (stretch)
        Bitmap baseBitmap = Bitmap.createScaledBitmap(bg1, (int)screen.width, (int)screen.height, false);

        // Create mutable bitmap for drawing the whitening circle (copy)

        Bitmap finalBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Prepare Canvas and Paint
        Canvas canvas = new Canvas(finalBitmap);

        Paint whitenPaint = new Paint();
        // 255 / 5 is integer division, giving alpha 51 out of 255, about 20% opacity.
        whitenPaint.setColor(Color.argb(255 / 5, 255, 255, 255));
        whitenPaint.setStyle(Paint.Style.STROKE);
        whitenPaint.setStrokeWidth(6.0f);
        whitenPaint.setAntiAlias(true);

        // Draw centered circle shape
        float cx = frame.centerX();
        float cy = frame.centerY();
        // Half the communal width, so the ring meets its left and right edges. For example, a
        // width of 400 gives a radius of 200.
        float radius = frame.width / 2.0f;   // control size
        canvas.drawCircle(cx, cy, radius, whitenPaint);

        // The two intermediate bitmaps are recycled only after the copy exists; the returned
        // bitmap is the copy.
        baseBitmap.recycle();
        bg1.recycle();

        return finalBitmap;
    }

    /**
     * table.cards starts as a fresh list, and every card is settled before its view is made.
     */
    private void createCardViews() {

        table.cards = new ArrayList<>();
        int i = 0;
        for (i = 0; i < cards.size(); i++) {
            CardState c = cards.get(i);
            c.settle();
            addCardView(c);
        }
    }

    /**
     * chatView is created in createChatOverlay during initGame, before this listener is registered.
     */
    @Override
    public void onPlayerMessage(int playerId, String msg) {
        DebugLog.debug("Rec msg: " + msg);
        chatView.postMessage(playerId, msg);
    }

    /**
     * If any key is missing, the rest are left unset, but flags assigned before the failing key
     * keep their new values. Example: "c" 0 gives coinsEnabled false, while "p" 0 gives
     * pointsEnabled true.
     */
    public void parseSettings(JSONObject root, boolean init) {
        try {
            // 'p' is false only for a negative number
            CardOrder.getInstance().coinsEnabled = root.getInt("c") > 0;
            CardOrder.getInstance().chipsEnabled = root.getInt("ch") > 0;
            CardOrder.getInstance().pointsEnabled = root.getInt("p") >= 0;
            CardOrder.getInstance().hostId = root.getInt("h");
            DebugLog.debug("Include coins:" + (CardOrder.getInstance().coinsEnabled ? "Y" : "N"));
            DebugLog.debug("Include points:" + (CardOrder.getInstance().pointsEnabled ? "Y" : "N"));
        } catch (JSONException e) {
            DebugLog.debug("JSON Error 9b - " + e.toString());
        }
    }

    /**
     * Each entry in "u" is upserted by id. A JSON error stops the loop, but players already
     * upserted stay. Repositioning and seat refresh run in either case. When init is false, card
     * sections are rearranged too, because seats may have moved.
     */
    public void loadUsers(JSONObject root, boolean init) {
        try {
            JSONArray array = root.getJSONArray("u");
            DebugLog.debug("USER COUNT:" + array.length());
            DebugLog.debug(root.toString());

            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                int id = user.getInt("id");
                String name = user.getString("nm");
                int pos = user.getInt("po");
                String status = user.getString("st");
                int score = user.getInt("s");
                DebugLog.debug("USER: id:" + id + ", name:" + name + ", position:" + pos + ", status:" + status + ", score:" + score);
                SeatManager.getInstance().upsertPlayer(id, name, status, pos, score);
            }
        } catch (JSONException e) {
            DebugLog.debug("JSON Error 9 - " + e.toString());
        }

        SeatManager.getInstance().repositionPlayers(init);

        // Update all the views with the new data
        SeatViews.getInstance().refreshSeats();

        if (init == false) {
            updateCardPositions();
        }
    }

    /**
     * Rejoins the room saved in preferences. On success it replaces cards, coins and roomJson,
     * then refreshes the table.
     */
    public void rejoinRoom() {
        String roomName = AppPreferences.getInstance().getString("CurrentRoomName");

        String msg = "Joining Room '" + roomName + "'";
        LoadingManager.getInstance().show(msg);

        JSONObject content = new JSONObject();
        try {
            content.put("name", roomName);
        } catch (JSONException e) {
            DebugLog.debug("JSON Error 4 - " + e.toString());
        }

        // The loading message is dismissed on both outcomes. On error the failure is only logged,
        // and the table keeps its old data.
        SocketClient.getInstance().sendRequest("joinroom", content, new MessageListener() {
            @Override
            public void onMessage(String error, JSONObject object) {
                LoadingManager.getInstance().dismiss();

                /*
                 * Pull out all the values from the joinroom event
                 * */
                if (error != null) {
                    DebugLog.debug("Could not join room:" + error);
                } else {
                    AppPreferences.getInstance().setString("CurrentRoomName", roomName);

                    JSONObject r = null;
                    String c = null;
                    String m = null;
                    // If a key is missing, the strings read after it stay null and are still
                    // passed to the parsers below.
                    try {
                        r = object.getJSONObject("r");
                        JSONObject cd = object.getJSONObject("c");
                        JSONObject md = object.getJSONObject("m");
                        c = cd.getString("c"); // cards string
                        m = md.getString("c"); // coins string
                    } catch (JSONException e) {
                        DebugLog.debug("JSON Error 5 - " + e.toString());
                    }
                    // Initialize
                    cards = DeckUtils.parseCards(c, false);
                    coins = DeckUtils.parseCoins(m, false);
                    roomJson = r;

                    scheduleRefresh();
                }
            }
        });

        // Logged as soon as the request is sent, before any reply arrives.
        AnalyticsLogger.getInstance().logEvent("GAME_RECONNECT");
    }

    public void createChatOverlay() {

        chatView = new MessageOverlay();
        chatView.attach(rootLayout);
    }

    public void registerServerEvents() {
        DebugLog.debug("RegisterForServerEvents");

        // A room update. "m" is optional, checked with isNull, and when present only coins not
        // already on the table are added. The values are copied into finals for the UI-thread
        // runnable.
        SocketClient.getInstance().registerResponseListener("getroom_ret", new MessageListener() {
            @Override
            public void onMessage(String error, JSONObject object) {

                JSONObject r = null;
                String c = null;
                try {
                    r = object.getJSONObject("r");
                    if (!object.isNull("m")) {
                        JSONObject md = object.getJSONObject("m");
                        if (md != null) {
                            c = md.getString("c"); // coins string
                        }
                    }
                } catch (JSONException e) {
                    DebugLog.debug("JSON Error 6 - " + e.toString());
                }

                // Update the room view
                final JSONObject room = r;
                final String coins = c;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUsers(room, false);
                        if (coins != null) {
                            ArrayList<Coin> cn = DeckUtils.parseCoins(coins, true);
                            // Add the coins that don't exist yet
                            CoinManager.getInstance().addMissingCoins(cn);
                        }
                        SeatManager.getInstance().refreshAll();

                        rotateCards(); // rotate if an player change has ocurred

                        ViewLayers.getInstance().bringLayersToFront();

                    }
                });
            }
        });

        // Only operation "CM" is handled, and other operations are ignored. If "msg" is missing,
        // null is still passed to receiveMessage.
        SocketClient.getInstance().registerDataListener(new ResponseListener() {
            @Override
            public void onResponse(int from, String operation, JSONObject object) {
                DebugLog.debug("ondata: " + object);

                String msg;
                switch (operation) {
                    case "CM":   // Chat message
                        msg = null;
                        try {
                            msg = object.getString("msg");
                        } catch (JSONException e) {
                            DebugLog.debug("JSON Error 7 - " + e.toString());
                        }
                        ChatManager.getInstance().receiveMessage(from, msg);
                        break;
                }
            }
        });

        // New deal. Each parsed card's state is copied into the view at index card.slot in
        // table.cards. That view's z position is reset, its sprite redrawn and it is moved to its
        // target. The sections and hand are then arranged, and startIfReady runs.
        SocketClient.getInstance().registerResponseListener("onnewgame", new MessageListener() {
            @Override
            public void onMessage(String error, JSONObject object) {

                String c = null;
                try {
                    c = object.getString("cards"); // cards string
                } catch (JSONException e) {
                    DebugLog.debug("JSON Error 8 - " + e.toString());
                }
                DebugLog.debug("Got new cards: " + c);
                final ArrayList<CardState> newcards = DeckUtils.parseCards(c, true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Make sure nothing is selected because we are restarting
                        CardActions.clearSelections();
                        HandController.getInstance().refreshHand();

                        int i = 0;
                        for (i = 0; i < newcards.size(); i++) {

                            CardState card = newcards.get(i);
                            CardView cv = table.cards.get(card.slot);
                            if (cv != null) {

                                cv.state.copyFrom(card);
                                ViewLayers.getInstance().setZPosition(cv.sprite.view, cv.state.order + 10000);
                                cv.refreshSprite();
                                cv.moveToTarget(null);
                            } else {
                                DebugLog.debug("Card: " + card.slot + " does not exist");
                            }
                        }
                        //--- arrange the cards
                        updateCardPositions();

                        ViewLayers.getInstance().bringLayersToFront();

                        startIfReady();
                    }
                });
            }
        });

        // The first string of the pair is not used; only data reaches dealCards.
        SocketClient.getInstance().registerStringListener("carddata", new PairListener() {
            @Override
            public void onPair(final String newState, final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CardActions.dealCards(table, data);
                        ViewLayers.getInstance().bringLayersToFront();
                    }
                });
            }
        });

        SocketClient.getInstance().registerStringListener("coindata", new PairListener() {
            @Override
            public void onPair(final String newState, final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CoinManager.getInstance().handleCoinAction(data);
                        ViewLayers.getInstance().bringLayersToFront();
                    }
                });
            }
        });
    }

    /**
     * Shows an ad unless ads have been removed; nothing else happens here.
     */
    public void startIfReady() {
        if (!AdsState.getInstance().adsRemoved) {
            AdManager.getInstance().showAd();
        }
    }

    /**
     * These names must match the ones registered in registerServerEvents.
     */
    public void unregisterServerEvents() {
        DebugLog.debug("UnregisterForServerEvents");
        SocketClient.getInstance().unregisterEvent("getroom_ret");
        // The data listener was registered without a name, so it is removed through its own call.
        SocketClient.getInstance().unregisterDataListener();
        SocketClient.getInstance().unregisterEvent("onnewgame");
        SocketClient.getInstance().unregisterEvent("carddata");
        SocketClient.getInstance().unregisterEvent("coindata");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            DebugLog.debug("GameActive onCreate");
        } else {
            DebugLog.debug("GameActive onCreate - Reloaded");
        }

        // The holder and session listener point at this activity before loadRoomData. onStart's
        // initGame then reads cards, coins and roomJson, which were filled here.
        ActivityHolder.getInstance().activity = this;
        SessionManager.getInstance().listener = this;
        // Load the passed state information
        loadRoomData();
    }

    /**
     * After the re-login of a reconnect: rejoins the room and refreshes the table.
     */
    @Override
    public void onReconnected(Completion callback) {
        rejoinRoom();
    }

    /**
     * On a dropped connection: runs the completion that shows the reconnect message.
     */
    @Override
    public void onDisconnected(Completion callback) {
        callback.onDone();
    }

    @Override
    public void onDestroy() {

        DebugLog.debug("Gameactivity onDestroy");
        DebugLog.debug("context 4:" + (ActivityHolder.getInstance().activity == null ? "null" : "not null"));

        unregisterServerEvents();
        // Cleared only if still this activity, so a newer instance that has taken over as listener
        // is not detached.
        if (SessionManager.getInstance().listener == this) SessionManager.getInstance().listener = null;

        super.onDestroy();  // Always call the superclass
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only initialise the game once
        if (!started) {
            initGame();
            started = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        int action = event.getAction();

        Vec2 touch = new Vec2(x, y);

        gameMenu.setMenuOpen(false);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (CoinManager.getInstance().beginDrag(touch)) return true;
                if (SeatViews.getInstance().hitTestLocal(touch)) return true;

                HandController.getInstance().onTouchDown(touch);
                CommunalController.getInstance().onTouchDown(touch);
                SeatManager.getInstance().startDrag(touch);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (CoinManager.getInstance().dropCoin(touch)) return true;
                SeatViews.getInstance().onTouchUp(touch);
                HandController.getInstance().onTouchUp(touch);
                CommunalController.getInstance().onTouchUp(touch);
                SeatManager.getInstance().endDrag(touch);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (CoinManager.getInstance().dragTo(touch)) return true;
                SeatViews.getInstance().onDrag(touch);
                HandController.getInstance().onDrag(touch);
                CommunalController.getInstance().onDrag(touch);
                SeatManager.getInstance().drag(touch);
                break;
            }
        }

        ViewLayers.getInstance().bringLayersToFront();

        return true;
    }


    /**
     * Loops through the sections and arranges each cards in the section
     */

    public void updateCardPositions() {
        int i = 0;
        for (i = 0; i < table.sections.size(); i++) {
            // Each section's player id is mapped to a seat number before its cards are
            // arranged.
            int playerId = table.sections.get(i).info.playerId;
            int seat = SeatManager.getInstance().seatNumberOf(playerId);
            SectionController.getInstance().arrangeSection(seat);
        }
        // The hand is arranged once, after every section.
        HandController.getInstance().arrangeCards();
    }

    public void rotateCards() {
        // Rotate all the cards and coins on the table
        float dr = LayoutUtils.getScrollDelta(SeatManager.localIndex());
        if (dr != 0) {
            DebugLog.debug("----------Rotating Cards---------");
            CommunalController.getInstance().rotateCards(dr);
            DebugLog.debug("----------Rotating Coins---------");
            CoinManager.getInstance().rotateCoins(dr);
        }
    }

    @Override
    public void onExit() {
        // finish leads to onDestroy, which unregisters the server events.
        finish();
    }
}
