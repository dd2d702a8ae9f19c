/*
 * Keeps one shared flag for whether ads are removed; it is read once from preferences when the
 * instance is built and set, with the stored marker value 443, by purchaseRemoveAds.
 */
package com.norleren.carddeck.table;

import com.norleren.carddeck.util.AppPreferences;

public class AdsState {

    public boolean adsRemoved;

    private static final AdsState instance = new AdsState();

    private AdsState() {
        adsRemoved = loadAdsRemoved();
    }

    public static AdsState getInstance() {
        return instance;
    }

    public boolean loadAdsRemoved() {
        return (AppPreferences.getInstance().getInt("REMOVEADS") == 443);
    }

    public void purchaseRemoveAds() {
        adsRemoved = true;
        AppPreferences.getInstance().setInt("REMOVEADS", 443);
    }
}
