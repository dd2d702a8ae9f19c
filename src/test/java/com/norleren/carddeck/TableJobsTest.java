package com.norleren.carddeck;

import static com.norleren.carddeck.AppTestSupport.*;
import static org.junit.Assert.*;

import com.norleren.carddeck.Activity.GameActivity;
import com.norleren.carddeck.Activity.MainActivity;
import com.norleren.carddeck.cardops.CommunalController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {
    @After
    public void close() {
        closeAll();
    }

    @Test
    public void createdRoomOpensTheTable() throws Exception {
        ActivityController<MainActivity> main = launch();
        ActivityController<GameActivity> game = createTable(main, roomName(), true, 10, 500, false);
        System.out.println("TABLE: " + texts(game.get().getWindow().getDecorView()));
        assertEquals(54, CommunalController.getInstance().table.cards.size());
    }
}
