/*
 * Shows short-lived "name : message" lines in a strip just above the hand area; each line fades
 * in, holds, fades out and then removes itself. attach (through setLayout) must run before any
 * message, because it stores the parent layout and computes the strip bounds that showMessage
 * reads. postMessage moves the work onto the UI thread and then calls showMessage, which itself
 * builds and animates views and so belongs on that thread.
 */
package com.norleren.carddeck.game.messages;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.carddeck.Activity.ViewFactory;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.HandController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.PlayerCardView;
import com.norleren.carddeck.util.UiHelper;

public class MessageOverlay
{
	private RelativeLayout layout;
	private Bounds area;

	/**
	 * The strip is as wide as the hand area and 5% of the screen height tall, with its bottom edge
	 * on the hand's top; e.g. a 1000 px tall screen gives a 50 px strip. It must be re-run if the
	 * hand area moves, or messages land in the old place.
	 */
	public void updateArea()
	{
		Size screenSize = UiHelper.getScreenSize();
		Bounds handArea = HandController.getInstance().handArea;
		float displayHeight = screenSize.height * 0.05f;
		float displayWidth = handArea.width;
		float xPos = handArea.left;
		float yPos = handArea.top - displayHeight;
		area = new Bounds(xPos, yPos, displayWidth, displayHeight);
	}

	public void postMessage(final int playerId, final String message)
	{
		ActivityHolder ah = ActivityHolder.getInstance();
		ah.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showMessage(playerId, message);
			}
		});
	}

	public void attach(RelativeLayout rootLayout)
	{
		setLayout(rootLayout);
	}

	public void showMessage(int playerId, String message)
	{
		// Falls back to "Unknown" when the seat manager has no view for this id.
		String name = "Unknown";
		PlayerCardView pcv = SeatManager.getInstance().playerById(playerId);
		if (pcv != null)
			name = pcv.info.title;

		String composite = name + " : " + message;

		float xPos = area.left;
		// Text starts a third of the way down the strip but keeps the full strip height, so for a
		// 50 px strip it spans top+16.7 to top+66.7.
		float yPos = area.top + area.height / 3;
		Bounds textBounds = new Bounds(xPos, yPos, area.width, area.height);
		final TextView label = ViewFactory.createLeftLabel(
				ActivityHolder.getInstance().activity, layout, composite,
				textBounds);
		// Starts nearly transparent so the first animation below reads as a fade-in.
		label.setAlpha(0.1f);
		final Runnable removeLabel = new Runnable()
		{
			@Override
			public void run()
			{
				// remove from parent
				ViewGroup parent = (ViewGroup) label.getParent();
				parent.removeView(label);
			}
		};

		final Runnable fadeOut = new Runnable()
		{
			@Override
			public void run()
			{
				label.animate().withLayer().alpha(0.1f).setDuration(400)
						.withEndAction(removeLabel).start();
			}
		};

		final Runnable hold = new Runnable()
		{
			@Override
			public void run()
			{
				// Animating alpha from 1.0 to 1.0 over 1000 ms changes nothing visually; it only
				// acts as a one-second hold before fadeOut runs.
				label.animate().withLayer().alpha(1.0f).setDuration(1000)
						.withEndAction(fadeOut).start();
			}
		};

		// Starts the chain: 200 ms fade-in, then the 1000 ms hold, then the 400 ms fade, then
		// removal, about 1.6 s in all.
		label.animate().withLayer().alpha(1.0f).setDuration(200)
				.withEndAction(hold).start();

	}

	public void setLayout(RelativeLayout rootLayout)
	{
		this.layout = rootLayout;
		// The strip bounds are recomputed each time a layout is set, so re-attaching also picks up
		// a moved hand area.
		updateArea();
	}
}
