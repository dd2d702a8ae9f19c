/*
 * Eagerly built singleton that holds one object between screens: a writer stores it with setState,
 * and a reader checks hasState and then takes it with takeState, which empties the holder so the
 * same state is never handed over twice.
 */
package com.norleren.carddeck.Activity;

import com.norleren.carddeck.table.CardState;
import com.norleren.carddeck.table.Coin;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Carries the room from Create or Join to the table. The state is handed over once.
 */
public class ActivityStateHolder {
    private static final ActivityStateHolder instance = new ActivityStateHolder();
    private Object state;

    private ActivityStateHolder() {
    }

    public static ActivityStateHolder getInstance() {
        return instance;
    }

    public void setState(Object newState) {
        state = newState;
    }

    public boolean hasState() {
        return state != null;
    }

    /**
     * Returns the held state and forgets it, so a second call returns null.
     */
    public Object takeState() {
        Object taken = state;
        state = null;
        return taken;
    }

    public void clearState() {
        state = null;
    }

    /**
     * Plain public fields, filled by whoever builds the state; nothing here checks them.
     */
    public static class GameState {
        public ArrayList<CardState> cards;
        public ArrayList<Coin> coins;
        public JSONObject data;
        public boolean firstTime;
        public boolean ready;
    }
}
