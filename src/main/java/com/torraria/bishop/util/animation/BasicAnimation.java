/*
 * Loads a fade animation resource and starts it on the given view.
 */
package com.torraria.bishop.util.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torraria.bishop.R;

public class BasicAnimation {

	public static Animation runFadeIn3AnimationOn(Context ctx, View target) {
		return runAnimationOn(ctx, target, R.anim.fade_in);
	}

	public static Animation runFadeOut3AnimationOn(Context ctx, View target) {
		return runAnimationOn(ctx, target, R.anim.fade_out);
	}

	/**
	 * The Animation is returned so callers can add a listener or check it after it has started.
	 */
	private static Animation runAnimationOn(Context ctx, View target, int animationId) {
		Animation animation = AnimationUtils.loadAnimation(ctx, animationId);
		target.startAnimation(animation);
		return animation;
	}
}
