/*
 * Builds the launcher's menu in code on a RelativeLayout, with every view placed by fractions of
 * the screen size, and hands off to the table when a room is waiting.
 */
package com.norleren.carddeck.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.norleren.carddeck.callback.ToggleListener;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.network.SessionManager;
import com.norleren.carddeck.util.UiHelper;

/**
 * The launcher: the menu that opens Create Room, Join Room and Account. It connects and logs in
 * when first created, unless the app is coming back from the background (BaseActivity.onStart
 * reconnects then), and opens the table once Create or Join has left a room in
 * ActivityStateHolder.
 */
public class MainActivity extends BaseActivity {

    public MainActivity() {
        super("MainActivity");
    }

    /**
     * The button spans the middle 60% of the screen width and 8% of its height, with its top at y
     * times the height; on a 1080 by 1920 screen, y 0.35 gives a 648 by 153.6 button at x 216
     * whose top is at 672.
     */
    private void addMenuButton(RelativeLayout layout, String text, float y, final Class<?> screen) {
        Size screenSize = UiHelper.getScreenSize();
        ViewFactory.createButton(this, layout, text, new Bounds(screenSize.width * 0.2f, screenSize.height * y, screenSize.width * 0.6f, screenSize.height * 0.08f), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        ViewFactory.addBackgroundImage(this, layout);

        Size screenSize = UiHelper.getScreenSize();
        ViewFactory.createTextView(this, layout, "Card Deck", new Bounds(screenSize.width * 0.1f, screenSize.height * 0.2f, screenSize.width * 0.8f, screenSize.height * 0.1f));
        addMenuButton(layout, "Create Room", 0.35f, CreateGameActivity.class);
        addMenuButton(layout, "Join Room", 0.45f, JoinGameActivity.class);
        addMenuButton(layout, "Account", 0.55f, AccountActivity.class);

        // savedInstanceState is null only on a fresh start, so a re-created launcher does not
        // connect a second time.
        if (savedInstanceState == null && !inBackground) {
            SessionManager.getInstance().connect(new ToggleListener() {
                @Override
                public void onToggle(boolean connected) {
                    // Logs in whatever connected reports, true or false.
                    SessionManager.getInstance().loginWithoutCallback();
                }
            });
        }
    }

    /**
     * Create and Join finish once they have stored the room, which brings this screen back: the
     * table then starts clean and takes that room.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // hasState only checks, so the room stays in the holder after this screen starts the
        // table.
        if (ActivityStateHolder.getInstance().hasState()) {
            ViewFactory.initModules();
            startActivity(new Intent(this, GameActivity.class));
        }
    }
}
