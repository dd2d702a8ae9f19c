/*
 * Lets a player deal the face-down cards on the table to every seat, in one of two modes picked by
 * the Deal All and Deal Some buttons. The visibility of two overlapping panels records the mode,
 * and dealCards reads it back when Deal is pressed. dealCards shuffles the face-down cards and
 * gives each one a seat and face-up state. sendDeal then posts the new card states as one request,
 * showing a loading dialog until the reply closes the dialog or shows the error in red. The layout
 * is built once, after the container has been measured.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.cardops.TableState;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.DeckUtils;
import com.norleren.carddeck.util.MathUtils;
import com.norleren.carddeck.util.UiHelper;

public class DealDialog extends BaseDialog {

		private Button dealAllButton;
		private Button dealSomeButton;
		private TextView countText;
		/**
		 * Must be assigned before the dialog is used: dealCards reads its face-down cards and
		 * sections, and adjustCount reads its cards and sections.
		 */
		public TableState game;
		/**
		 * Being visible means Deal All mode is selected; dealCards keeps no separate mode flag.
		 */
		private RelativeLayout remainderPanel;
		private RelativeLayout countPanel;
		private ToggleButton randomToggle;
		private TextView errorText;
	
		@Override
	    public void setBounds(Bounds bnd) {
	    	super.setBounds(bnd);
	    }	
	
	private void showDealAll() {
		WidgetFactory.setButtonActive(dealAllButton, remainderPanel);
		WidgetFactory.setButtonInactive(dealSomeButton, countPanel);
	}
	
	private void showDealSome() {
			WidgetFactory.setButtonInactive(dealAllButton, remainderPanel);
			WidgetFactory.setButtonActive(dealSomeButton, countPanel);
	}

	
	private void clearError() {
		errorText.setText("");
	}
	
	/**
	 * Works on copies of each card's state, so the local cards are left unchanged until the server
	 * applies the deal.
	 */
	private void dealCards() {
		clearError();
		// Only showDealAll makes this panel visible, so its visibility is the chosen mode.
		boolean dealAll = remainderPanel.getVisibility() == View.VISIBLE;
		boolean random = randomToggle.isChecked();
		int count = Integer.parseInt(countText.getText().toString());
		
		
		ArrayList<CardView> deck = game.getFaceDownCards();
		// The loop below takes cards from the start of this same list, so the shuffle decides
		// which cards go to which seat.
		DeckUtils.shuffle(deck);
		
		int numCards = deck.size();
		int playerCount = game.sections.size();
		
		int evenShare;
		
		if (dealAll) {
			// Rounds down to a whole number of rounds: 10 cards and 3 players give 9, so one card
			// is left over.
			evenShare = (numCards / playerCount) * playerCount;
			if (numCards == 0) {
				showError("No cards to deal");
				return;
			}
		} else {
			// For example 2 cards each at 3 seats needs 6 face-down cards, or the deal is refused.
			evenShare = count * playerCount;
			if (evenShare > numCards) {
				showError("Not enough cards to deal " + count + " cards to each player");
				return;
			}
			// Capping numCards at evenShare means deal-some mode never reaches the leftover branch
			// below.
			numCards = evenShare;
		}

		ArrayList<CardState> updates = new ArrayList<CardState>();
		
		// Chosen once per deal, so every leftover card is moved by the same offset.
		int randOffset = MathUtils.randomInt( playerCount);
			
		for (int i = 0; i < numCards; i++) {
			CardView card = deck.get(i);
			CardState cardState = new CardState();
			cardState.copyFrom(card.state);
			// Seats are numbered from 1, dealt round-robin: with 3 players, cards 0 to 5 go to
			// seats 1, 2, 3, 1, 2, 3.
			int seat = (i % playerCount) + 1;
			
				
			// Only cards past the whole rounds reach this branch. If random is off, they stay
			// undealt. If it is on, with 10 cards, 3 seats and offset 1, card 9 goes to seat ((9 +
			// 1) % 3) + 1 = 2.
			if (i >= evenShare) {
				if (!random) {
					break;
				} else {
					seat = ((i + randOffset) % playerCount) + 1;
				}
			}
				
			cardState.ownerId = seat;
			cardState.faceUp = true;
			
			updates.add(cardState);
		}
	
		// sendDeal also returns at once on an empty list, so this message is the only result of an
		// empty deal.
		if (updates.size() <= 0) {
			showError("No cards to deal");
		}
		
		sendDeal(updates);
		
		return;
	}
	
	/**
	 * Joins each card's serialized state with commas into one string under "data". For three cards
	 * the result is "a,b,c", with no comma before the first.
	 */
	private void sendDeal(ArrayList<CardState> cards) {
		if (cards.size() <= 0) {
			DebugLog.debug("No cards to deal");
			return;
		}
		String cardData = "";
		String cardDataStr = "";
		
		for (int i=0; i<cards.size(); i++){
			cardDataStr = cards.get(i).serialize(true, false);
			if (i > 0)
				cardData += ",";
			cardData += cardDataStr;
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("data", cardData);
		} catch (JSONException e) {
			DebugLog.debug("JSON Error 21 - " + e.toString());
		}
		
		// The loading dialog stays up until the reply arrives, and the listener dismisses it
		// before acting on the result.
		LoadingManager.getInstance().show("Dealing cards..");
		SocketClient.getInstance().sendRequest("dealcards", obj, new MessageListener() {
			@Override
			public void onMessage(String error, JSONObject data) {
				LoadingManager.getInstance().dismiss();
				
				DebugLog.debug("card action return");
		    	// On an error this dialog stays open with the message, so the player can change
		    	// the settings and retry.
		    	if (error != null) {
		    		DebugLog.debug("Error: " + error);
		    		showError(error);
		    	} else {
		    		dismissWhenReady();
		    	}
			}
		});
			
	}

	/**
	 * Each panel is a child of the container, so setting its visibility hides or shows every
	 * widget placed in it.
	 */
	private RelativeLayout addPanel(Bounds bnd) {
		RelativeLayout panel = new RelativeLayout(getContext());
        UiHelper.applyLayout(panel, bnd);
        container.addView(panel);
        
        return panel;
	}
	
	private void showError(String str) {
		errorText.setText(str);
	}
	
	/**
	 * Steps the per-seat count between 1 and the whole share of all table cards. For example, 52
	 * cards and 4 seats allow at most 13.
	 */
	private void adjustCount(boolean increase) {
		int count = Integer.parseInt(countText.getText().toString());
		
		if (increase) {
			int numCards = game.cards.size();
			int players = game.sections.size();
			int max = numCards / players;
			
			DebugLog.debug("cards:" + numCards + "/" + players + " =  " + max);
			
			if (count < max)
				count++;
		} else {
			if (count > 1)
				count--;
		}
		countText.setText("" + count);
	}
	
	public void layoutContent(Size size) {
		float width = size.width;
		float height = size.height;
		
		// Both panels get the same bounds and overlap, and the mode buttons keep only one of them
		// visible.
		Bounds panelBnd = new Bounds(0, 0.25f*height, width, 0.3f*height);
		
		remainderPanel = addPanel(panelBnd);
		countPanel = addPanel(panelBnd);
		
    	dealAllButton = WidgetFactory.createSecondaryButton(getContext(), container, "Deal All", 
				new Bounds(width * 0.09f, height*0.1f, width*0.4f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	showDealAll();
	            }
	        });
    	
    	dealSomeButton = WidgetFactory.createSecondaryButton(getContext(), container, "Deal Some", 
				new Bounds(width * 0.51f, height*0.1f, width*0.4f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	showDealSome();
	            }
	        });
    	
    	// Starts checked, so Deal All gives leftover cards to random seats unless the player turns
    	// it off.
    	randomToggle = WidgetFactory.createToggle(getContext(), remainderPanel, "Yes", "No", true, 
    			new Bounds(width * 0.7f, height*0.1f, width*0.2f, height*0.2f),
	        null);
    	
    	WidgetFactory.createLabel(getContext(), remainderPanel, "Give remaining randomly:", 
    			new Bounds(width * 0.1f, height*0.2f, width*0.6f, height*0.2f));
    	
    	
    	WidgetFactory.createLabel(getContext(), countPanel, "No. of cards:", 
    			new Bounds(width * 0.1f, height*0.15f, width*0.6f, height*0.2f));
    	
    	WidgetFactory.createButton(getContext(), countPanel, "-", 
    			new Bounds(width * 0.4f, height*0.05f, width*0.2f, width*0.2f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	adjustCount(false);
	            }
	        });
    	
    	WidgetFactory.createButton(getContext(), countPanel, "+", 
    			new Bounds(width * 0.6f, height*0.05f, width*0.2f, width*0.2f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	adjustCount(true);
	            }
	        });
    	
    	// Only adjustCount changes this text, always to a whole number, so the parse in dealCards
    	// reads a number.
    	countText = WidgetFactory.createLabel(getContext(), countPanel, "1", 
    			new Bounds(width * 0.85f, height*0.15f, width*0.6f, height*0.2f));
    	
    	errorText = WidgetFactory.createLabel(getContext(), container, "", 
    			new Bounds(width * 0.1f, height*0.6f, width*0.8f, height*0.2f));
		errorText.setTextColor(Color.rgb(255,0,0));
    	
    	WidgetFactory.createButton(getContext(), container, "Cancel", 
    			new Bounds(width*0.17f, height*0.75f, width*0.3f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	dismissWhenReady();
	            }
	        });
    	
    	WidgetFactory.createButton(getContext(), container, "Deal", 
    			new Bounds(width*0.53f, height*0.75f, width*0.3f, height*0.15f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	dealCards();
	            }
	        });
    	
    	// Deal All is the initial mode, which shows the remainder panel and hides the count panel.
    	WidgetFactory.setButtonActive(dealAllButton, remainderPanel);
		WidgetFactory.setButtonInactive(dealSomeButton, countPanel);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		

		// Posting the layout work waits until the container has been laid out, so getWidth and
		// getHeight give its real size.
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
