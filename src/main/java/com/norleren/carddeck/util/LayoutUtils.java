/*
 * Converts between shared table coordinates and the local player's view by rotating points around
 * (500,500) by the local seat's angle relative to seat 0. It also tracks seat-angle changes in the
 * table's lastAngle.
 */
package com.norleren.carddeck.util;

import com.norleren.carddeck.cardops.CardActions;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Vec2;

public class LayoutUtils {

    /**
     * Returns lastAngle minus the new angle and stores the new angle. -99999 marks that no angle
     * is stored yet, so the first call and any unchanged angle return 0; for example, last 1.5 and
     * new 0.5 give 1.0.
     */
    public static float getScrollDelta(int localIndex) {
        float dx = 0;
        float newAngle = CardActions.getSlotAngle(localIndex);
        if (CommunalController.getInstance().table.lastAngle == -99999) {
            //First new angle
            CommunalController.getInstance().table.lastAngle = newAngle;
        }
        else if (newAngle != CommunalController.getInstance().table.lastAngle) {
            float lastAngle = CommunalController.getInstance().table.lastAngle;
            //update saved angle
            CommunalController.getInstance().table.lastAngle = newAngle;

            dx = lastAngle - newAngle;
        }

        return dx;

    }

    public static Vec2 getPosition(float oldX, float oldY) {
        int localSlot = SeatManager.localIndex();

        Vec2 newLoc;
        // -1 means there is no local seat, so points stay in table coordinates.
        if (localSlot == -1) {
            newLoc = new Vec2(oldX, oldY);
        }
        else {
            //transform position by seat angle
            newLoc = MathUtils.rotatePoint(500, 500, CardActions.getSlotAngle(localSlot) - CardActions.getSlotAngle(0), oldX, oldY);
        }

        return newLoc;
    }

    public static Vec2 getRotatedPosition(float oldX, float oldY, float angle) {
        return MathUtils.rotatePoint(500, 500, angle, oldX, oldY);
    }

    public static Vec2 getMirroredPosition(float oldX, float oldY) {
        int localSlot = SeatManager.localIndex();

        Vec2 newLoc;
        if (localSlot == -1) {
            newLoc = new Vec2(oldX, oldY);
        }
        else {
            //transform position by the inverse of the seat angle
            newLoc = MathUtils.rotatePoint(500, 500, -(CardActions.getSlotAngle(localSlot) - CardActions.getSlotAngle(0)), oldX, oldY);
        }

        return newLoc;
    }
}
