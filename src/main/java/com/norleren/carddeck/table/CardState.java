/*
 * Plain data for one card that the table reads and writes: deserialize reads seat 0's frame,
 * settle turns it into the local frame, serialize turns it back to seat 0's frame, and rotateBy
 * follows the table as it turns.
 */
package com.norleren.carddeck.table;

import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.util.LayoutUtils;

/**
 * One card's data. slot is which card it is, ownerId is -1 on the table or else the owning seat,
 * and position is in the 0..1000 table space (y up) in the local seat's frame. The strings sent
 * and received carry the position in seat 0's frame.
 */
public class CardState {
    public int slot;
    public int ownerId = -1;
    public boolean faceUp;
    public Vec2 position = new Vec2(0, 0);
    public int order;
    public int section;
    public boolean locked;
    public int cardId;

    /**
     * Only positive owners count as in play, so the default -1 and an owner of 0 both mean the
     * table.
     */
    public boolean isInPlay() {
        return ownerId > 0;
    }

    /**
     * Compares the owning seat with the local user's seat number looked up through SeatManager; a
     * card on the table is never the local player's.
     */
    public boolean isOwnedByLocalPlayer() {
        int userId = UserIdStore.getInstance().getUserId();
        return isInPlay() && ownerId == SeatManager.getInstance().seatNumberOf(userId);
    }

    /**
     * True when the card lies among the local seat's cards, i.e. in the local player's hand. It
     * does not read the faceUp flag.
     */
    public boolean isInLocalHand() {
        int userId = UserIdStore.getInstance().getUserId();
        return section > 0 && section == SeatManager.getInstance().seatNumberOf(userId);
    }

    /**
     * A face-down card on the table.
     */
    public boolean isFaceDown() {
        return !faceUp && !isInPlay();
    }

    /**
     * A card in any seat's hand, which the table must neither pick up nor turn.
     */
    public boolean isInHand() {
        return section > 0;
    }

    /**
     * Turns data read before the table existed into the local seat's frame, and puts the card in
     * its owner's section (0 for the table).
     */
    public void settle() {
        position = LayoutUtils.getMirroredPosition(position.x, position.y);
        // section follows the owner: a card owned by seat 3 goes to section 3, one with owner -1
        // or 0 to section 0.
        section = isInPlay() ? ownerId : 0;
    }

    /**
     * locked and cardId stay with this card.
     */
    public void copyFrom(CardState other) {
        slot = other.slot;
        ownerId = other.ownerId;
        faceUp = other.faceUp;
        // A new Vec2, so later changes to other's position do not move this card.
        position = new Vec2(other.position.x, other.position.y);
        order = other.order;
        section = other.section;
    }

    /**
     * Turns the position about the table centre by angle (radians).
     */
    public void rotateBy(float angle) {
        position = LayoutUtils.getRotatedPosition(position.x, position.y, angle);
    }

    /**
     * "[slot:]ownerId:faceUp:x:y[:order]", with faceUp as 1 or 0 and the position in seat 0's
     * frame.
     */
    public String serialize(boolean withSlot, boolean withOrder) {
        // Example: slot 5, owner 2, face up, at (300.4, 700.6) in seat 0's frame, with order 9 and
        // both flags set, gives "5:2:1:300:701:9".
        Vec2 p = LayoutUtils.getPosition(position.x, position.y);
        String text = ownerId + ":" + (faceUp ? 1 : 0) + ":" + Math.round(p.x) + ":" + Math.round(p.y);
        if (withSlot) {
            text = slot + ":" + text;
        }
        if (withOrder) {
            text += ":" + order;
        }
        return text;
    }

    /**
     * Reads what serialize writes. With settleNow the card is settled at once; otherwise settle
     * must run once the table exists.
     */
    public void deserialize(String text, boolean withSlot, boolean withOrder, boolean settleNow) {
        // Integer.parseInt throws NumberFormatException on a non-number, and too few fields throw
        // ArrayIndexOutOfBoundsException; either way the fields read before it are already
        // written.
        String[] fields = text.split(":");
        int i = 0;
        if (withSlot) {
            slot = Integer.parseInt(fields[i++]);
        }
        ownerId = Integer.parseInt(fields[i++]);
        faceUp = fields[i++].equals("1");
        int x = Integer.parseInt(fields[i++]);
        int y = Integer.parseInt(fields[i++]);
        position = new Vec2(x, y);
        if (withOrder) {
            order = Integer.parseInt(fields[i++]);
        } else {
            // A card-action entry has no order: the server puts the card on top, so it goes past every
            // card on the table
            order = CardView.topOrder();
        }

        if (settleNow) {
            settle();
        }
    }
}
