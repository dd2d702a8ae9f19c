/*
 * Holds one shared Activity in a public field, which CommunalController reads to create its
 * overlay view.
 */
package com.norleren.carddeck.cardops;

import android.app.Activity;

public class ActivityHolder {
    private static final ActivityHolder INSTANCE = new ActivityHolder();

    public Activity activity;

    private ActivityHolder() {

    }

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }
}
