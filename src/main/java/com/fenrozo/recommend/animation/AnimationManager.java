/*
 * Builds entrance animations that default to one second: a fade from 30% to full opacity, a
 * horizontal slide in from 480 pixels to the right, or a grow from nothing to full size about the
 * view's centre. getAnimation picks one of the three at random. Every getter returns a new
 * Animation using whatever duration was set last.
 */
package com.fenrozo.recommend.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

public class AnimationManager {
	private static final long DEFAULT_ANIMATION_DURATION = 1000L;

	private static final int TOTAL_ANIMATION_NUMBER = 3;

	private static final int ALPHA_ANIMATION_POSITION = 0;

	private static final int TRANSLATE_ANIMATION_POSITION = 1;

	private static final int SCALE_ANIMATION_POSITION = 2;

	private static final float FROM_ALPHA = 0.3f;
	private static final float TO_ALPHA = 1.0f;

	private static final float FROM_X_DELTA = 480.0f;
	private static final float TO_X_DELTA = 0.0f;
	private static final float FROM_Y_DELTA = 0.0f;
	private static final float TO_Y_DELTA = 0.0f;
	private static final float FROM_X = 0.0f;
	private static final float FROM_Y = 0.0f;

	private static final float PIVOT_X_VALUE = 0.5f;
	private static final float PIVOT_Y_VALUE = 0.5f;

	private static final float TO_X = 1.0f;
	private static final float TO_Y = 1.0f;

	private long mAnimationDuration = DEFAULT_ANIMATION_DURATION;


	/**
	 * Affects only animations built after this call; ones already returned keep the duration they
	 * were given.
	 */
	public void setAnimationDuration(long duration) {
		mAnimationDuration = duration;
	}

	public Animation getAlphaAnimation() {
		Animation alphaAnimation = new AlphaAnimation(FROM_ALPHA, TO_ALPHA);
		alphaAnimation.setDuration(mAnimationDuration);
		return alphaAnimation;
	}

	public Animation getTranslateAnimation() {
		Animation translateAnimation = new TranslateAnimation(FROM_X_DELTA,
				TO_X_DELTA, FROM_Y_DELTA, TO_Y_DELTA);
		translateAnimation.setDuration(mAnimationDuration);
		return translateAnimation;
	}

	public Animation getScaleAnimation() {
		Animation scaleAnimation = new ScaleAnimation(FROM_X, TO_X, FROM_Y,
				TO_Y, Animation.RELATIVE_TO_SELF, PIVOT_X_VALUE,
				Animation.RELATIVE_TO_SELF, PIVOT_Y_VALUE);
		scaleAnimation.setDuration(mAnimationDuration);
		return scaleAnimation;
	}

	public Animation getAnimation() {
		Animation animation;
		// A fresh Random yields 0, 1 or 2, matching the three position constants, so each kind is
		// equally likely.
		int currentAnimationPosition = new Random()
				.nextInt(TOTAL_ANIMATION_NUMBER);
		switch (currentAnimationPosition) {
		case ALPHA_ANIMATION_POSITION:
			animation = getAlphaAnimation();
			break;
		case TRANSLATE_ANIMATION_POSITION:
			animation = getTranslateAnimation();
			break;
		case SCALE_ANIMATION_POSITION:
			animation = getScaleAnimation();
			break;
		// nextInt(3) never yields anything else, so this fallback to the fade is not reached.
		default:
			animation = getAlphaAnimation();
			break;
		}
		return animation;
	}
}
