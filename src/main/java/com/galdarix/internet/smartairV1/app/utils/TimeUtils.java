package com.galdarix.internet.smartairV1.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time as text.
 */
public class TimeUtils {

	/**
	 * The current local time as "yyyy-MM-dd HH:mm:ss", e.g. "2012-03-27 10:10:11".
	 */
	public static String getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
