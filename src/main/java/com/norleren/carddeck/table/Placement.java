package com.norleren.carddeck.table;

/**
 * Pairs a player id with a CardView.
 */
public class Placement {
    public int playerId;

    public CardView card;
}
