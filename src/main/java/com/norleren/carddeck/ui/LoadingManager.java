/*
 * Keeps at most one loading dialog on screen for the whole app. show replaces any current dialog,
 * and dismiss closes it and forgets it.
 */
package com.norleren.carddeck.ui;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;

public class LoadingManager {

	// singleton
	private static final LoadingManager instance = new LoadingManager();
		
	public static LoadingManager getInstance() {
			return instance;
	}
		
	private LoadingManager() {
	}
	
	private LoadingDialog dialog;
	private String message;
	
	/**
	 * A second show closes the first dialog before opening its own, so messages replace each
	 * other.
	 */
	public void show(String title) {
		if (dialog != null)
			dismiss();
		
		message = title;
		DebugLog.debug("Showing loading dialog " + title);
		
		if (dialog == null) {
			Size screenSize = UiHelper.getScreenSize();
			
			// Width is 400 pixels, capped at 80% of the screen, and height is half of it. A
			// 360-wide screen gives 288 by 144, centered 36 pixels from the left.
			float w = 400;
			if (w > screenSize.width * 0.8f)
				w = screenSize.width * 0.8f;
			float h = w / 2f;
			
			Bounds bnd = new Bounds((screenSize.width - w) / 2.0f, (screenSize.height - h) / 2.0f, w, h);
			
			dialog = new LoadingDialog();
			dialog.cancelableOnTouchOutside = false;
			dialog.setup(bnd, message);
			dialog.showFromManager();
		}
	}
	
	/**
	 * Does nothing beyond logging when no dialog is open, so extra calls are harmless.
	 */
	public void dismiss() {
		DebugLog.debug("Closing modal dialog " + message);
		if (dialog != null) {
			dialog.dismissWhenReady();
			dialog = null;
		}
	}
}
