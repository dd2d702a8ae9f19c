/*
 * A single-method callback that takes no arguments and returns nothing.
 */
package com.norleren.carddeck.callback;

public interface Completion {
    void onDone();
}
