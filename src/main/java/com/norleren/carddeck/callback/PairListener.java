/*
 * A single-method callback that receives two strings, a label and a value, on each call.
 */
package com.norleren.carddeck.callback;

public interface PairListener {
    void onPair(String pLabel, String pValue);
}
