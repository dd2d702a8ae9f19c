/*
 * Ties one CardState to an on-screen sprite: the state's section picks the image, scale and
 * visibility, moveTo puts the sprite where the state's position maps in pixels, and
 * updateStateFromPosition runs the other way before a send. setDepth and topOrder keep the
 * stacking order, read from every card CommunalController's table holds.
 */
package com.norleren.carddeck.table;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.cardops.CardActions;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.ImageHolder;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;

/**
 * The view of one card. The sprite is laid out at the hand size (scale 0.2) and its view scale is
 * the card's scale over 0.2, as CardActions.animateCardTo sets it. Scales are fractions of the
 * communal width: 0.2 in the local hand, 0.13 on the table, 0.075 at another seat.
 */
public class CardView {
    public static final float HAND_SCALE = 0.2f;
    public static final float TABLE_SCALE = 0.13f;
    public static final float SEAT_SCALE = 0.075f;
    public static final String BACK = "b1";

    public CardState state;
    public Sprite sprite;

    // true while a move is under way, to targetPosition (the sprite's top-left)
    public boolean moving;
    public Vec2 targetPosition;

    /**
     * The card's image: getPosition and setPosition work on its centre in screen pixels.
     */
    public static class Sprite extends ImageHolder {
        public ImageView view;

        public Sprite(String resourceName, Size size) {
            super(resourceName, size);
            view = image;
        }

        public Vec2 getPosition() {
            return getCenter();
        }

        public void setPosition(Vec2 center) {
            setCenter(center);
        }

        public Vec2 drawPositionFor(Vec2 center, Size scale) {
            return topLeftFor(center, scale);
        }
    }

    /**
     * The sprite starts at hand size, then refreshScale brings it to its place's scale and
     * updateStackVisibility hides it if it rests at another seat.
     */
    public CardView(RelativeLayout layout, CardState cardState) {
        state = cardState;
        sprite = new Sprite(imageName(), sizeForScale(HAND_SCALE));
        sprite.attachTo(layout);
        refreshScale();
        updateStackVisibility();
    }

    /**
     * Width is the communal width times scale; height keeps DummyCardManager's 64:99 ratio.
     */
    public static Size sizeForScale(float scale) {
        // Example: with a communal width of 1000, the table scale 0.13 gives 130 by about 201.1
        // pixels.
        float width = CommunalController.getInstance().communalArea.width * scale;
        return new Size(width, width * 99f / 64f);
    }

    /**
     * The drawable of a card's face, split into suit and rank as GameLog.cardName does: slot 27
     * is "h2", the two of hearts; slots 52 and 53 are the jokers "j1" and "j2".
     */
    private static String faceName(int slot) {
        // Thirteen slots per suit in the order c, d, h, s; slot 0 is "c1" and slot 51 is "s13".
        int suit = slot / 13;
        if (suit > 3) {
            return "j" + (slot - 51);
        }
        return "cdhs".charAt(suit) + "" + (slot % 13 + 1);
    }

    // The face when it lies face up or is the local player's, as GameLog shows its name
    private String imageName() {
        // A card the local player owns shows its face even when faceUp is false.
        if (state.faceUp || state.isOwnedByLocalPlayer()) {
            return faceName(state.slot);
        }
        return BACK;
    }

    public void refreshSprite() {
        // Unlike the constructor, sized at the current place's scale.
        sprite.setImage(imageName(), sizeForScale(getTargetScale()));
    }

    /**
     * Goes where the state's position puts it, animated through CardActions.animateCardTo or at
     * once.
     */
    public void moveTo(Completion completion, boolean animated) {
        Vec2 target = ChipDisplay.toPixels(state.position);
        // The animated path leaves scale, position and visibility to CardActions.animateCardTo;
        // the immediate path does all three itself, then calls completion if one is given.
        if (animated) {
            CardActions.animateCardTo(this, target, 0.2f, completion);
        }
        else {
            refreshScale();
            sprite.setPosition(target);
            updateStackVisibility();
            if (completion != null) {
                completion.onDone();
            }
        }
    }

    public void moveToTarget(Completion completion) {
        moveTo(completion, true);
    }

    /**
     * The scale of its place, by section: the local hand, another seat, or the table.
     */
    public float getTargetScale() {
        // The local hand is tested first because those cards also pass isInHand.
        if (state.isInLocalHand()) {
            return HAND_SCALE;
        }
        else if (state.isInHand()) {
            return SEAT_SCALE;
        }
        return TABLE_SCALE;
    }

    /**
     * Keeps the sprite's centre.
     */
    public void setScale(float scale) {
        // The centre is read before the resize and written back after it, so a change of size does
        // not shift where the card appears.
        Vec2 center = sprite.getPosition();
        sprite.setScale(sizeForScale(scale));
        sprite.setPosition(center);
    }

    /**
     * t is clamped to 0..1, so the scale stays between from and to.
     */
    public void setScaleLerp(float from, float to, float t) {
        // Example: from 0.13 to 0.2 at t 0.5 gives 0.165; t 1.5 is clamped to 1 and gives 0.2.
        t = Math.max(0f, Math.min(1f, t));
        setScale(from + (to - from) * t);
    }

    public void refreshScale() {
        setScale(getTargetScale());
    }

    // Held while its send is under way
    public boolean isLocked() {
        return state.locked;
    }

    public void setLocked(boolean locked) {
        state.locked = locked;
    }

    /**
     * Before a move: the card draws itself while it moves, in place of its seat's little dummy
     * card, until updateStackVisibility.
     */
    public void showWhileMoving() {
        sprite.view.setVisibility(View.VISIBLE);
    }

    /**
     * At rest a card at another seat is drawn by that seat's DummyCardManager, not by itself.
     */
    public void updateStackVisibility() {
        // Only cards at another seat are hidden; the local hand and the table always draw their
        // own sprite.
        boolean inStack = state.isInHand() && !state.isInLocalHand();
        sprite.view.setVisibility(inStack ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The raised look of the cards a player moved last: a shadow along the right and bottom edges.
     */
    public void setRaised(final boolean raised) {
        // Example: a sprite 200 pixels wide gets an 8-pixel shadow; when not raised the padding is
        // 0.
        final int shadow = raised ? (int) (sprite.getSize().width * 0.04f) : 0;
        // Also called from a send's reply on the socket thread: the view changes on its own thread
        sprite.view.post(new Runnable() {
            @Override
            public void run() {
                sprite.view.setPadding(0, 0, shadow, shadow);
                sprite.view.setBackgroundColor(raised ? Color.argb(120, 0, 0, 0) : Color.TRANSPARENT);
            }
        });
    }

    /**
     * Before a send: the position from where the sprite stands, and the owner from the section (-1 on the table).
     */
    public void updateStateFromPosition() {
        state.position = ChipDisplay.fromPixels(sprite.getPosition());
        // Example: section 2 makes owner 2; section 0, the table, makes owner -1.
        state.ownerId = state.section > 0 ? state.section : -1;
    }

    /**
     * refreshSprite then swaps between face and back at once, keeping the current scale's size.
     */
    public void toggleFaceUp() {
        state.faceUp = !state.faceUp;
        refreshSprite();
    }

    public boolean contains(Vec2 point) {
        return sprite.containsPoint(point);
    }

    /**
     * Lifts it above the table's other cards: the next order in CardOrder's sequence, or past the
     * highest order on the table (room orders run from 0 to 99 and up).
     */
    public void setDepth() {
        // The z position is 10000 plus the order, so with orders 3 and 7 on the table and a lower
        // sequence value the card gets order 8 and z 10008.
        state.order = Math.max(CardOrder.getInstance().nextSequence(), topOrder());
        ViewLayers.getInstance().setZPosition(sprite.view, 10000 + state.order);
    }

    /**
     * One past the highest order on the table.
     */
    public static int topOrder() {
        int order = 0;
        // Starts at 0, so an empty table gives 0.
        for (CardView card : CommunalController.getInstance().table.cards) {
            order = Math.max(order, card.state.order + 1);
        }
        return order;
    }

    public Bounds getBounds() {
        Size size = sprite.getSize();
        // Both width and height are multiplied by the view's y scale; the origin is the view's
        // top-left in its parent.
        float scale = sprite.view.getScaleY();
        return new Bounds(sprite.view.getX(), sprite.view.getY(), size.width * scale, size.height * scale);
    }
}
