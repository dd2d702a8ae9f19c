/*
 * Splits the source chip display's amount into stacks and hands the list of amounts to a
 * SplitCallback. There are two modes: two stacks, where the user types the first amount, or 2 to 8
 * equal stacks. The two mode panels share the same bounds and are switched by showSplitInTwo and
 * showSplitEvenly, and confirmSplit picks the mode by whether twoStackPanel is visible. The stack
 * count is kept only as the text of the stackCount label, which the step buttons, updatePerStack
 * and confirmSplit all parse back to an int. buildLayout runs once, from a task posted in onStart,
 * and ends by choosing the two-stack view and filling both preview labels. Confirming leaves the
 * dialog open, and Cancel dismisses it without a callback.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.ChipDisplay;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.MathUtils;
import com.norleren.carddeck.util.UiHelper;

public class SplitDialog extends BaseDialog {

    public ChipDisplay source;
    public SplitCallback listener;

    // Configuration panel
    private Button splitTwoButton;
    private Button splitEvenlyButton;

    // Panels
    private RelativeLayout twoStackPanel;
    private RelativeLayout evenPanel;

    // Controls for 2 stack
    private EditText amountInput;
    private TextView remainingText;

    // Controls for even
    private TextView stackCount;
    private TextView perStackText;

    // Status/error
    private TextView errorText;

    /**
     * The count is raised and saved only if it stays at 8 or below, so pressing + at 8 leaves the
     * label at 8. updatePerStack runs in either case.
     */
    private void incrementStacks() {
        // Update stack count
        String count = stackCount.getText().toString();
        int c = Integer.parseInt(count);
        c++;

        if (c <= 8) {
            stackCount.setText("" + c);
        }

        updatePerStack();
    }

    /**
     * This mirrors incrementStacks with a floor of 2. At 2, c becomes 1, the label stays "2", and
     * the preview is worked out again unchanged.
     */
    private void decrementStacks() {
        // Update stack count
        String count = stackCount.getText().toString();
        int c = Integer.parseInt(count);


        c--;

        if (c >= 2) {
            stackCount.setText("" + c);
        }

        updatePerStack();
    }

    /**
     * Integer division drops the remainder from this preview. A total of 100 over 3 stacks shows
     * "$33", while confirmSplit gives the leftover out one unit at a time.
     */
    private void updatePerStack() {
        String count = stackCount.getText().toString();
        int c = Integer.parseInt(count);

        int total = source.node.amount;
        int each = total / c;

        DebugLog.debug("each:" + each + " = " + total + "/" + c);
        perStackText.setText("$" + each);
    }

    /**
     * This runs on every edit of the first amount. An empty field counts as 0, so with a total of
     * 100 the label shows "$100" at first, and "$70" after 30 is typed.
     */
    private void updateRemaining() {
        // Check leftover
        int leftover = source.node.amount - MathUtils.parseIntOrDefault(amountInput.getText().toString(), 0);
        remainingText.setText("$" + leftover);
    }

    /**
     * Each WidgetFactory call gets a button together with its panel. confirmSplit later reads
     * twoStackPanel's visibility to decide which mode to apply.
     */
    private void showSplitInTwo() {
        WidgetFactory.setButtonActive(splitTwoButton, twoStackPanel);
        WidgetFactory.setButtonInactive(splitEvenlyButton, evenPanel);
    }

    private void showSplitEvenly() {
        WidgetFactory.setButtonInactive(splitTwoButton, twoStackPanel);
        WidgetFactory.setButtonActive(splitEvenlyButton, evenPanel);
    }

    private void clearError() {
        errorText.setText("");
    }

    private void confirmSplit() {
        clearError();

        // Check which panel is active
        boolean isTwo = twoStackPanel.getVisibility() == View.VISIBLE;

        int count = Integer.parseInt(stackCount.getText().toString());
        int total = source.node.amount;

        int amount1 = MathUtils.parseIntOrDefault(amountInput.getText().toString(), 0);

        ArrayList<Integer> amounts = new ArrayList<Integer>();

        // Two stacks: with a total of 100, input 30 gives [30, 70]. Input 0 fails the first check.
        // Input 100 or more leaves a second stack of 0 or less and fails the second check.
        if (isTwo) {
            if (amount1 <= 0) {
                showError("Invalid amount");
                return;
            }

            int amount2 = total - amount1;
            if (amount2 <= 0) {
                showError("Invalid amount");
                return;
            }

            if (amount1 <= 0 || amount2 <= 0) {
                showError("Not enough to split");
                return;
            }

            amounts.add(amount1);
            amounts.add(amount2);

        } else {
            // Even split: 100 over 3 gives each = 33 and rem = 1, so the first rem stacks get one
            // extra, giving [34, 33, 33], which sums to the total. A total smaller than the count
            // makes each 0, and that is rejected.
            int each = total / count;
            int rem = total % count;

            if (each <= 0) {
                showError("Not enough to split");
                return;
            }

            for (int i = 0; i < count; i++) {
                amounts.add(i < rem ? each + 1 : each);
            }
        }

        // The dialog is not dismissed here, even after a successful split.
        if (listener != null) {
            listener.onSplit(source, amounts);
        }
    }

    /**
     * Each panel is a child of container, sized by the given bounds. The mode widgets are added
     * inside a panel rather than straight into container.
     */
    private RelativeLayout createPanel(Bounds b) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        UiHelper.applyLayout(layout, b);
        container.addView(layout);
        return layout;
    }

    private void showError(String mes) {
        errorText.setText(mes);
    }

    @Override
    public void setBounds(Bounds bounds) {
        super.setBounds(bounds);
    }

    public void buildLayout(Size size) {
        float w = size.width;
        float h = size.height;

        // Add button bar
        Bounds panelBounds = new Bounds(0, h * 0.25f, w, h * 0.4f);
        // Both panels get the same panelBounds, so they overlap exactly, and the mode switch
        // decides which one is shown.
        twoStackPanel = createPanel(panelBounds);
        evenPanel = createPanel(panelBounds);

        splitTwoButton = WidgetFactory.createSecondaryButton(
                getActivity(),
                container,
                "Split In Two",
                new Bounds(
                        w * 0.09f, h * 0.1f,
                        w * 0.4f, h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSplitInTwo();
                    }
                }
        );
        splitEvenlyButton = WidgetFactory.createSecondaryButton(
                getActivity(),
                container,
                "Split Evenly",
                new Bounds(
                        w * 0.51f, h * 0.1f,
                        w * 0.4f, h * 0.15f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSplitEvenly();
                    }
                }
        );

        // -----------------------------------------------------------------
        // SPLIT IN TWO

        WidgetFactory.createLabel(getActivity(),
                twoStackPanel, "Stack 1:",
                new Bounds(
                        w * 0.1f,
                        h * 0.1f,
                        w * 0.3f,
                        h * 0.20f
                )
        );

        WidgetFactory.createLabel(getActivity(),
                twoStackPanel, "Stack 2:",
                new Bounds(
                        w * 0.6f,
                        h * 0.1f,
                        w * 0.3f,
                        h * 0.20f
                )
        );

        // Add input
        amountInput = WidgetFactory.createEditText(getActivity(),
                twoStackPanel,
                new Bounds(
                        w * 0.1f,
                        h * 0.2f,
                        w * 0.3f,
                        h * 0.15f
                ),
                true);

        remainingText = WidgetFactory.createLabel(getActivity(),
                twoStackPanel, "",
                new Bounds(
                        w * 0.6f,
                        h * 0.20f,
                        w * 0.3f,
                        h * 0.15f
                )
        );
        // Only afterTextChanged does anything, so the Stack 2 preview follows each edit of the
        // first amount.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateRemaining();
            }
        });

        // -----------------------------------------------------------------
        // EVEN SPLIT

        WidgetFactory.createLabel(getActivity(),
                evenPanel, "No. of stacks:",
                new Bounds(
                        w * 0.1f,
                        h * 0.15f,
                        w * 0.6f,
                        h * 0.20f
                )
        );

        WidgetFactory.createButton(getActivity(),
                evenPanel, "-",
                new Bounds(
                        w * 0.4f,
                        h * 0.05f,
                        w * 0.2f,
                        h * 0.20f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrementStacks();
                    }
                });

        WidgetFactory.createButton(getActivity(),
                evenPanel, "+",
                new Bounds(
                        w * 0.6f,
                        h * 0.05f,
                        w * 0.2f,
                        h * 0.20f
                ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incrementStacks();
                    }
                });

        // The count starts at "2", the lowest the step buttons allow. Other methods parse this
        // text as the stack count, so it must stay a plain integer.
        stackCount = WidgetFactory.createLabel(getActivity(),
                evenPanel, "2",
                new Bounds(
                        w * 0.85f,
                        h * 0.15f,
                        w * 0.6f,
                        h * 0.20f
                )
        );

        WidgetFactory.createLabel(getActivity(),
                evenPanel, "Amount per stack:",
                new Bounds(
                        w * 0.1f,
                        h * 0.3f,
                        w * 0.6f,
                        h * 0.20f
                )
        );

        perStackText = WidgetFactory.createLabel(getActivity(),
                evenPanel, "",
                new Bounds(
                        w * 0.7f,
                        h * 0.3f,
                        w * 0.2f,
                        h * 0.20f
                )
        );


        // Add error output
        errorText = WidgetFactory.createLabel(getActivity(),
                container, "",
                new Bounds(
                        w * 0.1f,
                        h * 0.65f,
                        w * 0.8f,
                        h * 0.2f
                )
        );
        errorText.setTextColor(Color.rgb(255, 0, 0));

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
                        // Cancel only dismisses. SplitCallback has no cancel method, so the
                        // listener is not told.
                        dismissWhenReady();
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
                        confirmSplit();
                    }
                });

        // Show split in two by default
        this.showSplitInTwo();

        this.updatePerStack();

        this.updateRemaining();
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
     * onSplit gets amounts that are all positive and add up to source.node.amount, in stack order.
     */
    public interface SplitCallback {
        public void onSplit(ChipDisplay source, ArrayList<Integer> amounts);
    }
}
