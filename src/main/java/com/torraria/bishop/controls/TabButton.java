/*
 * A tab Button that changes its background drawable and text color according to pressed, focused
 * and selected state. onTouchEvent keeps the pressed flag and invalidates, setSelected stores the
 * selected flag, and onDraw chooses among the over, selected and off drawables on each draw.
 */
package com.torraria.bishop.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.torraria.bishop.R;

public class TabButton extends Button {
	/**
	 * Set on ACTION_DOWN and cleared on UP or CANCEL; onDraw reads both flags.
	 */
	boolean isPressed = false;
	boolean isSelected = false;
	
	int selectedTextColor = 0xFF40423D;
	int offTextColor = 0xFF808080;
	
	public TabButton(Context context) {
		super(context);
	}

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.isPressed = true;
		}
		else if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
		{
			this.isPressed = false;
		}
		
		invalidate();
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Pressed or focused takes priority over selected and shows the over drawable.
		if(isPressed == true || isFocused() == true)
		{
			setBackgroundResource(R.drawable.tab_over);
			
			setTextColor(selectedTextColor);
		}
		else if(isSelected == true)
		{
			// Selected tabs use the selected drawable and the darker text color.
			setBackgroundResource(isFocused() ? R.drawable.tab_over : R.drawable.tab_selected);
			setTextColor(selectedTextColor);
		}
		else
		{
			// A tab that is neither pressed, focused nor selected falls back to the off drawable
			// and grey text.
			setBackgroundResource(R.drawable.tab_off);

			setTextColor(offTextColor);
		}
		super.onDraw(canvas);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		// Does not call super.setSelected; only this class's flag changes, followed by a redraw.
		isSelected = selected;
		invalidate();
	}
}
