package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts a dimension in a TypedValue unit to pixels.
 */
public class DimensionPixelUtil {

	/**
	 * E.g. (TypedValue.COMPLEX_UNIT_DIP, 20, ctx) gives 40.0 on a 2.0 density screen.
	 */
	public static float getDimensionPixelSize(int unit, float value, Context context) {
		return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
	}
}
