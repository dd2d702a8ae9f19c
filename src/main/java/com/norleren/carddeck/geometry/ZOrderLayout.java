/*
 * A custom ViewGroup that places each child at a fixed pixel offset taken from its PositionParams
 * and can draw the children in order of an integer zPosition view tag. Measuring sizes the layout
 * to the furthest right and bottom edges of its visible children, and layout puts each child's
 * top-left at its offset. When custom drawing order is on, a higher tag draws later, and therefore
 * on top, whatever the insertion order.
 */
package com.norleren.carddeck.geometry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norleren.carddeck.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZOrderLayout extends ViewGroup {
    private boolean sortByZ;

    public ZOrderLayout(Context context) {
        this(context, false);
    }

    public ZOrderLayout (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZOrderLayout (Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ZOrderLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super (context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Chains through the attribute constructor, which turns custom order on, and then overrides it
     * with the flag; passing false draws the children in insertion order.
     */
    public ZOrderLayout(Context context, boolean zBasedDrawOrder) {
        this(context, null);
        sortByZ = zBasedDrawOrder;
        setChildrenDrawingOrderEnabled(sortByZ);
    }

    private void sortByZPosition(ArrayList<View> views) {
        Collections.sort(views, new Comparator<View>() {
            @Override
            public int compare(View view1, View view2) {
                Object z1 = view1.getTag(R.string.zPosition);
                Object z2 = view2.getTag(R.string.zPosition);
                // A missing tag counts as z 0, and a present tag must be an Integer for the
                // unboxing cast to work. Tags 2, none and 1 sort as none, 1, 2; Collections.sort
                // is stable, so equal values keep their child index order.
                int z1Int = (z1 != null) ? (int) z1 : 0;
                int z2Int = (z2 != null) ? (int) z2 : 0;
                return (z1Int < z2Int ? -1 : (z1Int == z2Int ? 0 : 1));
            }
        });
    }

    @Override
    public void addView(View child) {
        // Index -1 appends the child at the end, which makes insertion order the tie-break among
        // equal z values.
        super.addView(child, -1);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are converted through generateLayoutParams(p), which leaves
        // left and top at 0.
        return p instanceof PositionParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new PositionParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PositionParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new PositionParams(p);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int iterationIndex) {
        ArrayList<View> viewsList = new ArrayList<>();
        for (int j = 0; j < getChildCount(); j++)
            viewsList.add(getChildAt(j));
        sortByZPosition(viewsList);
        // iterationIndex is a drawing slot, and the return value is the child index drawn in that
        // slot: for children A with z 2 and B with z 0, slot 0 returns B's index and slot 1
        // returns A's.
        return indexOfChild(viewsList.get(iterationIndex));
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final PositionParams lp = ((PositionParams) child.getLayoutParams());
                // Child coordinates are relative to this layout, so only the PositionParams offset
                // is used and not the l and t passed in.
                final int childLeft = 0 + lp.left;
                final int childTop = 0 + lp.top;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        final int count = getChildCount();
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                PositionParams lp = (PositionParams) child.getLayoutParams();
                int childRight = lp.left + child.getMeasuredWidth();
                int childBottom = lp.top + child.getMeasuredHeight();

                // The content extent is the largest left plus width and top plus height, skipping
                // GONE children: a child 50 wide at left 30 and another 100 wide at left 0 give a
                // width of 100.
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(
                resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Layout params that carry a fixed pixel offset; both XML inflation and the copy constructor
     * start left and top at 0.
     */
    public static class PositionParams extends ViewGroup.LayoutParams {

        public int left;
        public int top;

        public PositionParams(int w, int h, int left, int top) {
            super(w, h);
            this.left = left;
            this.top = top;
        }

        public PositionParams (Context c, AttributeSet attrs) {
            super(c, attrs);
            left = 0;
            top = 0;
        }

        public PositionParams (ViewGroup.LayoutParams source) {
            super(source);
        }

    }
}
