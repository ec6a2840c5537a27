package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that writes its percentage at the end of the filled part. Its
 * default style is the horizontal one, so a layout needs no style; it sets android:max.
 */
public class SaundProgressBar extends ProgressBar {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SaundProgressBar(Context context) {
		this(context, null);
	}

	public SaundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public SaundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		textPaint.setFakeBoldText(true);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isIndeterminate() || getMax() <= 0) {
			return;
		}
		String text = getProgress() * 100 / getMax() + "%";
		float textWidth = textPaint.measureText(text);
		int barWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float end = getPaddingLeft() + barWidth * getProgress() / (float) getMax();
		// The text sits just inside the end of the filled part, but never past either edge.
		float x = Math.max(getPaddingLeft(), Math.min(end - textWidth - 4, getWidth() - getPaddingRight() - textWidth));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
		textPaint.setColor(getProgress() > 0 ? Color.WHITE : Color.GRAY);
		canvas.drawText(text, x, y, textPaint);
	}
}
