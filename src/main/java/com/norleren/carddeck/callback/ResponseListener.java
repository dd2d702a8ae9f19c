package com.norleren.carddeck.callback;

import org.json.JSONObject;

/**
 * Receives a status code, a message and a JSON body.
 */
public interface ResponseListener {
    void onResponse(int statusCode, String message, JSONObject response);
}
