package com.miritra.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * Compares two "yyyy-MM-dd" dates (unpadded like "2026-3-5" too): 1 when date1 is later, -1
	 * when it is earlier, 0 when they are the same day or either fails to parse.
	 */
	public static int compare_date(String date1, String date2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			long d1 = df.parse(date1).getTime();
			long d2 = df.parse(date2).getTime();
			return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Whole calendar days from start to end (the nights of a stay), times of day ignored: 3-5 to 3-7
	 * gives 2, the same day gives 0.
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		long days = Math.round((startOfDay(endDate) - startOfDay(startDate)) / (24d * 60 * 60 * 1000));
		return (int) days;
	}

	/**
	 * Whole hours from start to end: 9:30 to 12:30 gives 3.
	 */
	public static int getGapHourCount(Date startDate, Date endDate) {
		return (int) ((endDate.getTime() - startDate.getTime()) / (60 * 60 * 1000));
	}

	private static long startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
