package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

/**
 * A view that holds a scrolling view (T) under a hidden header. When T is at its top, pulling
 * down shows the header; releasing after the whole header is shown starts a refresh: the header
 * stays with a spinner and the OnRefreshListener is called. onRefreshComplete hides the header
 * again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;
	/** The header moves half as far as the finger. */
	private static final float FRICTION = 2f;
	private static final int SCROLL_DURATION = 250;

	private static final String LABEL_PULL = "下拉刷新";
	private static final String LABEL_RELEASE = "松开刷新";
	private static final String LABEL_REFRESHING = "正在刷新…";

	private T refreshableView;
	private View header;
	private TextView headerText;
	private ProgressBar headerProgress;
	private int headerHeight;

	private OnRefreshListener<T> onRefreshListener;
	private int state = STATE_RESET;
	private boolean isBeingDragged;
	private float initialY;
	private float lastX;
	private float lastY;
	private final int touchSlop;
	private final Scroller scroller;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);

		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerHeight = header.getLayoutParams().height;
		if (headerHeight <= 0) {
			header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			headerHeight = header.getMeasuredHeight();
		}
		// The header sits just above the top edge; scrolling this view down reveals it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		lp.topMargin = -headerHeight;
		addView(header, lp);

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		updateHeader();
	}

	/**
	 * Makes the view that scrolls under the header.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the refreshable view is scrolled to its very top, so a pull may start.
	 */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Ends a refresh and hides the header. It may be called from any thread.
	 */
	public void onRefreshComplete() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					onRefreshComplete();
				}
			});
			return;
		}
		if (state != STATE_RESET && !isBeingDragged) {
			state = STATE_RESET;
			updateHeader();
			smoothScrollTo(0);
		}
	}

	private void updateHeader() {
		switch (state) {
		case STATE_RELEASE_TO_REFRESH:
			headerText.setText(LABEL_RELEASE);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_REFRESHING:
			headerText.setText(LABEL_REFRESHING);
			headerProgress.setVisibility(View.VISIBLE);
			break;
		default:
			headerText.setText(LABEL_PULL);
			headerProgress.setVisibility(View.GONE);
			break;
		}
	}

	/** Steps the scroller once per animation frame until it is done. */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	private void smoothScrollTo(int y) {
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
		postOnAnimation(scrollStep);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isBeingDragged = false;
			lastX = ev.getX();
			lastY = initialY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged && isReadyForPull()) {
				float dy = ev.getY() - lastY;
				float dx = ev.getX() - lastX;
				if (dy > touchSlop && dy > Math.abs(dx)) {
					isBeingDragged = true;
					initialY = ev.getY();
					removeCallbacks(scrollStep);
					scroller.forceFinished(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			break;
		default:
			break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. over an empty list.
			if (state != STATE_REFRESHING && isReadyForPull()) {
				initialY = lastY = ev.getY();
				isBeingDragged = true;
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (isBeingDragged) {
				lastY = ev.getY();
				int offset = (int) (Math.max(0, lastY - initialY) / FRICTION);
				scrollTo(0, -offset);
				int newState = offset >= headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
				if (newState != state) {
					state = newState;
					updateHeader();
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isBeingDragged) {
				isBeingDragged = false;
				if (state == STATE_RELEASE_TO_REFRESH && onRefreshListener != null) {
					state = STATE_REFRESHING;
					updateHeader();
					smoothScrollTo(-headerHeight);
					onRefreshListener.onRefresh(this);
				} else {
					state = STATE_RESET;
					updateHeader();
					smoothScrollTo(0);
				}
				return true;
			}
			return false;
		default:
			return isBeingDragged;
		}
	}
}
