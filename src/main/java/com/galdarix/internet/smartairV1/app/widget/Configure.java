package com.galdarix.internet.smartairV1.app.widget;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen metrics for the drag grids, read once by the screens that show them.
 */
public class Configure {
	public static int screenWidth;
	public static int screenHeight;
	public static float screenDensity;

	public static void init(Activity context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
	}
}
