package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galdarix.internet.smartairV1.app.listener.OnToggleStateChangedListener;

/**
 * A slide switch: a background with a button that sits on the left (off) or on the right (on).
 * A tap flips the state; a drag moves the button and the side it is released on decides the
 * state. Only a change made by the user reaches the listener.
 */
public class ToggleView extends View {
	private Drawable background;
	private Drawable slideButton;
	private boolean isState;
	private OnToggleStateChangedListener listener;

	/** Left edge of the button while the finger drags it, or -1 when not dragging. */
	private float slideLeft = -1;
	private float downX;
	private boolean isDragging;
	private int touchSlop;

	public ToggleView(Context context) {
		super(context);
		init(context);
	}

	public ToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Sets the pictures of the track and of the sliding button.
	 */
	public void setImageResID(int backgroundRes, int slideButtonRes) {
		background = getResources().getDrawable(backgroundRes);
		slideButton = getResources().getDrawable(slideButtonRes);
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the state without calling the listener.
	 */
	public void setToggleState(boolean isState) {
		this.isState = isState;
		invalidate();
	}

	public void setOnToggleStateChangedListener(OnToggleStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = background != null && background.getIntrinsicWidth() > 0 ? background.getIntrinsicWidth() : 0;
		int h = background != null && background.getIntrinsicHeight() > 0 ? background.getIntrinsicHeight() : 0;
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	/** The button is as wide as the view is high. */
	private int buttonWidth() {
		return Math.min(getHeight(), getWidth());
	}

	private float maxLeft() {
		return getWidth() - buttonWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (background != null) {
			background.setBounds(0, 0, getWidth(), getHeight());
			background.draw(canvas);
		}
		if (slideButton != null) {
			float left;
			if (slideLeft >= 0) {
				left = slideLeft;
			} else {
				left = isState ? maxLeft() : 0;
			}
			int l = (int) left;
			slideButton.setBounds(l, 0, l + buttonWidth(), getHeight());
			slideButton.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			isDragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDragging && Math.abs(event.getX() - downX) > touchSlop) {
				isDragging = true;
			}
			if (isDragging) {
				slideLeft = Math.max(0, Math.min(maxLeft(), event.getX() - buttonWidth() / 2f));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			boolean newState;
			if (isDragging) {
				newState = slideLeft + buttonWidth() / 2f > getWidth() / 2f;
			} else {
				newState = !isState;
			}
			slideLeft = -1;
			isDragging = false;
			changeState(newState);
			break;
		case MotionEvent.ACTION_CANCEL:
			slideLeft = -1;
			isDragging = false;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void changeState(boolean newState) {
		boolean changed = newState != isState;
		isState = newState;
		invalidate();
		if (changed && listener != null) {
			listener.onToggleStateChanged(isState);
		}
	}
}
