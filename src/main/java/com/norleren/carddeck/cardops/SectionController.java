/*
 * Moves cards into the sections of seated players and stacks each section's cards on that player's
 * seat position. Sections are seat numbers from SeatManager. assignCardToSection sets a card's
 * section and then calls arrangeSection. arrangeSection skips section 0 and below, and also the
 * local player's own seat, whose cards HandController lays out.
 */
package com.norleren.carddeck.cardops;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardView;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.UiHelper;

import java.util.ArrayList;

public class SectionController {
    private static final SectionController INSTANCE = new SectionController();

    public TableState table;

    private SectionController() {
        this.clear();
    }

    public static SectionController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new list of the table cards whose section equals section, in table order; the list
     * is empty when there are none.
     */
    public ArrayList<CardView> getCardsInSection(int section) {
        ArrayList<CardView> ret = new ArrayList<CardView>();
        for (int i = 0; i < table.cards.size(); i++) {
            CardView card = table.cards.get(i);
            if (card.state.section == section) {
                ret.add(card);
            }
        }

        return ret;
    }

    public void setTable(TableState tableState) {
        table = tableState;
    }

    /**
     * The card takes the player's seat number as its section, is unlocked and redrawn, and then
     * that section is restacked.
     */
    public void assignCardToSection(PlayerCardView player, CardView card) {
        int index = SeatManager.getInstance().seatNumberOf(player.info.playerId);
        card.state.section = index;
        card.state.locked = false;
        card.refreshSprite();

        arrangeSection(index);
    }

    public void clear() {
        table = null;
    }

    /**
     * Animates every card of a remote player's section to the same point, that player's seat
     * position. The player's view is brought to the front as each animation finishes, so it ends
     * above its cards.
     */
    public void arrangeSection(final int index) {
        // Section 0 is communal, and no section at or below it is arranged here.
        if (index <= 0) {
            return;
        }

        int myIndex = UserIdStore.getInstance().getUserId();
        myIndex = SeatManager.getInstance().seatNumberOf(myIndex);

        // The local player's own seat is laid out as a hand by HandController.
        if (myIndex == index) {
            return;
        }

        UiHelper.getScreenSize();

        CardView.sizeForScale(CardView.SEAT_SCALE);

        int playerId = SeatManager.getInstance().seatToPlayerId(index);
        Vec2 targetPosition = SeatManager.getInstance().seatPosition(playerId, 1.0f);
        ArrayList<CardView> cardsInSection = getCardsInSection(index);

        for (int i = 0; i < cardsInSection.size(); i++) {
            CardView card = cardsInSection.get(i);

            CardActions.animateCardTo(card, targetPosition, 0.1f, new Completion() {
                @Override
                public void onDone() {
                    SeatManager.getInstance().playerBySeat(index).bringToFront();
                }
            });
        }

        // bring to front even if no cards
        if (cardsInSection.size() == 0) {
            SeatManager.getInstance().playerBySeat(index).bringToFront();
        }
    }
}
