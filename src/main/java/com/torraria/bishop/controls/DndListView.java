/*
 * Reorders list rows by dragging. A press on a row's handle takes a bitmap snapshot of that row,
 * which is then drawn over the list at the finger's height. While the finger moves, each change of
 * the row under it goes to DragListener; lifting it gives the source and last position to
 * DropListener. A non-null mDragBitmap marks a drag in progress, and a cancel ends one without a
 * drop.
 */
package com.torraria.bishop.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torraria.bishop.R;

/**
 * List whose rows can be dragged by their handle (list_edit_icon_edit) and dropped at another position
 */
public class DndListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;

	private Bitmap mDragBitmap;
	private int mSrcDragPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	private int mDragY;
	private int mDragPointOffset;

	public DndListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With neither listener set, no drag can start and the list behaves as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDragListener != null || mDropListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != INVALID_POSITION) {
				// pointToPosition gives an adapter position, and subtracting the first visible
				// position turns it into a child index.
				ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
				// Rows without the handle view never start a drag.
				View handle = item.findViewById(R.id.list_edit_icon_edit);
				if (handle != null) {
					Rect r = new Rect();
					handle.getDrawingRect(r);
					item.offsetDescendantRectToMyCoords(handle, r);
					// Only x is tested, since pointToPosition already found the row under y.
					if (x >= r.left && x < r.right) {
						startDragging(item, itemnum, y);
						// Returning true takes over the gesture, so the following events arrive in
						// onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDragging(View item, int itemnum, int y) {
		// picture of the row that follows the finger
		mDragBitmap = Bitmap.createBitmap(Math.max(item.getWidth(), 1), Math.max(item.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		canvas.drawColor(getResources().getColor(R.color.dragndrop_background));
		item.draw(canvas);
		// Keeps the grab point under the finger: a row top of 120 and a touch at 150 give 30, so
		// the image is drawn at mDragY - 30.
		mDragPointOffset = y - item.getTop();
		mSrcDragPos = itemnum;
		mDragPos = itemnum;
		mDragY = y;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = (int) ev.getY();
			int itemnum = pointToPosition((int) ev.getX(), mDragY);
			// drag receives the previous hovered position, not the source; moving from row 2 over
			// row 3 to row 4 reports (2,3), then (3,4).
			if (itemnum != INVALID_POSITION && itemnum != mDragPos) {
				if (mDragListener != null) {
					mDragListener.drag(mDragPos, itemnum);
				}
				mDragPos = itemnum;
			}
			// scroll when the finger is near the top or bottom edge
			if (mDragY < getHeight() / 4) {
				// With a height of 800, a finger above 200 scrolls up by 100 px and one below 600
				// scrolls down by 100 px.
				smoothScrollBy(-getHeight() / 8, 0);
			} else if (mDragY > getHeight() * 3 / 4) {
				smoothScrollBy(getHeight() / 8, 0);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragBitmap = null;
			invalidate();
			if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null) {
				// from and to are equal when the finger never left the starting row.
				mDropListener.drop(mSrcDragPos, mDragPos);
			}
			mSrcDragPos = INVALID_POSITION;
			mDragPos = INVALID_POSITION;
			break;
		}
		// Consumes every event while dragging, so the list does not scroll or click under the
		// drag.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// x is fixed at 0, so the image only moves vertically.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointOffset, null);
		}
	}
}
