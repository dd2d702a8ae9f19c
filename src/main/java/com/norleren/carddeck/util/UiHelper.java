/*
 * UI helpers that work on the activity in ActivityHolder: a cached screen size in pixels,
 * placement of views with RelativeLayout params, and alert dialogs. updateScreenSize must run
 * before getScreenSize, getScaleFactor or BitmapLoader's size prefix, because the cache starts
 * null and is filled only there. The dialog helpers post to the UI thread, so any thread may call
 * them.
 */
package com.norleren.carddeck.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;

public class UiHelper {
    /**
     * Null until updateScreenSize runs, and shared by all callers.
     */
    private static Size screenSize;

    public static void updateScreenSize() {
        // Reads the default display's size into a Point; the cached value changes only when this
        // method is called again.
        Display display = ((WindowManager) ActivityHolder.getInstance().activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        screenSize = new Size(width, height);
    }

    public static void applyLayout(View view, Bounds bounds) {
        // Width and height are truncated to whole pixels; left and top are applied through setX
        // and setY rather than layout margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        layoutParams.height = (int) bounds.height;
        layoutParams.width = (int) bounds.width;

        view.setLayoutParams(layoutParams);
        view.setX(bounds.left);
        view.setY(bounds.top);
    }

    public static void showMessage(String msg) {
        // Shows one OK button and passes no callbacks, so pressing it only closes the dialog.
        showDialog(msg, "OK", null, null, null);
    }

    /**
     * The positive button always shows; the negative one shows only when cancelButtonText has
     * text. A null completion is skipped, so either callback can be left out.
     */
    public static void showDialog(final String msg, final String okButtonText, final String cancelButtonText, final Completion okPressed, final Completion cancelPressed) {
        ActivityHolder.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Handle Yes Click
                                if (okPressed != null) okPressed.onDone();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //Handle Cancel Click
                                if (cancelPressed != null) cancelPressed.onDone();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getInstance().activity);
                AlertDialog.Builder partialBuilder = builder.setMessage(msg)
                        .setPositiveButton(okButtonText, dialogClickListener);
                // Text made only of spaces also hides the cancel button, because it is trimmed
                // first.
                if (cancelButtonText != null && !cancelButtonText.trim().isEmpty()) {
                    partialBuilder.setNegativeButton(cancelButtonText, dialogClickListener);
                }

                builder.show();
            }
        });
    }

    public static Size getScreenSize() {
        return screenSize;
    }

    static public void showInfoDialog(final String msg) {
        ActivityHolder.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getInstance().activity);
                // The dialog is not cancelable and has no buttons, so back presses and outside
                // touches do not close it.
                AlertDialog.Builder partialBuilder = builder.setMessage(msg).setCancelable(false);

                builder.show();
            }
        });
    }

    static public float getScaleFactor() {
        // Scales a base of 16 by screen width over 480; for example, a width of 720 gives 1.5 × 16
        // = 24, and 480 gives 16.
        return getScreenSize().width / 480.0f * 16.0f;
    }
}
