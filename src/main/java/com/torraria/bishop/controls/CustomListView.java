/*
 * Plain ListView subclass with only the (Context, AttributeSet) constructor, so it is created from
 * layouts.
 */
package com.torraria.bishop.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
