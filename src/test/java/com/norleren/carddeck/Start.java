/*
 * Launches the main screen through AppTestSupport and prints the logged-in user id and every text
 * on screen, asserting nothing, so it passes whenever the launch succeeds.
 */
package com.norleren.carddeck;

import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.table.UserIdStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the launcher under Robolectric against the stand-in server
 * and prints what the screen holds once logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity main = AppTestSupport.launch().get();
        System.out.println("Logged in as user " + UserIdStore.getInstance().getUserId());
        System.out.println("Screen: " + AppTestSupport.texts(main.getWindow().getDecorView()));
    }
}
