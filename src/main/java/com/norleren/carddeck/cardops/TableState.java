package com.norleren.carddeck.cardops;

import android.widget.RelativeLayout;

import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.table.Placement;
import com.norleren.carddeck.table.PlayerCardView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Mutable table state shared by reference. The controllers keep the same instance through
 * setTable.
 */
public class TableState {
    public ArrayList<CardView> cards;
    public ArrayList<PlayerCardView> sections;

    public RelativeLayout container;

    public Date cardTapTime;
    public Date chipTapTime;
    public boolean dragging;
    public Vec2 dragOffset;
    public CardView tappedCard;
    public boolean moved;

    public CardView selectedCard;
    public ArrayList<Placement> selections;
    public ChipDisplay tappedChip;

    public float lastAngle = -99999;

    /**
     * Returns a new list in table order, so changing it leaves cards untouched. It is empty when
     * no card is in the local hand, and cards must not be null.
     */
    public ArrayList<CardView> getLocalHandCards() {
        ArrayList<CardView> ret = new ArrayList<CardView>();
        for (int i = 0; i < cards.size(); i++) {
            CardView card = cards.get(i);
            if (card.state.isInLocalHand()) {
                ret.add(card);
            }
        }

        return ret;
    }

    /**
     * Same contract as getLocalHandCards, filtered on isFaceDown.
     */
    public ArrayList<CardView> getFaceDownCards() {
        ArrayList<CardView> ret = new ArrayList<CardView>();
        for (int i = 0; i < cards.size(); i++) {
            CardView card = cards.get(i);
            if (card.state.isFaceDown()) {
                ret.add(card);
            }
        }

        return ret;
    }
}
