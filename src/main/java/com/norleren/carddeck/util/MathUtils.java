/*
 * Small geometry, random-number and parsing helpers used by the table code.
 */
package com.norleren.carddeck.util;

import com.norleren.carddeck.geometry.Vec2;

import java.util.Random;

public class MathUtils {
    public static float distance(Vec2 p1, Vec2 p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static int randomInt(int max) {
        // Creates a new Random on each call and returns 0 to max-1; max must be positive or
        // nextInt throws.
        return new Random().nextInt(max);
    }

    public static int parseIntOrDefault(String value, int defaultVal) {

        try {
            // Null or malformed text throws NumberFormatException, which returns defaultVal.
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Rotates counterclockwise in y-up axes by an angle in radians; for example, (600,500) about
     * (500,500) by pi/2 becomes (500,600).
     */
    public static Vec2 rotatePoint(float cx, float cy, float angle, float p1x, float p1y)
    {
        float s = (float)Math.sin(angle);
        float c = (float)Math.cos(angle);

        // translate point back to origin:
        p1x -= cx;
        p1y -= cy;

        // rotate point
        float xnew = p1x * c - p1y * s;
        float ynew = p1x * s + p1y * c;

        // translate point back:
        p1x = xnew + cx;
        p1y = ynew + cy;
        return new Vec2(p1x, p1y);
    }
}
