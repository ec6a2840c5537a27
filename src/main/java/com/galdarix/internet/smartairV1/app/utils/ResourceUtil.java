package com.galdarix.internet.smartairV1.app.utils;

import android.content.Context;

/**
 * Looks up resources by name, e.g. "w_50e001" or "error_other".
 */
public class ResourceUtil {

	/**
	 * The id of the string resource called name, or 0 when there is none.
	 */
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
