/*
 * Wraps an ImageView that shows a named bitmap at a fixed layout size, and positions, scales and
 * hit-tests it through its center. On-screen size is the unscaled layout size times the view's
 * scale, and the helper methods convert between a center point and the X/Y top-left. The view is
 * built from the activity in ActivityHolder, and attachTo must be called before removeFromParent
 * can work.
 */
package com.norleren.carddeck.geometry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.util.BitmapLoader;

public class ImageHolder {
    public ImageView image;

    public ImageHolder(String resourceName, Size size) {
        Activity activity = ActivityHolder.getInstance().activity;
        image = new ImageView(activity);
        // Pivot values are in pixels, so (0.5, 0.5) anchors scaling at the top-left corner and
        // keeps getX/getY as the visible top-left, which the center and hit-test math depend on.
        image.setPivotX(0.5f);
        image.setPivotY(0.5f);
        image.setLayoutParams(new ViewGroup.LayoutParams((int) size.width, (int) size.height));
        image.setPadding(0,0,0,0);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        setImage(resourceName, size);
    }

    /**
     * Works out the top-left for a given center and scale without moving the view: a 100x60 layout
     * at scale (2, 2) centered on (300, 200) becomes 200x120 with its top-left at (200, 140).
     */
    public Vec2 topLeftFor(Vec2 center, Size scale) {
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        float width = layoutParams.width * scale.width;
        float height = layoutParams.height * scale.height;
        float left = center.x - width / 2;
        float top = center.y - height / 2;
        return new Vec2(left, top);
    }

    public void attachTo(RelativeLayout parent) {
        parent.addView(image);
    }

    public void setCenter(Vec2 center) {
        float scaleX = image.getScaleX();
        float scaleY = image.getScaleY();

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        float width = layoutParams.width * scaleY;
        float height = layoutParams.height * scaleY;

        float left = center.x - width / 2;
        float top = center.y - height / 2;
        image.setX(left);
        image.setY(top);
    }

    public void setScale(Size targetSize) {
        Size size = getSize();
        // The ratio is the target width over the unscaled layout width and is applied to both
        // axes, so a 100-wide image with a target width of 150 gets a scale of 1.5 each way.
        Size scaleRatio = new Size(targetSize.width / size.width, targetSize.width / size.width);
        float cScaleX = image.getScaleX();
        float cScaleY = image.getScaleY();

        if (cScaleX != scaleRatio.width)
            image.setScaleX(scaleRatio.width);
        if (cScaleY != scaleRatio.height)
            image.setScaleY(scaleRatio.height);
    }

    public void setImage(String resourceName, Size size) {
        Bitmap bitmap = BitmapLoader.loadScaledBitmap(resourceName, (int) size.width, (int) size.height);
        image.setImageBitmap(bitmap);
    }

    // true hides the image, false shows it
    public void setHidden(boolean hidden) {
        // INVISIBLE keeps the view's layout space, unlike GONE, and isHidden reports true only for
        // INVISIBLE.
        if (hidden)
            image.setVisibility(View.INVISIBLE);
        else
            image.setVisibility(View.VISIBLE);
    }

    public boolean isHidden() {
        return (image.getVisibility() == View.INVISIBLE);
    }

    public Vec2 getCenter() {
        float scaleX = image.getScaleX();
        float scaleY = image.getScaleY();

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        float width = layoutParams.width * scaleY;
        float height = layoutParams.height * scaleY;

        float centerX = image.getX() + width / 2;
        float centerY = image.getY() + height / 2;
        return new Vec2(centerX, centerY);
    }

    public boolean containsPoint(Vec2 point) {
        float scaleX = image.getScaleX();
        float scaleY = image.getScaleY();

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        float width = layoutParams.width * scaleY;
        float height = layoutParams.height * scaleY;

        float left = image.getX();
        float top = image.getY();
        return ((point.x > left) && (point.x < left + width) && (point.y > top) && (point.y < top + height));
    }

    /**
     * Returns the unscaled layout size, not the on-screen size after setScale.
     */
    public Size getSize() {
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        return new Size(layoutParams.width, layoutParams.height);
    }

    public void removeFromParent() {
        // getParent returns null on a detached view, and this call then throws.
        ViewGroup parent = (ViewGroup) image.getParent();
        parent.removeView(image);
    }
}
