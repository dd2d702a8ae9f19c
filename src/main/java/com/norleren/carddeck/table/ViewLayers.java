/*
 * Keeps a shared list of views, each with an integer layer value stored in its tag, and restacks
 * them on request. setZPosition registers a view and sets its layer. bringLayersToFront sorts the
 * list by layer and brings each view to the front in ascending order, so the highest value ends on
 * top. Below SDK level 19 the affected views are also re-laid out and redrawn by hand.
 */
package com.norleren.carddeck.table;

import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.norleren.carddeck.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewLayers {
    private static final ViewLayers instance = new ViewLayers();

    private ArrayList<View> layers;

    private ViewLayers(){
        initLayers();
    }

    public static ViewLayers getInstance() {
        return instance;
    }

    public static void refreshView(View view) {
        int sdk = android.os.Build.VERSION.SDK_INT;

        // Only below SDK 19 are an explicit layout request and redraw issued; on newer levels this
        // does nothing.
        if( sdk < 19) {
            view.requestLayout();
            view.invalidate();
        }
    }

    private void sortLayers(ArrayList<View> list){
            Collections.sort(list, new Comparator<View>() {
                public int compare(View o1, View o2) {
                    return compareZ(o1, o2);
                }

                public int compareZ(View o1, View o2) {

                    // A view with no layer tag counts as layer 0.
                    int z1 = 0;
                    int z2 = 0;

                    Object obj1 = o1.getTag(R.string.zPosition);
                    if(obj1 != null) {
                        z1 = (Integer )obj1;
                    }


                    Object obj2 = o2.getTag(R.string.zPosition);
                    if(obj2 != null) {
                        z2 = (Integer )obj2;
                    }


                    if (z1 < z2) {
                        return -1;
                    } else if (z1 == z2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
    }

    private void initLayers() {
        resetLayers();
    }

    public void setZPosition(View view, int zPosition) {
        // A view is added only once; a second call only updates its layer value.
        if(!layers.contains(view)) {
            layers.add(view);
        }
        view.setTag(R.string.zPosition, zPosition);
    }

    public int getZPosition(View item) {
        Object value = item.getTag(R.string.zPosition);
        if(value != null) {
            return (Integer) value;

        }
        return 0;
    }

    public void resetLayers(){
        // Drops all registrations; the views keep their tags but are no longer restacked.
        layers = new ArrayList<>();
    }

    public void bringLayersToFront(){
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Sorting ascending and bringing each view to the front in turn leaves the highest layer
        // frontmost.
        sortLayers(layers);

        RelativeLayout result = null;

        for(int i = 0; i < layers.size(); i++) {
            View item = layers.get(i);
            item.bringToFront();
            if(result == null) {
                // Only the parent of the lowest-layer view is kept, and below SDK 19 only that
                // parent is refreshed.
                result = (RelativeLayout)item.getParent();
            }

        }

        if(sdk < 19 && result != null) {
            result.requestLayout();
            result.invalidate();
        }
    }
}
