package com.norleren.carddeck.callback;

import org.json.JSONObject;

/**
 * Receives a message by type, with its JSON body.
 */
public interface MessageListener {
    void onMessage(String messageType, JSONObject messageBody);
}
