/*
 * Keeps the table's coins as a list of ChipDisplay views, turns touch drags and dialog results
 * into coin actions for the server, and applies the coin actions the server broadcasts. A drag
 * runs beginDrag, then dragTo for each move, then dropCoin, which chooses between a split from the
 * player's own coin, a combine, a move or a snap back. Requests go out through sendAction as
 * comma-separated text of type S, C or M, and handleCoinAction parses the same text to change
 * amounts and to create, animate or remove coins. The single shared instance needs initialize
 * before use, since reset leaves the list, table and dialogs null.
 */
package com.norleren.carddeck.cardops;

import android.view.View;
import android.view.ViewGroup;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.ui.AmountDialog;
import com.norleren.carddeck.ui.BetDialog;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.ui.SplitDialog;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.LayoutUtils;
import com.norleren.carddeck.util.UiHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Becomes the listener of the amount, bet and split dialogs built in createAmountDialog and
 * createSplitDialog.
 */
public class CoinManager implements AmountDialog.AmountCallback, SplitDialog.SplitCallback {
	private static final CoinManager instance = new CoinManager();
	
	/**
	 * Coins known on the table. A chip spawned for a drag is not in it until dropCoin adds it.
	 */
	private ArrayList<ChipDisplay> coins;
	
	/**
	 * Chip that follows the finger: either a new chip pulled from the player's own coin or a free
	 * coin itself. It is null when no drag is active.
	 */
	private ChipDisplay dragCoin;
	/**
	 * Coin highlighted as the drop target under the finger.
	 */
	private ChipDisplay selectedCoin;
	/**
	 * Offset from the touch point to the coin's top-left position, so the coin keeps the spot
	 * where it was grabbed.
	 */
	private Vec2 dragOffset;
	/**
	 * Touch point where the drag began, used for the one-pixel move threshold.
	 */
	private Vec2 dragStart;
	/**
	 * Coin position at the start of the drag, restored when a move is rejected.
	 */
	private Vec2 dragOrigin;
	
	/**
	 * Counter that nextCoinId appends to the seat number.
	 */
	private int idCounter;
	
	public TableState table;
	
	private AmountDialog amountDialog;
	private BetDialog betDialog;
	private SplitDialog splitDialog;
	
	/**
	 * Returns the first coin owned by the given user's seat, or null. The match is on seat number,
	 * not user id.
	 */
	public ChipDisplay findCoinOfPlayer(int userId) {
		int seatNumber = SeatManager.getInstance().seatNumberOf(userId);
		for (int i = 0; i < coins.size(); i++) {
			ChipDisplay c = coins.get(i);
			if (c.node.isOwned()) {
				if (c.node.ownerId == seatNumber) {
					return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first coin in list order whose bounds hold the point, or null. The dragged chip
	 * and any coin spinning while a request is pending are skipped.
	 */
	public ChipDisplay findCoinAt(Vec2 p) {
		for (int i = 0; i < coins.size(); i++) {
			ChipDisplay c = coins.get(i);
			if (c != dragCoin) {
				if (c.contains(p)) {
					if (!c.isSpinning()) {
						return c;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a free, empty chip with a fresh id at the given point, linked to the coin it was
	 * pulled from. The chip is not added to the list.
	 */
	public ChipDisplay spawnCoin(ChipDisplay linked, Vec2 position) {
		int userId = UserIdStore.getInstance().getUserId();
		int seatNumber = SeatManager.getInstance().seatNumberOf(userId);
		
		Coin node = new Coin();
		node.coinId = nextCoinId(seatNumber);
		node.ownerId = 0;
		node.amount = 0;
		
		ChipDisplay c = new ChipDisplay();
		c.bind(table.container, node);
		c.linked = linked;
		c.frame.setPosition(position);
		
		return c;
	}
	
	/**
	 * Rotates the table position of each free coin by the angle and animates its view there. Owned
	 * coins stay where they are.
	 */
	public void rotateCoins(float angle) {
		for (int i = 0; i < coins.size(); i++) {
			ChipDisplay c = coins.get(i);
			if (c.node.isFree()) {
				c.updatePosition();
				c.node.rotateBy(angle);
				Vec2 p1 = new Vec2(c.node.position.x, c.node.position.y);
				Vec2 p2 = ChipDisplay.toPixels(p1);
				Vec2 b = c.frame.topLeftFor(p2, new Size(1.0f, 1.0f));
				c.animateTo(b, null);
			}
		}
	}

	
	/**
	 * Private, so the shared instance is the only one.
	 */
	private CoinManager() {
		reset();
	}
	
	public static CoinManager getInstance() {
		return instance;
	}

	/**
	 * Creates a coin for a new id, starting at origin's position when one is given and animating
	 * to the pixel point (tx, ty). An id already in the list is logged and ignored.
	 */
	public void addCoin(int coinId, ChipDisplay origin, int amount, int tx, int ty, Completion completion) {
		// Make sure the coin does not already exist
		ChipDisplay e = findCoinById(coinId);
		if (e != null) {
			DebugLog.debug("Error -> creating coin that already exists! : " + coinId);
			return;
		}
		
		// Create the coin
		Coin node = new Coin();
		node.coinId = coinId;
		node.ownerId = 0;
		node.amount = amount;
		
		ChipDisplay c = new ChipDisplay();
		c.bind(table.container, node);
		c.linked = null;
		
		if (origin != null)
			c.frame.setPosition(origin.getPosition());

		Vec2 b = c.frame.topLeftFor(new Vec2(tx, ty), new Size(1.0f, 1.0f));
		c.animateTo(b, completion);
		
		c.refreshAmount();
		addCoinIfAbsent(c);
	}
	
	/**
	 * Moves the chosen amount into target by sending a split of source with one entry that reuses
	 * target's id and position. When the request fails, a target that is still free and empty,
	 * such as the chip from dropCoin, is removed. Success dismisses whichever dialog the
	 * chipsEnabled flag picks.
	 */
	@Override
	public void onAmountConfirmed(int amount, ChipDisplay source, final ChipDisplay target) {
		ArrayList<Coin> coins = new ArrayList<Coin>();
		target.updatePosition();
		Coin node = new Coin();
		node.coinId = target.node.coinId;
		node.amount = amount;
		node.position = new Vec2(target.node.position.x, target.node.position.y);
		coins.add(node);
		
		// Both coins spin until the reply comes, which also keeps findCoinAt from returning them.
		source.setSpinning(true);
		target.setSpinning(true);
		
		String text = CardOrder.getInstance().chipsEnabled ? "Moving chips.." : "Moving coins..";
		LoadingManager.getInstance().show(text);
		
		sendSplit(source, coins, new MessageListener() {
			@Override
			public void onMessage(String error, JSONObject json) {
				DebugLog.debug("Coin Split return (from my hand)");
				LoadingManager.getInstance().dismiss();
				source.setSpinning(false);
				target.setSpinning(false);
				
				if (error != null) {
					// Update local
					if (target.node.isFree() && target.node.amount == 0) {
						removeCoin(target);
					}
				} else {
					if (CardOrder.getInstance().chipsEnabled) {
						betDialog.dismissWhenReady();
					}
					else {
						amountDialog.dismissWhenReady();
					}
				}				
			}
		});
	}
	
	/**
	 * Must run before any other call, because it creates the coin list and the dialogs.
	 */
	public void initialize(TableState table) {
		this.table = table;
		coins = new ArrayList<ChipDisplay>();
		
		createAmountDialog();
		createSplitDialog();
	}
	
	/**
	 * Local and free coins go into the table container. A coin owned by another seat goes into
	 * that player's card layout.
	 */
	public void addCoinFromData(Coin node) {
		ChipDisplay c = new ChipDisplay();
		if (node.isOwnedByLocalPlayer()) {
			c.bind(table.container, node);
		} else if (node.isOwned()) {
			PlayerCardView player = SeatManager.getInstance().playerBySeat(node.ownerId);
			c.bind(player.cardSprite.layout, node);
		} else {
			c.bind(table.container, node);
		}
		coins.add(c);
	}
	
	/**
	 * A different previous selection loses its highlight. Passing null only removes that highlight
	 * and leaves the reference as it was.
	 */
	public void setSelectedCoin(ChipDisplay c) {
		if (selectedCoin != null) {
			if (selectedCoin != c) {
				selectedCoin.setHighlight(false);
			}
		}
		if (c != null) {
			selectedCoin = c;
			c.setHighlight(true);
		}
		
	}
	
	/**
	 * Sets the amount, stores (tx, ty) as the node position and animates the view there, calling
	 * completion when the animation is done.
	 */
	public void convertCoin(ChipDisplay c, int amount, int tx, int ty, Completion completion) {
		c.node.amount = amount;
		Vec2 b = c.frame.topLeftFor(new Vec2(tx, ty), new Size(1.0f, 1.0f));
		DebugLog.debug("Converted coin from:" + tx + "," + ty + " -> " + b.x + "," + b.y);
		c.node.position = new Vec2(tx, ty);
		c.animateTo(b, completion);
		
		c.refreshAmount();
	}

	/**
	 * Sends "M,<coinId>,<x>,<y>" with the LayoutUtils position cut to ints. For example, coin 31
	 * at (120.7, 40.2) gives "M,31,120,40".
	 */
	public void sendMove(ChipDisplay source, MessageListener listener) {
		
		source.updatePosition();
		Coin fromCoin = source.node;
		Vec2 p = LayoutUtils.getPosition(fromCoin.position.x, fromCoin.position.y);
		
		String data = "M," + fromCoin.coinId + ",";
		data += (int) p.x + "," + (int) p.y;
		
		sendAction(data, listener);
	}

	/**
	 * When the dialog is dismissed, a target that is still free and empty is removed.
	 */
	@Override
	public void onCancelled(ChipDisplay source, ChipDisplay target) {
		if (target.node.isFree() && target.node.amount == 0) {
			removeCoin(target);
		}
	}

	/**
	 * Sends "C,<destination id>,<moved id>". handleCoinAction reads the fields in this order.
	 */
	public void sendCombine(ChipDisplay destination, ChipDisplay moved, MessageListener listener) {
		destination.updatePosition();
		moved.updatePosition();
		
		String data = "C," + destination.node.coinId + ",";
		data += "" + moved.node.coinId;
		
		sendAction(data, listener);
	}

	/**
	 * Each amount gets a new id from nextCoinId and starts at source's center. The new coins are
	 * not created here; handleCoinAction creates them when an S broadcast lists their ids.
	 */
	@Override
	public void onSplit(final ChipDisplay source, ArrayList<Integer> splits) {
		int userId = UserIdStore.getInstance().getUserId();
		int seatNumber = SeatManager.getInstance().seatNumberOf(userId);
		
		ArrayList<Coin> coins = new ArrayList<Coin>();
		for (int i = 0; i < splits.size(); i++) {
			int n = splits.get(i);
			DebugLog.debug("Split "+(i+1)+" - " + n);
			Coin node = new Coin();
			node.coinId = nextCoinId(seatNumber);
			node.amount = n;
			node.setPositionFromScreen(source.getCenter());
			coins.add(node);
		}
		
		source.setSpinning(true);
		LoadingManager.getInstance().show("Splitting..");
		
		sendSplit(source, coins, new MessageListener() {
			@Override
			public void onMessage(String error, JSONObject json) {
				DebugLog.debug("Coin Split return");
				LoadingManager.getInstance().dismiss();
				source.setSpinning(false);
				
				if (error == null) {
					splitDialog.dismissWhenReady();
				}
			}
		});
		

	}
	
	/**
	 * Writes "S,<source id>" plus one "<id>:<amount>:<x>:<y>" field per coin. For example, source
	 * 31 and coin 32 of 10 at (120, 40) give "S,31,32:10:120:40".
	 */
	public void sendSplit(ChipDisplay source, ArrayList<Coin> splits, MessageListener listener) {
		
		source.updatePosition();
		
		String data = "S," + source.node.coinId;
		for (int i = 0; i < splits.size(); i++) {
			Coin n = splits.get(i);
			Vec2 p = LayoutUtils.getPosition(n.position.x, n.position.y);
			data += "," + n.coinId + ":" + n.amount + ":" + (int) p.x + ":" + (int) p.y;			
		}
		
		sendAction(data, listener);
	}

	/**
	 * Applies a broadcast of the form "<senderId>=<type>,<args>". It does nothing while coins are
	 * disabled.
	 */
	public void handleCoinAction(String broadcast) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return;
		}
		
		// get my user id
		int userId = UserIdStore.getInstance().getUserId();
		
		// determine from who, and structure received: "<senderId>=<type>,<args...>"
		final String[] tokens = broadcast.split("=");
		final int fromId = Integer.parseInt(tokens[0]);
		final boolean sameId = userId == fromId;
		final String[] broadcasts = tokens[1].split(",");
		
		DebugLog.debug("Got coin data " +fromId+":"+tokens[1]);
		
		String type = broadcasts[0];
		// Split: each entry either adds to the coin with that id or creates a coin that flies out
		// from the source. The source then loses the sum, so a source of 50 with entries of 10 and
		// 15 is left at 25. A free source at 0 or below is removed.
		if (type.equals("S")) {
			int fromCoinId = Integer.parseInt(broadcasts[1]);
			ChipDisplay fromCoin = findCoinById(fromCoinId);
			
			if (fromCoin == null) {
				DebugLog.debug("ERROR - no fromcoin!!");
			}

			if (fromCoin != null && fromCoin.isSpinning()) {
				fromCoin.setSpinning(false);
			}
			
			int totalNew = 0;
			for (int i = 2; i < broadcasts.length; i++) {
				
				String[] data = broadcasts[i].split(":");
				int id = Integer.parseInt(data[0]);
				int amount = Integer.parseInt(data[1]);
				int ptx = Integer.parseInt(data[2]);
				int pty = Integer.parseInt(data[3]);
				
				totalNew += amount;
				
				DebugLog.debug("coin i:"+i+" from:"+fromCoinId+", toid:" + id +" amount:"+amount+" x:"+ptx+" y:"+pty);
				
				// The sender's layout position is mapped by getMirroredPosition, then turned into
				// the pixel point that addCoin expects.
				Vec2 p = ChipDisplay.toPixels(LayoutUtils.getMirroredPosition(ptx, pty));
				ChipDisplay toCoin = findCoinById(id);
				if (toCoin != null) {
					toCoin.node.amount += amount;
					toCoin.refreshAmount();
				} else {
					addCoin(id, fromCoin, amount, (int)p.x, (int)p.y, new Completion() {
						@Override
						public void onDone() {
							DebugLog.debug("Split coin animation complete");
						}
					});
				}
			}

			if (fromCoin != null) {
				fromCoin.setAmount(fromCoin.node.amount - totalNew);
				if (fromCoin.node.amount < 0) {
					DebugLog.debug("ERROR - fromCoin less than 0!");
				}
				if (fromCoin.node.isFree() && fromCoin.node.amount <= 0) {
					removeCoin(fromCoin);
				}
			}
						
		}
		else if (type.equals("C")) {
			int toCoinId = Integer.parseInt(broadcasts[1]);
			int fromCoinId = Integer.parseInt(broadcasts[2]);
			
			final ChipDisplay fromCoin = findCoinById(fromCoinId);
			if (fromCoin != null) {				
				if (fromCoin.isSpinning()) {
					fromCoin.setSpinning(false);
				}
			} else {
				DebugLog.debug("ERROR - no fromcoin!!: "+fromCoinId);
				// Without the moved coin there is nothing to animate or transfer.
				return;
			}

			final ChipDisplay toCoin = findCoinById(toCoinId);
			if (toCoin != null) {
				if (toCoin.isSpinning()) {
					toCoin.setSpinning(false);
				}
				
				toCoin.updatePosition();
				Vec2 p = toCoin.getCenter();
				// Animate the source coin onto the target, then move the amount over
				convertCoin(fromCoin, fromCoin.node.amount, (int)p.x, (int)p.y, new Completion() {
					@Override
					public void onDone() {
						transferAmount(fromCoin.node.amount, fromCoin, toCoin);
					}
				});
				
			} else {
				DebugLog.debug("ERROR - no tocoin!!");
			}
		} else if (type.equals("M")) {
			// Own moves are already shown locally
			if (!sameId) {
				int coinId = Integer.parseInt(broadcasts[1]);
				int ptx = Integer.parseInt(broadcasts[2]);
				int pty = Integer.parseInt(broadcasts[3]);
				
				ChipDisplay toCoin = findCoinById(coinId);
				if (toCoin != null) {
					if (toCoin.isSpinning()) {
						toCoin.setSpinning(false);
					}
					
					Vec2 p = ChipDisplay.toPixels(LayoutUtils.getMirroredPosition(ptx, pty));
					convertCoin(toCoin, toCoin.node.amount, (int)p.x, (int)p.y, null);
				} else {
					DebugLog.debug("ERROR - no tocoin!!");
				}
			}
		}
	}

	/**
	 * Wraps data as {"data": data} and sends it as a coinaction request. A JSON error is only
	 * logged and the request still goes out. The reply reaches listener when one is given.
	 */
	public void sendAction(String data, final MessageListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("data", data);
		} catch (JSONException je) {
			DebugLog.debug("JSON Error 1 - " + je.toString());
		}

		DebugLog.debug("SENDING COIN ACTION:" + data);
		SocketClient.getInstance().sendRequest("coinaction", jsonObject, new MessageListener() {
			@Override
			public void onMessage(String error, JSONObject json) {
				if (listener != null) {
					listener.onMessage(error, json);
				}
			}
		});
	}

	/**
	 * Replaces every coin with the given list. Any drag is cleared first, then each node is
	 * settled and added. Last, idCounter is rebuilt so later local ids continue after the highest
	 * existing one.
	 */
	public void syncCoins(ArrayList<Coin> coins) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return;
		}
		
		clearDrag();
		removeAllCoins();
		for (int i = 0; i < coins.size(); i++) {
			Coin node = coins.get(i);
			node.settle();
			addCoinFromData(node);
		}
		
		updateIdCounter();
	}

	// Coin ids are the local seat number followed by a running counter
	public int nextCoinId(int seatNumber) {
		int userId = UserIdStore.getInstance().getUserId();
		int si = SeatManager.getInstance().seatNumberOf(userId);
		idCounter++;
		// Joins the digits as text: seat 3 with the counter raised to 5 gives id 35.
		return Integer.parseInt("" + si + idCounter);
	}

	/**
	 * Puts all state back as the constructor leaves it, so initialize must run again before the
	 * list or dialogs are used.
	 */
	public void reset() {
		idCounter = 0;
		table = null;
		coins = null;
		dragCoin = null;
		selectedCoin = null;
		amountDialog = null;
		betDialog = null;
		splitDialog = null;
		dragOffset = Vec2.ZERO;
		dragStart = Vec2.ZERO;
		dragOrigin = Vec2.ZERO;
	}
	
	/**
	 * Moves the amount through setAmount. The source is removed only when it is free and at
	 * exactly zero.
	 */
	public void transferAmount(int amount, ChipDisplay fromCoin, ChipDisplay toCoin) {
		int fromAmount = fromCoin.node.amount;
		int toAmount = toCoin.node.amount;
		fromCoin.setAmount(fromAmount - amount);
		toCoin.setAmount(toAmount + amount);
		if (fromCoin.node.isFree() && fromCoin.node.amount == 0) {
			removeCoin(fromCoin);
		}
	}
	
	public void addCoinIfAbsent(ChipDisplay coin) {
		if (!coins.contains(coin)) {
			coins.add(coin);
		}
	}

	/**
	 * Only one of betDialog and amountDialog exists, so the flag must be the same as when
	 * createAmountDialog ran.
	 */
	public void showAmountDialog(ChipDisplay source, ChipDisplay target) {
		if (CardOrder.getInstance().chipsEnabled) {
			betDialog.source = source;
			betDialog.target = target;
			betDialog.showFromManager();
		}
		else {
			amountDialog.source = source;
			amountDialog.target = target;
			amountDialog.showFromManager();
		}		
	}

	/**
	 * Adds only coins owned by another seat that are not yet listed. Free and local coins are left
	 * as they are.
	 */
	public void addMissingCoins(ArrayList<Coin> ourCoins) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return;
		}
		for (int i = 0; i < ourCoins.size(); i++) {
			Coin node = ourCoins.get(i);
			
			if (node.isOwned() && !node.isOwnedByLocalPlayer()) {
				ChipDisplay c = findCoinById(node.coinId);
				if (c == null) {
					addCoinFromData(node);
				}
			}
		}
	}

	/**
	 * Starts a drag on the coin under the point and returns whether the touch was taken. A double
	 * tap opens the split dialog for a free coin instead of dragging, and still returns true.
	 */
	public boolean beginDrag(Vec2 ptInScreen) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return false;
		}
		
		ChipDisplay c = findCoinAt(ptInScreen);
		if (c == null) {
			return false;
		}
		
		Vec2 origin = c.frame.getPosition();
		// For example, a coin at (100, 200) touched at (110, 215) gives an offset of (-10, -15).
		dragOffset = new Vec2(origin.x - ptInScreen.x, origin.y - ptInScreen.y);
		dragStart = ptInScreen;
		
		if (CardActions.isDoubleTapChip(c, table)) {
			if (c.node.isFree()) {
				showSplitDialog(c);
			}
		} else {
			// Dragging from the player's own coin pulls out a new linked chip. A free coin is
			// dragged itself. Another seat's coin is not dragged, so the touch goes on.
			if (c.node.isOwnedByLocalPlayer()) {
				dragCoin = spawnCoin(c, ptInScreen);
			} else if (c.node.isFree()) {
				dragCoin = c;
			} else {
				return false;
			}
			dragCoin.layoutImage(true);
			dragOrigin = origin;
		}
		
		return true;
	}

	/**
	 * Linear search that returns the first coin with the id, or null.
	 */
	public ChipDisplay findCoinById(int coinId) {
		for (int i = 0; i < coins.size(); i++) {
			ChipDisplay c = coins.get(i);
			if (c.node.coinId == coinId) {
				return c;
			}
		}
		
		return null;
	}

	/**
	 * Ends any drag: the chip's image layout is reset and its link dropped, and the moved flag and
	 * drag points are cleared. It needs initialize first, because it writes table.moved.
	 */
	public void clearDrag() {
		if (dragCoin != null) {
			dragCoin.layoutImage(false);
			dragCoin.linked = null;
			dragCoin = null;
		}
		
		table.moved = false;
		
		dragOffset = Vec2.ZERO;
		dragStart = Vec2.ZERO;
		dragOrigin = Vec2.ZERO;
	}

	/**
	 * Takes the coin out of the list if it is there and detaches its view from its parent. This
	 * also works for a drag chip that was never listed.
	 */
	public void removeCoin(ChipDisplay c) {
		if (coins.contains(c)) {
			coins.remove(c);
		}
		
		// Remove ui element from container
		View created = c.frame.getView();
		ViewGroup parent = (ViewGroup) created.getParent();
		parent.removeView(created);
	}

	/**
	 * Returns true whenever a drag is active, even when the point has not yet passed the move
	 * threshold.
	 */
	public boolean dragTo(Vec2 ptInScreen) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return false;
		}
		
		if (dragCoin == null) {
			return false;
		}
		
		boolean moving = false;
		// A move counts only past one pixel on either axis. Once table.moved is set it stays until
		// clearDrag.
		if (Math.abs(ptInScreen.x - dragStart.x) > 1 || Math.abs(ptInScreen.y - dragStart.y) > 1) {
			moving = true;
		}
		
		if (table.moved || moving) {
			table.moved = true;
			setSelectedCoin(findCoinAt(ptInScreen));
			// Keeps the grab offset: with an offset of (-10, -15), a touch at (150, 260) puts the
			// coin at (140, 245).
			Vec2 nextDragPos = new Vec2(ptInScreen.x + dragOffset.x, ptInScreen.y + dragOffset.y);
			dragCoin.frame.setPosition(nextDragPos);
		}
		
		return true;
	}

	// Restores the id counter from the highest of the local seat's coins
	public void updateIdCounter() {
		int userId = UserIdStore.getInstance().getUserId();
		int si = SeatManager.getInstance().seatNumberOf(userId);
		
		int maxCounter = 0;
		for (int i = 0; i < coins.size(); i++) {
			ChipDisplay c = coins.get(i);
			// The first digit is read as the seat and the rest as the counter, so 35 gives seat 3
			// and counter 5. A one-digit id counts as counter 1.
			int seatId = Integer.parseInt(("" + c.node.coinId).substring(0,1));
			String counterPart = ("" + c.node.coinId).substring(1);
			int counter = (counterPart.isEmpty()) ? 1 : Integer.parseInt(counterPart);
			
			if (seatId == si) {
				maxCounter = Math.max(maxCounter, counter);
			}
		}
		idCounter = maxCounter;
	}

	public void showSplitDialog(ChipDisplay coin) {
		splitDialog.source = coin;
		splitDialog.showFromManager();
	}

	/**
	 * Finishes a drag and returns whether one was active. The selection highlight is cleared
	 * first.
	 */
	public boolean dropCoin(Vec2 ptInScreen) {
		if (!CardOrder.getInstance().coinsEnabled) {
			return false;
		}
		
		setSelectedCoin(null);
		
		if (dragCoin != null) {
			ChipDisplay combineTarget = findCoinAt(ptInScreen);
			
			// Chip pulled from the player's own coin. Dropped on a free coin, it asks how much to
			// move there; dropped on any other coin, it does nothing. In both cases the temporary
			// chip is removed. Dropped on open space in the communal area, it is listed and
			// becomes the dialog's target; elsewhere it is removed.
			if (dragCoin.linked != null && dragCoin.linked.node.isOwnedByLocalPlayer()) {
				
				if (combineTarget != null) {
					if (combineTarget.node.isFree()) {
						showAmountDialog(dragCoin.linked, combineTarget);
					}
					removeCoin(dragCoin);
				} else {
					if (CommunalController.getInstance().isInCommunalArea(dragCoin.frame.getPosition())) {
						addCoinIfAbsent(dragCoin);
						showAmountDialog(dragCoin.linked, dragCoin);
					} else {
						removeCoin(dragCoin);
					}
				}
				 
			} else if (combineTarget != null) {
				// Combine or transfer
				final ChipDisplay dragged = dragCoin;
				final Vec2 origin = dragOrigin;
				dragged.setSpinning(true);
				combineTarget.setSpinning(true);
				sendCombine(combineTarget, dragCoin, new MessageListener() {
					@Override
					public void onMessage(String error, JSONObject json) {
						DebugLog.debug("Combine coin return");
						dragged.setSpinning(false);
						combineTarget.setSpinning(false);
						// Only an error that names the destination and not the source sends the
						// dragged coin back to its start.
						if (error != null && !error.contains("source") && error.contains("destination")) {
							// Put the dragged coin back where the drag started
							dragged.frame.setPosition(origin);
						}
					}
				});
				
			} else if (table.moved) {
				// Position update to server
				Vec2 p = dragCoin.getCenter();
				if (CommunalController.getInstance().isInCommunalArea(p)) {
					final ChipDisplay dragged = dragCoin;
					dragged.setSpinning(true);
					sendMove(dragCoin, new MessageListener() {
						@Override
						public void onMessage(String error, JSONObject json) {
							dragged.setSpinning(false);
							DebugLog.debug("Dragged coin moved return");
						}
					});
				} else {
					dragCoin.frame.setPosition(dragOrigin);
				}
			}
			// Runs on every branch, so the next touch starts with no drag.
			clearDrag();
			return true;
		}
		return false;
	}

	public void removeAllCoins() {
		// Goes backward, because removeCoin shrinks the list.
		for (int i = coins.size()-1; i >= 0; i--) {
			ChipDisplay c = coins.get(i);
			removeCoin(c);
		}
	}
	
	/**
	 * Centers a box of 80% width and 50% height: a 1000 by 2000 screen gives 800 by 1000 at (100,
	 * 500).
	 */
	public void createAmountDialog() {
		Size s = UiHelper.getScreenSize();
		float overlayWidth = s.width * 0.8f;
		float overlayHeight = s.height * 0.5f;
		float left = (s.width - overlayWidth) / 2;
		float top = (s.height - overlayHeight) / 2;
		
		Bounds b = new Bounds(left, top, overlayWidth, overlayHeight);
		
		// Only one amount dialog is built, chosen by CardOrder's chipsEnabled flag at this moment.
		// showAmountDialog reads the flag again.
		if (CardOrder.getInstance().chipsEnabled) {
			betDialog = new BetDialog();
			betDialog.cancelableOnTouchOutside = false;
			betDialog.setBounds(b);
			betDialog.listener = this;
		}
		else {
			amountDialog = new AmountDialog();
			amountDialog.cancelableOnTouchOutside = false;
			amountDialog.setBounds(b);
			amountDialog.listener = this;
		}
	}
	
	/**
	 * Uses the same centered box. Unlike the amount dialog, this one can be dismissed by a touch
	 * outside it.
	 */
	public void createSplitDialog() {
		Size s = UiHelper.getScreenSize();
		float overlayWidth = s.width * 0.8f;
		float overlayHeight = s.height * 0.5f;
		float left = (s.width - overlayWidth) / 2;
		float top = (s.height - overlayHeight) / 2;

		Bounds b = new Bounds(left, top, overlayWidth, overlayHeight);

		splitDialog = new SplitDialog();
		splitDialog.cancelableOnTouchOutside = true;
		splitDialog.setBounds(b);
		splitDialog.listener = this;
	}
	
}
