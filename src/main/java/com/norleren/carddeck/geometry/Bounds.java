/*
 * Holds an axis-aligned rectangle as a top-left corner plus a size, with its edges, center and a
 * point test derived from these. For Bounds(10, 20, 100, 50): right is 110, bottom is 70 and the
 * center is (60, 45); contains uses strict comparisons, so the point (10, 30) on the left edge
 * counts as outside.
 */
package com.norleren.carddeck.geometry;

public class Bounds {
    public float left;
    public float top;
    public float width;
    public float height;

    public Bounds (float l, float t, float w, float h) {
        left = l;
        top = t;
        width = w;
        height = h;
    }

    public float centerX() {
        return left + width / 2;
    }

    public boolean contains(Vec2 vec) {
        return (vec.x > left) && (vec.x < left + width) && (vec.y > top) && (vec.y < top + height);
    }

    public float centerY() {
        return top + height / 2;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return top + height;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return left + width;
    }
}
