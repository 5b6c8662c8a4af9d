/*
 * Converts between millisecond times, Date and text through SimpleDateFormat patterns, and checks
 * for today, all in the default time zone and locale.
 */
package com.evvilio.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Milliseconds to text in the given pattern, e.g. "HH:mm".
	 */
	public static String long2String(long millis, String pattern) {
		// A new formatter per call means callers on different threads never share formatter state.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Whether the time falls on today's date.
	 */
	public static boolean isCurrentDay(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		// Both calendars use the default zone, so "today" means the local calendar day.
		return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Text in the given pattern to a date; text that does not match gives null.
	 */
	public static Date StringToDate(String text, String pattern) {
		try {
			// Parsing starts at the beginning of the text and ignores anything left after a match.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
