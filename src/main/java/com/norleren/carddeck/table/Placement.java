package com.norleren.carddeck.table;

/**
 * Pairs an index with a CardView.
 */
public class Placement {
    public int index;

    public CardView bounds;
}
