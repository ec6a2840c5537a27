/*
 * Draws a temperature curve whose points sit step pixels apart and lets the user reshape it by
 * touch. setWindowsWH sets step from the screen width, and onMeasure makes the view as wide as the
 * list needs. xOf and yOf map a point to pixels; temperatureAt maps a finger height back to a
 * whole degree. A touch picks the nearest point by x, switches the scroll view off, then writes
 * each move straight into that list element, so the caller's list changes as the user drags.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.galdarix.internet.smartairV1.app.bean.Temperature;

import java.util.List;

/**
 * A sleep curve: one point per half hour (x = time, y = temperature 16..30; 0 means "no setting"
 * and has no dot). It is wider than the screen and lives in a HorizontalScrollViewCustom. When
 * editable, a point is dragged up or down to change its temperature in place, in the list given
 * to setData; the scroll view stands still meanwhile.
 */
public class MoveLine extends View {
	private static final int MIN_TEMP = 16;
	private static final int MAX_TEMP = 30;
	/** Half-hour steps shown across one screen width. */
	private static final int STEPS_PER_SCREEN = 8;

	private List<Temperature> temperatures;
	private boolean editable;
	private HorizontalScrollViewCustom scroll;

	private float density = 1f;
	private float step = 60f;
	private int dragIndex = -1;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MoveLine(Context context) {
		super(context);
		init();
	}

	public MoveLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		linePaint.setColor(Color.parseColor("#2592C4"));
		linePaint.setStrokeWidth(3 * density);
		linePaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.parseColor("#DDDDDD"));
		gridPaint.setStrokeWidth(1);
		dotPaint.setColor(Color.parseColor("#2592C4"));
		textPaint.setColor(Color.parseColor("#666666"));
		textPaint.setTextSize(11 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The screen size sets the spacing of the points.
	 */
	public void setWindowsWH(DisplayMetrics dm) {
		density = dm.density;
		// With a 1080-pixel-wide screen, step is 135, so eight half-hour steps fill one screen.
		step = dm.widthPixels / (float) STEPS_PER_SCREEN;
		textPaint.setTextSize(11 * density);
		requestLayout();
		invalidate();
	}

	public void setData(List<Temperature> temperatures, boolean editable) {
		this.temperatures = temperatures;
		this.editable = editable;
		requestLayout();
		invalidate();
	}

	public void setScroll(HorizontalScrollViewCustom scroll) {
		this.scroll = scroll;
	}

	private float margin() {
		return step / 2;
	}

	private int count() {
		return temperatures == null ? 0 : temperatures.size();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Half a step of margin sits at each end: 48 points at step 60 give 30 + 60 × 47 + 30 =
		// 2880 pixels.
		int width = (int) (2 * margin() + step * Math.max(0, count() - 1));
		int height = (int) (200 * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float plotTop() {
		// The space above the plot leaves room for the degree label drawn over the top dot.
		return textPaint.getTextSize() * 2.5f;
	}

	private float plotBottom() {
		return getHeight() - textPaint.getTextSize() * 2f;
	}

	private float xOf(int index) {
		return margin() + step * index;
	}

	private float yOf(int temperature) {
		// 16 maps to plotBottom and 30 to plotTop, so 23 falls halfway between them.
		return plotBottom() - (temperature - MIN_TEMP) * (plotBottom() - plotTop()) / (MAX_TEMP - MIN_TEMP);
	}

	private int temperatureAt(float y) {
		float t = MIN_TEMP + (plotBottom() - y) * (MAX_TEMP - MIN_TEMP) / (plotBottom() - plotTop());
		// Rounding and clamping keep the value a whole degree from 16 to 30, even when the finger
		// moves above or below the plot.
		return Math.max(MIN_TEMP, Math.min(MAX_TEMP, Math.round(t)));
	}

	private int valueAt(int index) {
		Integer t = temperatures.get(index).temperature;
		// A null temperature counts as 0, the value that means no setting.
		return t == null ? 0 : t;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Grid lines are drawn at every even degree, eight lines from 16 to 30.
		for (int t = MIN_TEMP; t <= MAX_TEMP; t += 2) {
			canvas.drawLine(0, yOf(t), getWidth(), yOf(t), gridPaint);
		}
		int n = count();
		float radius = 4 * density;
		for (int i = 0; i < n; i++) {
			Temperature p = temperatures.get(i);
			if (p.time != null) {
				canvas.drawText(p.time, xOf(i), getHeight() - textPaint.getTextSize() * 0.6f, textPaint);
			}
			int t = valueAt(i);
			if (t == 0) {
				continue;
			}
			// A segment is drawn only when both of its ends have a setting, so a point without one
			// breaks the curve.
			if (i + 1 < n && valueAt(i + 1) != 0) {
				canvas.drawLine(xOf(i), yOf(t), xOf(i + 1), yOf(valueAt(i + 1)), linePaint);
			}
			// The point being dragged gets a dot twice the usual radius.
			canvas.drawCircle(xOf(i), yOf(t), i == dragIndex ? radius * 2 : radius, dotPaint);
			canvas.drawText(t + "°", xOf(i), yOf(t) - radius * 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to the scroll view.
		if (!editable || count() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// This picks the nearest point: with step 60, x = 100 gives round(70 / 60) = 1.
			int index = Math.round((event.getX() - margin()) / step);
			if (index < 0 || index >= count()) {
				return false;
			}
			// A point is taken only near its dot; a point without a setting is taken at the
			// bottom line. Elsewhere the touch is left to the scroll view.
			float handleY = valueAt(index) == 0 ? plotBottom() : yOf(valueAt(index));
			if (Math.abs(event.getY() - handleY) > 24 * density) {
				return false;
			}
			dragIndex = index;
			if (scroll != null) {
				scroll.setScrollable(false);
			}
			if (getParent() != null) {
				// This keeps the scroll view and other ancestors from intercepting the rest of the
				// drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex >= 0) {
				// This writes the new value into the caller's list element in place.
				temperatures.get(dragIndex).temperature = temperatureAt(event.getY());
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Both UP and CANCEL clear the drag and switch scrolling back on; without this, the
			// scroll view would stay locked.
			dragIndex = -1;
			if (scroll != null) {
				scroll.setScrollable(true);
			}
			invalidate();
			return true;
		default:
			return true;
		}
	}
}
