/*
 * Builds a shared HTML text log of card actions, newest entry first, and pushes the whole log to
 * the listener after each entry. logCardOnUiThread is the entry point: it runs appendCardLog on
 * the UI thread. appendCardLog formats the time, the player's title and the card, colours the
 * entry with the player's seat colour and prepends it. reset clears both the text and the
 * listener.
 */
package com.norleren.carddeck.table;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.SeatManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameLog {

    private static final GameLog instance = new GameLog();

    private String log;
    private String[] ranks;

    public LogListener listener;

    private GameLog() {
        initRanks();
        reset();
    }

    public static GameLog getInstance() {
        return instance;
    }

    public interface LogListener {
        void onLogUpdated(String log);
    }

    private void appendLog(String text) {
        // Prepends, so the newest entry sits at the start of the string.
        log = text + log;
        if(listener != null) {
            listener.onLogUpdated(log);
        }
    }

    private void appendCardLog(int playerId, String actionName, CardState card) {
        // A card is named only when face up or held by the local player; otherwise it shows as ?.
        boolean showCard = card.faceUp || card.isOwnedByLocalPlayer();
        String cardName = showCard ? cardName(card.slot) : "?";
        String cardText = actionName + " card " + cardName;

        PlayerCardView player = SeatManager.getInstance().playerById(playerId);
        String playerName = null;
        if(player != null) {
            playerName = player.info.title;
        } else {
            playerName = "Unknown";
        }


        // The name and the card text are HTML-escaped before the entry is wrapped, so a title
        // containing markup characters shows as plain text.
        String text = "<br/>" + currentTime() + " " + TextUtils.htmlEncode(playerName)
                + " : " + TextUtils.htmlEncode(cardText);

        final int color = SeatManager.getInstance().colorForSeat(playerId);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Example: a pure red seat colour becomes the hex string #ff0000.
        text = "<font color='" + String.format("#%02x%02x%02x", red, green, blue) + "'>" + text + "</font>";

        appendLog(text);
    }

    public String cardName(int code) {

        // Rank is code % 13 and suit is code / 13. Example: 27 gives rank index 1, shown as 2, in
        // suit 2. Suits 0 to 3 each get their own symbol, and a code of 52 or more gives Joker.
        int value = code % 13;
        int suit = code / 13;
        String rank = ranks[value];
        String s = "";

        if(suit == 0) {
            s = "\u2663\ufe0e";
        } else if(suit == 1) {
            s = "\u2666\ufe0e";
        } else if(suit == 2) {
            s = "\u2665\ufe0e";
        } else if(suit == 3) {
            s = "\u2660\ufe0e";
        } else {
            return "Joker";
        }
        return rank + s;
    }

    public void logCardOnUiThread(final int playerId, final String actionName, final CardState card) {
        Activity activity = ActivityHolder.getInstance().activity;
        activity.runOnUiThread(new Runnable () {
                                   public void run() {
                                       //UI stuff goes here
                                       appendCardLog(playerId, actionName, card);
                                   }
                               }
        );

    }

    public void reset(){
        log = "";
        // Also drops the listener, so a view must register again after each reset.
        listener = null;
    }

    public void initRanks() {
        ranks = new String[] {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    }

    public String getLog() {
        return log;
    }

    public String currentTime() {
        // hh is the 12-hour clock with no AM or PM marker, so 1 am and 1 pm both show as 01:00.
        String pattern = "hh:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

}
