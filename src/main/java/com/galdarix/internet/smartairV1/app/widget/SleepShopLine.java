package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galdarix.internet.smartairV1.app.bean.Temperature;

import java.util.List;

/**
 * A small picture of a sleep curve: the points spread evenly across the view, the height giving
 * the temperature (16..30). Points with temperature 0 (no setting) are left out.
 */
public class SleepShopLine extends View {
	/** The thumbnail of a row in the list of all curves. */
	public static final int TYPE_ALL_LINE = 0;
	private static final int MIN_TEMP = 16;
	private static final int MAX_TEMP = 30;

	private int type = TYPE_ALL_LINE;
	private List<Temperature> temperatures;
	private float density = 1f;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SleepShopLine(Context context) {
		super(context);
	}

	public SleepShopLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The type picks the colours: TYPE_ALL_LINE draws a blue curve on a light frame, any other
	 * type a white curve for a dark row.
	 */
	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	public void setData(List<Temperature> temperatures, DisplayMetrics dm) {
		this.temperatures = temperatures;
		this.density = dm.density;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineColor = type == TYPE_ALL_LINE ? Color.parseColor("#2592C4") : Color.WHITE;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(density);
		framePaint.setColor(type == TYPE_ALL_LINE ? Color.parseColor("#CCCCCC") : Color.parseColor("#88FFFFFF"));
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, framePaint);
		if (temperatures == null || temperatures.isEmpty()) {
			return;
		}
		float pad = 4 * density;
		float left = pad;
		float top = pad;
		float width = getWidth() - 2 * pad;
		float height = getHeight() - 2 * pad;
		int n = temperatures.size();
		float stepX = n > 1 ? width / (n - 1) : 0;

		linePaint.setColor(lineColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		Path path = new Path();
		boolean penDown = false;
		for (int i = 0; i < n; i++) {
			Integer t = temperatures.get(i).temperature;
			if (t == null || t == 0) {
				penDown = false;
				continue;
			}
			int clamped = Math.max(MIN_TEMP, Math.min(MAX_TEMP, t));
			float x = n > 1 ? left + stepX * i : left + width / 2;
			float y = top + height - (clamped - MIN_TEMP) * height / (MAX_TEMP - MIN_TEMP);
			if (penDown) {
				path.lineTo(x, y);
			} else {
				path.moveTo(x, y);
				penDown = true;
			}
			linePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, 1.5f * density, linePaint);
			linePaint.setStyle(Paint.Style.STROKE);
		}
		canvas.drawPath(path, linePaint);
	}
}
