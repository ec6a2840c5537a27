/*
 * Bar chart of energy items drawn straight onto a canvas, with dashed Y grid lines, axis labels
 * and an optional red average line with a marker image. The chart height is a static field shared
 * by all instances; each constructor reads the screen size and lowers it from 400 to 300 when the
 * screen is under 900 pixels tall, and onMeasure picks the view height from it. setData must run
 * before the first draw, because onDraw reads the items, the X unit and the maximum it computes.
 * Each draw builds a new paint, decodes the marker image, and draws the Y axis first, which sets
 * densityY, before the bars that depend on it.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.EnergyItem;
import com.galdarix.internet.smartairV1.app.utils.UnitTransformUtil;
import com.itotem.loghandler.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class EnergyChartView extends View {
	private static final float WEIGHT = 20;
	/**
	 * Static, so once any instance sees a short screen, every later instance in the process also
	 * uses 300.
	 */
	private static float Height = 400;
	/**
	 * Pixels per Y tick; canvasStrY sets it on each draw, and the bar and average heights read it.
	 */
	private float densityY;
	private ArrayList<EnergyItem> energyItems;
	private float mAveValue;
	private int maxValue;
	private Context mContext;
	private int mSumUnitX;// X轴最大刻度
	private String mUnitX;
	private Bitmap averageImage;
	private static final float SPACING = 35;
	private static final float SAMLLSPACING = 10;
	
	private int screenWidth;// 屏幕宽
	
	private int screenHeight;// 屏幕高
	private Paint paint;

	public EnergyChartView(Context context) {
		super(context);
		mContext = context;
		getScreenSize();
	}

	public EnergyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getScreenSize();
	}

	public EnergyChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		getScreenSize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		intiPaint();
		canvas.drawColor(Color.TRANSPARENT);
		initDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height;
		// 330 and 460 are the measured heights for the two chart heights; the width follows the
		// measure spec.
		if(Height == 300){
			height = 330;
		}else{
			height = 460;
		}
		
		int width = measureWidth(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int pWidthMeasureSpec) {
		// 480 is the width for UNSPECIFIED and the cap for AT_MOST; EXACTLY uses the given size.
		int result = 480;
		int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

		if (widthMode == View.MeasureSpec.EXACTLY) {
			result = widthSize;
		} else if (widthMode == View.MeasureSpec.AT_MOST) {
			result = Math.min(result, widthSize);
		}
		return result;
	}

	/**
	 * 创建画笔
	 */
	private void intiPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setTextSize(14);

	}

	/**
	 * 绘制
	 */
	private void initDraw(Canvas canvas) {
		averageImage = BitmapFactory.decodeResource(getResources(), R.drawable.red_ave);
		// 40 Y ticks. This must run before canvasStrX because it sets densityY, which the bar
		// heights use.
		canvasStrY(canvas, 40, maxValue);
		canvasStrX(canvas, mSumUnitX);
		canvasXY(canvas, mUnitX, getResources().getString(R.string.string_degree));
		/*绘制最右边的那根小线*/
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		// Uses the gray 1-pixel paint; intiPaint builds a fresh paint at the start of the next
		// draw.
		canvas.drawLine(screenWidth - SPACING, 55, screenWidth - SPACING, Height, paint);
	}

	/**
	 * 初始化数据 以及一些数据的校验
	 */
	public void setData(ArrayList<EnergyItem> pEnergyItems, float pAveValue, String pUnitX) {

		energyItems = pEnergyItems;
		mAveValue = pAveValue;
		mUnitX = pUnitX;
		// The X unit string sets the tick count: the day unit uses the number of days in the
		// current month, the time unit 24, and the day unit with a trailing period or the month
		// unit the item count. Any other string leaves mSumUnitX unchanged.
		if (mUnitX.equals(getResources().getString(R.string.string_day))) {
			mSumUnitX = getCurrentMonthLastDay();
		}else if(mUnitX.equals(getResources().getString(R.string.string_time))){
			mSumUnitX = 24;
		}else if(mUnitX.equals(getResources().getString(R.string.string_day)+".")||mUnitX.equals(getResources().getString(R.string.string_month))){
			mSumUnitX = pEnergyItems.size();
		}
		EnergyItemComparator energyItemComparator = new EnergyItemComparator();
		// Collections.max throws on an empty list, so at least one item is needed.
		EnergyItem maxItem = Collections.max(energyItems, energyItemComparator);
		maxValue = (int) maxItem.value;
		// Rounds the maximum up to a multiple of 4 so the four labelled Y steps are whole numbers;
		// e.g. 13.7 truncates to 13 and rounds up to 16, giving labels 16, 12, 8 and 4. A maximum
		// of 0 stays 0.
		while (maxValue % 4 != 0) {
			maxValue += 1;
		}

	}

	/**
	 * 自定义XY轴
	 * 
	 * @param canvas
	 * @param unitX
	 *            x轴单位
	 * @param unitY
	 *            y轴单位
	 */
	private void canvasXY(Canvas canvas, String unitX, String unitY) {

		// The vertical axis runs from (SPACING, SPACING) down to the chart bottom, and the
		// horizontal axis runs along the bottom to SPACING short of the screen's right edge.
		float axisLines[] = { SPACING, SPACING, SPACING, Height,/*****************/
				SPACING, Height, screenWidth - SPACING, Height/* 画横向坐标 */};
		canvas.drawLines(axisLines, paint);
		paint.setTextSize(18);
		canvas.drawText(unitY, 25, 25, paint);
		
		if (averageImage != null) {
			// The X unit label sits past the right end of the axis, offset by the marker image
			// width less 10 dp, so it is drawn only once the image has decoded.
			canvas.drawText(unitX, screenWidth - SPACING + averageImage.getWidth() - UnitTransformUtil.dip2px(mContext, 10), Height, paint);
		}
		
	}

	/**
	 * 自定义X轴的内容
	 * 
	 * @param canvas
	 * @param itemNum
	 *            刻度个数
	 */
	@SuppressLint("ResourceAsColor")
	@TargetApi(14)
	private void canvasStrX(Canvas canvas, int itemNum) {
		Paint rectPaint = new Paint();
		rectPaint.setColor(Color.LTGRAY);
		rectPaint.setAntiAlias(true);
		rectPaint.setStrokeWidth(2);
		Paint rectPaintOther = new Paint();
		rectPaintOther.setColor(mContext.getResources().getColor(R.color.chart_blue));
		rectPaintOther.setAntiAlias(true);
		rectPaintOther.setStrokeWidth(2);

		// Spreads itemNum ticks over the width left after 70 pixels of margin and WEIGHT; e.g. on
		// a 1080-pixel screen with 24 ticks, densityX is (1080 - 70 - 20) / 23 = 43.04.
		float densityX = (screenWidth - (SPACING + 35) - WEIGHT) / (itemNum - 1);
		
		Log.i("zzz", "mUnitX = "+mUnitX);
		Log.i("zzz", "densityX = "+densityX);
		for (int i = 0; i < itemNum; i++) {
			float x = SAMLLSPACING + SPACING + i * densityX;
			
			canvas.drawLine(x, Height - 4, x, Height, paint);
			// Only every fifth tick gets a label, numbered from 1 (1, 6, 11, ...).
			if(i%5 == 0){
				canvas.drawText((i + 1) + "", x - 8, Height + 13, paint);
			}
			
			// energyItems must hold at least itemNum items. A bar's height is value * 40 *
			// densityY / maxValue, so the maximum value spans all 40 ticks. In day mode, today's
			// bar (index day-of-month minus 1) uses the blue paint when its value is positive.
			if (mUnitX.equals(getResources().getString(R.string.string_day))) {
				if (energyItems.get(i).value > 0 && i == getNowDay() - 1) {
					canvas.drawRect(x - 4, Height - (energyItems.get(i).value * 40 * densityY / maxValue), x + 5, Height, rectPaintOther);
				} else {
					canvas.drawRect(x - 4, Height - (energyItems.get(i).value * 40 * densityY / maxValue), x + 5, Height, rectPaint);
				}
			}else if(mUnitX.equals(getResources().getString(R.string.string_time)) 
					|| mUnitX.equals( getResources().getString(R.string.string_day) + ".")
					|| mUnitX.equals(getResources().getString(R.string.string_month))){
				// A zero maximum becomes 4 before the division, and the field keeps 4 afterwards.
				if (maxValue == 0) {
					maxValue = 4;
				}
				canvas.drawRect(x - 4, Height - (energyItems.get(i).value * 40 * densityY / maxValue), x + 5, Height, rectPaint);
			}
			
		}
		
		
	}

	/**
	 * 自定义Y轴内容
	 * 
	 * @param canvas
	 * @param itemNum
	 *            刻度个数
	 */
	private void canvasStrY(Canvas canvas, int itemNum, int maxValue) {
		// With Height 400, densityY is (400 - 20 - 35) / 40 = 8.625 pixels per tick.
		densityY = (Height - WEIGHT - SPACING) / itemNum;

		Paint recPaint = new Paint();
		recPaint.setStyle(Paint.Style.STROKE);
		recPaint.setColor(Color.GRAY);
		recPaint.setAlpha(80);
		Path path = new Path();
		PathEffect effects = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 3);
		recPaint.setPathEffect(effects);

		for (int i = 0; i < itemNum; i++) {
			// Ticks start 55 pixels from the top. Every tick gets a 4-pixel mark, every fifth an
			// 8-pixel mark, and every tenth a 12-pixel mark, a value label and a dashed grid line.
			float y = 20 + SPACING + i * densityY;
			canvas.drawLine(SPACING, y, SPACING + 4, y, paint);
			
			if (i % 10 == 0) {
				canvas.drawLine(SPACING, y, SPACING + 12, y, paint);
				// Only the parameter is replaced here; the maxValue field stays 0 until canvasStrX
				// replaces it.
				if (maxValue == 0) {
					maxValue = 4;
				}
				// i / 10 is integer division, so the labels at i = 0, 10, 20 and 30 step down by
				// quarters of the maximum.
				canvas.drawText(String.valueOf(maxValue - maxValue * (i / 10) / 4), 15, y, paint);
				// The path is never reset, so each drawPath repaints every grid line added so far.
				path.moveTo(SPACING + 12, y);
				path.lineTo(screenWidth - SPACING, y);
				canvas.drawPath(path, recPaint);
			}
			if (i % 5 == 0 && i % 10 != 0) {

				canvas.drawLine(SPACING, y, SPACING + 8, y, paint);
			}

		}

		if (mAveValue != 0) {
			Paint recPaintAve = new Paint();
			recPaintAve.setStyle(Paint.Style.STROKE);
			recPaintAve.setColor(Color.RED);
			// The average line uses the same scale as the bars; e.g. average 8, maximum 16 and
			// densityY 8.625 put it at 400 - 172.5 = 227.5.
			float y = Height - (40 * mAveValue * densityY / maxValue);
			canvas.drawLine(SPACING, y, screenWidth - SPACING, y, recPaintAve);
			// The marker image is drawn at the right end of the line, 10 pixels above it.
			canvas.drawBitmap(averageImage, screenWidth - SPACING, y - 10, recPaintAve);
		}

	}

	/**
	 * 获取屏幕宽高，屏幕高度小于900时降低图表高度
	 */
	private void getScreenSize() {
		DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		if (screenHeight < 900) {
			Height = 300;
		}

		Log.i("zzz", "screenWidth = " + screenWidth);
		Log.i("zzz", "screenHeight = " + screenHeight);

	}

	class EnergyItemComparator implements Comparator<EnergyItem> {

		@Override
		public int compare(EnergyItem lhs, EnergyItem rhs) {
			// Compares by value only, which Collections.max uses to find the largest item.
			return lhs.value < rhs.value ? -1 : (lhs.value == rhs.value ? 0 : 1);
		}

	}

	/**
	 * 获取本月最后一天的方法
	 * 
	 * @return
	 */
	private int getCurrentMonthLastDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);// 把日期设置为当月第一天
		// roll on DATE wraps within the month without changing it, so rolling back from day 1
		// lands on the month's last day, e.g. 28, 30 or 31.
		calendar.roll(Calendar.DATE, -1);// 日期回滚一天，也就是最后一天
		return calendar.get(Calendar.DATE);
	}

	/** 返回当前天是本月的第几天 */
	private int getNowDay() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DATE);
	}

}
