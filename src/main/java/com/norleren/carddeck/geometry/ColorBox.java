/*
 * Wraps a plain View placed at a Bounds position and sized to its width and height; its only
 * content is a rounded background that starts fully transparent. The view is built from the
 * activity held by ActivityHolder and is not attached anywhere, so callers add getView() to a
 * parent themselves and tint it later with setColor.
 */
package com.norleren.carddeck.geometry;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norleren.carddeck.cardops.ActivityHolder;

public class ColorBox {
    private View view;

    public ColorBox (Bounds bounds) {
        Activity activity = ActivityHolder.getInstance().activity;
        view = new View(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) bounds.height;
        layoutParams.width = (int) bounds.width;
        view.setLayoutParams(layoutParams);

        view.setX(bounds.left);
        view.setY(bounds.top);
        // Rounded Corners (done dynamically)
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(5);
        view.setBackgroundDrawable(drawable);
    }

    public View getView() {
        return view;
    }

    public void setColor (int color) {
        // The cast holds because the constructor installed a GradientDrawable; giving the view a
        // different background elsewhere would make this cast throw.
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        gradientDrawable.setColor(color);
    }
}
