/*
 * Plain data for one coin or chip stack, read from the room's colon-separated string in seat 0's
 * frame and kept in the local seat's frame through settle, rotateBy and setPositionFromScreen.
 */
package com.norleren.carddeck.table;

import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.util.LayoutUtils;

/**
 * One coin or chip stack. ownerId is 0 for a free coin on the table, else the owning seat.
 * position is the centre in the 0..1000 table space (y up) in the local seat's frame.
 */
public class Coin {
    public int coinId;
    public int ownerId;
    public int amount;
    public Vec2 position = new Vec2(0, 0);

    public boolean isOwned() {
        return ownerId != 0;
    }

    public boolean isOwnedByLocalPlayer() {
        int userId = UserIdStore.getInstance().getUserId();
        return isOwned() && ownerId == SeatManager.getInstance().seatNumberOf(userId);
    }

    public boolean isOwnedByOther() {
        // True for a coin held by any seat but the local player's; free coins are neither.
        return isOwned() && !isOwnedByLocalPlayer();
    }

    public boolean isFree() {
        return ownerId == 0;
    }

    /**
     * Turns room data from seat 0's frame into the local seat's frame, as CardState.settle does.
     */
    public void settle() {
        position = LayoutUtils.getMirroredPosition(position.x, position.y);
    }

    /**
     * Turns the position about the table centre by angle (radians), as the table turns.
     */
    public void rotateBy(float angle) {
        position = LayoutUtils.getRotatedPosition(position.x, position.y, angle);
    }

    public void setPositionFromScreen(Vec2 pixels) {
        // Maps a screen pixel point back into the local seat's table space through ChipDisplay.
        position = ChipDisplay.fromPixels(pixels);
    }

    /**
     * Reads "coinId:ownerId:amount:x:y". With settleNow the position is settled at once;
     * otherwise settle must run once the table exists.
     */
    public void deserialize(String text, boolean settleNow) {
        String[] fields = text.split(":");
        coinId = Integer.parseInt(fields[0]);
        ownerId = Integer.parseInt(fields[1]);
        amount = Integer.parseInt(fields[2]);
        // Example: "4:2:50:500:250" gives coin 4 held by seat 2, amount 50, at (500, 250) before
        // settle; a non-number or a missing field throws.
        position = new Vec2(Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));

        if (settleNow) {
            settle();
        }
    }
}
