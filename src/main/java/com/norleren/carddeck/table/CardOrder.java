/*
 * Holds one shared table-wide record: flags for points, chips and coins, the host's user id, a
 * running sequence counter and a saved ordering of card slots. setOrder captures the slot order of
 * one card list, and sortByOrder later rearranges another list to match it. sortByOrder does
 * nothing until setOrder has run at least once.
 */
package com.norleren.carddeck.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CardOrder {

    private static final CardOrder instance = new CardOrder();

    public boolean pointsEnabled;

    public int hostId;

    public boolean chipsEnabled;

    public boolean coinsEnabled;

    private ArrayList<Integer> order;

    private int sequence;

    private CardOrder(){
        init();
    }
    private void init(){

    }

    public static CardOrder getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier order; each slot's position in this list becomes its rank when
     * sortByOrder compares cards.
     */
    public void setOrder(ArrayList<CardView> list){
        order = new ArrayList<Integer>();
        for (int  i = 0; i < list.size(); i++) {
            CardView card = list.get(i);
            int slot = card.state.slot;
            order.add(slot);
        }
    }

    private int indexOf(int slot) {
        for (int i = 0; i < order.size(); i++) {
            int value = order.get(i);
            if(slot == value) {
                return i;
            }
        }
        // Slots missing from the saved order rank after all known ones. Example: with order [7,
        // 2], cards with slots 2, 9, 7 sort as 7, 2, 9.
        return Integer.MAX_VALUE;
    }

    public int nextSequence(){
        // Pre-increments, so the first value after resetSequence is 1.
        sequence++;
        return sequence;
    }

    public void resetSequence() {
        sequence = 0;
    }

    public void sortByOrder(ArrayList<CardView> ary) {

        if(order != null){


            // Collections.sort is stable, so cards with equal ranks, such as several unknown
            // slots, keep their relative order.
            Collections.sort(ary, new Comparator<CardView>() {
                public int compare(CardView o1, CardView o2) {
                    return compareCards(o1, o2);
                }

                public int compareCards(CardView first, CardView second) {

                    int slot1 = first.state.slot;
                    int slot2 = second.state.slot;
                    int index1, index2;
                    index1 = indexOf(slot1);
                    index2 = indexOf(slot2);
                    if (index1 < index2) {
                        return -1;
                    } else if (index1 == index2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * The host is the one whose stored user id equals hostId.
     */
    public boolean isHost() {
        return UserIdStore.getInstance().getUserId() == hostId;
    }
}
