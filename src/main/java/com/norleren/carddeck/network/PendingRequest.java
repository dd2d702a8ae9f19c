/*
 * Holds the listener awaiting one request's reply in SocketClient.
 */
package com.norleren.carddeck.network;

import com.norleren.carddeck.callback.MessageListener;

public class PendingRequest {
	public MessageListener callback;
}
