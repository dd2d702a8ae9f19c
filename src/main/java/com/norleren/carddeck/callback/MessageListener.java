package com.norleren.carddeck.callback;

import org.json.JSONObject;

/**
 * Receives a reply's error, null on success, with its JSON result.
 */
public interface MessageListener {
    void onMessage(String error, JSONObject result);
}
