/*
 * Writes debug-level messages to Logcat under the "Card" tag.
 */
package com.norleren.carddeck.util;

import android.util.Log;

public class DebugLog {
    public static void debug(String message) {
        Log.d("Card", message);
    }
}
