/*
 * Lets the current player set their own points. setScore opens the dialog and seeds the value, and
 * layoutContent builds the field once the container has a size. Up and Down change the field by
 * one. Set checks the text and sends it for the player found by the stored user id, with a loading
 * dialog until the reply closes this dialog.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.MathUtils;
import com.norleren.carddeck.util.UiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDialog extends BaseDialog {

	private EditText scoreInput;
	/**
	 * Holds the seed value from setScore until layoutContent copies it into the field.
	 */
	private int score;
	private TextView errorText;


	private void clearError() {
		if (errorText != null)
			errorText.setText("");
	}
	
	private void increment() {
		// A blank or unreadable field counts as 0.
		int amt = MathUtils.parseIntOrDefault(scoreInput.getText().toString(), 0);
    	amt += 1;
    	scoreInput.setText("" + amt);
	}
	
	private void decrement() {
		// A blank or unreadable field counts as 0.
		int amt = MathUtils.parseIntOrDefault(scoreInput.getText().toString(), 0);
    	amt -= 1;
    	scoreInput.setText("" + amt);
	}
	
	/**
	 * Sends a users array with one entry; only userid and points carry values, and points goes as
	 * a decimal string.
	 */
	private void sendScore(PlayerCardView p, int amt, final MessageListener listener) {
		JSONObject valuesObj = new JSONObject();
		try {
			JSONArray usersObj = new JSONArray();
			JSONObject userData = new JSONObject();
			userData.put("userid", p.info.playerId);
			userData.put("status", "");
			userData.put("pos", "");
			userData.put("points", "" + amt);
			usersObj.put(userData);
			
			valuesObj.put("users", usersObj);
		} catch (JSONException e) {
			DebugLog.debug("JSON Error 30 - " + e.toString());
		}
		
		DebugLog.debug("SENDING USER SCORE: " + valuesObj);
		SocketClient.getInstance().sendRequest("setroomuserdet", valuesObj, new MessageListener() {
			@Override
			public void onMessage(String error, JSONObject data) {
				if (listener != null)
						listener.onMessage(error, data);
			}
		});
		
	}
	
	private void showError(String str) {
		errorText.setText(str);
	}

	
	/**
	 * Accepts whole numbers from -1,000,000 to 1,000,000 inclusive. Empty text, "abc" or 1,000,001
	 * show "Invalid amount" and return false.
	 */
	public boolean isScoreValid() {
		String input = scoreInput.getText().toString();
		int value;
		try {
			value = Integer.parseInt(input);
		} catch (NumberFormatException e) {
			this.showError("Invalid amount");
			return false;
		}
    	
    	if (value > 1000000 || value < -1000000) {
    		this.showError("Invalid amount");
    		
    		return false;
    	}
    	
    	return true;
	}
	
	public void submitScore() {
		clearError();
    	if (isScoreValid()) {
    		// This parse cannot throw, because isScoreValid has just accepted the same text.
    		int amt = Integer.parseInt(scoreInput.getText().toString());
    		
    		// Scores are always set for the local player, whose seat is found from the stored user
    		// id.
    		int userId = UserIdStore.getInstance().getUserId();
    		PlayerCardView p = SeatManager.getInstance().playerById(userId);
    		
    		LoadingManager.getInstance().show("Updating Points..");
    		sendScore(p, amt, new MessageListener() {
					@Override
					public void onMessage(String error, JSONObject data) {
						DebugLog.debug("Score set returned");
						
						LoadingManager.getInstance().dismiss();
						if (error != null)
							UiHelper.showMessage("Could not set points: " + error);
						
						// Closes on any reply; an error reply is also shown as a message.
						dismissWhenReady();
					}
    		});
    		
    		// Logged right after the request is sent, without waiting for the reply.
    		AnalyticsLogger.getInstance().logEvent("GAME_SCORE_SET");
    	}
    	
	}
	
	@Override
	public void setBounds(Bounds b) {
		super.setBounds(b);
	}
			
	public void layoutContent(Size size) {
		float width = size.width;
		float height = size.height;
		
		// column 1
    	WidgetFactory.createLabel(getContext(), container, "Score:", 
    			new Bounds(width*0.1f, height*0.1f, width*0.5f, height*0.2f));
    	
    	// input
    	scoreInput = WidgetFactory.createEditText(getContext(), container, 
    			new Bounds(width*0.1f, height*0.3f, width*0.5f, height*0.15f),
    			true);
    	// Seeds the new field from the value stored by setScore, which may run before the layout
    	// exists.
    	scoreInput.setText("" + score);
    	
    	// up
    	WidgetFactory.createButton(getContext(), container, "Up",
    			new Bounds(width*0.7f, height*0.2f, width*0.25f, width*0.2f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	increment();
	            }
	        });
    	
    	// down
    	WidgetFactory.createButton(getContext(), container, "Down",
    			new Bounds(width*0.7f, height*0.4f, width*0.25f, width*0.2f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	decrement();
	            }
	        });
    	
    	// error label
    	errorText = WidgetFactory.createLabel(getContext(), container, "", 
    			new Bounds(width*0.1f, height*0.65f, width*0.8f, height*0.2f));
		errorText.setTextColor(Color.rgb(255,0,0));
    	
    	// cancel button
    	WidgetFactory.createButton(getContext(), container, "Cancel", 
    			new Bounds(width*0.17f, height*0.75f, width*0.3f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	dismissWhenReady();
	            }
	        });
    	
    	// set button
    	WidgetFactory.createButton(getContext(), container, "Set", 
    			new Bounds(width*0.53f, height*0.75f, width*0.3f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	submitScore();
	            }
	        });
	}
	
	/**
	 * Shows the dialog first, then stores the score. The layout is posted to run later, so when it
	 * runs it sees the stored value.
	 */
	public void setScore(int score) {
		super.showFromManager();
		
		clearError();
		
		this.score = score;
		// If the dialog was already built, the field must be updated directly, because
		// layoutContent does not run again.
		if (scoreInput != null)
			scoreInput.setText("" + this.score);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		container.post(new Runnable() {
            @Override
            public void run() {
                // Built once: onStart runs again when the app comes back to the open dialog.
                if (container.getChildCount() == 0)
                    layoutContent(new Size(container.getWidth(), container.getHeight()));
            }
        });
	}
	
}
