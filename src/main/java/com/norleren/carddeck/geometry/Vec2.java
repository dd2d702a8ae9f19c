/*
 * A mutable 2D point in floats; ZERO is a single shared instance.
 */
package com.norleren.carddeck.geometry;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0,0);

    public float x, y;
    public Vec2 (float x_pos, float y_pos) {
        x = x_pos;
        y = y_pos;
    }
}
