/*
 * Lays out the local player's hand and handles touches on its cards, which are shown in a grid
 * inside a band near the bottom of the screen. The touch flow mirrors CommunalController and uses
 * the same TableState fields for the selected card, the drag offset and the dragging flag. While a
 * card is dragged, each move re-sorts the hand so the card slides into the slot nearest to it, and
 * saves that order through CardOrder. Each move also highlights any other player under the finger.
 * On release the card goes to a player, to the communal circle, or back into the hand.
 */
package com.norleren.carddeck.cardops;

import android.os.Handler;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;

import java.util.ArrayList;

/**
 * Singleton for the player's own hand. table must be set through setTable before use.
 */
public class HandController {
    private static final HandController INSTANCE = new HandController();

    /**
     * Table state whose selectedCard, dragOffset and dragging fields drive the touch flow below.
     */
    public TableState table;
    /**
     * Band at the bottom of the screen in which a drop counts as joining the hand; set by
     * layoutHandArea.
     */
    public Bounds handArea;
    private Handler handler = new Handler();

    private HandController() {
        this.clear();
    }

    public static HandController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the position in copy where card should be inserted, or -1 when no card in copy is
     * within one fifteenth of the screen width. The nearest such card is found by straight-line
     * distance, and the index moves one past it when card lies to its right. Example: on a
     * 1080-wide screen the limit is 72; if the nearest card is at index 2, is 40 away and lies to
     * the left of card, 3 is returned.
     */
    public int findInsertIndex(CardView card, ArrayList<CardView> copy) {
        CardView nearest = null;

        float screenWidth = UiHelper.getScreenSize().width;

        int index = -1;
        float distance = 0;
        Vec2 cardPos = card.sprite.getPosition();

        for (int i = 0; i < copy.size(); i++) {
            CardView compare = copy.get(i);

            Vec2 comparePos = compare.sprite.getPosition();
            float d = (float) Math.sqrt((cardPos.x - comparePos.x) * (cardPos.x - comparePos.x) + (cardPos.y - comparePos.y) * (cardPos.y - comparePos.y));

            boolean closeEnough = d / screenWidth < 0.06666667f;

            if (closeEnough) {
                // distance still 0 means no close card has been taken yet.
                if (distance == 0 || d < distance) {
                    index = i;
                    nearest = compare;
                    distance = d;
                }
            }
        }

        if (nearest != null) {
            Vec2 comparePos = nearest.sprite.getPosition();
            if (cardPos.x > comparePos.x) {
                index++;
            }
        } else {
            index = -1;
        }

        return index;
    }

    /**
     * Among the local hand cards that contain point, picks the unlocked one with the highest z
     * position, or returns null; locked cards are passed over.
     */
    public CardView findCardAt(Vec2 point) {
        CardView found = null;

        // get touched card at top highest on screen
        for (int i = 0; i < table.cards.size(); i++) {
            CardView card = table.cards.get(i);
            // Only the local hand's cards can be hit here.
            if (card.state.isInLocalHand() && card.contains(point)) {
                if (found == null || ViewLayers.getInstance().getZPosition(found.sprite.view) < ViewLayers.getInstance().getZPosition(card.sprite.view)) {
                    if (!card.isLocked()) {
                        found = card;
                        DebugLog.debug("Touched card for handsection: "+found.state.cardId);
                    }
                }
            }
        }

        return found;
    }

    /**
     * Sizes the hand area as soon as a table is set, because arrangeCards and isInHandArea read
     * handArea.
     */
    public void setTable(TableState tableState) {
        table = tableState;
        layoutHandArea();
    }

    /**
     * Moves card into the local player's section, found from the user's seat number, then
     * rearranges the hand and lays the card out. A card already in that section is left untouched,
     * so repeated calls do nothing.
     */
    public void snapCardToSlot(CardView card) {
        int userId = UserIdStore.getInstance().getUserId();
        int section = SeatManager.getInstance().seatNumberOf(userId);

        if (card.state.section != section) {
            card.state.section = section;

            arrangeCards();
            CardActions.layoutCard(card);
        }
    }

    public void clear() {
        table = null;
    }

    /**
     * The band is 95% of the screen width and 35% of its height, centered horizontally, and ends
     * 2% of the height above the bottom. On 1920x1080 that is (48, 680.4) with size 1824 by 378.
     */
    public void layoutHandArea() {
        Size screen = UiHelper.getScreenSize();
        float w = 0.95f * screen.width;
        float h = 0.35f * screen.height;
        float x = (screen.width - w) / 2;
        float y = screen.height - h - 0.02f * screen.height;
        handArea = new Bounds(x, y, w, h);
    }

    /**
     * Works like the communal handler, but for local hand cards. A double tap flips the card and
     * sends it; otherwise the card is selected with its grab offset and raised to z 500000. No
     * press position is kept, because a released hand card is placed again by arrangeCards.
     */
    public boolean onTouchDown(Vec2 point) {
        CardView card = findCardAt(point);
        if (card != null && card.state.isInLocalHand()) {
            table.dragging = false;

            if (CardActions.isDoubleTapCard(card, table)) {
                card.toggleFaceUp();
                CardActions.sendCardAction(card, null);
            } else {
                Vec2 position = card.sprite.getPosition();
                table.dragOffset = new Vec2(position.x - point.x, position.y - point.y);
                table.selectedCard = card;
                ViewLayers.getInstance().setZPosition(card.sprite.view, 500000);
            }
        }

        return false;
    }

    /**
     * Places every local hand card in a grid of centered rows. Each card gets z 100000 + 1000*row
     * + col, so later rows and columns draw above earlier ones. The dragged card also gets its
     * grid z but is not animated, so it stays under the finger.
     */
    public void arrangeCards() {
        ArrayList<CardView> cards = getOrderedCards();

        int count = cards.size();
        int cardsPerRow;
        int rows;

        // The row count grows with the hand: up to 5 cards fit in one row, up to 10 in two, up to
        // 18 in three and up to 24 in four; beyond that rows hold 7. Example: 7 cards give 2 rows
        // of 4, and 30 give 5 rows of 7.
        if (count <= 5) {
            cardsPerRow = count;
            rows = 1;
        } else if (count <= 10) {
            cardsPerRow = (int)Math.ceil(count/2.0);
            rows = 2;
        } else if (count <=15 ) {
            cardsPerRow = (int)Math.ceil(count/3.0);
            rows = 3;
        } else if (count <=18 ) {
            cardsPerRow = (int)Math.ceil(count/3.0);
            rows = 3;
        } else if (count <= 24) {
            cardsPerRow = (int)Math.ceil(count/4.0);
            rows = 4;
        } else {
            rows = (int)Math.ceil(count/7.0);
            cardsPerRow = 7;
        }

        Size screenSize = UiHelper.getScreenSize();
        Bounds communalArea = CommunalController.getInstance().communalArea;

        Size cardSize = CardView.sizeForScale(CardView.HAND_SCALE);
        // A tenth of the screen width is left as margin on each side.
        float d = screenSize.width * 0.1f;
        float hlim = screenSize.width - 2 * d;

        // The first row's y sits half a card height below the top of handArea.
        float hstart = this.handArea.top + cardSize.height / 2f;

        // Rows are spaced as if there were at least 3, so one or two rows keep the same pitch as
        // three.
        float vspace = (handArea.height - cardSize.height / 2) / (rows <= 3 ? 3 : rows);
        // With an empty hand cardsPerRow is 0, so this float division yields infinity; the cap
        // below reduces it, and the loop then runs zero times.
        float hspace = hlim / cardsPerRow;

        // cap horizontal spacing relative to the communal area width
        if (hspace > 0.2f * communalArea.width) {
            hspace = 0.2f * communalArea.width;
        }

        for (int i = 0; i < count; i++) {
            int row = i / cardsPerRow;
            int col = i % cardsPerRow;
            // Every row is full except possibly the last, which holds count % cardsPerRow cards,
            // or a full row when that is 0. Example: with 7 cards and 4 per row, the second row
            // holds 3.
            int columns = row == rows - 1? (count % cardsPerRow == 0 ? cardsPerRow : count % cardsPerRow) : cardsPerRow;

            CardView card = cards.get(i);
            // Centers each row: with 3 columns and hspace 100 on a 1920-wide screen, the row
            // starts at 810 and the columns sit at 860, 960 and 1060.
            float x = (screenSize.width - columns*hspace) / 2 + (col*hspace + hspace / 2);
            float y = row*vspace + hstart;

            ViewLayers.getInstance().setZPosition(card.sprite.view, 100000 + 1000*row + col);

            // The dragged card is left where the finger put it.
            if (card != table.selectedCard) {
                Vec2 position = new Vec2(x, y);
                CardActions.animateCardTo(card, position, 0.05f, null);
            }
        }

        ViewLayers.getInstance().bringLayersToFront();
    }

    /**
     * Moves the selected hand card with the finger and highlights the player under the finger
     * unless it is the local user. The hand is reflowed on every move, so the other cards open a
     * gap where the card would land.
     */
    public boolean onDrag(Vec2 point) {
        if (table.selectedCard != null && table.selectedCard.state.isInLocalHand()) {
            int userId = UserIdStore.getInstance().getUserId();
            table.dragging = true;

            Vec2 pos = new Vec2(point.x + table.dragOffset.x, point.y + table.dragOffset.y);
            table.selectedCard.sprite.setPosition(pos);

            // The target player is found from the raw finger point, not from the card position.
            PlayerCardView player = SeatManager.getInstance().playerAt(point);

            if (player != null && player.info.playerId != userId) {
                SeatManager.getInstance().selectPlayer(player);
            } else {
                SeatManager.getInstance().selectPlayer(null);
            }

            arrangeCards();
            settleCard();
        }

        return false;
    }

    public void settleCard() {
        if (table.selectedCard != null && table.selectedCard.state.isInLocalHand()) {
            CardActions.layoutCard(table.selectedCard);
        }
    }

    /**
     * Ends a drag of a hand card, and the release point decides the target. A player there
     * receives the card in their section. Otherwise a card whose bounds fit the communal circle
     * becomes communal, and any other card only has its scale refreshed before arrangeCards puts
     * it back in its slot.
     */
    public boolean onTouchUp(Vec2 point) {
        if (table.selectedCard != null && table.selectedCard.state.isInLocalHand()) {
            int userId = UserIdStore.getInstance().getUserId();

            CardView selectedCard = table.selectedCard;
            // z 10000 is below the hand range starting at 100000 and below the drag value 500000.
            ViewLayers.getInstance().setZPosition(selectedCard.sprite.view, 10000);
            // selectedCard is cleared before arrangeCards below runs, so the released card is
            // animated too.
            table.selectedCard = null;
            table.dragOffset = Vec2.ZERO;

            PlayerCardView player = SeatManager.getInstance().playerAt(point);

            if (player != null) {
                SectionController.getInstance().assignCardToSection(player, selectedCard);
                String msg = "gave " + player.info.title;
                GameLog.getInstance().logCardOnUiThread(UserIdStore.getInstance().getUserId(), msg, selectedCard.state);
                CardActions.selectCard(selectedCard, userId);
            }
            else {
                Bounds rect = selectedCard.getBounds();
                if (CommunalController.getInstance().isRectInCommunalArea(rect)) {
                    DebugLog.debug("In communal area");
                    CommunalController.getInstance().setAsCommunal(selectedCard);
                    GameLog.getInstance().logCardOnUiThread(UserIdStore.getInstance().getUserId(), "placed down", selectedCard.state);
                    CardActions.selectCard(selectedCard, userId);
                } else {
                    selectedCard.refreshScale();
                }
            }

            // Clears any highlight left by onDrag.
            SeatManager.getInstance().selectPlayer(null);

            // Runs after the card's section has changed, so a card that left the hand is no longer
            // part of the grid.
            arrangeCards();

            // An action is sent only after a real drag, and only when the card has left the local
            // hand.
            if (table.dragging) {
                if (!selectedCard.state.isInLocalHand()) {
                    CardActions.sendCardAction(selectedCard, null);
                }
            }

            table.dragging = false;
        }

        return false;
    }

    public void refreshHand() {
    }

    /**
     * Checks only the rectangle, using the point the caller gives; CommunalController passes the
     * sprite position.
     */
    public boolean isInHandArea(Vec2 point) {
        return handArea.contains(point);
    }

    /**
     * Returns the local hand in CardOrder's saved order, with the dragged card moved to the slot
     * findInsertIndex picks. When no card is near enough, the dragged card goes back to its old
     * index. The result is saved as the new order, so the dragged position persists after the
     * drop.
     */
    public ArrayList<CardView> getOrderedCards() {
        ArrayList<CardView> cards = table.getLocalHandCards();
        CardOrder.getInstance().sortByOrder(cards);

        // move the dragged card to the slot nearest to its current position
        if (table.selectedCard != null && table.selectedCard.state.isInLocalHand()) {
            CardView selectedCard = table.selectedCard;
            int index = cards.indexOf(selectedCard);
            if (index >= 0) {
                // The card is removed first, so findInsertIndex compares it only with the other
                // cards and the returned index fits the shortened list.
                cards.remove(selectedCard);
                int insertIndex = findInsertIndex(selectedCard, cards);
                if (insertIndex >= 0) {
                    cards.add(insertIndex, selectedCard);
                } else {
                    cards.add(index, selectedCard);
                }
            }
        }

        CardOrder.getInstance().setOrder(cards);

        return cards;
    }
}
