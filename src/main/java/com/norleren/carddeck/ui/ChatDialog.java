/*
 * Shows the chat transcript as HTML in a scrolling text view under a one-line input, and sends
 * trimmed, non-empty messages through the ChatManager singleton. buildLayout runs once, from a
 * task posted in onStart. It fills the history from getTranscript and then registers this dialog
 * as ChatManager's chatListener, so later changes arrive in onTranscriptChanged. The Close button
 * clears that registration before dismissing. onStart also removes the window dim and gives the
 * window a see-through black rounded background.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.ChatManager;
import com.norleren.carddeck.util.AnalyticsLogger;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;

public class ChatDialog extends BaseDialog implements ChatManager.ChatListener {

    private TextView history;
    private EditText input;

    /**
     * The field is cleared before sending, so it empties even when sendMessage drops a blank
     * message. The analytics event is logged in both cases.
     */
    private void sendInput() {
        String msg = input.getText().toString();
        input.setText("");
        DebugLog.debug("Send msg:" + msg);
        sendMessage(msg);
        AnalyticsLogger.getInstance().logEvent("GAME_CHAT_SENDMSG");
    }

    @Override
    public void setBounds(Bounds bounds) {
        super.setBounds(bounds);
    }

    public void buildLayout(Size size) {
        float w = size.width;
        float h = size.height;

        input = WidgetFactory.createEditText(getActivity(), container, new Bounds(w * 0.1f, h * 0.08f, w * 0.8f, h * 0.08f), false);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action marked as not handled, so the default
                // handling still runs after the message is sent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendInput();
                }
                return false;
            }
        });

        this.history = new TextView(getActivity());
        String transcript = ChatManager.getInstance().getTranscript();

        history.setText(Html.fromHtml(transcript));
        UiHelper.applyLayout(history, new Bounds(w * 0.11f, h * 0.2f, w * 0.78f, h * 0.6f));
        history.setGravity(Gravity.TOP);
        container.addView(history);

        history.setMovementMethod(new ScrollingMovementMethod());
        history.setTransformationMethod(null);
        history.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Regular.ttf");
        history.setTypeface(font);

        WidgetFactory.createButton(getActivity(),
                container, "Close",
                new Bounds(w * 0.35f, h * 0.88f, 0.30f * w, w * 0.13f),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatManager.getInstance().chatListener = null;
                        dismissWhenReady();
                    }
                });

        // This is registered only once history exists, so that updates can replace its text.
        // onTranscriptChanged still skips any update while history is null.
        ChatManager.getInstance().chatListener = this;
    }

    @Override
    public void onTranscriptChanged(String newTranscript) {
        if (history != null) {
            history.setText(Html.fromHtml(newTranscript));
        }
    }

    /**
     * Null or whitespace-only input sends nothing. Other input is sent trimmed, so "  hi " goes
     * out as "hi".
     */
    public void sendMessage(String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            ChatManager.getInstance().sendMessage(msg.trim());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        removeDim();
        // An alpha of 191 out of 255 makes the black background about three quarters opaque.
        int backgroundColor = Color.argb(191, 0, 0, 0);
        setWindowColor(backgroundColor);

        // Get dims
        container.post(new Runnable() {
            @Override
            public void run () {
                // Posted so the layout is built after the container has been measured. Before
                // that, getWidth and getHeight can still be 0.
                // Built once: onStart runs again when the app comes back to the open dialog.
                if (container.getChildCount() == 0)
                    buildLayout(new Size(container.getWidth(), container.getHeight()));
            }
        });
    }
}
