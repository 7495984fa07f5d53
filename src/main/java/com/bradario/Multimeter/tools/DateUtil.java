/*
 * Each call builds a new SimpleDateFormat, so no instance of that non-thread-safe class is shared
 * between threads. Locale.US keeps the digits ASCII whatever the device locale is.
 */
package com.bradario.Multimeter.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for readings and CSV columns; none of them contains a comma.
 */
public class DateUtil {

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	public static String getFormateTime(long millis) {
		// HH is the 24-hour clock, so one in the afternoon prints as 13, not 01. The device's time
		// zone applies.
		return format("HH:mm:ss").format(new Date(millis));
	}

	public static String getFormateDate(long millis) {
		return format("yyyy-MM-dd").format(new Date(millis));
	}

	/** A null date gives "". */
	public static String dateToStr(Date date) {
		return date == null ? "" : format("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** Parses 14 digits yyyyMMddHHmmss. */
	public static Date StrToDate(String str) throws ParseException {
		// Throws ParseException on text it cannot read. SimpleDateFormat is lenient by default, so
		// out-of-range fields roll over into the next field instead of failing.
		return format("yyyyMMddHHmmss").parse(str);
	}

	/** The date plus the given seconds; a null date gives null. */
	public static Date nextDate(Date date, int seconds) {
		// Multiplying by 1000L makes the product long, so large second counts do not overflow.
		// Negative seconds move the date back.
		return date == null ? null : new Date(date.getTime() + seconds * 1000L);
	}
}
