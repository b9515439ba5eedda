/*
 * Plain ViewFlipper subclass with only the (Context, AttributeSet) constructor, so it is created
 * from layouts.
 */
package com.torraria.bishop.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {

	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
