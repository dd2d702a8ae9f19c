/*
 * Builds, parses and shuffles the comma-separated card and coin strings that describe the table.
 * Each item is serialized or deserialized by CardState or Coin, and its position in the list sets
 * a card's slot.
 */
package com.norleren.carddeck.util;

import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.Coin;
import com.norleren.carddeck.geometry.Vec2;

import java.util.ArrayList;
import java.util.Collections;

public class DeckUtils {
    /**
     * Produces 52 entries, or 54 with jokers, each in slot i, unowned (ownerId -1), face down at
     * (700,500), with a random order from 0 to 99, serialized with the same false/true flags that
     * parseCards reads back.
     */
    public static String buildDeckString(boolean includeJokers) {
        int cardsCount = 52;
        if (includeJokers)
            cardsCount += 2;

        String specs = "";
        for (int i = 0; i < cardsCount; i++) {
            float xoff = MathUtils.randomInt(1000);
            float yoff = MathUtils.randomInt(1000);
            CardState newCard = new CardState();
            newCard.slot = i;
            newCard.ownerId = -1;
            newCard.faceUp = false;
            newCard.position = new Vec2(700, 500);
            newCard.order = MathUtils.randomInt(100);
            String cardVals = newCard.serialize(false, true);

            // Commas go only between entries, so the result has no leading or trailing comma.
            if (i > 0) specs += ",";

            specs += cardVals;
        }
        return specs;
    }

    public static ArrayList<CardState> parseCards(String specs, boolean settleNow) {
        ArrayList<CardState> cards = new ArrayList<>();
        // An empty specs string still splits into one empty piece, so one card is deserialized
        // from it.
        String[] cardLocs = specs.split(",");
        for (int i = 0; i < cardLocs.length; i++) {
            CardState newCard = new CardState();
            newCard.deserialize(cardLocs[i], false, true, settleNow);
            // The slot is set from the position in the string after deserializing, so string order
            // defines the slots.
            newCard.slot = i;
            cards.add(newCard);
        }

        return cards;
    }

    public static void shuffle(ArrayList<CardView> cards) {
        // Fisher–Yates: position i swaps with a random index from i to n-1, so every permutation
        // is equally likely if randomInt is uniform; an empty list is left unchanged.
        int n = cards.size();
        for (int i = 0; i < n; i++) {
            int change = i + MathUtils.randomInt(n - i);
            Collections.swap(cards, i, change);
        }
    }

    public static ArrayList<Coin> parseCoins(String specs, boolean settleNow) {
        ArrayList<Coin> coins = new ArrayList<>();

        String[] coinSpecs = specs.split(",");
        for (int i = 0; i < coinSpecs.length; i++) {
            Coin coin = new Coin();
            coin.deserialize(coinSpecs[i], settleNow);
            coins.add(coin);
        }

        return coins;
    }
}
