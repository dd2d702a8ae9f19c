/*
 * Shared lifecycle base for the app's screens: each screen registers itself in ActivityHolder on
 * create and resume, and the static inBackground flag, set in onStop and cleared in onStart,
 * decides when the session is dropped and brought back.
 */
package com.norleren.carddeck.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;

/**
 * Every screen extends this. It makes the screen ActivityHolder's activity, sizes the screen and
 * drops the connection while the app is in the background (inBackground), so that drop shows no
 * "Disconnected" message; the connection comes back when a screen starts again.
 */
public class BaseActivity extends Activity {
    /**
     * Static, so it is shared by every screen: the screen that stops last sets it and whichever
     * screen starts next clears it.
     */
    public static boolean inBackground = false;
    private final String name;

    public BaseActivity(String name) {
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug(name + " onCreate");
        ActivityHolder.getInstance().activity = this;
        UiHelper.updateScreenSize();
        AnalyticsLogger.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (inBackground) {
            inBackground = false;
            SessionManager.getInstance().reconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume because a screen returning from behind another must take
        // ActivityHolder back; otherwise its later onStop would not find itself there.
        ActivityHolder.getInstance().activity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Still ActivityHolder's activity: no other screen of the app has come up in its place.
        if (ActivityHolder.getInstance().activity == this) {
            inBackground = true;
            SessionManager.getInstance().disconnect();
        }
    }
}
