/*
 * Date helpers that move a date to the first or last millisecond of its calendar day.
 */
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static Date getNowDate() {
		return new Date();
	}

	/**
	 * 当天开始时间 00:00:00.000
	 */
	public static Date getDayFirst(Date date) {
		return dayAt(date, 0, 0, 0, 0);
	}

	/**
	 * 当天结束时间 23:59:59.999
	 */
	public static Date getDayLast(Date date) {
		return dayAt(date, 23, 59, 59, 999);
	}

	private static Date dayAt(Date date, int hour, int minute, int second, int millisecond) {
		// Calendar.getInstance uses the JVM's default time zone, so the day bounds follow the
		// server's zone, not the user's.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, millisecond);
		return c.getTime();
	}
}
