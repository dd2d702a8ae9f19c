/*
 * Lets the user build a bet by tapping chip images that add 100, 25, 5 or 1 to a running amount,
 * then confirm it against the source chip display's stack. The running amount is the only state:
 * addAmount, resetAmount and allIn change it, and each of them calls updateAmountText so the
 * wallet label shows it. buildLayout runs once, from a task posted in onStart after the container
 * has a size, and ends by showing the stack size and zeroing the amount. confirmBet checks the
 * amount and passes it to an AmountDialog.AmountCallback without closing the dialog. cancelBet
 * notifies the listener and then dismisses.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.util.BitmapLoader;
import com.norleren.carddeck.util.UiHelper;

public class BetDialog extends BaseDialog {

    public ChipDisplay source;
    public ChipDisplay target;
    public AmountDialog.AmountCallback listener;

    private TextView amountView;
    private TextView stackLabel;
    private TextView message;

    /**
     * The running bet total. Nothing caps it while chips are added, so it can go past the stack
     * until confirmBet checks it.
     */
    private int amount;

    public void updateAmountText() {
        String amountStr = "$" + amount;
        amountView.setText(amountStr);
    }

    public void add100() {
        addAmount(100);
    }

    public void add25() {
        addAmount(25);
    }

    public void add5() {
        addAmount(5);
    }

    public void add1() {
        addAmount(1);
    }

    public void resetAmount() {
        amount = 0;
        updateAmountText();
    }

    /**
     * This replaces the running total instead of adding to it. Tapping chips after All In raises
     * the total above the stack, and confirmBet then rejects it.
     */
    public void allIn() {
        amount = source.node.amount;
        updateAmountText();
    }

    private void clearMessage() {
        message.setText("");
    }

    /**
     * There is no text to parse here, because amount only changes through chip taps, All In and
     * Clear. The first check therefore catches an empty bet. With a stack of 40, tapping 25 twice
     * gives 50 and shows "Not enough to transfer. Max: $40".
     */
    private void confirmBet() {
        clearMessage();

        // Validate amount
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

    /**
     * The listener is notified before the dismiss, as in AmountDialog.cancel. The dismiss waits
     * for onStart if that has not run.
     */
    private void cancelBet() {
        if (listener != null) {
            listener.onCancelled(source, target);
        }

        this.dismissWhenReady();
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
                container, "Bet Amount:",
                new Bounds(
                        w * 0.05f,
                        h * 0.05f,
                        w * 0.4f,
                        h * 0.1f
                )
        );

        // Stack label
        stackLabel = WidgetFactory.createLabel(getActivity(),
                container, "",
                new Bounds(
                        w * 0.05f,
                        h * 0.4f,
                        w * 0.4f,
                        h * 0.1f
                )
        );

        // Add clear button
        WidgetFactory.createButton(getActivity(),
                container, "Clear",
                new Bounds(
                        w * 0.35f,
                        h * 0.17f,
                        0.25f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetAmount();
                    }
                });

        // Add all in button
        WidgetFactory.createButton(getActivity(),
                container, "All In",
                new Bounds(
                        w * 0.65f,
                        h * 0.17f,
                        0.25f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        allIn();
                    }
                });

        // Add wallet
        float walletSize = w * 0.2f;
        // The wallet image gets no click listener. amountView is added next with the same bounds,
        // so the centred total is drawn over the wallet image.
        addChip("chipwallet00",
                new Bounds(w * 0.05f, h * 0.15f, walletSize, walletSize),
                null);

        amountView = WidgetFactory.createLabel(getActivity(),
                container, "",
                new Bounds(
                        w * 0.05f,
                        h * 0.15f,
                        walletSize,
                        walletSize)
        );
        amountView.setGravity(Gravity.CENTER);

        // Add chips (4 of them)
        float chipSize = w * 0.2f;
        addChip("chipwallet04",
                new Bounds(w * 0.05f, h * 0.5f, chipSize, chipSize),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add100();
                    }
                });
        addChip("chipwallet03",
                new Bounds(w * 0.283f, h * 0.5f, chipSize, chipSize),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add25();
                    }
                });
        addChip("chipwallet02",
                new Bounds(w * 0.5166f, h * 0.5f, chipSize, chipSize),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add5();
                    }
                });
        addChip("chipwallet01",
                new Bounds(w * 0.75f, h * 0.5f, chipSize, chipSize),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add1();
                    }
                });

        // Add text output
        message = WidgetFactory.createLabel(getActivity(),
                container, "",
                new Bounds(
                        w * 0.1f,
                        h * 0.7f,
                        w * 0.8f,
                        h * 0.2f
                )
        );
        message.setTextColor(Color.rgb(255, 0, 0));

        // Add cancel button
        WidgetFactory.createButton(getActivity(),
                container, "Cancel",
                new Bounds(
                        w * 0.17f,
                        h * 0.8f,
                        0.30f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelBet();
                    }
                });

        // Add confirm button
        WidgetFactory.createButton(getActivity(),
                container, "Set",
                new Bounds(
                        w * 0.53f,
                        h * 0.8f,
                        0.30f * w,
                        h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmBet();
                    }
                });

        // These last steps need stackLabel, message and amountView, so they run after every widget
        // exists. The stack figure is read once here and is not refreshed afterwards.
        this.clearMessage();

        // Update stack label
        String stackAmount = "Stack ($" + source.node.amount + "):";
        stackLabel.setText(stackAmount);


        // Reset amount & update display
        amount = 0;
        this.updateAmountText();
    }

    /**
     * The bitmap is loaded already scaled to the pixel size of the bounds (the floats cast to
     * int), and FIT_XY stretches it to fill the view. A null listener leaves the image not
     * clickable, which is how the wallet is added.
     */
    public void addChip(String chipFile, Bounds b, View.OnClickListener listener) {
        ImageView view = new ImageView(getActivity());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(BitmapLoader.loadScaledBitmap(chipFile, (int) b.width, (int) b.height));

        container.addView(view);
        UiHelper.applyLayout(view, b);

        if (listener != null) {
            view.setOnClickListener(listener);
            view.setClickable(true);
        }
    }

    /**
     * The four chip buttons share this method. For example, tapping 100, 5 and 1 from zero gives
     * 106, shown as "$106".
     */
    public void addAmount(int value) {
        amount += value;
        this.updateAmountText();
    }

    private void showError(String message) {
        this.message.setText(message);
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
}
