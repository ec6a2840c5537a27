/*
 * Returns the number of days in a month of a year, adding a day to February in leap years.
 */
package com.galdarix.internet.smartairV1.app.utils;

/**
 * 日期工具类
 * 
 * <pre>
 * 功能说明：
 *  &nbsp;&nbsp;1.获取某月的最大天数
 * </pre>
 * 
 */
public class DateUtil {

	/**
	 * 获取某个月份的最大日期
	 * 
	 * @param year
	 *            当前年
	 * @param month
	 *            当前月(1-12月)
	 * @return 当前月份最大日期数(eg：4月的最大天数是30)
	 */
	public static int getMaxDayOfMonth(int year, int month) {

		int maxDays = 0;
		int[] monDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		// A year is a leap year if it divides by 4 but not by 100, or if it divides by 400. So for
		// February, year 100 gives 28 days, while years 400 and 8 give 29.
		boolean isLeep = (((year % 4 == 0) && ((year % 100 != 0)) || (year % 400 == 0)));
		if (isLeep)
			++monDays[1];

		switch (month - 1) {
		case 0:
			maxDays = monDays[0];

			break;
		case 1:
			maxDays = monDays[1];

			break;
		case 2:
			maxDays = monDays[2];

			break;
		case 3:
			maxDays = monDays[3];

			break;
		case 4:
			maxDays = monDays[4];

			break;
		case 5:
			maxDays = monDays[5];

			break;
		case 6:
			maxDays = monDays[6];

			break;
		case 7:
			maxDays = monDays[7];

			break;
		case 8:
			maxDays = monDays[8];

			break;
		case 9:
			maxDays = monDays[9];

			break;
		case 10:
			maxDays = monDays[10];

			break;
		case 11:
			maxDays = monDays[11];

			break;

		// A month outside 1 to 12 returns 31.
		default:
			maxDays = 31;
			break;
		}

		return maxDays;

	}

}
