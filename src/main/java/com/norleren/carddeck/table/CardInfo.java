package com.norleren.carddeck.table;

public class CardInfo {
    public int cardId;
    public String title;
    public String description;
    public int quantity;
    public int state;

    public CardInfo() {
        reset();
    }

    /**
     * Sets every field back to zero or null; the constructor uses this as its only setup.
     */
    public void reset() {
        cardId = 0;
        title = null;
        description = null;
        quantity = 0;
        state = 0;
    }
}
