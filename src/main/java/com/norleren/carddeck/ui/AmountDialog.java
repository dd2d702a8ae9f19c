/*
 * Asks the user for a whole-number amount to move from the source chip display to the target, and
 * reports the result through an AmountCallback. onStart posts buildLayout so the widgets are made
 * once the container has a size. The Set button runs confirmAmount, which rejects amounts of zero
 * or less and amounts above source.node.amount with a red message. The Cancel button runs cancel,
 * which notifies the listener and then dismisses. A confirmed amount goes to the listener without
 * the dialog closing.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.util.MathUtils;

public class AmountDialog extends BaseDialog {

    /**
     * source and target must be set before the user presses Set, because confirmAmount reads
     * source.node.amount without a null check.
     */
    public ChipDisplay source;
    public ChipDisplay target;
    public AmountCallback listener;

    private EditText input;
    private TextView message;

    private void clearMessage() {
        message.setText("");
    }

    /**
     * The listener is told about the cancel before the dismiss is requested. If onStart has not
     * run yet, dismissWhenReady puts the close off until it does.
     */
    private void cancel() {
        if (listener != null) {
            listener.onCancelled(source, target);
        }

        this.dismissWhenReady();
    }

    /**
     * The checks run in a fixed order: first the amount must be positive, then it must be no more
     * than the source holds. For a source of 50, input "0" shows "Invalid amount", input 80 shows
     * "Not enough to transfer. Max: $50", and input 50 reaches the listener.
     */
    private void confirmAmount() {
        // Clearing first means a message from an earlier failed attempt is gone once a new amount
        // passes.
        clearMessage();

        // Validate amount
        int amount = MathUtils.parseIntOrDefault(input.getText().toString(), 0);
        // Anything of 0 or less is rejected here, including the default of 0 passed to
        // parseIntOrDefault.
        if (amount <= 0) {
            showError("Invalid amount");
            return;
        }

        // Check against source
        if (amount > source.node.amount) {
            showError("Not enough to transfer. Max: $" + source.node.amount);
            return;
        }

        if (listener != null) {
            listener.onAmountConfirmed(amount, source, target);
        }
    }

    private void showError(String mes) {
        message.setText(mes);
    }

    @Override
    public void setBounds(Bounds bounds) {
        super.setBounds(bounds);
    }

    public void buildLayout(Size size) {
        float w = size.width;
        float h = size.height;

        // Add labels
        WidgetFactory.createLabel(getActivity(),
                container, "Amount:",
                new Bounds(
                        w * 0.1f,
                        h * 0.1f,
                        w * 0.5f,
                        h * 0.2f
                )
        );

        // Add input
        input = WidgetFactory.createEditText(getActivity(),
                container,
                new Bounds(
                        w * 0.1f,
                        h * 0.3f,
                        w * 0.5f,
                        h * 0.15f
                ),
                true);

        // Add text output
        message = WidgetFactory.createLabel(getActivity(),
                container, "",
                new Bounds(
                        w * 0.1f,
                        h * 0.65f,
                        w * 0.8f,
                        h * 0.2f
                )
        );
        // The red colour marks this empty label as the error output that showError writes to.
        message.setTextColor(Color.rgb(255, 0, 0));

        // Add cancel button
        WidgetFactory.createButton(getActivity(),
                container, "Cancel",
                new Bounds(
                        w * 0.17f,
                        h * 0.75f,
                        0.30f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });

        // Add confirm button
        WidgetFactory.createButton(getActivity(),
                container, "Set",
                new Bounds(
                        w * 0.53f,
                        h * 0.75f,
                        0.30f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmAmount();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get dims
        container.post(new Runnable() {
            @Override
            public void run () {
                // Posted so the sizes are read after the container has been laid out.
                // Built once: onStart runs again when the app comes back to the open dialog.
                if (container.getChildCount() == 0)
                    buildLayout(new Size(container.getWidth(), container.getHeight()));
            }
        });
    }

    /**
     * BetDialog also uses this interface. onAmountConfirmed only gets an amount already checked to
     * be between 1 and the source's amount. Each onCancelled call is followed by the dialog's own
     * dismiss.
     */
    public interface AmountCallback {
        public void onAmountConfirmed(int amount, ChipDisplay source, ChipDisplay target);
        public void onCancelled(ChipDisplay source, ChipDisplay target);
    }
}
