/*
 * Builds the screen's widgets in code and places each one absolutely: a Bounds supplies the layout
 * width and height, and its left and top become the view's X/Y translation. Each widget method
 * attaches the new view to the given parent and returns it, so a caller needs the returned
 * reference only to change the widget later. Text widgets share one asset typeface, keep their
 * text case as given and size their text in raw pixels from UiHelper.getScaleFactor. initModules
 * empties the shared singleton managers, and addBackgroundImage lays a picture the size of the
 * display into the activity's view.
 */
package com.norleren.carddeck.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norleren.carddeck.cardops.CoinManager;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.cardops.HandController;
import com.norleren.carddeck.cardops.SeatManager;
import com.norleren.carddeck.cardops.SeatViews;
import com.norleren.carddeck.cardops.SectionController;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.table.CardOrder;
import com.norleren.carddeck.table.ChatManager;
import com.norleren.carddeck.table.GameLog;
import com.norleren.carddeck.table.ViewLayers;
import com.norleren.carddeck.util.BitmapLoader;
import com.norleren.carddeck.util.UiHelper;

public class ViewFactory {
    /**
     * Clears the state held by ten singletons reached through getInstance, one after another; run
     * it before rebuilding the table views so every manager starts empty.
     */
    public static void initModules() {
        HandController.getInstance().clear();
        CoinManager.getInstance().reset();
        SeatViews.getInstance().reset();
        SectionController.getInstance().clear();
        CommunalController.getInstance().clear();
        SeatManager.getInstance().reset();
        CardOrder.getInstance().resetSequence();
        GameLog.getInstance().reset();
        ChatManager.getInstance().reset();
        ViewLayers.getInstance().resetLayers();
    }

    /**
     * Builds a single-line input box; numeric true asks for the number keyboard and false for
     * plain text. The int casts cut the Bounds width and height to whole pixels, so 120.7 becomes
     * 120.
     */
    public static EditText createEditText(Context context, ViewGroup parent, Bounds bounds, boolean numeric) {
        // Padding is in raw pixels and is not scaled, so the inset is the same size on every
        // screen, with a wider gap on the left.
        final int CUSTOM_PADDING_LEFT = 10;
        final int CUSTOM_PADDING_TOP = 5;
        final int CUSTOM_PADDING_RIGHT = 5;
        final int CUSTOM_PADDING_BOTTOM = 5;

        final int MAX_LINES = 1;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        EditText editText = new EditText(context);
        editText.setLayoutParams(lp);
        editText.setX(bounds.left);
        editText.setY(bounds.top);
        // Background Color
        editText.setBackgroundColor(Color.rgb(255, 255, 255));
        // Max # of Lines
        editText.setMaxLines(MAX_LINES);
        // Padding
        editText.setPadding(CUSTOM_PADDING_LEFT, CUSTOM_PADDING_TOP, CUSTOM_PADDING_RIGHT, CUSTOM_PADDING_BOTTOM);
        parent.addView(editText);

        // Rounded Corners (done dynamically)
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(255, 255, 255));
        drawable.setCornerRadius(5);
        // This drawable replaces the white color set above, keeping the white fill and adding
        // 5-pixel rounded corners.
        editText.setBackgroundDrawable(drawable);

        // type of keyboard popup
        if (numeric) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // show a DONE action on the keyboard
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Font Properties
        editText.setTransformationMethod(null); // disables auto-uppercase
        // COMPLEX_UNIT_PX takes the size as raw pixels and skips density scaling, so every text
        // size in this class is a multiple of the scale factor: with a factor of 20, inputs, left
        // labels and toggles get 20 px, buttons 24 px and centered labels 50 px.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
        // Each call builds a new Typeface from the bundled font asset instead of sharing one
        // between widgets.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        editText.setTypeface(tf);

        return editText;
    }

    // centered label with a fixed width
    public static TextView createTextView(Context context, ViewGroup parent, String text, Bounds bounds) {
        TextView newView = new TextView(context);
        newView.setText(text);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        // Equal minimum and maximum widths pin the label to the bounds width, so long text wraps
        // inside it, and gravity centers each line horizontally and the text block vertically.
        newView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        newView.setMinWidth((int) bounds.width);
        newView.setMaxWidth((int) bounds.width);
        parent.addView(newView, lp);
        newView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        newView.setX(bounds.left);
        newView.setY(bounds.top);
        // Font Properties
        newView.setTransformationMethod(null); // disables auto-uppercase
        newView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2.5f * UiHelper.getScaleFactor());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        newView.setTypeface(tf);
        newView.setTextColor(Color.WHITE);

        return newView;
    }

    /**
     * Builds a filled, rounded button with a white label, attached to parent with the listener
     * already set.
     */
    public static Button createButton(Context context, ViewGroup parent, String text, Bounds bounds, View.OnClickListener listener) {
        Button newView = new Button(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        newView.setLayoutParams(lp);
        newView.setText(text);
        newView.setTransformationMethod(null); // disables auto-uppercase
        newView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.2f * UiHelper.getScaleFactor());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        newView.setTypeface(tf);
        newView.setBackgroundColor(Color.rgb(209, 216, 0));
        newView.setTextColor(Color.WHITE);

        newView.setX(bounds.left);
        newView.setY(bounds.top);
        newView.setOnClickListener(listener);

        // Rounded Corners (done dynamically)
        GradientDrawable drawable = new GradientDrawable();
        // This fill replaces the background color set earlier, so the button shows this shade
        // inside 5-pixel rounded corners.
        drawable.setColor(Color.rgb(146, 195, 0));
        drawable.setCornerRadius(5);
        newView.setBackgroundDrawable(drawable);

        parent.addView(newView);

        return newView;
    }

    /**
     * Uses the same sizing, font and listener handling as createButton, but stays transparent
     * inside and shows only its label and a border.
     */
    public static Button createOutlinedButton(Context context, ViewGroup parent, String text, Bounds bounds, View.OnClickListener listener) {
        Button newView = new Button(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        newView.setLayoutParams(lp);
        newView.setText(text);
        newView.setTransformationMethod(null); // disables auto-uppercase
        newView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.2f * UiHelper.getScaleFactor());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        newView.setTypeface(tf);
        newView.setBackgroundColor(Color.TRANSPARENT);
        newView.setTextColor(Color.rgb(209, 216, 0));

        newView.setX(bounds.left);
        newView.setY(bounds.top);
        newView.setOnClickListener(listener);

        // Rounded Corners (done dynamically)
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(5);
        // A 1-pixel stroke in the text color outlines the rounded shape.
        drawable.setStroke(1, Color.rgb(209, 216, 0));
        newView.setBackgroundDrawable(drawable);

        parent.addView(newView);

        return newView;
    }

    /**
     * Builds a transparent button with no label, so its bounds act as a tap target over whatever
     * lies behind it.
     */
    public static Button createInvisibleButton(Context context, ViewGroup parent, String text, Bounds bounds, View.OnClickListener listener) {
        Button newView = new Button(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        newView.setLayoutParams(lp);
        newView.setX(bounds.left);
        newView.setY(bounds.top);
        newView.setBackgroundColor(Color.TRANSPARENT);
        newView.setOnClickListener(listener);
        parent.addView(newView);

        return newView;
    }

    // left-aligned label with a fixed width
    public static TextView createLeftLabel(Context context, ViewGroup parent, String text, Bounds bounds) {
        // Built the same way as createTextView, except the text starts at the left edge and its
        // size is 1x the scale factor.
        TextView newView = new TextView(context);
        newView.setText(text);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        newView.setGravity(Gravity.LEFT);
        newView.setMinWidth((int) bounds.width);
        newView.setMaxWidth((int) bounds.width);
        parent.addView(newView);
        newView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        newView.setX(bounds.left);
        newView.setY(bounds.top);
        // Font Properties
        newView.setTransformationMethod(null); // disables auto-uppercase
        newView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        newView.setTypeface(tf);
        newView.setTextColor(Color.WHITE);

        return newView;
    }

    /**
     * Builds a rounded toggle whose label switches between textOn and textOff with its checked
     * state; the fill is one fixed color, so the checked and unchecked states differ only in their
     * text.
     */
    public static ToggleButton createToggleButton(Context context, ViewGroup parent, String textOn, String textOff, boolean isChecked, Bounds bounds, View.OnClickListener listener) {
        ToggleButton toggleButton = new ToggleButton(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        toggleButton.setLayoutParams(lp);
        toggleButton.setTextOff(textOff);
        toggleButton.setTextOn(textOn);
        // setChecked does not fire an OnClickListener, so setting the initial state raises no
        // callback.
        toggleButton.setChecked(isChecked);

        toggleButton.setX(bounds.left);
        toggleButton.setY(bounds.top);
        // A null listener is accepted and leaves the toggle with no click callback.
        if (listener != null)
            toggleButton.setOnClickListener(listener);

        // Font Properties
        toggleButton.setTransformationMethod(null); // disables auto-uppercase
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiHelper.getScaleFactor());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        toggleButton.setTypeface(tf);
        toggleButton.setTextColor(Color.WHITE);

        // Rounded Corners (done dynamically)
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(146, 195, 0));
        drawable.setCornerRadius(5);
        toggleButton.setBackgroundDrawable(drawable);

        parent.addView(toggleButton);

        return toggleButton;
    }

    public static void addBackgroundImage(Activity activity, ViewGroup mainView) {
        // background image
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports the display's usable area, which can leave out system bars, so the image
        // matches that area rather than the whole physical screen.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        ImageView backView = new ImageView(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        backView.setLayoutParams(lp);
        // CENTER_CROP keeps the picture's aspect ratio and trims the overflow, so an image shaped
        // unlike the screen fills it without stretching.
        backView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Plain ViewGroup params put the image at the parent's top-left; in a parent that draws
        // children in insertion order, adding it before other views keeps it beneath them.
        mainView.addView(backView);
        // The resource is loaded by name at the same width and height as the view.
        Bitmap backBitmap = BitmapLoader.loadScaledBitmap("back01", width, height);
        backView.setImageBitmap(backBitmap);
    }
}
