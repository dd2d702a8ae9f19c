package com.norleren.carddeck.table;

import android.util.Log;

/**
 * Stand-in for the ad network, which is not rebuilt: showAd only logs that an ad was asked for.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void showAd() {
        Log.i("AdManager", "ad requested");
    }
}
