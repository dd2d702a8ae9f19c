/*
 * Builds the styled widgets that the dialogs place at absolute positions. Each factory method
 * creates a view sized to the given bounds, places it by setting X and Y, applies the pixel text
 * size and font shared by all widgets, and adds it to the container. Buttons and toggles get their
 * own GradientDrawable background. setButtonActive and setButtonInactive later recolor that
 * background and show or hide a linked panel, which makes a pair of buttons work as a mode switch.
 */
package com.norleren.carddeck.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.util.UiHelper;

public class WidgetFactory {

	/**
	 * The primary button style: white text on a blue rounded background with a thin black border.
	 */
	public static Button createButton(Context context, ViewGroup container, String text, Bounds b, View.OnClickListener clickListener) {
		Button button = new Button(context);
				
		// The bounds give only the size; the position comes from setX and setY below, not from
		// layout rules.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) b.width, (int) b.height);
		button.setLayoutParams(layoutParams);
		
				
		button.setText(text);
		button.setTransformationMethod(null);	
		
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
		button.setTypeface(tf);
		button.setTextColor(Color.WHITE);
    	
    	button.setX(b.left);
    	button.setY(b.top);
    	
    	button.setOnClickListener(clickListener);
    	
    	// A new drawable is made for each button, so recoloring one button later does not affect
    	// the others.
    	GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.rgb(84, 104, 177)); // Changes this drawbale to use a single color instead of a gradient
    	gd.setCornerRadius(8);
    	gd.setStroke(1, Color.rgb(0, 0, 0));
    	button.setBackgroundDrawable(gd);
    	
    	container.addView(button);
    	return button;
	}
	
	
	/**
	 * A single-line white input box. With numbersOnly, the input type is the plain number class
	 * with no signed or decimal flag added.
	 */
	public static EditText createEditText(Context context, ViewGroup container, Bounds b, boolean numbersOnly) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) b.width, (int) b.height);
		
    	EditText editText = new EditText(context);
    	editText.setLayoutParams(layoutParams);
    	editText.setX(b.left);
    	editText.setY(b.top);
    	editText.setBackgroundColor(Color.rgb(255, 255, 255));
    	editText.setMaxLines(1);
    	editText.setPadding(10, 5, 5, 5);
    	container.addView(editText);
    	
    	GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.rgb(255, 255, 255)); // Changes this drawbale to use a single color instead of a gradient
    	gd.setCornerRadius(5);
    	gd.setStroke(1, Color.rgb(0, 0, 0));
    	// This rounded drawable replaces the plain white color set above as the final background.
    	editText.setBackgroundDrawable(gd);
    	
    	if (numbersOnly) {
    		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    	} else {
    		editText.setInputType(InputType.TYPE_CLASS_TEXT);
    	}
    	// The keyboard's action key shows Done instead of moving to another field.
    	editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	
    	editText.setTransformationMethod(null);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
	    Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
	    editText.setTypeface(tf);
    	
    	return editText;
	}
	
	

	/**
	 * A black, left-aligned label fixed to exactly the size of the bounds by its min and max width
	 * and height.
	 */
	public static TextView createLabel(Context context, ViewGroup container, String text, Bounds b) {
		TextView txt = new TextView(context);
		txt.setText(text);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) b.width, (int) b.height);
		txt.setGravity(Gravity.LEFT);
		txt.setMinWidth((int) b.width);
		txt.setMaxWidth((int) b.width);
		txt.setMinHeight((int) b.height);
		txt.setMaxHeight((int) b.height);
		container.addView(txt);
		
		txt.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );  
		
	    txt.setX(b.left);
	    txt.setY(b.top);
	    
    	txt.setTransformationMethod(null);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
	    Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
	    txt.setTypeface(tf);
	    txt.setTextColor(Color.BLACK);
	    
	    return txt;
	}
	
	/**
	 * The listener is optional; a null listener leaves the toggle with only its built-in on and
	 * off switching.
	 */
	public static ToggleButton createToggle(Context context, ViewGroup container, String textOn, String textOff, boolean on, Bounds b, final View.OnClickListener clickListener) {
		ToggleButton button = new ToggleButton(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) b.width, (int) b.height);
		button.setLayoutParams(layoutParams);
		
		// The on and off texts are set before setChecked, which picks the label shown for the
		// starting state.
		button.setTextOff(textOff);
		button.setTextOn(textOn);
		button.setChecked(on);
    	
    	button.setX(b.left);
    	button.setY(b.top);
    	
    	if (clickListener != null)
    		button.setOnClickListener(clickListener);
    	
    	button.setTransformationMethod(null);
    	button.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
		button.setTypeface(tf);
		button.setTextColor(Color.WHITE);

    	
    	GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.rgb(84, 104, 177)); // Changes this drawbale to use a single color instead of a gradient
    	gd.setCornerRadius(5);
    	gd.setStroke(1, Color.rgb(0, 0, 0));
    	button.setBackgroundDrawable(gd);
    	
    	
    	container.addView(button);
		return button;
	}

	
	/**
	 * Same as createButton but with a black background and a radius of 5. These buttons are meant
	 * to be recolored by setButtonActive and setButtonInactive.
	 */
	public static Button createSecondaryButton(Context context, ViewGroup container, String text, Bounds bnd, View.OnClickListener clickListener) {
		Button button = new Button(context);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) bnd.width, (int) bnd.height);
		button.setLayoutParams(layoutParams);	
		
		button.setText(text);
		button.setTransformationMethod(null);	
		
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
		button.setTypeface(tf);
		button.setTextColor(Color.WHITE);
    	
    	button.setX(bnd.left);
    	button.setY(bnd.top);
    	
    	button.setOnClickListener(clickListener);
    	
    	GradientDrawable gd = new GradientDrawable();
    	gd.setColor(Color.BLACK); // Changes this drawbale to use a single color instead of a gradient
    	gd.setCornerRadius(5);
    	gd.setStroke(1, Color.rgb(0, 0, 0));
    	button.setBackgroundDrawable(gd);
    	    	
    	container.addView(button);
    	return button;
	}
	
	/**
	 * Marks the button as selected with a blue fill and white text, and makes its linked panel
	 * visible.
	 */
	public static void setButtonActive(Button button, View group) {
    	// The cast only works for buttons whose background is a GradientDrawable, such as those
    	// made by this class; any other background throws ClassCastException.
    	GradientDrawable gd = (GradientDrawable) button.getBackground();
    	gd.setColor(Color.rgb(43, 93, 156));
    	
    	button.setTextColor(Color.WHITE);
    	group.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Marks the button as unselected with a white fill and black text, and hides its panel.
	 * INVISIBLE keeps the panel's space in the layout, which fits the overlapping panels in
	 * DealDialog.
	 */
	public static void setButtonInactive(Button button, View group) {
    	GradientDrawable gd = (GradientDrawable) button.getBackground();
    	gd.setColor(Color.WHITE);
    	
    	button.setTextColor(Color.BLACK);
    	group.setVisibility(View.INVISIBLE);
	}
	
}
