/*
 * Plain record for one seated player's card; reset clears the id, title, description, score and
 * seat.
 */
package com.norleren.carddeck.table;

public class CardInfo {
    public int playerId;
    public String title;
    public String description;
    public int score;
    public int seat;

    public CardInfo() {
        reset();
    }

    public void reset() {
        playerId = 0;
        title = null;
        description = null;
        score = 0;
        seat = 0;
    }
}
