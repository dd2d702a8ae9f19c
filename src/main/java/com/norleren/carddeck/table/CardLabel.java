/*
 * Pairs a text label with the layout holder that contains it.
 */
package com.norleren.carddeck.table;

import android.widget.TextView;

import com.norleren.carddeck.geometry.LayoutHolder;

public class CardLabel
{
	public LayoutHolder holder;
	public TextView label;
}
