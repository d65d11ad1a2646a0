package com.jalderia.upm.util;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Descri : 日期处理工具类
 */
public class DateUtils {

	/**日期时间格式*/
	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**日期格式*/
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * 日期时间转换为字符串（yyyy-MM-dd HH:mm:ss），日期为空时返回null
	 */
	public static String dateTimeToString(Date date) {
		if(date == null) {
			return null;
		}
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return new SimpleDateFormat(DATETIME_PATTERN).format(date);
	}

	/**
	 * 日期转换为字符串（yyyy-MM-dd），日期为空时返回null
	 */
	public static String dateToString(Date date) {
		if(date == null) {
			return null;
		}
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}

	/**
	 * 解析Go语言Json中的时间（RFC3339，如2006-01-02T15:04:05.999999999+08:00、2006-01-02T15:04:05Z），
	 * 为空时返回null
	 * 格式不符时抛出java.time.format.DateTimeParseException
	 */
	public static Date parseGoDate(String goDate) {
		if(goDate == null || goDate.trim().isEmpty()) {
			return null;
		}
		// ISO_OFFSET_DATE_TIME takes 0 to 9 fraction digits and either "Z" or a "+hh:mm" offset,
		// which covers what Go's time.Time marshals to.
		OffsetDateTime dateTime = OffsetDateTime.parse(goDate.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		return Date.from(dateTime.toInstant());
	}
}
