/*
 * Handles touches on cards lying outside any hand, on a circular communal area drawn at the top
 * center of the screen. setTable must run first: it stores the shared TableState, sizes the area
 * and adds its overlay, and every handler reads table. A touch runs onTouchDown, which flips a
 * double-tapped card or starts a drag, then onDrag for each move, then onTouchUp. On release the
 * card drops into the local hand, stays in the circle, or goes back to where it was pressed. The
 * drag state lives in TableState fields that HandController also reads and writes.
 */
package com.norleren.carddeck.cardops;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.norleren.carddeck.callback.ToggleListener;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.MathUtils;
import com.norleren.carddeck.util.UiHelper;

public class CommunalController {
    private static final CommunalController INSTANCE = new CommunalController();
    /**
     * Sprite position of the card when it was pressed; onTouchUp moves the card back here when it
     * is dropped outside both the hand area and the communal circle.
     */
    private Vec2 pressPosition;

    /**
     * Table state, null until setTable; findCardAt and every touch handler dereference it.
     */
    public TableState table;
    /**
     * Square bounding box of the communal circle, whose diameter is its width; set by
     * layoutCommunalArea.
     */
    public Bounds communalArea;

    /**
     * Starts with no table, so setTable has to be called before any handler runs.
     */
    private CommunalController() {
        this.clear();
    }

    public static CommunalController getInstance() {
        return INSTANCE;
    }

    /**
     * Only cards in no hand rotate. moveToTarget(null) is called with no completion.
     */
    public void rotateCards(float angle) {
        for (int i = 0; i < table.cards.size(); i++) {
            CardView card = table.cards.get(i);

            if (!card.state.isInHand()) {
                DebugLog.debug("rotating card:" + card.state.cardId + "," + card.state.section);
                card.state.rotateBy(angle);
                card.moveToTarget(null);
            }
        }
    }

    /**
     * Order matters: showCommunalArea sizes its overlay from communalArea, so the layout comes
     * first, and it adds to table.container, so table must already be set.
     */
    public void setTable(TableState tableState) {
        table = tableState;
        layoutCommunalArea();
        showCommunalArea();
    }

    /**
     * Section 0 is what marks a card as communal, here and in onTouchUp.
     */
    public void setAsCommunal(final CardView card) {
        DebugLog.debug("Setting communal card");

        card.state.section = 0;
        card.setDepth();
    }

    /**
     * A point counts only if it lies inside the circle inscribed in communalArea. The rectangle
     * test is a quick reject, and the distance to the center must then be below half the width.
     * For a 500-wide area at left 100 and top 0, the center is (350, 250); the point (110, 10)
     * passes the rectangle but lies about 339 from the center, over the radius 250, so it is
     * rejected.
     */
    public boolean isInCommunalArea(Vec2 point) {
        if (communalArea.contains(point)) {
            // inside rect could be outside of circle
            float cx = communalArea.centerX();
            float cy = communalArea.centerY();
            Vec2 center = new Vec2(cx, cy);
            float d = MathUtils.distance(center, point);
            float r = communalArea.width / 2;
            if (d < r) {
                return true;
            }
        }

        return false;
    }

    /**
     * A rectangle counts when it lies strictly inside communalArea and its corner farthest from
     * the circle's center is within the radius. That corner is chosen by the quadrant the
     * rectangle's center falls in.
     */
    public boolean isRectInCommunalArea(Bounds rect) {
        if (rect.left > communalArea.left && rect.top > communalArea.top &&
                rect.left + rect.width < communalArea.left + communalArea.width &&
                rect.top + rect.height < communalArea.top + communalArea.height) {

            // If the rectangle's center lies exactly on a horizontal or vertical line through the
            // circle's center, no branch below matches and minDistance stays 0, so the rectangle
            // is accepted.
            float minDistance = 0;
            float cx = rect.centerX();
            float cy = rect.centerY();
            float bottom = rect.getBottom();
            float top = rect.getTop();
            float left = rect.getLeft();
            float right = rect.getRight();
            float x = communalArea.centerX();
            float y = communalArea.centerY();
            Vec2 center = new Vec2(x, y);

            // Example: with the circle center at (350, 250) and the rectangle center at (400,
            // 300), the rectangle sits lower right, so its bottom-right corner is measured.
            if (cx > x && cy > y) {
                minDistance = MathUtils.distance(center, new Vec2(right, bottom));
            } else if (cx > x && cy < y) {
                minDistance = MathUtils.distance(center, new Vec2(right, top));
            } else if (cx < x && cy > y) {
                minDistance = MathUtils.distance(center, new Vec2(left, bottom));
            } else if (cx < x && cy < y) {
                minDistance = MathUtils.distance(center, new Vec2(left, top));
            }

            float r = communalArea.width / 2;
            if (minDistance < r) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the unlocked card outside any hand that contains point and has the highest z
     * position, or null. A locked card is skipped without hiding the cards beneath it.
     */
    public CardView findCardAt(Vec2 point) {
        CardView found = null;

        // get touched card at top highest on screen
        for (int i = 0; i < table.cards.size(); i++) {
            CardView card = table.cards.get(i);
            if (!card.state.isInHand() && card.contains(point)) {
                if (found == null || ViewLayers.getInstance().getZPosition(found.sprite.view) < ViewLayers.getInstance().getZPosition(card.sprite.view)) {
                    if (!card.isLocked()) {
                        found = card;
                        DebugLog.debug("Touched card for communcalsection: " + found.state.cardId);
                    }
                }
            }
        }

        return found;
    }

    /**
     * Drops the table reference; the handlers need setTable again after this.
     */
    public void clear() {
        table = null;
    }

    /**
     * Sizes the area from the screen height so it stays square: side 0.522 of the height, centered
     * horizontally, 3% of the height below the top. On a 1920x1080 screen that gives side 563.76
     * at (678.12, 32.4).
     */
    public void layoutCommunalArea() {
        Size screen = UiHelper.getScreenSize();
        float w = 0.522f * screen.height;
        float h = w;
        float x = (screen.width - w) / 2;
        float y = 0.03f * screen.height;

        communalArea = new Bounds(x, y, w, h);
    }

    /**
     * Only a card found by findCardAt reacts. A double tap flips it, sends the change and logs it.
     * Otherwise the card becomes the selected card with its grab offset saved, is raised to z
     * 500000, and its position is kept in pressPosition. Returns false in every case.
     */
    public boolean onTouchDown(Vec2 point) {
        CardView card = findCardAt(point);
        if (card != null && !card.state.isInHand()) {
            // dragging is cleared here so that onTouchUp can tell a plain tap from a drag.
            table.dragging = false;

            if (CardActions.isDoubleTapCard(card, table)) {
                card.toggleFaceUp();
                CardActions.sendCardAction(card, null);
                GameLog.getInstance().logCardOnUiThread(UserIdStore.getInstance().getUserId(), "flipped", card.state);
            } else {
                Vec2 position = card.sprite.getPosition();
                // Offset from the finger to the sprite position; onDrag adds it back so the card
                // keeps its place relative to the finger.
                table.dragOffset = new Vec2(position.x - point.x, position.y - point.y);
                card.setDepth();
                table.selectedCard = card;
                ViewLayers.getInstance().setZPosition(card.sprite.view, 500000);
                pressPosition = new Vec2(position.x, position.y);
            }
        }

        return false;
    }

    /**
     * Adds a red view at half opacity over communalArea to table.container; each call adds another
     * such view.
     */
    public void showCommunalArea() {
        Activity activity = ActivityHolder.getInstance().activity;
        View shadow = new View(activity);
        shadow.setBackgroundColor(Color.argb(255, 255, 0, 0));
        shadow.setAlpha(0.5f);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) communalArea.width, (int) communalArea.height);
        shadow.setLayoutParams(params);
        shadow.setX(communalArea.left);
        shadow.setY(communalArea.top);
        table.container.addView(shadow);
    }

    /**
     * Moves the selected card so it keeps its grab offset from the finger, marks the touch as a
     * drag, and lays the card out again through CardActions. Cards in a hand are left to
     * HandController.
     */
    public boolean onDrag(Vec2 point) {
        if (table.selectedCard != null && !table.selectedCard.state.isInHand()) {
            table.dragging = true;

            Vec2 pos = new Vec2(point.x + table.dragOffset.x, point.y + table.dragOffset.y);
            table.selectedCard.sprite.setPosition(pos);

            settleCard();
        }

        return false;
    }

    public void settleCard() {
        if (table.selectedCard != null && !table.selectedCard.state.isInHand()) {
            CardActions.layoutCard(table.selectedCard);
        }
    }

    /**
     * Ends the touch on a table card. The card's z drops to 10000 and the selection is cleared
     * first; then the drop is checked. Inside the hand area the card joins the local hand, inside
     * the communal circle it stays, and elsewhere it returns to pressPosition.
     */
    public boolean onTouchUp(Vec2 point) {
        final int userId = UserIdStore.getInstance().getUserId();

        if (table.selectedCard == null || table.selectedCard.state.isInHand()) {
            // do nothing
        } else {
            final CardView card = table.selectedCard;
            ViewLayers.getInstance().setZPosition(card.sprite.view, 10000);
            table.selectedCard = null;
            table.dragOffset = Vec2.ZERO;

            boolean wasPicked = false;

            // check position - if in hand area
            Vec2 position = card.sprite.getPosition();
            HandController handController = HandController.getInstance();
            // The hand test uses only the sprite position, while the communal test below uses the
            // card's full bounds.
            if (handController.isInHandArea(position)) {
                HandController.getInstance().snapCardToSlot(card);
                GameLog.getInstance().logCardOnUiThread(UserIdStore.getInstance().getUserId(), "picked up", card.state);
                wasPicked = true;
            } else {
                card.setDepth();

                Bounds rect = card.getBounds();
                // Only a real drag is logged as a move, so a tap without motion logs nothing.
                if (isRectInCommunalArea(rect)) {
                    if (table.dragging) {
                        GameLog.getInstance().logCardOnUiThread(UserIdStore.getInstance().getUserId(), "moved", card.state);
                    }
                } else {
                    // The card returns to where it was pressed, and pressPosition is reset
                    // afterwards.
                    card.sprite.setPosition(pressPosition);
                    pressPosition = Vec2.ZERO;
                    card.refreshScale();
                }
            }

            // Nothing is sent after a tap without movement. A picked card stays locked until the
            // action's callback runs, so both findCardAt methods skip it in the meantime.
            if (table.dragging) {
                if (wasPicked) {
                    card.setLocked(true);
                }

                // make sure to set section as communal
                if (card.state.section == -1) {
                    card.state.section = 0;
                }

                // The flag is copied into a final local so the anonymous listener can read it.
                final boolean finalWasPicked = wasPicked;
                CardActions.sendCardAction(card, new ToggleListener() {
                    @Override
                    public void onToggle(boolean on) {
                        // The card is unlocked whatever the result; only a picked card, with on
                        // true, is then selected for this user.
                        card.setLocked(false);
                        if (finalWasPicked && on) {
                            CardActions.selectCard(card, userId);
                        }
                    }
                });
            }

            // Cleared on every release of a table card, so the next touch starts as a tap.
            table.dragging = false;
        }

        return false;
    }
}
