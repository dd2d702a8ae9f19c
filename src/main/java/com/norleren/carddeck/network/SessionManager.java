/*
 * Keeps the app's server session. It connects through SocketClient, logs in with the stored
 * username and key, and tells the registered CallbackRegistry about reconnects and disconnects.
 * The first successful connection only reports back to the caller. Every later connect event is
 * treated as a reconnect and logs in again before calling onReconnected. Disconnects show a
 * reconnecting message unless the app is in the background.
 */
package com.norleren.carddeck.network;

import com.norleren.carddeck.Activity.BaseActivity;
import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.callback.ToggleListener;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.events.CallbackRegistry;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;
import com.norleren.carddeck.table.UserIdStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
	private static final SessionManager instance = new SessionManager();
	/**
	 * True until the first successful connection; after that, every connect event triggers a
	 * login.
	 */
	private boolean initialConnect = true;
	
	private SessionManager() {
	}
	
	public static SessionManager getInstance() { return instance; }
	
	/**
	 * Sends getaccount with the stored credentials and stores the returned user id. On an error it
	 * shows a message and never calls completion. A reply without a userid stores 0.
	 */
	public void login(final Completion completion) {
		String username = AppPreferences.getInstance().getString("Username");
		String userKey = AppPreferences.getInstance().getString("UserKey");
		JSONObject data = new JSONObject();
		
		try {
			data.put("userkey", userKey);
			data.put("username", username);
		}
		catch (JSONException e) {
			DebugLog.debug("JSON Error 10 - " + e.toString());
		}
		
		LoadingManager.getInstance().show("Logging in");
		SocketClient.getInstance().sendRequest("getaccount", data, new MessageListener() {

			@Override
			public void onMessage(String err, JSONObject res) {
				LoadingManager.getInstance().dismiss();
				if (err != null) {
					UiHelper.showMessage("Could not log in: " + err);
					return;
				}
				int userId = 0;
				try {
					userId = res.getInt("userid");
				}
				catch (JSONException e) {
					DebugLog.debug("JSON Error 11 - " + e.toString());
				}

				DebugLog.debug("getaccount: " + userId);
				
				UserIdStore.getInstance().setUserId(userId);
				
				if (completion != null) {
					completion.onDone();
				}
			}
		});
	}
	
	/**
	 * SocketClient attaches its connect and disconnect handlers only when it first creates the
	 * socket, so the two listeners built on the first call stay in effect. A callback passed on a
	 * later call, such as from reconnect, is never given a success.
	 */
	public void connect(final ToggleListener callback) {
		LoadingManager.getInstance().show("Connecting to Server...");
		SocketClient.getInstance().connect(new ToggleListener() {

			@Override
			public void onToggle(boolean val) {
				DebugLog.debug("SessionManager.connect response:" + val);
				if (val) {
					LoadingManager.getInstance().dismiss();
					
					if (initialConnect) {
						if (callback != null) {
							callback.onToggle(true);
						}
						
						initialConnect = false;
					}
					else {
						// Later connections are reconnects and need a fresh login
						DebugLog.debug("Logging into server");
						login(new Completion() {

							@Override
							public void onDone() {
								if (listener != null) {
									listener.onReconnected(null);
								}
							}
							
						});
					}
				}
			}
			
		}, new ToggleListener() {

			@Override
			public void onToggle(boolean value) {
				// The handler ignores its value. When a listener is set, the listener decides when
				// the reconnecting message appears by running the completion.
				LoadingManager.getInstance().dismiss();
				
				if (!BaseActivity.inBackground) {
					if (listener  != null) {
						listener.onDisconnected(new Completion() {

							@Override
							public void onDone() {
								LoadingManager.getInstance().show("Disconnected. Trying to reconnect...");
							}
							
						});
					}
					else {
						LoadingManager.getInstance().show("Disconnected. Trying to reconnect...");
					}
				}
			}
			
		});
	}
	
	public void disconnect() {
		DebugLog.debug("Disconnecting socket");
		SocketClient.getInstance().disconnect();
	}
	
	public void reconnect() {
		DebugLog.debug("Reconnecting socket");
		connect(null);
	}
	
	public void loginWithoutCallback() {
		login(null);
	}
	
	/**
	 * Assigned from outside. While it is null, reconnects go unreported and disconnects show the
	 * message directly.
	 */
	public CallbackRegistry listener;
}
