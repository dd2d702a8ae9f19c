/*
 * Positions, moves, animates and selects cards on a shared table, and sends card and seat changes
 * to the server. Incoming card states go through dealCards or moveCard. These copy the new state
 * into the matching CardView, log the change, then pass layout to HandController,
 * SectionController or the communal animation, depending on who now holds the card. The card list,
 * selections and tap tracking all live on the TableState held by CommunalController, so these
 * static methods share that state. Outgoing changes go through SocketClient.sendRequest, whose
 * replies come back through the given listeners.
 */
package com.norleren.carddeck.cardops;

import android.view.ViewPropertyAnimator;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.callback.ToggleListener;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.Placement;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.util.DebugLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActions {
	/**
	 * Uses the number of table sections as the player count.
	 */
	public static float getSlotAngle(int index) {
		int playerCount = CommunalController.getInstance().table.sections.size();
		return computeSlotAngle(index, playerCount);
	}

	/**
	 * Example: with 4 players, index 1 gives -π/2 + 2π·1/4 = 0, and index 2 gives π/2.
	 */
	public static float computeSlotAngle(int index, int playerCount) {
		// Slots are spread evenly around the circle, starting at the top
		return (float) (-Math.PI / 2 + 2 * Math.PI * index / playerCount);
	}

	/**
	 * Places point index of count on a circle around the communal area's centre, with a radius of
	 * half its width times scale. Index 0 sits at angle π/2, and later indices step in the
	 * opposite direction from computeSlotAngle. For count 4, index 1 gives angle 0, so the point
	 * is (centerX + radius, centerY).
	 */
	public static Vec2 positionOnCircle(int count, int index, float scale) {
		Bounds communal = CommunalController.getInstance().communalArea;
		float width = (communal.width / 2) * scale;
		float centerX = communal.centerX();
		float centerY = communal.centerY();
		float angle = (float) (Math.PI / 2 - 2 * Math.PI * index / count);
		float x = (float) (centerX + (width * Math.cos(angle)));
		float y = (float) (centerY + (width * Math.sin(angle)));
		return new Vec2(x, y);
	}

	public static Vec2 getPosition(int count, int index) {
		return positionOnCircle(count, index, 1.f);
	}

	/**
	 * Lowers every selected card before emptying the list. A null list is left null, while an
	 * emptied list stays allocated for selectCard.
	 */
	public static void clearSelections() {
		TableState table = CommunalController.getInstance().table;

		if (table.selections != null) {
			for (int i = 0; i < table.selections.size(); i++) {
				Placement placement = table.selections.get(i);
				placement.card.setRaised(false);
			}

			table.selections.clear();
		}
	}

	/**
	 * Expects a recipient id, '=', then comma-separated card strings, for example "3=a,b". A
	 * missing '=' fails on parts[1], and a non-numeric id throws NumberFormatException. Each card
	 * is animated into place rather than snapped.
	 */
	public static void dealCards(TableState table, String deal) {
		String[] parts = deal.split("=");
		int recipient = Integer.parseInt(parts[0]);
		String[] cards = parts[1].split(",");

		for (int i = 0; i < cards.length; i++) {
			String card = cards[i];
			CardState cardState = new CardState();

			cardState.deserialize(card, true, false, true);
			CardActions.moveCard(cardState, table, recipient, false);
		}
	}

	/**
	 * Applies an incoming card state to the view at cardState.slot; an out-of-range slot is only
	 * logged. The transition flags and oldOwner are computed before copyFrom overwrites
	 * card.state, because they compare the old state with the new one. The card is then routed by
	 * its new holder: the local hand, another player's section, or the communal area. playerId is
	 * the acting player, used for the log and for selection.
	 */
	public static void moveCard(CardState cardState, TableState table, int playerId, boolean immed) {
		ArrayList<CardView> cards = table.cards;
		final int index = cardState.slot;
		final boolean nowInPlay = cardState.isInPlay(); 

		if ((index >= 0) && (index < cards.size())) {
			final CardView card = cards.get(index);

			boolean pickedUp = (!card.state.isInPlay() && nowInPlay);
			boolean placedDown = (card.state.isInPlay() && !nowInPlay);
			boolean flipped = (card.state.faceUp != cardState.faceUp);
			boolean withinOtherHand = (card.state.ownerId == cardState.ownerId && !card.state.isOwnedByLocalPlayer() && card.state.isInPlay());
			boolean given = ((card.state.ownerId != cardState.ownerId) 
					&& card.state.isInPlay() && cardState.isInPlay());
			int oldOwner = card.state.ownerId;

			card.state.copyFrom(cardState);
			card.refreshSprite();
			if (card.isLocked()) {
				card.setLocked(false);
			}

			// Only one label is chosen, in priority order: a transfer between hands, then pick-up,
			// then put-down, then flip, otherwise "moved".
			String desc = "moved";
			if (given) {
				desc = "gave " + SeatManager.getInstance().playerBySeat(cardState.ownerId).info.title;
			}
			else if (pickedUp) {
				desc = "picked up";
			}
			else if (placedDown) {
				desc = "placed down";
			}
			else if (flipped) {
				desc = "flipped card";
			}
			
			// Moves that keep a card with the same non-local owner while in play are not logged,
			// so reordering within another player's hand stays out of the log.
			if (!withinOtherHand) {
				GameLog.getInstance().logCardOnUiThread(playerId, desc, card.state);
			}
			
			if (card.state.isOwnedByLocalPlayer()) {					// I own this card
				// With immed, the card is snapped and the hand rearranged at once, without
				// selecting it. Otherwise the card animates first and is selected only when it
				// arrives.
				if (immed) {
					HandController.getInstance().snapCardToSlot(card);
					HandController.getInstance().arrangeCards();
				}
				else {
					card.moveToTarget(new Completion() {

						@Override
						public void onDone() {
							HandController.getInstance().snapCardToSlot(card);
							CardActions.selectCard(card, playerId);
							HandController.getInstance().arrangeCards();
						}
						
					});
				}
				PlayerCardView previousOwner = SeatManager.getInstance().playerBySeat(oldOwner);
				if (previousOwner != null) {
					previousOwner.bringToFront();
				}
			}
			else if (card.state.isInPlay()) {						// Someone else owns this card
				SectionController.getInstance().arrangeSection(card.state.ownerId);

				CardActions.selectCard(card, playerId);
				PlayerCardView player = SeatManager.getInstance().playerBySeat(card.state.ownerId);
				player.bringToFront(); 

				player = SeatManager.getInstance().playerBySeat(oldOwner);
				if (player != null) {
					player.bringToFront();
				}
			}
			else {													// Card is communal
				// Communal cards get a z position of 10000 plus their order, so a card with order
				// 3 gets 10003 and one with order 2 gets 10002.
				ViewLayers.getInstance().setZPosition(card.sprite.view, 10000 + card.state.order);
				final boolean placed = placedDown;
				card.moveToTarget(new Completion() {

					@Override
					public void onDone() {
						if (placed) {
							CardActions.selectCard(card, playerId);
							PlayerCardView player = SeatManager.getInstance().playerBySeat(oldOwner);
							if (player != null) {
								player.bringToFront();
							}
						}
					}
				});
			}
		}
		else {
			DebugLog.debug("ERROR - Invalid cardtype!");
		}
	}

	/**
	 * Sets the card's scale from where its sprite currently is. Cards held by other players get
	 * seat scale, cards inside the hand area get hand scale, and cards above the hand area get a
	 * blend between hand scale and table scale.
	 */
	public static void layoutCard(CardView card) {
		Bounds communalArea = CommunalController.getInstance().communalArea;

		Vec2 at = card.sprite.getPosition();

		if (card.state.isInPlay() && !card.state.isOwnedByLocalPlayer()) {
			card.setScale(CardView.SEAT_SCALE); // Dealt card
		}
		else { // Cards in the hand
			Bounds handArea = HandController.getInstance().handArea;
			if (at.y < handArea.top) {
				float communalTop = communalArea.top;
				float communalBottom = communalTop + communalArea.height;
				float totalRange = handArea.top - communalBottom;

				// progress is 0 at the hand's top edge and 1 at the communal area's bottom. For
				// example, with the hand top at 800 and the communal bottom at 500, a card at y
				// 650 gets 150 / 300 = 0.5. Cards above the communal bottom get a progress above
				// 1.
				float appDistance = handArea.top - at.y;
				float progress = appDistance / totalRange;

				// Shrink the card as it moves from the hand towards the communal area
				card.setScaleLerp(CardView.HAND_SCALE, CardView.TABLE_SCALE, progress);
			}
			else {
				card.setScale(CardView.HAND_SCALE); // Core hand card
			}
		}
	}

	/**
	 * Adds card to the table's selection and raises it; a playerId of 0 or less does nothing. All
	 * entries belong to one player, read from the first entry, so selecting for another player
	 * first clears the old selection.
	 */
	public static void selectCard(final CardView card, int playerId) {
		final TableState table = CommunalController.getInstance().table;

		if (playerId > 0) {
			if (table.selections == null) {
				table.selections = new ArrayList<>();
			}

			int namedPlayer = table.selections.size() > 0 ? table.selections.get(0).playerId : 0;

			// A selection for a different player replaces the previous one
			if (namedPlayer != playerId) {
				CardActions.clearSelections();
			}

			Placement placement = new Placement();
			placement.playerId = playerId;
			placement.card = card;
			table.selections.add(placement);

			card.setRaised(true);
		}
	}

	/**
	 * Reads the card's state from its current position, serializes it, and sends it as the data
	 * field of a cardaction request. The callback, if given, receives true when the reply carries
	 * no error.
	 */
	public static void sendCardAction(final CardView card, final ToggleListener callback) {
		card.updateStateFromPosition();
		String data = card.state.serialize(true, false);
		JSONObject jsondata = new JSONObject();
		try {
			jsondata.put("data", data);
		}
		catch (JSONException e) {
			DebugLog.debug("JSON Error 20 - " + e.toString());
		}
		
		SocketClient.getInstance().sendRequest("cardaction", jsondata, new MessageListener() {

			@Override
			public void onMessage(String error, final JSONObject output) {
				if (callback != null) {
					boolean success = (error == null);
					callback.onToggle(success);
				}
			}
		});
	}

	/**
	 * Animates the card's view to input over the given seconds while scaling it to its target
	 * scale. View scales are relative to HAND_SCALE, so a card whose target is HAND_SCALE ends at
	 * view scale 1. card.moving and card.targetPosition record the running animation so later
	 * calls can reuse or cancel it. completion runs once the card is in place, or at once when no
	 * move is needed.
	 */
	public static void animateCardTo(final CardView card, final Vec2 input, final float seconds, final Completion completion) {
		float targetScale = card.getTargetScale();
		float currentScale = card.sprite.view.getScaleX();

		float viewScale = targetScale / CardView.HAND_SCALE;
		final Size viewScaleSize = new Size(viewScale, viewScale);
		final Vec2 pos = card.sprite.drawPositionFor(new Vec2(input.x, input.y), viewScaleSize);
		final long MOVE_TIME = (long) (1000 * seconds);

		// Bail out if there's no movement to perform
		if ((card.sprite.view.getX() == pos.x) && (card.sprite.view.getY() == pos.y)) {
			if (completion != null) {
				completion.onDone();
			}
			return;
		}
		else if (card.moving) { // We already have a queued movement
			// and the destination is the same,
			// so leave the queued movement
			if ((card.targetPosition.x == pos.x) && (card.targetPosition.y == pos.y)) {
				// Here completion runs immediately, not when the queued move finishes.
				if (completion != null) {
					completion.onDone();
				}
				return;
			}
			else {
				// Clear any existing movements in case we are trying to reverse course
				card.sprite.view.clearAnimation();
				card.sprite.view.animate().cancel();
			}
		}

		// mark the card as moving
		card.moving = true;

		if ((card.sprite.view.getX() != pos.x) || (card.sprite.view.getY() != pos.y)) {
			card.showWhileMoving(); // In place of the little card
		}

		// Clears the moving markers before calling completion, so a move started from inside
		// completion does not meet a stale target. Stack visibility is updated last.
		Runnable animationBlock = new Runnable() {

			@Override
			public void run() {
				card.moving = false; // need to stop ignoring animations
				card.targetPosition = null;
				if (completion != null) {
					completion.onDone();
				}
				
				card.updateStackVisibility();
			}
		};

		ViewPropertyAnimator animator = card.sprite.view.animate().withLayer(); // Force a hardware layer for the duration of the
																		// animation
		if (currentScale != viewScale) {
			animator = animator.scaleX(viewScale).scaleY(viewScale);
		}

		animator = animator.x(pos.x).y(pos.y).setDuration(MOVE_TIME).withEndAction(animationBlock);

		animator.start();

		// Stored after starting the animation, so the moving check above can compare later
		// destinations against it.
		card.targetPosition = new Vec2(pos.x, pos.y);
	}

	/**
	 * Sends both players' new seats in one setroomuserdet request. Each entry holds the player id,
	 * the position as a string, and empty status and points. The reply's error and result are
	 * passed straight to callback.
	 */
	public static void swapSeats(final PlayerCardView card1, int pos1, final PlayerCardView card2, int pos2,
			final MessageListener callback) {
		JSONObject jsondata = new JSONObject();
		try {

			JSONArray users = new JSONArray();
			JSONObject item1 = new JSONObject();
			item1.put("userid", card1.info.playerId);
			item1.put("status", "");
			item1.put("pos", "" + pos1);
			item1.put("points", "");
			JSONObject item2 = new JSONObject();
			item2.put("userid", card2.info.playerId);
			item2.put("status", "");
			item2.put("pos", "" + pos2);
			item2.put("points", "");
			users.put(item1);
			users.put(item2);
			jsondata.put("users", users);
		}
		catch (JSONException e) {
			DebugLog.debug("JSON Error 22 - " + e.toString());
		}
		DebugLog.debug("SENDING USER SWAP SEAT: " + jsondata);
		SocketClient.getInstance().sendRequest("setroomuserdet", jsondata, new MessageListener() {

			@Override
			public void onMessage(String error, final JSONObject output) {

				if (callback != null) {
					callback.onMessage(error, output);
				}
			}
		});
	}

	/**
	 * Returns true when the same card is tapped twice less than 0.7 seconds apart, then forgets
	 * the tap so that a third tap starts a new pair. Example: taps at 0 s and 0.5 s give true.
	 * Taps at 0 s and 0.9 s give false but restart the timer, so a further tap at 1.3 s gives
	 * true. Tapping a different card stores that card and returns false.
	 */
	public static boolean isDoubleTapCard(CardView cardView, TableState table) {
		boolean doubleTapping = (table.tappedCard != null) && (table.tappedCard == cardView);

		if (doubleTapping && (table.cardTapTime != null)) {
			float diff = Math.abs((new Date().getTime() - table.cardTapTime.getTime()) / 1000.f);
			if (diff < .7f) {
				doubleTapping = true;
				DebugLog.debug("Double tap YES:" + diff);
				table.tappedCard = null;
				table.cardTapTime = null;
			}
			else {
				DebugLog.debug("Double tap NO:" + diff);
				table.cardTapTime = new Date();
				doubleTapping = false;
			}
		}
		else {
			doubleTapping = false;
			DebugLog.debug("Double tap:None");
			table.tappedCard = cardView;
			table.cardTapTime = new Date();
		}

		return doubleTapping;
	}

	/**
	 * Same rule as isDoubleTapCard, but with separate chip fields, so a card tap never completes a
	 * chip double tap.
	 */
	public static boolean isDoubleTapChip(ChipDisplay chipDisplay, TableState table) {
		boolean doubleTapping = (table.tappedChip != null) && (table.tappedChip == chipDisplay);

		if (doubleTapping && (table.chipTapTime != null)) {
			float diff = Math.abs((new Date().getTime() - table.chipTapTime.getTime()) / 1000.f);
			if (diff < 0.7f) {
				doubleTapping = true;
				table.tappedChip = null;
				table.chipTapTime = null;
			}
			else {

				table.chipTapTime = new Date();
				doubleTapping = false;
			}
		}
		else {
			doubleTapping = false;
			table.tappedChip = chipDisplay;
			table.chipTapTime = new Date();
		}

		return doubleTapping;
	}
}
