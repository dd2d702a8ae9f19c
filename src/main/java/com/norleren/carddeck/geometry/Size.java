/*
 * A mutable pair of float width and height with public fields.
 */
package com.norleren.carddeck.geometry;

public class Size {
    public float width, height;
    public Size (float w, float h) {
        width = w;
        height = h;
    }
}
