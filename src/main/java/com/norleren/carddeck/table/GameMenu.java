/*
 * Builds the in-game button bar and the dialogs it opens. Chat sits bottom-left; Options sits on
 * the right edge with History, then Deal and New Game for the host only, then Menu stacked above
 * it. Options shows or hides the stacked buttons, and every dialog or confirmation hides them
 * first. init must run before any button is tapped, because the click handlers use the panels it
 * creates. New Game, after confirmation, sends a newgame request with a freshly built deck and
 * shows a loading indicator until the reply arrives; Menu, after confirmation, calls exitListener.
 */
package com.norleren.carddeck.table;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.ui.ChatDialog;
import com.norleren.carddeck.ui.DealDialog;
import com.norleren.carddeck.ui.HtmlDialog;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.TableState;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMenu {

    public interface ExitListener {
        void onExit();
    }

    /**
     * Must be set before the Menu confirmation is accepted, because exitGame calls it directly.
     */
    public ExitListener exitListener;

    private Button chatButton;
    private Button optionsButton;
    private Button historyButton;
    private Button dealButton;
    private Button newGameButton;
    private Button menuButton;

    private HtmlDialog historyPanel;
    private ChatDialog chatPanel;
    private DealDialog dealPanel;

    /**
     * Handed to the deal dialog in createDealPanel, so it must be set before init.
     */
    public TableState table;

    /**
     * Positions the button by bounds in the parent's pixels and registers it with ViewLayers at
     * layer 100000000. That is above the chip layers, so bringLayersToFront keeps buttons on top.
     */
    public static Button createButton(Context context, RelativeLayout parent, String title, Bounds bounds, View.OnClickListener listener) {
        Button button = new Button(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)bounds.width, (int)bounds.height);
        button.setLayoutParams(params);
        button.setText(title);
        button.setId(0);
        button.setX(bounds.left);
        button.setY(bounds.top);
        button.setOnClickListener(listener);
        button.setTransformationMethod(null);
        button.setTextColor(Color.rgb(255, 255, 255));

        // The font size in pixels equals the UI scale factor.
        float fontSize = 1.0f * UiHelper.getScaleFactor();
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        parent.addView(button);

        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius(8);
        shape.setColor(Color.rgb(35, 66, 116));
        shape.setStroke(2, Color.argb(100, 0, 0, 0));
        button.setBackground(shape);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        button.setTypeface(tf);

        ViewLayers.getInstance().setZPosition(button, 100000000);
        return button;
    }

    private void confirmMenu() {
        // Hides the option buttons before showing the dialog.
        setMenuOpen(false);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        exitGame();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No does nothing beyond closing the dialog.
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getInstance().activity);
        builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void setButtonHidden(Button button, boolean hide) {
        if(button != null) {
            if(hide) {
                // INVISIBLE keeps the button's layout space, and toggleOptions reads
                // historyButton's visibility to decide which way to switch.
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void exitGame() {
        exitListener.onExit();
    }

    private void addMenuButtons(RelativeLayout parent) {


        // Deal and New Game are created only for the host. Otherwise those fields stay null, which
        // setButtonHidden allows.
        boolean isHost = CardOrder.getInstance().isHost();

        Size screenSize = UiHelper.getScreenSize();
        float buttonWidth = screenSize.width * 0.22f;
        // Example: a 1000-pixel-wide screen gives 220 by 127.6 pixel buttons, with Chat 50 pixels
        // from the left and bottom edges.
        float buttonHeight = buttonWidth * 0.58f;

        float x = screenSize.width * 0.05f;
        float spacing = screenSize.width * 0.05f;
        float y = screenSize.height - x - buttonHeight;
        Activity context = ActivityHolder.getInstance().activity;

        chatButton = createButton(context, parent, "Chat", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        }
        );

        // The remaining buttons are stacked upwards along the right edge
        x = screenSize.width - spacing - buttonWidth;

        optionsButton = createButton(context, parent, "Options", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptions();
            }
        }
        );

        // Each next button moves up by 1.25 button heights, leaving a gap of a quarter height.
        y = y - 1.25f * buttonHeight;
        historyButton = createButton(context, parent, "History", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistory();
            }
        }
        );

        if(isHost) {
            y = y - 1.25f * buttonHeight;
            dealButton = createButton(context, parent, "Deal", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeal();
                }
            }
            );

            y = y - 1.25f * buttonHeight;
            newGameButton = createButton(context, parent, "New Game", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmNewGame();
                }
            }
            );
        }

        // Menu sits above New Game for the host, or directly above History for everyone else.
        y = y - 1.25f * buttonHeight;
        menuButton = createButton(context, parent, "Menu", new Bounds(x, y, buttonWidth, buttonHeight), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMenu();
            }
        }
        );

        // Starts with the stacked buttons hidden, so only Chat and Options show.
        setMenuOpen(false);
    }

    private void requestNewGame(boolean joker) {
        LoadingManager.getInstance().show("Loading new game");

        String cards = DeckUtils.buildDeckString(joker);

        JSONObject params = new JSONObject();
        try {
            params.put("cards", cards);
        } catch (JSONException e) {
            // If put throws, the request below is still sent, just without the cards field.
            DebugLog.debug("JSON Error 20 - " + e.toString());
        }

        SocketClient.getInstance().sendRequest("newgame", params, new MessageListener() {
            @Override
            public void onMessage(String error, JSONObject response) {
                // The loading indicator is dismissed on every reply, and only an error is reported
                // to the user.
                LoadingManager.getInstance().dismiss();
                if(error != null) {
                    UiHelper.showMessage("Could not create new game: " + error);
                }
            }
        });
    }

    private void toggleOptions() {
        // Opens the options when History is hidden and closes them otherwise; historyButton is
        // created for every player, unlike Deal and New Game.
        setMenuOpen(historyButton.getVisibility() == View.INVISIBLE);
    }

    private void createDealPanel() {
        // The deal panel is 80% of the screen's width and 50% of its height, centred.
        float staticWidth = 0.8f, staticHeight = 0.5f;
        Size screenSize = UiHelper.getScreenSize();
        float width = screenSize.width * staticWidth;
        float height = screenSize.height * staticHeight;
        float x = (screenSize.width - width) / 2;
        float y = (screenSize.height - height) / 2;

        Bounds rect = new Bounds(x, y, width, height);

        dealPanel = new DealDialog();
        dealPanel.cancelableOnTouchOutside = true;
        dealPanel.setBounds(rect);
        dealPanel.game = table;

    }

    private void createChatPanel() {
        // Chat and history panels both take 90% of each screen dimension, centred.
        float staticWidth = 0.9f, staticHeight = 0.9f;
        Size screenSize = UiHelper.getScreenSize();
        float width = screenSize.width * staticWidth;
        float height = screenSize.height * staticHeight;
        float x = (screenSize.width - width) / 2;
        float y = (screenSize.height - height) / 2;

        Bounds rect = new Bounds(x, y, width, height);

        chatPanel = new ChatDialog();
        chatPanel.cancelableOnTouchOutside = true;
        chatPanel.setBounds(rect);

    }

    private void createHistoryPanel() {
        float staticWidth = 0.9f, staticHeight = 0.9f;
        Size screenSize = UiHelper.getScreenSize();
        float width = screenSize.width * staticWidth;
        float height = screenSize.height * staticHeight;
        float x = (screenSize.width - width) / 2;
        float y = (screenSize.height - height) / 2;

        Bounds rect = new Bounds(x, y, width, height);

        historyPanel = new HtmlDialog();
        historyPanel.cancelableOnTouchOutside = true;
        historyPanel.setBounds(rect);


    }

    private void openChat() {

        DebugLog.debug("context 1:" + (ActivityHolder.getInstance().activity == null ? "null" : "not null"));

        setMenuOpen(false);
        // chatPanel exists only after init has called createChatPanel.
        chatPanel.showFromManager();

        AnalyticsLogger.getInstance().logEvent("GAME_MENU_CHAT");
    }

    private void openHistory() {
        setMenuOpen(false);
        historyPanel.showFromManager();

        AnalyticsLogger.getInstance().logEvent("GAME_MENU_HISTORY");
    }

    private void openDeal() {
        setMenuOpen(false);

        dealPanel.showFromManager();

        AnalyticsLogger.getInstance().logEvent("GAME_MENU_DEAL");
    }

    private void confirmNewGame() {
        setMenuOpen(false);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        doNewGame();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getInstance().activity);
        builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void doNewGame(){
        // A 54-card table means the current deck has jokers (52 plus 2), so the new deck keeps
        // them; any other count builds a deck without jokers.
        boolean withJokers = CommunalController.getInstance().table.cards.size() == 54;
        requestNewGame(withJokers);
        AnalyticsLogger.getInstance().logEvent("GAME_MENU_NEWGAME");
    }

    public void init(RelativeLayout parent) {
        // The buttons are created first, then the panels; dealPanel gets the table value current
        // at this moment.
        addMenuButtons(parent);

        createChatPanel();
        createHistoryPanel();
        createDealPanel();
    }

    public void setMenuOpen(boolean open) {
        setButtonHidden(dealButton, !open);
        setButtonHidden(newGameButton, !open);
        setButtonHidden(menuButton, !open);
        setButtonHidden(historyButton, !open);

        if(open) {
            // Restacks every registered view by layer, so the revealed buttons come over
            // lower-layer views.
            ViewLayers.getInstance().bringLayersToFront();

        }
    }

}
