/*
 * Static helpers that start short view animations: rotations about the view's centre, slides
 * measured in multiples of the view's own size, fades, and scales from a chosen corner or the
 * centre. Each animation uses fillAfter, so the end pose is kept. Slides, fades and scales share
 * CommonListener, which sets the view's visibility when the animation starts and clears the
 * animation when it ends. Rotations have no listener, so their end angle stays until something
 * clears it.
 */
package com.galdarix.internet.smartairV1.app.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class ADAnimationUtils {
	public static void rotateRight(View v) {
		v.startAnimation(generateNormalRotate(0, 90));
	}

	public static void rotateBackFromRight(View v) {
		v.startAnimation(generateNormalRotate(90, 0));
	}

	public static void rotateUp(View v) {
		rotateUp(v, false);
	}

	public static void rotateDown(View v) {
		rotateDown(v, false);
	}

	public static void rotateUp(View v, boolean upright) {
		clearAnimation(v);
		// With upright false this turns from 0 to -180 degrees, and with true from 0 to 180.
		// rotateDown plays the matching turn back to 0, and any running animation is cleared
		// first.
		v.startAnimation(generateNormalRotate(0, (upright ? 1 : -1) * 180));
	}

	public static void rotateDown(View v, boolean upright) {
		clearAnimation(v);
		v.startAnimation(generateNormalRotate((upright ? 1 : -1) * 180, 0));
	}

	private static RotateAnimation generateNormalRotate(float fromDegrees,
			float toDegrees) {
		RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		return anim;
	}

	public static void dropIn(View v) {
		// Offsets are fractions of the view's own width and height: y from -1 to 0 slides the view
		// in from one height above its place.
		v.startAnimation(generateNormalTranslate(0, 0, -1, 0, true, v));
	}

	public static void dropOut(View v) {
		v.startAnimation(generateNormalTranslate(0, 0, 0, 1, false, v));
	}

	public static void raiseIn(View v) {
		v.startAnimation(generateNormalTranslate(0, 0, 1, 0, true, v));
	}

	public static void raiseOut(View v) {
		v.startAnimation(generateNormalTranslate(0, 0, 0, -1, false, v));
	}

	public static void rightIn(View v) {
		v.startAnimation(generateNormalTranslate(1, 0, 0, 0, true, v));
	}

	public static void rightOut(View v) {
		v.startAnimation(generateNormalTranslate(0, 1, 0, 0, false, v));
	}

	/**
	 * Takes start and end x, then start and end y, each relative to the view's own size, and runs
	 * for 350 ms.
	 */
	private static TranslateAnimation generateNormalTranslate(float x,
			float toX, float y, float toY, boolean makeVisible, View v) {
		TranslateAnimation t = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, x,
				TranslateAnimation.RELATIVE_TO_SELF, toX,
				TranslateAnimation.RELATIVE_TO_SELF, y,
				TranslateAnimation.RELATIVE_TO_SELF, toY);
		t.setDuration(350);
		t.setFillAfter(true);
		t.setAnimationListener(new CommonListener(v, makeVisible));
		return t;
	}

	public static void fadeIn(View v) {
		v.startAnimation(generateNormalAlpha(v, true));
	}

	public static void fadeOut(View v) {
		v.startAnimation(generateNormalAlpha(v, false));
	}

	private static AlphaAnimation generateNormalAlpha(View v,
			boolean makeVisible) {
		// Fade in goes from alpha 0 to 1 and fade out from 1 to 0, over one second, slowing toward
		// the end.
		AlphaAnimation anim = new AlphaAnimation(makeVisible ? 0f : 1f, makeVisible ? 1f : 0f);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(new CommonListener(v, makeVisible));
		return anim;
	}

	public static void zoomOut(View v, ZoomAnchor anchor) {
		// Anchors are fractions of the view's size. LeftTop has no case and keeps 0, 0, the
		// top-left corner; Center gives 0.5, 0.5.
		float anchorX = 0.0f, anchorY = 0.0f;
		switch (anchor) {
		case LeftBottom:
			anchorY = 1.0f;
			break;
		case RightBottom:
			anchorX = anchorY = 1.0f;
			break;
		case RightTop:
			anchorX = 1.0f;
			break;
		case Center:
			anchorX = anchorY = 1.0f / 2.0f;
			break;
		}

		v.startAnimation(generateNormalScale(v, true, anchorX, anchorY));
	}

	public static void zoomIn(View v, ZoomAnchor anchor) {
		float anchorX = 0.0f, anchorY = 0.0f;
		switch (anchor) {
		case LeftBottom:
			anchorY = 1.0f;
			break;
		case RightBottom:
			anchorX = anchorY = 1.0f;
			break;
		case RightTop:
			anchorX = 1.0f;
			break;
		case Center:
			anchorX = anchorY = 1.0f / 2.0f;
			break;
		}

		v.startAnimation(generateNormalScale(v, false, anchorX, anchorY));
	}

	private static ScaleAnimation generateNormalScale(View v, boolean out,
			float px, float py) {
		// out true grows the view from scale 0 to 1 and makes the listener show it; out false
		// shrinks it from 1 to 0 and hides it. So zoomOut grows the view and zoomIn shrinks it.
		ScaleAnimation anim = new ScaleAnimation(out ? 0 : 1f, out ? 1f : 0,
				out ? 0 : 1f, out ? 1f : 0, ScaleAnimation.RELATIVE_TO_SELF,
				px, ScaleAnimation.RELATIVE_TO_SELF, py);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(new CommonListener(v, out));
		return anim;
	}

	private static class CommonListener implements Animation.AnimationListener {
		private View v = null;
		private boolean makeVisible;

		public CommonListener(View v, boolean makeVisible) {
			super();
			this.v = v;
			this.makeVisible = makeVisible;
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			// Out animations set the view invisible at the start, not at the end.
			v.setVisibility(makeVisible ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Clearing drops the filled end state, so the view then keeps only the visibility set
			// at the start.
			v.clearAnimation();
		}
	}

	private static void clearAnimation(View v) {
		if (v.getAnimation() != null) {
			v.clearAnimation();
		}
	}

	public static enum ZoomAnchor {
		LeftBottom, RightBottom, LeftTop, RightTop, Center
	}
}
