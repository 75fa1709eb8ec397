/*
 * Formats stored message timestamps for the chat screen. It parses the string, then picks a
 * coarser display the further the message lies from the current day. Days are compared by calendar
 * year and day of year in the default time zone.
 */
package com.mirevik.chat.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天界面的时间显示
 */
public class TimeDisplayUtil {

	/**
	 * 消息时间（"yyyy-MM-dd HH:mm:ss"）的显示：今天 "HH:mm"，昨天 "昨天 HH:mm"，
	 * 今年更早 "MM-dd HH:mm"，往年 "yyyy-MM-dd HH:mm"。解析不了时原样返回（null 得 ""）。
	 */
	public static String formatChat(String occurTime) {
		if (occurTime == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(occurTime.trim());
		} catch (ParseException e) {
			return occurTime;
		}
		Calendar msg = Calendar.getInstance();
		msg.setTime(date);
		Calendar today = Calendar.getInstance();
		String hm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (sameDay(msg, today)) {
			return hm;
		}
		Calendar yesterday = Calendar.getInstance();
		// Subtracting one DAY_OF_YEAR rolls back across a year boundary, so on the first day of a
		// year the last day of the previous year still counts as yesterday.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(msg, yesterday)) {
			return "昨天 " + hm;
		}
		if (msg.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
