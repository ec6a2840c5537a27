/*
 * Keeps one pixel scroll position and derives the current item from it. Drags move that position
 * directly; on release a Scroller either flings it or snaps it onto the current item, stepped by a
 * Runnable posted once per animation frame. setScrollPos is the path that clamps the position and
 * updates currentItem during drags and flings, so changing listeners hear each item crossed.
 * isScrolling pairs each started call to scrolling listeners with one finished call. That finished
 * call comes from snap when no distance is left, or from setAdapter and setCurrentItem, which also
 * cancel any running animation.
 */
package com.galdarix.internet.smartairV1.app.widget.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.galdarix.internet.smartairV1.app.adapter.WheelAdapter;
import com.galdarix.internet.smartairV1.app.listener.OnWheelChangedListener;
import com.galdarix.internet.smartairV1.app.listener.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel showing three items of a WheelAdapter; the middle one is the current
 * item. It is dragged or flung and always comes to rest on an item. Changing listeners hear every
 * change of the current item; scrolling listeners hear when a scroll starts and when it has come
 * to rest.
 */
public class WheelView extends View {
	/**
	 * Used only by onMeasure to ask for a height of three rows.
	 */
	private static final int VISIBLE_ITEMS = 3;
	/**
	 * Length in milliseconds of the snap animation given to Scroller.startScroll.
	 */
	private static final int SNAP_DURATION = 200;

	private WheelAdapter adapter;
	/**
	 * Stays within 0..count()-1, and is 0 when there is no adapter or it has no items.
	 */
	private int currentItem;
	/** Scroll position in pixels: item i is in the middle at i * itemHeight. */
	private float scrollPos;
	/**
	 * Fixed at 2.2 times the text size; for example 18sp at density 2 gives 36 px text and 79.2 px
	 * rows.
	 */
	private float itemHeight;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private float lastY;
	/**
	 * True between the started and finished calls to scrolling listeners, so neither is sent twice
	 * in a row.
	 */
	private boolean isScrolling;
	/** Whether the finger of the current gesture has moved past the touch slop. */
	private boolean isDragging;
	private final int touchSlop;
	private final int minFlingVelocity;
	private float downY;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.parseColor("#2592C4"));
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		itemHeight = textPaint.getTextSize() * 2.2f;
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Stops pending frames and any fling before the position is reset, and reports a running
		// scroll as finished.
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		finishScrolling();
		// Clamps the old index into the new range; with no items, min gives -1 and max lifts it to
		// 0. The field is set directly, so changing listeners are not told.
		currentItem = Math.max(0, Math.min(currentItem, count() - 1));
		scrollPos = currentItem * itemHeight;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the item at once; an index out of range is clamped.
	 */
	public void setCurrentItem(int index) {
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		finishScrolling();
		// With no items this gives 0.
		index = Math.max(0, Math.min(index, count() - 1));
		scrollPos = index * itemHeight;
		// Changing listeners hear only when the index actually differs.
		setCurrent(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float maxPos() {
		// For 10 items at 79.2 px this is 712.8; it is 0 for zero or one item.
		return Math.max(0, count() - 1) * itemHeight;
	}

	/**
	 * Passes the old and new index to every changing listener, in the order they were added.
	 */
	private void setCurrent(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : changingListeners) {
			l.onChanged(this, old, index);
		}
	}

	private void setScrollPos(float pos) {
		scrollPos = Math.max(0, Math.min(maxPos(), pos));
		if (count() > 0) {
			// The nearest item becomes current; a position of 120 px at 79.2 px rows gives
			// round(1.52) = 2.
			setCurrent(Math.round(scrollPos / itemHeight));
		}
		invalidate();
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
	}

	/** Steps a fling or snap once per animation frame; when it stops, the wheel snaps. */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			// Once the Scroller has finished this returns false, so no further frame is posted.
			if (scroller.computeScrollOffset()) {
				setScrollPos(scroller.getCurrY());
				if (scroller.isFinished()) {
					// After the last fling or snap frame, snap either starts the final short
					// animation or ends the scroll.
					snap();
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	private void startScroller() {
		// Removing first keeps a single chain of frames when a new fling or snap replaces one
		// still running.
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	/** Scrolls smoothly to the current item, or ends the scroll if it is there already. */
	private void snap() {
		// Both values are truncated to whole pixels, so a wheel within a pixel of its item ends
		// here. With 79.2 px rows and item 1, the target is 79, and a position of 79.6 gives dy 0.
		int target = (int) (currentItem * itemHeight);
		int dy = target - (int) scrollPos;
		if (dy != 0) {
			scroller.startScroll(0, (int) scrollPos, 0, dy, SNAP_DURATION);
			startScroller();
		} else {
			// The position is set to the truncated target, which is the point snap measures
			// against next time.
			scrollPos = target;
			invalidate();
			finishScrolling();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		// Leaves room for the longest item plus two character widths, using at least 2 as the
		// length, measured with the width of "0".
		int width = (int) (textPaint.measureText("0") * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
		int height = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		// The two lines frame the middle row, which shows the current item.
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		int n = count();
		if (n == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Offset that centres the text's ascent and descent on a row's middle.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		// Draws only rows that can reach the view, with one extra on each side. With centerY 118.8
		// and a position of 158.4, first is max(0, 0 - 1) = 0 and last is min(n - 1, 3 + 1).
		int first = Math.max(0, (int) ((scrollPos - centerY) / itemHeight) - 1);
		int last = Math.min(n - 1, (int) ((scrollPos + centerY) / itemHeight) + 1);
		for (int i = first; i <= last; i++) {
			float y = centerY + i * itemHeight - scrollPos;
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			// Distance runs from 0 at the middle to 1 at the edge; the check avoids dividing by
			// zero before layout.
			float distance = Math.min(1f, Math.abs(y - centerY) / (centerY == 0 ? 1 : centerY));
			if (i == currentItem) {
				textPaint.setColor(Color.parseColor("#2592C4"));
				textPaint.setFakeBoldText(true);
			} else {
				// Alpha falls from 255 at the middle to 102 at the edge.
				textPaint.setColor(Color.argb((int) (255 * (1f - 0.6f * distance)), 0x66, 0x66, 0x66));
				textPaint.setFakeBoldText(false);
			}
			canvas.drawText(text, centerX, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture to other views when the wheel is disabled or empty.
		if (!isEnabled() || count() == 0) {
			return false;
		}
		// One tracker serves the whole gesture and is released on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops a fling or snap at once, where the wheel is.
			removeCallbacks(scrollStep);
			scroller.forceFinished(true);
			lastY = downY = event.getY();
			isDragging = false;
			// The wheel keeps vertical drags from an enclosing scroll view.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement within the slop does not count as a drag, so a tap never moves the position
			// here.
			if (!isDragging && Math.abs(event.getY() - downY) > touchSlop) {
				isDragging = true;
				startScrolling();
			}
			if (isDragging) {
				// Dragging the finger down lowers the position, bringing earlier items to the
				// middle.
				setScrollPos(scrollPos - (event.getY() - lastY));
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				// The velocity is in pixels per second. It is negated because the position moves
				// against the finger, and the fling is bounded to 0..maxPos().
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					scroller.fling(0, (int) scrollPos, 0, -velocity, 0, 0, 0, (int) maxPos());
					startScroller();
				} else {
					// A slow release animates to the nearest item, which setScrollPos has already
					// made current.
					snap();
				}
			} else {
				// A tap above or below the middle moves one item that way.
				int step = event.getY() < getHeight() / 2f - itemHeight / 2 ? -1
						: event.getY() > getHeight() / 2f + itemHeight / 2 ? 1 : 0;
				if (step != 0) {
					startScrolling();
					// The current item changes at once and snap animates to it. At either end the
					// clamp leaves it unchanged, so snap finds no distance and just finishes the
					// scroll it started.
					setCurrent(Math.max(0, Math.min(count() - 1, currentItem + step)));
				}
				snap();
			}
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture is not flung; it only settles on the nearest item.
			snap();
			releaseVelocityTracker();
			break;
		default:
			break;
		}
		// Every event is consumed once the wheel is enabled and has items.
		return true;
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			// Cleared so the next down obtains a fresh tracker.
			velocityTracker = null;
		}
	}
}
