/*
 * Creates and updates one score label per player and hit-tests the local one. attach must run
 * first: it sets the state, a fresh id-to-label table and the score dialog. While points are
 * enabled, refreshSeats walks state.sections, builds a holder and label the first time a player is
 * seen and afterwards only rewrites the number. Sizes come from the communal area; the local
 * holder goes on the container at a fixed screen spot, the others on each card sprite. A touch
 * inside the local holder passes that player's score to the score dialog.
 */
package com.norleren.carddeck.cardops;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.LayoutHolder;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardLabel;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.ui.ScoreDialog;
import com.norleren.carddeck.util.UiHelper;

import java.util.Hashtable;

/**
 * Singleton holding one number label per player id. The local player's label is larger and
 * sits on the root container instead of on its card.
 */
public class SeatViews
{
    /**
     * Set by attach; its sections and container are read.
     */
    public TableState state;
    /**
     * Player id to label; null until attach and after reset.
     */
    private Hashtable<Integer,CardLabel> seatViews;

    private SeatViews()
    {
        reset();
    }

    private static final SeatViews instance = new SeatViews();

    public static SeatViews getInstance()
    {
        return instance;
    }

    /**
     * Built by createScoreDialog on each attach and kept by reset.
     */
    private ScoreDialog scoreDialog;

    /**
     * playerId is compared with the user id. The font size is in pixels.
     */
    public TextView createLabel(int playerId, String text, LayoutHolder seatPosition, float fontSize)
    {
        int userId = UserIdStore.getInstance().getUserId();

        boolean local = playerId == userId;

        // Label bounds start at (0, 0) with the seat size, so the label fills its holder.
        Size ts = seatSize(playerId);

        Context context = ActivityHolder.getInstance().activity;

        TextView newLabel = new TextView(context);
        newLabel.setText(text);
        newLabel.setGravity(Gravity.CENTER);

        Bounds b = new Bounds(0,0,ts.width,ts.height);
        newLabel.setTextColor(Color.RED);

        // The label is added to its holder before it is sized and laid out.
        seatPosition.addChild(newLabel);

        newLabel.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With no transformation method the text shows exactly as set.
        newLabel.setTransformationMethod(null);

        // Both branches use the same size; the larger local text comes from the fontSize the
        // caller passes.
        if (local)
        {
            newLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }else {
            newLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        newLabel.setTypeface(tf);

        UiHelper.applyLayout(newLabel, b);

        return newLabel;
    }

    /**
     * Local: added to state.container at 30% across and 90% down the screen, with a z value of
     * 20000000 to sit above other views. Others: child of the card sprite at (27%, 4.8%) of the
     * communal width, both taken from width; width 1000 gives (270, 48).
     */
    public LayoutHolder createSeatDisplay(PlayerCardView card, CardLabel seat)
    {
        int playerId = card.info.playerId;
        Size ts = seatSize(playerId);

        LayoutHolder seatPosition = new LayoutHolder(ts);

        int userId = UserIdStore.getInstance().getUserId();

        boolean local = userId == playerId;


        if (local)
        {
            Size screen = UiHelper.getScreenSize();
            float cx = screen.width * 0.3f;
            float cy = screen.height * 0.9f;

            state.container.addView(seatPosition.getView());
            seatPosition.setPosition(new Vec2(cx, cy));
            ViewLayers.getInstance().setZPosition(seatPosition.getView(), 20000000);
        }else{
            Bounds b = CommunalController.getInstance().communalArea;

            float cx = b.width * 0.27f;
            float cy = b.width * 0.048f;

            card.cardSprite.addChild(seatPosition.getView());
            seatPosition.getView().setBackgroundColor(Color.argb(10, 255, 0, 0));
            seatPosition.setPosition(new Vec2(cx, cy));
        }

        return seatPosition;
    }

    /**
     * Null until refreshSeat has created a label for that id.
     */
    public CardLabel getSeatView(int playerId)
    {
        return seatViews.get(playerId);
    }

    public void showNumber(int number, CardLabel seat)
    {
        seat.label.setText(""+number);
    }

    /**
     * A fresh table drops labels from any earlier attach, and a new score dialog replaces the old
     * one.
     */
    public void attach(TableState state)
    {
        this.state = state;
        this.seatViews = new Hashtable<Integer, CardLabel>();
        createScoreDialog();
    }

    public void refreshSeat(PlayerCardView section)
    {
        CardLabel seat = getSeatView(section.info.playerId);

        if (seat == null)
        {
            CardLabel cl = new CardLabel();
            // cl.holder must be set before the label is created, because the label is added to it.
            cl.holder = createSeatDisplay(section, cl);
            // The "XXX" placeholder is overwritten with the score on the next line.
            cl.label = createPlaceholderLabel(section, cl);
            showNumber(section.info.score, cl);
            // Stored so later calls only update the number.
            seatViews.put(section.info.playerId, cl);
        }else{
            showNumber(section.info.score, seat);
        }
    }

    /**
     * Only while CardOrder has points enabled. The local seat bounds are offset by the label
     * holder's position, and a hit opens the score for the local player.
     */
    public boolean hitTestLocal(Vec2 pos) {
        if (CardOrder.getInstance().pointsEnabled) {
            int playerId = UserIdStore.getInstance().getUserId();

            // Needs the local label to exist already, which refreshSeats provides while points are
            // enabled.
            CardLabel seat = getSeatView(playerId);
            Bounds bounds = seatBounds(playerId);
            Vec2 pos2 = seat.holder.getPosition();
            // Example: holder at (300, 900) and local seat 200 x 120 give bounds (300, 900, 200,
            // 120); a touch at (350, 950) is inside.
            Bounds b = new Bounds(
                    pos2.x + bounds.left,
                    pos2.y + bounds.top,
                    bounds.width,
                    bounds.height);

            if (b.contains(pos)) {
                showScoreDialog();

                return true;
            }
        }

        return false;
    }

    /**
     * The local font is twice the scale factor, the others equal to it; a factor of 12 gives 24 px
     * and 12 px.
     */
    public TextView createPlaceholderLabel(PlayerCardView section, CardLabel seatDisplay)
    {
        int playerId = section.info.playerId;
        boolean local = UserIdStore.getInstance().getUserId()==playerId;
        float ratio = UiHelper.getScaleFactor();

        float fontSize = local?UiHelper.getScaleFactor()*2:ratio;

        return createLabel(section.info.playerId, "XXX", seatDisplay.holder, fontSize);
    }

    /**
     * Origin is (0, 0); hitTestLocal adds the holder position.
     */
    public Bounds seatBounds(int playerId){
        Size size = seatSize(playerId);

        return new Bounds(0,0,size.width,size.height);
    }

    public void reset() {
        state = null;
        seatViews = null;
    }

    /**
     * Always false; does nothing.
     */
    public boolean onDrag(Vec2 pos)
    {
        return false;
    }

    /**
     * Does nothing unless CardOrder has points enabled.
     */
    public void refreshSeats() {
        if (CardOrder.getInstance().pointsEnabled) {
            // state.sections is the list SeatManager fills, when both share one TableState.
            for (int i = 0; i < state.sections.size(); i++) {
                PlayerCardView section = state.sections.get(i);
                refreshSeat(section);
            }
        }
    }

    /**
     * Always false; does nothing.
     */
    public boolean onTouchUp(Vec2 pos)
    {
        return false;
    }

    /**
     * Example: a communal area of 1000 x 800 gives 100 x 40 for others and 200 x 96 for the local
     * player.
     */
    public Size seatSize(int playerId)
    {
        Bounds b = CommunalController.getInstance().communalArea;

        boolean local = playerId==UserIdStore.getInstance().getUserId();

        float width = b.width * 0.1f;
        float height = b.height * 0.05f;

        if (local)
        {
            width = b.width * 0.2f;
            height = b.height * 0.12f;
        }

        return new Size(width, height);
    }

    /**
     * Centred at 80% x 50% of the screen; on 1080 x 1920 it is 864 x 960 at (108, 480). A touch
     * outside can cancel it.
     */
    public void createScoreDialog()
    {
        Size screen = UiHelper.getScreenSize();

        float width = screen.width * 0.8f;
        float height = screen.height * 0.5f;

        float left = (screen.width - width) /2;
        float top = (screen.height - height) /2;

        Bounds bounds = new Bounds(left, top, width, height);

        scoreDialog = new ScoreDialog();
        scoreDialog.cancelableOnTouchOutside = true;
        scoreDialog.setBounds(bounds);
    }

    public void showScoreDialog()
    {
        int userId = UserIdStore.getInstance().getUserId();
        // Needs SeatManager to hold a view for the local user.
        PlayerCardView current = SeatManager.getInstance().playerById(userId);

        this.scoreDialog.setScore(current.info.score);
    }
}
