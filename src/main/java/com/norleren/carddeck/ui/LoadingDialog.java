/*
 * Shows a single centered line of status text in a small dialog. setup must run before the dialog
 * is shown, because layoutContent reads the stored message when it builds the view.
 */
package com.norleren.carddeck.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.util.UiHelper;

public class LoadingDialog extends BaseDialog {

	/**
	 * Stores the bounds and message only; nothing is drawn until the dialog starts.
	 */
	public void setup(Bounds bnd, String msg) {
		super.setBounds(bnd);
		
		message = msg;
	}
	
	String message;
	
	public void layoutContent(Size size) {
		float width = size.width;
		float height = size.height;
		
		float textWidth = width * 0.9f;
		
		// Uses the activity kept by ActivityHolder as the context for the text view and for
		// loading the font asset.
		Context c = ActivityHolder.getInstance().activity; 
		
		TextView txt = new TextView(c);
		txt.setText(message);
		txt.setGravity(Gravity.CENTER);
		
		txt.setMinWidth((int) textWidth);
		txt.setMaxWidth((int) textWidth);
	    
	    txt.setTransformationMethod(null);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor() * 1.2f);
	    Typeface tf = 	Typeface.createFromAsset(c.getAssets(), "HelveticaNeue-Regular.ttf");
	    txt.setTypeface(tf);
	    
	    container.addView(txt);
        
	    // The text is measured after its size and font are set, so the measured size used for
	    // centering matches what is drawn.
	    txt.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
	    
	    // Centers the text in the container: a 400-pixel container and 360-pixel text give a left
	    // offset of 20.
	    int left = (int)((width - txt.getMeasuredWidth()) / 2.0f);
	    int top = (int)((height - txt.getMeasuredHeight()) / 2.0f);
	    
	    txt.setX(left);
	    txt.setY(top);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		removeDim();
		
		Size screenSize = UiHelper.getScreenSize();
		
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
