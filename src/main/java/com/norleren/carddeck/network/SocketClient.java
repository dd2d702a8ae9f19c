/*
 * Wraps the one socket.io client socket that the app shares. sendRequest stores a callback under
 * the reply event name and a fresh number, writes that number into the payload as "i", and emits.
 * A single listener per reply event reads "i" back and hands the error and result to the stored
 * callback, at most once. Other methods attach plain event listeners, string listeners and the
 * ondata broadcast channel. connect must run first, because every other method uses the socket it
 * creates.
 */
package com.norleren.carddeck.network;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.callback.PairListener;
import com.norleren.carddeck.callback.ResponseListener;
import com.norleren.carddeck.callback.ToggleListener;
import com.norleren.carddeck.util.DebugLog;

import java.net.URISyntaxException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
	private static final SocketClient instance = new SocketClient();

	private Socket socket; 
	/**
	 * Incremented before each use by nextRequestId, so the first id is 2; one counter serves every
	 * event name.
	 */
	private int requestCounter = 1;
	/**
	 * Keyed as reply event name, underscore, id. An entry is removed only when its reply arrives.
	 */
	private Hashtable<String, PendingRequest> pendingRequests = new Hashtable<String, PendingRequest>();
	/**
	 * Reply event names that already have a listener, so repeated requests for one event share
	 * that listener.
	 */
	private Hashtable<String, String> registeredEvents = new Hashtable<String, String>();

	private SocketClient() {
	}

	public static SocketClient getInstance() {
		return instance;
	}

	/**
	 * Removing the entry rather than reading it keeps a callback from firing twice. An unknown or
	 * already answered key gives null.
	 */
	public PendingRequest takePendingRequest(final String eventName, int messageNumber) {
		DebugLog.debug("Getting network callback for:" + eventName + " - " + messageNumber);

		String key = eventName + "_" + messageNumber;

		return pendingRequests.remove(key);
	}

	/**
	 * Unwraps {sender, data: {type, data}} and passes on the sender, the type and the inner data.
	 * If any part is missing, the listener still runs, with obj null and whatever was read before
	 * the failure. Each call adds another listener; unregisterDataListener removes them all.
	 */
	public void registerDataListener(final ResponseListener listener) {
		Emitter.Listener dataListener = new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				DebugLog.debug("Data event: " + args[0].toString());

				if (listener != null) {
					int senderId = 0;
					String type = null;
					JSONObject obj = null;
					JSONObject data = null;

					try {
						obj = (JSONObject) args[0];
						senderId = obj.getInt("sender");
						data = obj.getJSONObject("data");
						type = data.getString("type");
						obj = data.getJSONObject("data");
					}
					catch (JSONException e) {
						DebugLog.debug("JSON Error 14 - " + e.toString());
						obj = null;
					}

					listener.onResponse(senderId, type, obj);
				}
			}
		};

		socket.on("ondata", dataListener);
	}

	/**
	 * Creates the socket and attaches its connect and disconnect handlers only on the first call.
	 * Later calls reuse that socket, so their onConnected is never used, and their onFailed runs
	 * only if socket.connect throws. A creation failure leaves socket null, so the next call tries
	 * again.
	 */
	public void connect(final ToggleListener onConnected, final ToggleListener onFailed) {
		if (socket == null) {
			try {
				socket = IO.socket(System.getProperty("carddeck.server", "http://game-server.example:8080"));

				DebugLog.debug("SOCKET - Socket created");
			}
			catch (URISyntaxException e) {
				DebugLog.debug("socket error- " + e.toString());
				if (onFailed != null) {
					// Every onFailed call passes true, so the value carries no meaning.
					onFailed.onToggle(true);
				}

				return;
			}
			catch (Exception e) {
				DebugLog.debug("socket error -" + e.toString());
				
				if (onFailed != null) {
					onFailed.onToggle(true);
				}

				return;
			}

			socket.on("connect", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					DebugLog.debug("SOCKET - My socket Connected");

					if (onConnected != null) {
						onConnected.onToggle(socket.connected());
					}
				}

			}).on("disconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					DebugLog.debug("SOCKET - My socket Disconnected");
					if (onFailed != null) {
						onFailed.onToggle(true);
					}
				}
			});
		}

		try {
			socket.connect();
			DebugLog.debug("SOCKET - Connecting my socket");
		}
		catch (Exception e) {
			DebugLog.debug("Socket error -" + e.toString());
			if (onFailed != null) {
				onFailed.onToggle(true);
			}
		}
	}

	public void unregisterEvent(String eventName) {
		DebugLog.debug("Unregister event" + eventName);
		socket.off(eventName);
	}

	/**
	 * Parses the {err, res} form. A missing, "null" or blank err reads res; any other err is
	 * passed on with obj null. If err is blank but res is missing, the JSONException leaves both
	 * err and obj null.
	 */
	public void registerResponseListener(final String eventName, final MessageListener listener) {
		Emitter.Listener messageListener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				DebugLog.debug("Event: " + eventName + " -> " + args[0].toString());

				if (listener != null) {
					String err = null;
					JSONObject obj = null;

					JSONObject msg = (JSONObject) args[0];
					try {
						err = msg.optString("err", null);
						// A missing, "null" or blank error means success
						if ((err == null) || (err.equals("null")) || (err.trim().isEmpty())) {
							err = null;
							obj = msg.getJSONObject("res");
						}
					}
					catch (JSONException e1) {
						DebugLog.debug("JSON Error 15 - " + e1.toString());
					}

					listener.onMessage(err, obj);
				}
			}
		};

		socket.on(eventName, messageListener);
	}

	/**
	 * Only String payloads reach the listener, always with a null first value. Any other type is
	 * logged and dropped.
	 */
	public void registerStringListener(final String eventName, final PairListener listener) {
		Emitter.Listener messageListener = new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				DebugLog.debug("String event: -> " + args[0].toString());

				if (listener != null) {

					Object msg = args[0];
					if (msg.getClass().equals(String.class)) {
						String message = (String) msg;

						listener.onPair(null, message);
					}
					else {
						DebugLog.debug("Response is not a String");
					}
				}
			}
		};

		socket.on(eventName, messageListener);
	}

	public void emit(String eventName, JSONObject args) {
		socket.emit(eventName, args);
	}

	/**
	 * The callback is stored before emitting, so an early reply still finds it. Example: if the
	 * first request is getaccount, it is stored as getaccount_ret_2 and sent with "i" set to the
	 * string "2". The caller's object is changed in place.
	 */
	public void sendRequest(final String eventName, JSONObject object, final MessageListener callback) {
		// Replies arrive on "<event>_ret", matched to the callback by the "i" number
		String realEventName = eventName + "_ret";
		registerReturnEvent(realEventName);
		int msgNum = storeCallback(realEventName, callback);
		try {
			object.put("i", "" + msgNum);
		}
		catch (JSONException e) {
			DebugLog.debug("JSON Error 17 - " + e.toString());
		}
		DebugLog.debug("Send msg:" + eventName + " - " + object);

		socket.emit(eventName, object); 
	}

	public int nextRequestId() {
		requestCounter++;
		return requestCounter;
	}

	// Store callback
	public int storeCallback(final String name, final MessageListener callback) {
		int msgNum = nextRequestId();
		PendingRequest pendingRequest = new PendingRequest();
		pendingRequest.callback = callback;

		String key = name + "_" + msgNum;
		pendingRequests.put(key, pendingRequest);

		return msgNum;
	}

	public void registerReturnEvent(final String eventName) {
		if (!registeredEvents.containsKey(eventName)) {

			registeredEvents.put(eventName, eventName);

			Emitter.Listener messageListener = new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					DebugLog.debug(eventName + ":" + args[0].toString());

					int messageNumber = 0;
					String err = null;
					JSONObject obj = null;

					JSONObject msg = (JSONObject) args[0];
					try {
						// Read first, so a reply that fails to parse below still finds its request
						messageNumber = msg.getInt("i");
						err = msg.optString("err", null);
						// A missing, "null" or blank error means success
						if ((err == null) || (err.equals("null")) || (err.trim().isEmpty())) {
							DebugLog.debug("Getting res object");
							err = null;
							// A JSON null res leaves obj null instead of throwing.
							if (!msg.isNull("res")) {
								obj = msg.getJSONObject("res");
							}
						}
						else {
							DebugLog.debug("not Getting res object:'" + err + "'");
						}
					}
					catch (JSONException e) {
						DebugLog.debug("JSON Error 18 - " + e.toString());
					}

					// Fire callback for this message number
					PendingRequest request = takePendingRequest(eventName, messageNumber);

					if (request != null) {
						if (request.callback != null) {
							request.callback.onMessage(err, obj);
						}
					}
					else {
						DebugLog.debug("Msg not found:" + eventName + " - " + messageNumber);
					}
				}
			};

			socket.on(eventName, messageListener);
		}
	}

	/**
	 * Nests the payload as {data: {type, data}}, the same shape registerDataListener reads from
	 * ondata, where it also expects a sender.
	 */
	public void broadcastData(String type, JSONObject data) {
		JSONObject jsonData = new JSONObject();

		try {
			JSONObject inner = new JSONObject();
			inner.put("type", type);
			inner.put("data", data);
			jsonData.put("data", inner);
		}
		catch (JSONException e) {
			DebugLog.debug("JSON Error 16 - " + e.toString());
		}

		emit("broadcastdata", jsonData);
	}

	/**
	 * The socket and its handlers are kept, so a later connect reuses them.
	 */
	public void disconnect() {
		socket.disconnect();
	}

	public void unregisterDataListener() {
		DebugLog.debug("Unregister data event");
		socket.off("ondata");
	}
}
