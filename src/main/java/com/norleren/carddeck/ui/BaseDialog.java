package com.norleren.carddeck.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norleren.carddeck.R;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.util.DebugLog;

/**
 * Base for the table's modal dialogs. Subclasses build their widgets into container after onStart()
 * has run.
 */
public class BaseDialog extends DialogFragment {

    private Bounds bounds;

    public RelativeLayout container;

    private boolean started = false;

    /**
     * Set when a dismiss is requested before started is true. onStart() acts on it right after
     * setting started.
     */
    private boolean dismissOnStart = false;

    /**
     * Read only when the Dialog is created in onCreateDialog(), so it must be set before the dialog
     * is shown.
     */
    public boolean cancelableOnTouchOutside = false;

    private void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Sizes the window from bounds, so setBounds must be called before onStart() runs. Margins and
     * offsets are zeroed so the window is exactly that size.
     */
    public void applyWindowSize() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) bounds.width;
        params.height = (int) bounds.height;
        params.horizontalMargin = 0;
        params.verticalMargin = 0;

        params.x = 0;
        params.y = 0;
        getDialog().getWindow().setAttributes(params);
        DebugLog.debug("Started dialog");
    }

    public void removeDim() {
        getDialog().getWindow().setDimAmount(0);
    }

    public void showFromManager() {
        show(ActivityHolder.getInstance().activity.getFragmentManager(), "Dialog");
    }

    /**
     * A dismiss requested before onStart() has run is kept in dismissOnStart instead of being lost.
     */
    public void dismissWhenReady() {
        if (this.started) {
            dismissDialog();
        } else {
            dismissOnStart = true;
        }
    }

    public void setWindowColor(int color) {
        Window w = getDialog().getWindow();
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(5);

        w.setBackgroundDrawable(background);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Activity activity = ActivityHolder.getInstance().activity;

        container = new RelativeLayout(activity);
        container.setPadding(0, 0, 0, 0);

        // Back presses are swallowed, so only the dialog's own buttons, or an outside touch when
        // allowed, close it.
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog) {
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
    public void onStart() {
        super.onStart();
        applyWindowSize();
        started = true;

        if (dismissOnStart) {
            DebugLog.debug("Closing dialog on start");
            dismissDialog();
        }
    }
}
