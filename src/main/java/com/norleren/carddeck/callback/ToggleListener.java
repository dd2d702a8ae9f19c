/*
 * A single-method callback that receives one boolean selection state on each call.
 */
package com.norleren.carddeck.callback;

public interface ToggleListener {
    void onToggle(boolean isSelected);
}
