package com.norleren.carddeck.callback;

import org.json.JSONObject;

/**
 * Receives the sender's user id, the data's type and the JSON data.
 */
public interface ResponseListener {
    void onResponse(int senderId, String type, JSONObject data);
}
