/*
 * Runs ZOrderLayout under Robolectric with three tagged children. It checks that the layout places
 * each child by its PositionParams, sizes itself to the furthest child edge, and draws children in
 * ascending zPosition tag order instead of insertion order.
 */
package com.norleren.carddeck;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norleren.carddeck.geometry.ZOrderLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZOrderLayoutTest {
    @Test
    public void placesChildrenAtTheirParamsAndDrawsThemByZ() {
        Context c = RuntimeEnvironment.getApplication();
        List<View> drawn = new ArrayList<>();
        ZOrderLayout layout = new ZOrderLayout(c, true);
        // Child i gets tag z[i], so the expected draw order is child 1, then child 2, then child
        // 0.
        int[] z = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            View v = new View(c) {
                @Override
                protected void onDraw(Canvas canvas) {
                    drawn.add(this);
                }
            };
            v.setTag(R.string.zPosition, z[i]);
            // For i = 2 these give a 10-by-20 box at (60, 10), with edges 60, 10, 70, 30; that
            // child's right and bottom edges give the asserted 70 by 30 measured size.
            layout.addView(v, new ZOrderLayout.PositionParams(10, 20, 30 * i, 5 * i));
        }
        layout.measure(0, 0);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        assertEquals(70, layout.getMeasuredWidth());
        assertEquals(30, layout.getMeasuredHeight());
        View last = layout.getChildAt(2);
        assertEquals(Arrays.asList(60, 10, 70, 30), Arrays.asList(last.getLeft(), last.getTop(), last.getRight(), last.getBottom()));
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList(layout.getChildAt(1), layout.getChildAt(2), layout.getChildAt(0)), drawn);
    }
}
