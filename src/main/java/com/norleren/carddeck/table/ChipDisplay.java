/*
 * Draws one coin or chip on the communal table as a square frame view holding an image, a
 * highlight box and an amount label. It also maps between pixel positions and the 0..1000 communal
 * coordinates kept in the Coin node. bind is the entry point: it stores the node and places the
 * frame with addTo. It then builds the image (skipped for chips owned by another player), the
 * bounds, the highlight box and the label in that order, shows the amount and moves a free chip to
 * its stored position. All sizes derive from the communal area width, and updatePosition writes
 * the frame's position back into node.position.
 */
package com.norleren.carddeck.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norleren.carddeck.callback.Completion;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.geometry.ColorBox;
import com.norleren.carddeck.geometry.ImageHolder;
import com.norleren.carddeck.geometry.LayoutHolder;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.geometry.Vec2;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.cardops.CommunalController;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.UiHelper;

public class ChipDisplay {

    /**
     * The coin state shown here. bind sets it, and most other methods read it, so they must not
     * run before bind.
     */
    public Coin node;

    public ColorBox fill;

    public com.norleren.carddeck.geometry.ImageHolder chipImage;

    public Bounds bounds;

    public ChipDisplay linked;

    /**
     * Only recorded and logged here; isSpinning is the only reader in this class.
     */
    private boolean spinning;

    public TextView amountText;

    public LayoutHolder frame;

    public ChipDisplay() {

    }

    // Converts a position in the 0..1000 communal coordinate space (y pointing up) to pixels
    public static Vec2 toPixels(Vec2 pos) {
        Bounds bounds = CommunalController.getInstance().communalArea;

        final float SCALE = 1000.0f;
        // Example: with an area left of 100 and a width of 500, pos.x 500 gives 0.5 * 500 + 100 =
        // 350. Because y is flipped, pos.y 1000 maps to bounds.top.
        float x = (pos.x / SCALE) * (bounds.width) + (bounds.left);
        float y = (bounds.height) * (1.0f - (pos.y / SCALE)) +  (bounds.top);
        return new Vec2(x, y);
    }

    // The inverse of toPixels
    public static Vec2 fromPixels(Vec2 pixels) {
        Bounds bounds = CommunalController.getInstance().communalArea;
        float x = (pixels.x - bounds.left) / bounds.width * 1000.0f;
        float y = (1.0f - (pixels.y - bounds.top) / bounds.height) * 1000.0f;
        return new Vec2(x, y);
    }

    /**
     * The asset depends only on the shared chipsEnabled flag, so changing that flag affects only
     * images created afterwards.
     */
    private String imageName() {
        if(CardOrder.getInstance().chipsEnabled) {
            return "chip";
        } else {
            return "coin";
        }
    }

    /**
     * The label is exactly chip width (min and max both set) so centred text spans the frame. Text
     * size in pixels is the UI scale factor times scale. topLeft is the view's top-left corner.
     */
    public TextView makeText(String text, LayoutHolder parent, Vec2 topLeft, float scale) {

        Size magSize = chipSize();
        float width = magSize.width;
        float height = magSize.height;

        Context context = ActivityHolder.getInstance().activity;
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth((int)width);
        textView.setMaxWidth((int)width);
        textView.setTextColor(Color.rgb(0, 0, 0));
        parent.addChild(textView);
        textView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)width, (int)height);
        textView.setLayoutParams(params);
        textView.setTransformationMethod(null);
        float scaleFactor = UiHelper.getScaleFactor();
        // Example: the scale of 1.5 used for the local player's label makes the text half again as
        // large as the base scale factor.
        scaleFactor *= scale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFactor);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Regular.ttf");
        textView.setTypeface(tf);

        textView.setX(topLeft.x);
        textView.setY(topLeft.y);
        return textView;
    }

    /**
     * The amount is stored in node.amount and shown by refreshAmount, so createLabel must already
     * have run.
     */
    public void setAmount(int amount) {
        node.amount = amount;
        refreshAmount();
    }


    /**
     * Must run before createImage, createShape and createLabel, which all add children to frame.
     * The local player's chip sits near the bottom of the screen, its left edge at the middle so it
     * stands beside the local seat label (SeatViews, at 30%); another owner's chip sits near the
     * top of the area; an unowned chip starts at the origin.
     */
    public void addTo(ViewGroup layout) {

        Size frameSize = chipSize();
        LayoutHolder newframe = new LayoutHolder(frameSize);

        View view = newframe.getView();
        // Registers the frame with ViewLayers at layer 200000, so bringLayersToFront stacks it
        // among the other registered views. The local player's frame is raised further below.
        ViewLayers.getInstance().setZPosition(view, 200000);

        Size screenSize = UiHelper.getScreenSize();
        Bounds playerArea = CommunalController.getInstance().communalArea;

        Vec2 pos;
        if(node.isOwnedByLocalPlayer()) {
            float size = playerArea.width * 0.1f * 1.4f;
            float x = screenSize.width * 0.5f;
            float margin = screenSize.width * 0.02f;
            // The frame is square (chipSize), so subtracting its width keeps its bottom a margin
            // of 2% of the screen width above the screen's bottom edge.
            float y = screenSize.height - margin - frameSize.width;
            pos = new Vec2(x, y);

            newframe.setPosition(pos);
            view = newframe.getView();
            ViewLayers.getInstance().setZPosition(view, 20000000);

        } else if(node.isOwned()) {
            float pad = playerArea.width * 0.022f;
            float x = playerArea.width * 0.4f;
            // Centres the frame within the left 40% of the area width. Example: an area 1000 wide
            // gives a 200 frame and x = (400 - 200) / 2 = 100.
            x = (x - frameSize.width) / 2;
            float y = pad;
            pos = new Vec2(x, y);
            newframe.setPosition(pos);
        } else {
            pos = new Vec2(0, 0);
            newframe.setPosition(pos);
        }

        view = newframe.getView();

        // The frame must be in the layout and stored before createImage, createShape and
        // createLabel add their children to it.
        layout.addView(view);

        frame = newframe;
    }

    public  void bind(ViewGroup layout, Coin state) {
        node = state;

        addTo(layout);

        // Chips owned by another player get no image, so chipImage stays null for them.
        if(!node.isOwnedByOther()) {
            DebugLog.debug("Creating image node...");
            createImage();
        }

        createBounds();
        createShape();
        createLabel();

        // The label now exists, so refreshAmount inside setAmount can write to it.
        setAmount(node.amount);

        applyPosition();

        spinning = false;
    }

    public void animateTo(Vec2 pos, final Completion compl) {

         // Only free chips animate. For any other chip the call returns at once and compl is never
         // invoked.
         if(!node.isFree()) {
             return;
         }

        Runnable action = new Runnable() {
            public void run() {

                DebugLog.debug("Running post animate block");
                if (compl != null) {
                    compl.onDone();
                }
            }
        };
        // Moves the frame's top-left corner to pos, given in pixels rather than communal
        // coordinates, over 150 ms; compl runs when the animation ends.
        long duration = 150;
        View view = frame.getView();
        view.animate()
                .withLayer()
                .x(pos.x).y(pos.y)
                .setDuration(duration)
                .withEndAction(action)
                .start();


    }

    public void setSpinning(boolean value) {
        spinning = value;
        logSpinning(spinning);

    }


    public void logSpinning(boolean value) {
        DebugLog.debug("Setting spiin: " + (value ? "Y" : "N"));
    }

    public boolean isSpinning() {
        return spinning;
    }

    public boolean contains(Vec2 point) {
        Vec2 pos = frame.getPosition();
        // The hit area is the frame's current top-left corner with the size set by createBounds,
        // so createBounds must have run before this.
        Bounds hitBounds = new Bounds(pos.x, pos.y, bounds.width, bounds.height);
        return  hitBounds.contains(point);
    }

    public void createImage() {
        Bounds playerArea = CommunalController.getInstance().communalArea;
        // The image starts at 10% of the area width, half the frame's 20%, and is centred in the
        // frame before layoutImage resizes it.
        float magSize = playerArea.width * 0.1f;
        Size size = new Size(magSize, magSize);

        chipImage = new ImageHolder(imageName(), size);

        chipImage.setScale(new Size(magSize, magSize));
        Size chipSize = chipSize();

        Vec2 center = new Vec2((chipSize.width - magSize)/2, (chipSize.height -magSize)/2);
        chipImage.setCenter(center);

        View imageView = chipImage.image;
        frame.addChild(imageView);
        layoutImage(false);
    }

    public Size chipSize() {
        // Each side of the frame is 20% of the communal area width; a 1000-pixel area gives a 200
        // by 200 frame.
        float magSize = CommunalController.getInstance().communalArea.width * 0.1f * 2;

        return new Size(magSize, magSize);
    }

    public void layoutImage(boolean animate){
        Bounds playerArea = CommunalController.getInstance().communalArea;
        float magSize = playerArea.width * 0.1f;
        // The local player's image is 1.4 times the base size. With animate set, any other chip
        // doubles to fill the frame; otherwise it stays at half the frame. The image is then
        // recentred for its new size.
        if(node.isOwnedByLocalPlayer()) {
            magSize *= 1.4f;
        } else if(animate) {
            magSize *= 2.0f;
        }
        Size imageSize = new Size(magSize, magSize);
        chipImage.setScale(imageSize);

        Size chipSize = chipSize();
        float x = (chipSize.width - imageSize.width)/2;
        float y = (chipSize.height - imageSize.height)/2;
        chipImage.image.setX(x);
        chipImage.image.setY(y);
    }

    public Size iconSize() {
        Size screenSize = UiHelper.getScreenSize();
        float magSize = screenSize.width * 0.1f;
        return new Size(magSize, magSize);
    }

    public void setHighlight(boolean b) {
        if(b) {
            // Highlight is a translucent red, and 0 makes the box fully transparent.
            fill.setColor(Color.argb(200, 255, 55, 55));
        } else {
            fill.setColor(0);
        }
    }

    public void createBounds() {
        Size size = chipSize();
        bounds = new Bounds(0, 0, size.width, size.height);
    }

    public void createShape() {
        fill = new ColorBox(bounds);
        setHighlight(false);
        frame.addChild(fill.getView());
    }

    public void createLabel() {
        float textScale = 1;
        if(node.isOwnedByLocalPlayer()) {
            textScale = 1.5f;
        }

        Size chipSize = chipSize();
        Size frameSize = iconSize();

        Vec2 textpoint = new Vec2(
                ((chipSize.width - frameSize.width)/2),
                ((chipSize.height - frameSize.height)/2)

        );
        // The label spans the frame from its top-left corner and stays empty until refreshAmount
        // sets its text.
        amountText = makeText("", frame, new Vec2(0, 0), textScale);

        if(node.isOwnedByLocalPlayer()) {
            amountText.setTextColor(Color.rgb(0, 0, 0));
        } else if(node.isOwned()) {
            amountText.setTextColor(Color.YELLOW);
        }
    }

    public void refreshAmount() {
        // Example: an amount of 25 shows as $25.
        amountText.setText("$" + node.amount);
    }

    public Vec2 getCenter(){
        Size size = chipSize();
        Vec2 pos = frame.getPosition();
        return new Vec2(pos.x + size.width/2, pos.y + size.height/2);
    }

    // Stores the chip center in the 0..1000 communal coordinate space (y pointing up)
    public void updatePosition() {

        Bounds playerArea = CommunalController.getInstance().communalArea;

        Size size = chipSize();
        Vec2 pos = frame.getPosition();
        // Uses the frame's centre rather than its corner as the stored point.
        Vec2 pos2 = new Vec2(pos.x + size.width/2, pos.y + size.height/2);
        Vec2 relpos = new Vec2(
                (pos2.x - playerArea.left) / playerArea.width,
                (pos2.y - playerArea.top) / playerArea.height
        );

        final float SCALE = 1000.0f;
        float x = relpos.x * SCALE;
        // Example: with an area top of 0 and a height of 800, a centre y of 200 gives relpos 0.25
        // and a stored y of 750.
        float y = (1.0f - relpos.y) * SCALE;
        node.position = new Vec2(x, y);
    }

    public void applyPosition(){
        // Only free chips are moved to their stored position; the others keep the place chosen in
        // addTo.
        if(node.isFree()) {
            Vec2 newPos = toPixels(node.position);
            Vec2 pos = frame.topLeftFor(newPos, new Size(1, 1));
            frame.setPosition(pos);
        }
    }

    public Vec2 getPosition(){
        return frame.getPosition();
    }
}
