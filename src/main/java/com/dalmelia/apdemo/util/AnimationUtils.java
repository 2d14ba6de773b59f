/*
 * Makes a view pulse by scaling it on both axes between 0.9 and 1.2, one two-second linear leg at
 * a time. startAnimation(View) starts a chain only while no set is held; startPlay builds a fresh
 * AnimatorSet, picks grow or shrink from isUp and flips it, and the end listener calls startPlay
 * again for the next leg. stopAnimation sets isStopAnimation before cancel(), because cancelling
 * also delivers onAnimationEnd, and that callback must find the flag set so that no further leg
 * starts.
 */
package com.dalmelia.apdemo.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AnimationUtils {
	private final int BREATH_INTERVAL_TIME = 2000;
	boolean isStopAnimation = false;

	/**
	 * Neither start nor stop resets isUp, so a chain restarted after a grow leg begins by
	 * shrinking.
	 */
	private boolean isUp = true;

	public AnimationUtils() {
		this.isStopAnimation = false;
	}

	public void stopAnimation() {
		try {
			isStopAnimation = true;
			if(animSet != null) {
				animSet.cancel();
				animSet = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startAnimation(View view) {
		if(animSet == null){
			isStopAnimation = false;
			startPlay(view, false);
		}
	}

	ObjectAnimator anim1;
	ObjectAnimator anim2;
	ObjectAnimator anim3;
	ObjectAnimator anim4;
	AnimatorSet animSet;

	private void setAnimOut(View view) {
		anim1 = ObjectAnimator.ofFloat(view, "scaleX", 0.9f,1.2f);
		anim2 = ObjectAnimator.ofFloat(view, "scaleY", 0.9f,1.2f);
	}

	private void setAnimIn(View view) {
		anim3 = ObjectAnimator.ofFloat(view, "scaleX", 1.2f,0.9f);
		anim4 = ObjectAnimator.ofFloat(view, "scaleY", 1.2f,0.9f);
	}

	private void startPlay(final View view, boolean isPoll) {
		if (!isStopAnimation) {
			animSet = new AnimatorSet();
			setAnimOut(view);
			setAnimIn(view);
			animSet.setDuration(BREATH_INTERVAL_TIME);
			animSet.setInterpolator(new LinearInterpolator());

			// 放大与缩小交替进行
			if (isUp) {
				animSet.playTogether(anim1, anim2);
				isUp = false;
			} else {
				animSet.playTogether(anim3, anim4);
				isUp = true;
			}
			animSet.start();
			animSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					startAnimation(view, true);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
		
	}

	private void startAnimation(View view, boolean isPoll) {
		startPlay(view, isPoll);
	}

}
