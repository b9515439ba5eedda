/*
 * Finishes the first half of an icon flip. When that half ends, the visible icon is hidden and the
 * other one shown, and the shown icon is rotated from ±90 degrees back to 0 about its center over
 * 300 ms. isListIconShowing decides which icon goes and which comes.
 */
package com.torraria.bishop.util.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Ends the first half of a flip: swaps the list icon and the album icon and turns the new one back in
 */
public class DisplayNextView implements Animation.AnimationListener {
	private final boolean isListIconShowing;
	private final ImageView listIcon;
	private final ImageView albumIcon;

	public DisplayNextView(boolean isListIconShowing, ImageView listIcon, ImageView albumIcon) {
		this.isListIconShowing = isListIconShowing;
		this.listIcon = listIcon;
		this.albumIcon = albumIcon;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		// Posts the swap to the view's message queue instead of doing it inside the callback.
		listIcon.post(new SwapViews());
	}

	public void onAnimationRepeat(Animation animation) {
	}

	private final class SwapViews implements Runnable {
		public void run() {
			ImageView next;
			float fromDegrees;
			if (isListIconShowing) {
				listIcon.setVisibility(View.GONE);
				next = albumIcon;
				// Starts at -90 for the album icon and at +90 for the list icon, so the two
				// directions mirror each other.
				fromDegrees = -90;
			} else {
				albumIcon.setVisibility(View.GONE);
				next = listIcon;
				fromDegrees = 90;
			}
			next.setVisibility(View.VISIBLE);

			// Pivots on the view's center; the width and height are read after the view has been
			// made visible.
			FlipViewAnimation rotation = new FlipViewAnimation(fromDegrees, 0, next.getWidth() / 2.0f, next.getHeight() / 2.0f);
			rotation.setDuration(300);
			// fillAfter leaves the icon at 0 degrees once the animation ends.
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			next.startAnimation(rotation);
		}
	}
}
