package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the outside analytics service's com.umeng.analytics.MobclickAgent, which is not in
 * this tree. It records and sends nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
