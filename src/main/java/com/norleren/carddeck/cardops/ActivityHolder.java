package com.norleren.carddeck.cardops;

/**
 * Holds the activity that views are created with. It is read by showCommunalArea.
 */
public class ActivityHolder {
    private static final ActivityHolder INSTANCE = new ActivityHolder();

    public android.support.v7.a.d activity;

    private ActivityHolder() {

    }

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }
}
