/*
 * A Button that draws its background and text color from drawable resources declared in XML,
 * changing them as the button is pressed, focused or selected. The attribute constructors read the
 * drawable ids, check that the required ones exist and size the view to the normal bitmap.
 * onTouchEvent tracks the pressed flag and invalidates the view. On each draw, onDraw picks the
 * background and color from the pressed flag, the focus and the selected flag. setSelected needs a
 * selected drawable to have been declared.
 */
package com.torraria.bishop.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.torraria.bishop.R;

import junit.framework.Assert;

public class BitmapButton extends Button {

	/**
	 * Resource ids read from styleable indexes 0 to 3, in the order normal, focused, pressed,
	 * selected; 0 means not set.
	 */
	int drawableResNormal = 0;
	int drawableResFocused = 0;
	int drawableResPressed = 0;
	int drawableResSelected = 0;

	boolean isPressed = false;
	boolean isSelected = false;

	int normalTextColor = Color.WHITE;
	/**
	 * Text color used while the button is focused.
	 */
	int overTextColor = 0xFF1B1B1B;
	/**
	 * Text color used while the button is selected but neither pressed nor focused.
	 */
	int selectedTextColor = 0xFF01FEFB;

	public BitmapButton(Context context) {
		// Throws at once, because without an attribute set no drawable ids can be read.
		super(context);

		// Do not use this constructor, always specify drawable ids
		throw new RuntimeException("Drawable resource Id needed in the xml");
	}

	public BitmapButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributeSet(attrs);
		// Sets the normal background straight away, so the button has one before the first draw.
		setBackgroundResource(drawableResNormal);
	}

	public BitmapButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributeSet(attrs);
		setBackgroundResource(drawableResNormal);
	}

	private void initAttributeSet(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BitmapButton);

		// ensure highlight, focused and pressed images are there
		if (a.getString(0) != null && a.getString(1) != null
				&& a.getString(2) != null) {
			// The three ids are read only when all three attributes are present; otherwise they
			// stay 0 and the asserts below fail.
			drawableResNormal = a.getResourceId(0, 0);
			drawableResFocused = a.getResourceId(1, 0);
			drawableResPressed = a.getResourceId(2, 0);
		}

		if (a.getString(3) != null) {
			drawableResSelected = a.getResourceId(3, 0);
			// Assert throws AssertionFailedError when its condition is false, so a declared but
			// unresolvable selected drawable stops construction.
			Assert.assertTrue(drawableResSelected != 0);
		}

		// The normal, focused and pressed drawables are all required.
		Assert.assertTrue(drawableResNormal != 0);
		Assert.assertTrue(drawableResFocused != 0);
		Assert.assertTrue(drawableResPressed != 0);

		// sets width and height
		Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(),
				drawableResNormal);
		Assert.assertTrue(bmp != null);
		if (bmp != null) {
			// The view takes the size of the normal bitmap; for example, a 120x48 image gives a
			// 120x48 button.
			setWidth(bmp.getWidth());
			setHeight(bmp.getHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN sets the flag and UP or CANCEL clears it; other actions such as MOVE leave
		// it as it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.isPressed = true;
		} else if (MotionEvent.ACTION_UP == event.getAction()
				|| MotionEvent.ACTION_CANCEL == event.getAction()) {
			this.isPressed = false;
		}

		// Invalidating makes onDraw run again and choose the background for the new state.
		invalidate();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Focus takes priority: a focused button uses the focused drawable and the over color even
		// while pressed.
		if (isPressed == true || isFocused() == true) {
			setBackgroundResource(isFocused() ? drawableResFocused
					: drawableResPressed);
			setTextColor(isFocused() ? overTextColor : normalTextColor);
		} else if (isSelected == true) {
			setBackgroundResource(isFocused() ? drawableResFocused
					: drawableResSelected);
			setTextColor(isFocused() ? overTextColor : selectedTextColor);
		} else {
			setBackgroundResource(drawableResNormal);
			setTextColor(normalTextColor);
		}
		// The base class draws the text over the background chosen above.
		super.onDraw(canvas);
	}

	@Override
	public void setSelected(boolean selected) {
		// Only the local flag changes; super.setSelected is not called, so the View's own selected
		// state stays as it was.
		Assert.assertTrue(drawableResSelected != 0);
		isSelected = selected;
		invalidate();
	}
}
