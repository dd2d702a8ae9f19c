/*
 * Wraps a fixed-size RelativeLayout, built from the activity in ActivityHolder, that serves as a
 * movable container for child views. Its position is a top-left point applied as X/Y translation,
 * and topLeftFor finds that point for a desired center using the stored size: a 200x100 layout at
 * scale 1 centered on (300, 300) gives (200, 250).
 */
package com.norleren.carddeck.geometry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norleren.carddeck.cardops.ActivityHolder;

public class LayoutHolder {
    public RelativeLayout layout;
    private Size size;

    public LayoutHolder(Size size) {
        super();
        Activity activity = ActivityHolder.getInstance().activity;
        layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) size.height;
        layoutParams.width = (int) size.width;

        layout.setLayoutParams(layoutParams);
        this.size = size;
    }

    public View getView() {
        return layout;
    }

    public Vec2 topLeftFor(Vec2 center, Size scale) {
        float width = size.width * scale.width;
        float height = size.height * scale.height;
        float left = center.x - width / 2;
        float top = center.y - height / 2;
        return new Vec2(left, top);
    }

    public void addChild(View view) {
        layout.addView(view);
    }

    public void setPosition(Vec2 topLeft) {
        layout.setX(topLeft.x);
        layout.setY(topLeft.y);
    }

    public Vec2 getPosition() {
        return new Vec2(layout.getX(), layout.getY());
    }
}
