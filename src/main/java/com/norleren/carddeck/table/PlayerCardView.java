/*
 * Draws one player's marker on the table: a holder sized from the communal area that contains a
 * highlight square, a centred name label and that player's face-down dummy cards. attach builds
 * these pieces and must run before any method that uses cardSprite, highlight or nameLabel.
 * updateRotation turns the marker to face its seat from the communal centre and sets the rotation
 * of the name, seat and chip texts. bringToFront refreshes the dummies and raises those texts
 * above other views.
 */
package com.norleren.carddeck.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.CoinManager;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.cardops.SeatViews;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.ColorBox;
import com.norleren.carddeck.geometry.LayoutHolder;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.util.UiHelper;

public class PlayerCardView
{
	public CardInfo info;
	public LayoutHolder cardSprite;
	public DummyCardManager dummyCards;
	private ColorBox highlight;
	private TextView nameLabel;
	private boolean selected;

	public PlayerCardView(CardInfo info)
	{
		this.info = info;
	}

	public TextView createLabel(String value, LayoutHolder holder, Vec2 pos,
			float scale)
	{
		Size sz = getSize();
		Context context = ActivityHolder.getInstance().activity;
		TextView label = new TextView(context);
		label.setText(value);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Equal minimum and maximum widths pin the label to the marker's width.
		label.setMinWidth((int)sz.width);
		label.setMaxWidth((int)sz.width);
		holder.addChild(label);
		label.measure(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Centres the label horizontally in the marker from its measured width; the x of pos is
		// not used.
		label.setX((int)((sz.width-label.getMeasuredWidth())/2));
		label.setY(pos.y);
		label.setTransformationMethod(null);
		// The text size is the UI scale factor taken as pixels, so it follows screen scaling.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
		label.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"HelveticaNeue-Regular.ttf"));
		label.setTextColor(Color.WHITE);
		return label;
	}

	/**
	 * Order matters: the sprite, dummyCards and nameLabel must exist before bringToFront, and the
	 * highlight before setHighlight.
	 */
	public void attach(RelativeLayout rootLayout, CardInfo info)
	{
		this.info = info;
		// Size comes from the communal area, so that area must already be set when attach runs.
		Size size = getSize();
		cardSprite = new LayoutHolder(size);
		rootLayout.addView(cardSprite.getView());

		// Gives the marker a very high z position through ViewLayers.
		ViewLayers.getInstance().setZPosition(cardSprite.getView(),
				10000000);
		dummyCards = new DummyCardManager();
		dummyCards.init(cardSprite, info.playerId);
		createHighlight();
		createNameLabel();
		setHighlight(false);
		selected = false;
		bringToFront();
	}

	public void setCenter(Vec2 pos)
	{
		Size sz = getSize();
		// Converts a centre point to the holder's top-left corner; e.g. a 320×160 marker centred
		// at (400,300) goes to (240,220).
		float x = pos.x - (sz.width / 2);
		float y = pos.y - (sz.height / 2);
		cardSprite.setPosition(new Vec2(x, y));
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public Size getSize()
	{
		Bounds area = CommunalController.getInstance().communalArea;
		// The marker is 40% by 20% of the communal width; e.g. a width of 800 gives 320×160.
		float width = area.width * .4f;
		float height = area.width * .2f;
		return new Size(width, height);
	}

	public boolean containsPoint(Vec2 pos)
	{
		// The hit box is a square 25% of the communal width, starting at the marker's top-left
		// corner rather than matching the marker's size; e.g. a width of 800 gives 200×200.
		float scale = .25f;
		float boxDim = CommunalController.getInstance().communalArea.width
				* scale;
		Vec2 cardPos = cardSprite.getPosition();
		Bounds targetBounds = new Bounds(cardPos.x, cardPos.y, boxDim, boxDim);
		return targetBounds.contains(pos);
	}

	public void setHighlight(boolean value)
	{
		// Semi-transparent red (alpha 150) when on; colour 0 is fully transparent when off.
		if (value)
			highlight.setColor(Color.argb(150, 255, 25, 25));
		else
			highlight.setColor(0);
	}

	/**
	 * Player Highlight helpers
	 */
	public void createHighlight()
	{

		Bounds area = CommunalController.getInstance().communalArea;
		Size cardSize = getSize();
		float scale = .2f;
		// A square 20% of the communal width, centred in the marker; for a width of 800 it is 160
		// square at offset (80, 0).
		float boxDim = area.width * scale;

		float xOffset = (cardSize.width - boxDim) / 2;
		float yOffset = (cardSize.height - boxDim) / 2;
		Bounds borderBounds = new Bounds(xOffset, yOffset, boxDim, boxDim);
		highlight = new ColorBox(borderBounds);
		cardSprite.addChild(highlight.getView());
	}

	public float getAngle()
	{
		int playerId = info.playerId;
		Vec2 seatPos = SeatManager.getInstance().defaultSeatPosition(playerId);
		Bounds bb = CommunalController.getInstance().communalArea;

		float px = bb.centerX();
		float py = bb.centerY();

		float targetX = seatPos.x;
		float targetY = seatPos.y;

		// Returns the angle of the centre-to-seat direction minus the angle of (0,1), which is
		// π/2. A seat straight below the centre (positive y) gives 0, and a seat to the right
		// gives -π/2.
		Vec2 dir = new Vec2(targetX - px, targetY - py);
		Vec2 test = new Vec2(0, 1);

		// get angle
		double angle1 = Math.atan2(dir.y, dir.x);
		double angle2 = Math.atan2(test.y, test.x);
		return (float) (angle1 - angle2);
	}

	public void updateRotation()
	{
		// Adds π and converts to degrees; e.g. a seat straight below gives π, so the view turns
		// 180°.
		float angle = getAngle() + (float) Math.PI;
		cardSprite.getView().setRotation((float) ((angle * 180) / Math.PI));

		// Counter rotate name labels
		int myPlayerId = UserIdStore.getInstance().getUserId();
		CardLabel pcl = null;
		ChipDisplay chip = null;

		boolean isMe = myPlayerId == info.playerId;
		// For the local player, the seat label and chip are not looked up, so only the name label
		// is set.
		if (isMe == false)
		{
			pcl = SeatViews.getInstance().getSeatView(info.playerId);
			chip = CoinManager.getInstance().findCoinOfPlayer(info.playerId);
		}
		// check for bottom
		Vec2 pos = SeatManager.getInstance().defaultSeatPosition(info.playerId);
		Bounds bb = CommunalController.getInstance().communalArea;
		final float topMargin = bb.height * .55f;
		// A seat lower than 55% of the communal height counts as bottom; those texts are turned
		// 180° to offset the marker's half-turn there.
		boolean inHand = (pos.y > (bb.top + topMargin));
		if (inHand)
		{
			nameLabel.setRotation(180);
			if (pcl != null)
				pcl.label.setRotation(180);
			if (chip != null)
				chip.amountText.setRotation(180);
		}
		else
		{
			nameLabel.setRotation(0);
			if (pcl != null)
				pcl.label.setRotation(0);
			if (chip != null)
				chip.amountText.setRotation(0);
		}

	}

	public void createNameLabel()
	{

		float yDiff = CommunalController.getInstance().communalArea.width * .045f;
		Vec2 offset = new Vec2(0, yDiff);
		// The label sits 4.5% of the communal width below the marker's top.
		nameLabel = createLabel(info.title, cardSprite, offset, 10);
	}

	public void bringToFront()
	{
		// Runs first so any newly added dummy images exist before the labels and chips are raised
		// over them.
		dummyCards.updateDummyCards();
		CardLabel pcl = SeatViews.getInstance().getSeatView(info.playerId);
		ChipDisplay chip = CoinManager.getInstance().findCoinOfPlayer(info.playerId);
    	// ensure name/seat label/coins show
    	nameLabel.bringToFront();
    	if (pcl != null)
    		pcl.holder.getView().bringToFront();

    	if (chip != null)
    		chip.frame.getView().bringToFront();

    ViewLayers.refreshView(cardSprite.getView());
	}
}
