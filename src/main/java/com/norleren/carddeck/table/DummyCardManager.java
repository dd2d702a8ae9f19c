/*
 * Keeps a row of face-down card images inside another player's card group, one for each card that
 * player's seat section holds. updateDummyCards grows or shrinks the list to match that count and
 * then calls layoutDummyCards to reposition every image. init must run first to set the owner
 * group and the player id. All sizes and positions derive from the communal area width.
 */
package com.norleren.carddeck.table;

import java.util.ArrayList;

import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.SectionController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.ImageHolder;
import com.norleren.carddeck.geometry.LayoutHolder;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.util.DebugLog;

public class DummyCardManager
{
	private ArrayList<ImageHolder> dummyCards = new ArrayList<ImageHolder>();
	public LayoutHolder cardGroup;
	private int playerId;

	public void init(LayoutHolder owner, int playerId)
	{
		this.playerId = playerId;
		this.cardGroup = owner;
	}

	public void updateDummyCards()
	{
		// For the local user's own id, the whole update below is skipped and the existing dummies
		// are left as they are.
		int myPlayerId = UserIdStore.getInstance().getUserId();

		int seatNumber = SeatManager.getInstance().seatNumberOf(playerId);

		// --- hide dummy cards
		if (myPlayerId != playerId)
		{
			// how many players cards should show ?
			int targetCards = 0;
			// A seat number of zero or less counts as no seat, so the target stays 0 and every
			// dummy is removed.
			if (seatNumber > 0)
				targetCards = SectionController.getInstance()
						.getCardsInSection(seatNumber).size();

			if (targetCards < dummyCards.size())
			{
				// need to remove
				final int neededRemove = dummyCards.size() - targetCards;
				DebugLog.debug("Removing dummy cards:" + neededRemove);
				for (int i = 0; i < neededRemove; i++)
				{
					// Always takes the last element, so the most recently added dummies are
					// removed first.
					int index = dummyCards.size() - 1;
					ImageHolder hiddenCard = dummyCards.get(index);
					dummyCards.remove(index);
					hiddenCard.removeFromParent();
				}
			}

			else if (targetCards > dummyCards.size())
			{
				// need to add. Get correct dummy size
				final float communalScale = .3f * .25f;
				// Dummy width is 7.5% of the communal width, and height follows a 64:99 ratio;
				// e.g. a width of 800 gives 60 by about 92.8.
				float cardWidth = CommunalController.getInstance().communalArea.width
						* communalScale;
				int neededAdd = targetCards - dummyCards.size();
				DebugLog.debug("Adding dummy cards:" + neededAdd);
				Size dummySize = new Size(cardWidth, cardWidth * 99f / 64f);
				DebugLog.debug("Dumy size: " + dummySize.width + "," + dummySize.height);

				for (int i = 0; i < neededAdd; i++)
				{

					ImageHolder img = new ImageHolder(CardView.BACK, dummySize);
					// New images are parked at the origin; layoutDummyCards gives them their real
					// places straight afterwards.
					img.setCenter(new Vec2(0, 0));
					cardGroup.addChild(img.image);
					dummyCards.add(img);
				}
			}

			// Runs after either branch, and also when the count is already right.
			layoutDummyCards();
		}

	}

	public void layoutDummyCards()
	{
		Bounds commArea = CommunalController.getInstance().communalArea;
		float totalWidth = commArea.width * .4f;
		float actualWidth = commArea.width * .22f;
		float communalScale = .3f * .25f;
		float maxSpacing = commArea.width * communalScale * 0.3f;

		int numCards = dummyCards.size();
		// The 22% band is split evenly among the cards, capped at 2.25% of the width (0.075 ×
		// 0.3). E.g. a width of 800 with 4 cards gives 176/4 = 44, which is capped to 18. With
		// zero cards the division yields infinity, the cap clamps it, and the loop below does
		// nothing.
		float spacing = actualWidth / numCards;
		if (spacing > maxSpacing)
			spacing = maxSpacing;

		float goalWidth = numCards * spacing;

		// Centres the 22% band inside the 40%-wide card group; for a width of 800 this is
		// (320-176)/2 = 72.
		float startX = (totalWidth - actualWidth) / 2;
		float hiddenSpacing = 0.85f;
		// Each dummy sits 85% of a dummy's height down; for a width of 800 this is about 92.8 ×
		// 0.85 ≈ 78.9.
		float yPos = commArea.width * communalScale * (99f / 64f) * hiddenSpacing;

		// lay out from the last card to the first
		int dummyNumber = 0;
		// Walks backwards, so the last card in the list gets the leftmost x and the first card the
		// rightmost.
		for (int i = dummyCards.size() - 1; i >= 0; --i)
		{
			ImageHolder hidden = dummyCards.get(i);
			float xPos = startX + dummyNumber * spacing;
			hidden.setCenter(new Vec2(xPos, yPos));
			++dummyNumber;
		}
	}

}
