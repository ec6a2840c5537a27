package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * The pager of the control pages. A gesture that starts on the shown temperature SeekBar of a page
 * (id android.R.id.progress) belongs to the SeekBar: the pager neither intercepts nor swipes
 * during it.
 */
public class CustomViewPager extends ViewPager {
	/** True from a DOWN on the SeekBar until that gesture ends. */
	private boolean onSeekBar;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			onSeekBar = isOnShownSeekBar(ev);
		}
		if (onSeekBar) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				onSeekBar = false;
			}
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onSeekBar) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Whether the event's screen point lies on a shown SeekBar of the page under it.
	 */
	private boolean isOnShownSeekBar(MotionEvent ev) {
		float x = ev.getX() + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			if (x < page.getLeft() || x >= page.getRight()) {
				continue;
			}
			View bar = page.findViewById(android.R.id.progress);
			if (!(bar instanceof SeekBar) || !bar.isShown()) {
				return false;
			}
			int[] location = new int[2];
			bar.getLocationOnScreen(location);
			float rawX = ev.getRawX();
			float rawY = ev.getRawY();
			return rawX >= location[0] && rawX < location[0] + bar.getWidth()
					&& rawY >= location[1] && rawY < location[1] + bar.getHeight();
		}
		return false;
	}
}
