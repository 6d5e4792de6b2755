/*
 * Turns timestamps into short Chinese display strings and parses one fixed date pattern into
 * milliseconds. The shared formatter writes "MM-dd HH:mm", and isToday compares its zero-padded
 * month-day part with the current date. The year is ignored, so a date from the same day of
 * another year also reads as today.
 */
package com.evnovio.fpatient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳，日期处理工具类
 */
public final class DateUtil {

	private static SimpleDateFormat dateFormater = new SimpleDateFormat("MM-dd HH:mm",Locale.ENGLISH);

	/**
	 * 格式化时间间隔，输出如“3天前”格式
	 *
	 * @param timeInterval
	 * @return String
	 */
	public static String formatTimeInterval(Long timeInterval) {
		StringBuilder sb = new StringBuilder();
		long ONE_HOUR = 60 * 60 * 1000L;
		long ONE_MIN = 60 * 1000L;
		long ONE_SEC = 1000L;
		// Only the largest nonzero unit is printed; e.g. 90061000 ms gives days=1, hours=1,
		// mins=1, sec=1, and the result is "1天前".
		long days = timeInterval / (ONE_HOUR * 24L);
		long hours = (timeInterval - days * 24 * ONE_HOUR) / (ONE_HOUR);
		long mins = ((timeInterval - days * ONE_HOUR * 24) - hours * ONE_HOUR) / (ONE_MIN);
		long sec = ((timeInterval - days * ONE_HOUR * 24) - hours * ONE_HOUR - mins * ONE_MIN) / (ONE_SEC);
		if (days > 0) {
			sb.append(days + "天");
		} else if (hours > 0) {
			sb.append(hours + "小时");
		} else if (mins > 0) {
			sb.append(mins + "分钟");
		} else if (sec > 0) {
			sb.append(sec + "秒");
		}
		// The suffix is added only when a unit was written, so intervals under one second,
		// including zero, return an empty string.
		if (sb.toString().trim().length() > 0) {
			sb.append("前");
		}
		return sb.toString();
	}

	/**
	 * 格式化输出日期
	 *
	 * @param date 时间戳
	 * @return String
	 */
	public static String getDate(String date) {
		// The string holds seconds and is scaled to milliseconds; non-numeric text makes
		// Long.valueOf throw NumberFormatException.
		Long time = Long.valueOf(date);
		time =  time * 1000;
		return getDate(time);
	}

	public static String getDate(Long time) {
		// The pattern always has exactly one space, so split gives the two parts MM-dd and HH:mm.
		String date = dateFormater.format(time);
		String[] date_a = date.split(" ");
		String MMdd = date_a[0];
		String HHmm = date_a[1];
		// Today gives "今天 HH:mm"; any other day keeps the "MM-dd HH:mm" text.
		if (isToday(MMdd)) {
			date = "今天 " + HHmm;
		}
		return date;
	}

	/**
	 * 格式化输出日期
	 *
	 * @param time
	 * @return String
	 */
	@Deprecated
	public static String getDate(Date time) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(time);
		// Month, day and hour are not zero-padded here (e.g. "3-5 9:07"), but the today check uses
		// the padded formatter output. The "今天" prefix is followed by two spaces.
		String month = String.valueOf(currentDate.get(Calendar.MONTH) + 1);
		String day = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(currentDate.get(Calendar.HOUR_OF_DAY));
		int minute_t = currentDate.get(Calendar.MINUTE);
		String mins = "0";
		if (minute_t > 9) {
			mins = String.valueOf(minute_t);
		} else {
			mins = "0" + minute_t;
		}
		String MMdd = month + "-" + day;
		String HHmm = hour + ":" + mins;
		if (isToday(dateFormater.format(time).split(" ")[0])) {
			return "今天  " + HHmm;
		} else {
			return MMdd + " " + HHmm;
		}
	}

	/**
	 * 判断日期是否是今天
	 *
	 * @param mmdd zero-padded month-day as dateFormater writes it, e.g. "03-05"
	 * @return boolean
	 */
	private static boolean isToday(String mmdd) {
		Calendar currentDate = Calendar.getInstance();
		String month = String.format(Locale.ENGLISH, "%02d", currentDate.get(Calendar.MONTH) + 1);
		String day = String.format(Locale.ENGLISH, "%02d", currentDate.get(Calendar.DAY_OF_MONTH));
		String curDate = month + "-" + day;
		if (mmdd.equals(curDate)) {
			return true;
		}
		return false;
	}

	/**
	 * 将日期通过指定格式转换为时间戳
	 *
	 * @param date
	 * @return long
	 */
	public static long dayConvertToTimeMillisUtil(String date) {
		// A new formatter is built on each call. Text that does not match the pattern is logged
		// and gives 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
		long times = 0;
		try {
			times = dateFormat.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (times);
	}

}
