/*
 * Keeps the table's player views in state.sections and derives from them a screen position, a seat
 * number and a colour for each player. Positions come from a copy of the list sorted by info.seat
 * and turned so the local user's view comes first, with CardActions mapping the turned index to a
 * point. Seat numbers and colours use the insertion order of state.sections instead. Most methods
 * read state.sections, so a state must be given through setState after reset. Dragging runs as
 * startDrag, then drag, then endDrag, sharing dragged, dragOffset and dragOrigin.
 */
package com.norleren.carddeck.cardops;

import android.graphics.Color;

import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.table.CardInfo;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton that owns the player seat views in state.sections. It orders seats by info.seat,
 * picks seat colours and positions, and handles dragging one player onto another to swap seats.
 */
public class SeatManager
{
    /**
     * Shared table state; setState gives it a fresh, empty sections list and reset sets it to
     * null.
     */
    public TableState state;
    /**
     * View the host is dragging, or null when no drag is in progress; playerAt skips it.
     */
    private PlayerCardView dragged;
    /**
     * Card position minus touch point at grab time, added back to each later touch point.
     */
    private Vec2 dragOffset;
    /**
     * Card position at grab time, restored when the drag ends.
     */
    private Vec2 dragOrigin;

    /**
     * reset leaves state null, so setState must run before any method that reads state.sections.
     */
    private SeatManager()
    {
        reset();
        initColors();
    }

    private static final SeatManager instance = new SeatManager();

    public static SeatManager getInstance()
    {
        return instance;
    }

    /**
     * Index of the stored user id in a seat-sorted copy of CommunalController's table sections, or
     * -1 when there is no table, no section list, or no matching view. Example: seats 3, 1, 2 with
     * the user in seat 2 sort to 1, 2, 3, giving 1.
     */
    public static int localSeatIndex(int playerId)
    {
        int uID = UserIdStore.getInstance().getUserId();

        int userIndex = -1;

        if (CommunalController.getInstance().table!=null && CommunalController.getInstance().table.sections!=null)
        {
            List<PlayerCardView> sectionList = CommunalController.getInstance().table.sections;
            int count = sectionList.size();
            int sectionIndex = count - 1;
            // Sorting a copy keeps the shared list in its insertion order, which seatNumberOf
            // depends on.
            List<PlayerCardView> list = new ArrayList(sectionList);

            // Ascending by info.seat; Collections.sort is stable, so views with equal seats keep
            // their list order.
            Collections.sort(list, new Comparator<PlayerCardView>() {
                @Override
                public int compare(PlayerCardView cardA, PlayerCardView cardB) {
                    int sA = cardA.info.seat;
                    int sB = cardB.info.seat;

                    if (sA < sB) {
                        return -1;
                    } else if (sA == sB) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            // No break, so if the id appears twice the last index wins.
            for (int i = 0; i < list.size(); i++) {
                PlayerCardView seatPlayerCard = list.get(i);
                int id = seatPlayerCard.info.playerId;

                if (id == uID) {
                    userIndex = i;
                }
            }
        }

        return userIndex;
    }

    public static int localIndex()
    {
        int playerId = UserIdStore.getInstance().getUserId();

        return localSeatIndex(playerId);
    }

    /**
     * First view in state.sections with that player id, or null.
     */
    private PlayerCardView findPlayer(int id)
    {
        PlayerCardView result = null;

        for (int i=0; i<state.sections.size(); i++)
        {
            PlayerCardView section = state.sections.get(i);
            int sectionId = section.info.playerId;

            if (sectionId==id)
            {
                result = section;
                break;
            }
        }

        return result;
    }

    /**
     * Eight colours; entry i belongs to seat number i + 1 as given by seatNumberOf.
     */
    private ArrayList<Integer> colors;

    /**
     * The seat number is the player's 1-based place in state.sections, not info.seat. Example: the
     * third view added gets index 2, rgb(0, 208, 255). Ids -1, 0 and unknown ids give an index
     * below zero and return grey. Only seat numbers 1 to 8 have entries.
     */
    public int colorForSeat(int playerId)
    {
        int index = getInstance().seatNumberOf(playerId) - 1;
        if (index<0){
            return Color.rgb(127,127,127);
        }
        return colors.get(index);
    }

    /**
     * Sorts a copy by info.seat, finds the local user's index (0 if absent), then walks the list
     * from that index so the local user is step 0. Example: sorted A, B, C, D with the user as C:
     * step 0 is C, 1 is D, 2 is A, so A gets positionOnCircle(4, 2, factor). An empty list or
     * unknown id logs and returns Vec2.ZERO.
     */
    public Vec2 seatPosition(int playerId, float factor)
    {
        int userId = UserIdStore.getInstance().getUserId();

        Vec2 offset;
        int count = state.sections.size();

        List<PlayerCardView> tCards = new ArrayList<PlayerCardView>(state.sections);

        Collections.sort(tCards, new Comparator<PlayerCardView>() {
            @Override
            public int compare(PlayerCardView cardA, PlayerCardView cardB) {
                int sA = cardA.info.seat;
                int sB = cardB.info.seat;

                if (sA < sB) {
                    return -1;
                } else if (sA == sB) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // A local user who is not seated leaves the seats unturned, as in LayoutUtils.
        int userIndex = 0;
        for (int i = 0; i < tCards.size(); i++) {
            PlayerCardView card = tCards.get(i);
            int id = card.info.playerId;

            if (id == userId) {
                userIndex = i;
            }
        }

        for (int i = 0; i < tCards.size(); i++) {
            // The modulo wraps the walk past the end of the list back to its start.
            PlayerCardView section = tCards.get((userIndex + i) % tCards.size());

            int sectionId = section.info.playerId;

            if (sectionId == playerId) {
                offset = CardActions.positionOnCircle(count, i, factor);
                return offset;
            }
        }
        DebugLog.debug("ERROR !!!!! - Seat position not found!");
        return Vec2.ZERO;
    }

    /**
     * Returns the first view in list order under the point that is neither the local user's nor
     * the dragged one and is not selected. Selected views are waiting on a seat swap; hitting one
     * only logs and the search goes on.
     */
    public PlayerCardView playerAt(Vec2 location)
    {
        PlayerCardView result = null;

        int userId = UserIdStore.getInstance().getUserId();

        for (int i=0; i<state.sections.size(); i++) {
            PlayerCardView candidate = state.sections.get(i);

            int playerId = candidate.info.playerId;
            if (playerId!=userId && candidate!=dragged && candidate.containsPoint(location))
            {
                if (candidate.isSelected()==false) {
                    result = candidate;
                    break;
                }else{
                    DebugLog.debug("Waiting for server response (player");
                }
            }
        }

        return result;
    }

    /**
     * Views already in the old sections list are no longer listed after this call.
     */
    public void setState(TableState state)
    {
        this.state = state;
        this.state.sections = new ArrayList<PlayerCardView>();
    }

    /**
     * A non-null hover is highlighted without clearing earlier highlights; only a null hover
     * clears them all, so moving straight from one player to another leaves both lit.
     */
    public void selectPlayer(PlayerCardView hover)
    {
        if (hover!=null)
        {
            hover.setHighlight(true);
        }else{
            deselectAll();
        }
    }

    /**
     * Returns true only when a new view is created and attached to the container. seatNo is stored
     * in info.seat and score in info.score. Updating an existing player leaves the list order
     * alone, so its seatNumberOf result does not change.
     */
    public boolean upsertPlayer(int id, String title, String description, int seatNo, int score)
    {
        boolean inserted;
        PlayerCardView existing = findPlayer(id);

        if (existing==null)
        {
            CardInfo info = new CardInfo();
            info.title = title;
            info.playerId = id;
            info.description = description;
            info.score = score;
            info.seat = seatNo;

            PlayerCardView newPlayer = new PlayerCardView(info);
            // The view is attached to state.container before it is listed.
            newPlayer.attach(this.state.container, info);

            // Appending gives the new player seat number equal to the new list size, whatever
            // seatNo was. Example: the third player added has seatNumberOf 3.
            state.sections.add(newPlayer);
            inserted = true;
        }else{
            CardInfo info = existing.info;

            info.title = title;
            info.description = description;
            info.score = score;
            info.seat = seatNo;

            inserted = false;
        }

        return inserted;
    }

    /**
     * Uses the same sort and turn as seatPosition, but places views with CardActions.getPosition.
     * With isFormation each view is centred at once and the result is true whenever there is a
     * view. Otherwise each view animates over 200 ms to its target, and true means at least one
     * was not already there.
     */
    public boolean repositionPlayers(boolean isFormation)
    {
        boolean changed = false;
        Bounds bounds = CommunalController.getInstance().communalArea;

        int userId = UserIdStore.getInstance().getUserId();

        int sectionCount = state.sections.size();

        List<PlayerCardView> sections = new ArrayList<PlayerCardView>(state.sections);

        Collections.sort(sections, new Comparator<PlayerCardView>() {
            @Override
            public int compare(PlayerCardView cardA, PlayerCardView cardB) {
                int sA = cardA.info.seat;
                int sB = cardB.info.seat;

                if (sA < sB) {
                    return -1;
                } else if (sA == sB) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // A local user who is not seated leaves the seats unturned, as in seatPosition.
        int userIndex = 0;
        for (int i = 0; i < sections.size(); i++)
        {
            PlayerCardView card = sections.get(i);
            int playerId = card.info.playerId;

            if (playerId == userId) {
                userIndex = i;
            }
        }

        for (int i = 0; i < sections.size(); i++)
        {
            PlayerCardView section = sections.get((userIndex+i)%sections.size());
            Vec2 target = CardActions.getPosition(sectionCount, i);

            if (isFormation)
            {
                section.setCenter(target);
                changed = true;
            }else{
                Vec2 current = section.cardSprite.getPosition();

                // A view still at (0, 0) has never been placed, so it is first moved out beyond
                // its target.
                if (current.x==0 && current.y==0) {
                    float centerX = bounds.left + bounds.width/2;
                    float centerY = bounds.top + bounds.height/2;

                    // Start beyond the target, away from the table centre
                    float currentX = target.x;
                    float currentY = target.y;

                    // Example: communal centre (500, 400) and target (800, 400) give a start at
                    // (900, 400), a third of the target's distance further out.
                    currentX = currentX + (target.x-centerX)/3;
                    currentY = currentY + (target.y-centerY)/3;

                    section.cardSprite.setPosition(new Vec2(currentX, currentY));
                }

                DebugLog.debug("Moving player to pos: " + target.x + "," + target.y);
                Vec2 tl = section.cardSprite.topLeftFor(new Vec2(target.x, target.y), new Size(1,1));
                // Comparing truncated ints ignores sub-pixel gaps: 100.7 and 100.2 both become
                // 100, so no new animation starts.
                boolean isInPosition = (int)section.cardSprite.getView().getX()==(int)tl.x && (int)section.cardSprite.getView().getY()==(int)tl.y;

                if (!isInPosition){
                    section.cardSprite.getView().animate().withLayer().x(tl.x).y(tl.y).setDuration(200).start();
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * The colour list is kept; only state and drag data are cleared.
     */
    public void reset() {
        state = null;
        dragged = null;
        dragOffset = Vec2.ZERO;
        dragOrigin = Vec2.ZERO;
    }

    /**
     * Only for the host. Keeps the grab offset so the card does not jump to the finger, and the
     * origin so it can be put back. Always returns false.
     */
    public boolean startDrag(Vec2 pos) {
        if (CardOrder.getInstance().isHost()) {
            // playerAt excludes the local user's view and selected views, so neither can be picked
            // up.
            PlayerCardView dragTop = playerAt(pos);

            if (dragTop != null) {
                DebugLog.debug("F1");
                Vec2 sourcePos = dragTop.cardSprite.getPosition();
                // Example: card at (200, 300) grabbed at (210, 320) gives offset (-10, -20).
                dragOffset = new Vec2(sourcePos.x - pos.x, sourcePos.y - pos.y);
                dragged = dragTop;
                dragOrigin = sourcePos;
                DebugLog.debug("F1 end");
            }
        }

        return false;
    }

    public Vec2 defaultSeatPosition(int playerId)
    {
        // A factor of 1 gives the plain seat position.
        return seatPosition(playerId, 1f);
    }

    /**
     * List order is meaningful: colorForSeat picks entry seatNumber - 1.
     */
    public void initColors()
    {
        colors = new ArrayList<Integer>();
        colors.add(Color.rgb(255, 160, 0));
        colors.add(Color.rgb(255, 0, 0));
        colors.add(Color.rgb(0, 208, 255));
        colors.add(Color.rgb(0, 229, 121));
        colors.add(Color.rgb(255, 0, 128));
        colors.add(Color.rgb(221, 228, 0));
        colors.add(Color.rgb(170, 0, 255));
        colors.add(Color.rgb(0, 255, 255));
    }

    /**
     * Does nothing unless the host has started a drag. Example: touch (250, 350) with offset (-10,
     * -20) puts the card at (240, 330). Always returns false.
     */
    public boolean drag(Vec2 pos)
    {
        if (CardOrder.getInstance().isHost()) {
            if (dragged != null) {
                DebugLog.debug("F2");
                Vec2 targetPos = new Vec2(pos.x + dragOffset.x, pos.y + dragOffset.y);
                dragged.cardSprite.setPosition(targetPos);
                PlayerCardView hover = playerAt(pos);
                selectPlayer(hover);
                if (hover != null) {
                    DebugLog.debug("F2b");
                }
                DebugLog.debug("F2 end");
            }
        }

        return false;
    }

    /**
     * Only the host with a drag in progress. Dropping on an eligible player snaps the card back,
     * marks both views selected so playerAt skips them, and asks CardActions to swap their seats.
     * Dropping elsewhere only snaps back. Both paths end the drag and clear all highlights. Always
     * returns false.
     */
    public boolean endDrag(Vec2 pos) {
        if (CardOrder.getInstance().isHost()) {
            if (dragged != null) {
                DebugLog.debug("F3");
                PlayerCardView targetPlayer = playerAt(pos);

                if (targetPlayer != null) {
                    dragged.cardSprite.setPosition(dragOrigin);

                    final PlayerCardView source = dragged;
                    source.setSelected(true);

                    final PlayerCardView target = targetPlayer;
                    target.setSelected(true);

                    int sourceSeat = source.info.seat;
                    int targetSeat = target.info.seat;

                    // Each player is passed with the seat it moves to
                    CardActions.swapSeats(source, targetSeat, target, sourceSeat, new MessageListener() {
                        @Override
                        public void onMessage(String error, JSONObject result) {
                            // Selection is cleared on any reply, with or without an error.
                            source.setSelected(false);
                            target.setSelected(false);
                        }
                    });
                } else {
                    dragged.cardSprite.setPosition(dragOrigin);
                }

                // Clearing dragged makes later drag and endDrag calls do nothing until startDrag
                // picks a view again.
                dragged = null;
                dragOffset = Vec2.ZERO;
                deselectAll();
            }
        }

        return false;
    }

    /**
     * -1 and 0 pass through unchanged; other numbers are 1-based places in state.sections (list
     * order, not info.seat). Example: seat 2 returns sections.get(1)'s player id. The valid range
     * is 1 to the list size.
     */
    public int seatToPlayerId(int seatNo)
    {
        return seatNo == -1 || seatNo == 0 ? seatNo : state.sections.get(seatNo - 1).info.playerId;
    }

    public void refreshAll()
    {
        for (int i=0;i<state.sections.size();i++)
        {
            PlayerCardView section = state.sections.get(i);
            // Each view recomputes its own rotation.
            section.updateRotation();
        }
    }

    /**
     * Inverse of seatToPlayerId: -1 and 0 are returned unchanged, an unknown id gives 0, otherwise
     * the 1-based place in state.sections.
     */
    public int seatNumberOf(int playerId)
    {
        if (playerId == -1 || playerId == 0) {
            return playerId;
        }

        for (int i=0; i<state.sections.size(); i++)
        {
            if (state.sections.get(i).info.playerId == playerId)
            {
                return i+1;
            }
        }

        return 0;
    }

    /**
     * Null for ids -1 and 0 and for ids not in the list.
     */
    public PlayerCardView playerById(int playerId)
    {
        if (playerId == -1 || playerId == 0) {
            return null;
        }
        for (int i=0; i<state.sections.size(); i++)
        {
            PlayerCardView pc = state.sections.get(i);
            if (pc.info.playerId == playerId) {
                return pc;
            }
        }

        return null;
    }

    /**
     * Clears only the highlight; the selected flag set by endDrag stays until the swap reply.
     */
    public void deselectAll()
    {
        for (int i=0; i<state.sections.size(); i++)
        {
            PlayerCardView playerCardView = state.sections.get(i);
            playerCardView.setHighlight(false);
        }
    }

    /**
     * Seat 0 and -1 map to ids 0 and -1, which give null.
     */
    public PlayerCardView playerBySeat(int seatNo)
    {
        return playerById(seatToPlayerId(seatNo));
    }
}
