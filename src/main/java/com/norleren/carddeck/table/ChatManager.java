/*
 * Keeps the room's chat: sendMessage broadcasts a line as a "CM" event, receiveMessage moves each
 * received line onto the UI thread, and appendMessage builds a coloured HTML line, adds it to the
 * transcript and tells the listeners. reset empties the transcript and detaches the listeners.
 */
package com.norleren.carddeck.table;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the room's chat as an HTML transcript, oldest line first. Each received line
 * goes to chatListener (the transcript) and playerListener (the line on the table).
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    private String transcript;

    public PlayerChatListener playerListener;
    public ChatListener chatListener;

    private ChatManager() {
        // The constructor resets, so the transcript starts as an empty string rather than null.
        reset();
    }

    public static ChatManager getInstance() {
        return instance;
    }

    public interface PlayerChatListener {
        void onPlayerMessage(int playerId, String msg);
    }

    public interface ChatListener {
        void onTranscriptChanged(String transcript);
    }

    /**
     * Broadcast to the room, the sender included; the line is added when it comes back.
     */
    public void sendMessage(String msg) {
        JSONObject data = new JSONObject();
        try {
            data.put("msg", msg);
        } catch (JSONException e) {
            // A failed put is only logged; the broadcast still goes out.
            DebugLog.debug("JSON Error 19 - " + e.toString());
        }
        SocketClient.getInstance().broadcastData("CM", data);
    }

    /**
     * from is the sender's user id. The line is added and the listeners told on the UI thread.
     */
    public void receiveMessage(final int from, final String msg) {
        // Needs a screen registered in ActivityHolder, which BaseActivity.onCreate does; the line
        // is added later, when the UI thread runs it.
        Activity activity = ActivityHolder.getInstance().activity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                appendMessage(from, msg);
            }
        });
    }

    private void appendMessage(int from, String msg) {
        PlayerCardView player = SeatManager.getInstance().playerById(from);
        // A sender without a seat is shown as "Unknown" but the line is still added.
        String playerName = player != null ? player.info.title : "Unknown";

        // Name and message are HTML-escaped; the line takes the sender's seat colour as #rrggbb.
        String text = TextUtils.htmlEncode(playerName) + " : " + TextUtils.htmlEncode(msg);
        int color = SeatManager.getInstance().colorForSeat(from);
        // Example: a seat colour with red 255, green 51 and blue 0 gives #ff3300.
        text = "<font color='" + String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color)) + "'>" + text + "</font>";

        // The separator goes only between lines, never before the first.
        if (!transcript.isEmpty()) {
            transcript += "<br/>";
        }
        transcript += text;

        if (chatListener != null) {
            chatListener.onTranscriptChanged(transcript);
        }
        // This listener gets the raw message, not the escaped HTML.
        if (playerListener != null) {
            playerListener.onPlayerMessage(from, msg);
        }
    }

    public String getTranscript() {
        return transcript;
    }

    /**
     * Also drops both listeners, as GameLog.reset does.
     */
    public void reset() {
        transcript = "";
        playerListener = null;
        chatListener = null;
    }
}
