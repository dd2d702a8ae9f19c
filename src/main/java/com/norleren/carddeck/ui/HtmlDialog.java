/*
 * Shows the game log as formatted HTML in a dialog over a see-through dark window, and keeps it
 * current. Setting the bounds registers the dialog as the GameLog listener. The layout renders the
 * log's text at that moment, and later log changes replace the text through onLogUpdated.
 */
package com.norleren.carddeck.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.util.UiHelper;

public class HtmlDialog extends BaseDialog implements GameLog.LogListener {

	private TextView htmlText;
	
	@Override
    public void setBounds(Bounds bnd) {
    	super.setBounds(bnd);
    	// Replaces any listener registered earlier, because GameLog holds a single listener field.
    	GameLog.getInstance().listener = this;
	}
	
	public void layoutContent(Size size) {
		float width = size.width;
		float height = size.height;
		
		htmlText = new TextView(this.getContext());
		// Reads the whole log once at build time; later changes arrive through onLogUpdated.
		String html = GameLog.getInstance().getLog();
		htmlText.setText(Html.fromHtml(html));
		htmlText.setGravity(Gravity.TOP);
		htmlText.setBackgroundColor(Color.TRANSPARENT);
		UiHelper.applyLayout(htmlText, new Bounds(width*0.06f, height*0.1f, width*0.88f, height*0.75f));
		
		container.addView(htmlText);
		
		htmlText.setTransformationMethod(null);
		// The size is in pixels and equals the shared scale factor, the same as the widgets made
		// by WidgetFactory.
		htmlText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
	    Typeface tf = 	Typeface.createFromAsset(this.getContext().getAssets(), "HelveticaNeue-Regular.ttf");
	    htmlText.setTypeface(tf);
		  
	    // close button
    	WidgetFactory.createButton(getContext(), container, "Close", 
    			new Bounds(width*0.35f, height*0.88f, width*0.30f, width*0.13f),
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	dismissWhenReady();
	            }
	        });
	}

	@Override
	public void onLogUpdated(String s) {
		// Updates that arrive before layoutContent has built the view are ignored, but the build
		// reads the current log anyway.
		if (htmlText != null)
			htmlText.setText(Html.fromHtml(s));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		removeDim();
		// Instead of the standard dim, the window is filled with black at alpha 0xbf out of 0xff,
		// roughly three quarters opaque.
		setWindowColor(Color.argb(0xbf, 0x00, 0x00, 0x00));
		
		
		container.post(new Runnable() {
            @Override
            public void run() {
                // Built once: onStart runs again when the app comes back to the open dialog.
                if (container.getChildCount() == 0)
                    layoutContent(new Size(container.getWidth(), container.getHeight()));
            }
        });
	}
}
