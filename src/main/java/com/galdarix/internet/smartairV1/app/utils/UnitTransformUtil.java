package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public class UnitTransformUtil {

	/**
	 * Pixels for dpValue dp, rounded: 10 dp gives 15 on a 1.5 density screen.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
