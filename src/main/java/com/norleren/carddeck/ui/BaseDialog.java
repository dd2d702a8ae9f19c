package com.norleren.carddeck.ui;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.a.l;
import android.support.v7.a.d;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norleren.carddeck.R;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.util.DebugLog;

/**
 * Base for the table's modal dialogs. Subclasses build their widgets into container after d() has
 * run.
 */
public class BaseDialog extends l {

    private Bounds bounds;

    public RelativeLayout container;

    private boolean started = false;

    /**
     * Set when a dismiss is requested before started is true. d() acts on it right after setting
     * started.
     */
    private boolean dismissOnStart = false;

    /**
     * Read only when the Dialog is created in c(), so it must be set before the dialog is shown.
     */
    public boolean cancelableOnTouchOutside = false;

    private void dismissDialog() {
        if (this != null) {
            Dialog dialog = a();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Sizes the window from bounds, so setBounds must be called before d() runs. Margins and
     * offsets are zeroed so the window is exactly that size.
     */
    public void applyWindowSize() {
        a().getWindow();
        WindowManager.LayoutParams params = a().getWindow().getAttributes();
        params.width = (int) bounds.width;
        params.height = (int) bounds.height;
        params.horizontalMargin = 0;
        params.verticalMargin = 0;

        params.x = 0;
        params.y = 0;
        a().getWindow().setAttributes(params);
        DebugLog.debug("Started dialog");
    }

    public void removeDim() {
        a().getWindow().setDimAmount(0);
    }

    public void showFromManager() {
        a(ActivityHolder.getInstance().activity.f(), "Dialog");
    }

    /**
     * A dismiss requested before d() has run is kept in dismissOnStart instead of being lost.
     */
    public void dismissWhenReady() {
        if (this.started) {
            dismissDialog();
        } else {
            dismissOnStart = true;
        }
    }

    public void setWindowColor(int color) {
        Window w = a().getWindow();
        GradientDrawable backgroundTable = new GradientDrawable();
        backgroundTable.setColor(color);
        backgroundTable.setCornerRadius(5);

        w.setBackgroundDrawable(backgroundTable);
    }

    @Override
    public void a(Bundle savedState) {
        super.a(savedState);
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }



    @Override
    public Dialog c(Bundle savedState) {
        d activity = ActivityHolder.getInstance().activity;

        container = new RelativeLayout(activity);
        container.setPadding(0, 0, 0, 0);

        // Back presses are swallowed, so only the dialog's own buttons, or an outside touch when
        // allowed, close it.
        Dialog dialog = new Dialog(h(), R.style.CustomDialog) {
            @Override
            public void onBackPressed() {
                // Back button is ignored
            }
        };

        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        dialog.setContentView(container);
        dialog.show();

        return dialog;
    }

    @Override
    public void d() {
        super.d();
        applyWindowSize();
        started = true;

        if (dismissOnStart) {
            DebugLog.debug("Closing dialog on start");
            dismissDialog();
        }
    }
}
