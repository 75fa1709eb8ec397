/*
 * Date helpers built on Calendar and SimpleDateFormat, all in the JVM default time zone, with a
 * new Calendar or formatter made on every call. The Calendar-based methods shift a Date by days,
 * hours or months, or move it to a month or year bound, keeping its time of day. The
 * formatDateTime family first asks validateDatePattern which DatePattern constant fits a string or
 * Date. It then parses or formats with that pattern, giving a java.sql Timestamp, Date or Time, or
 * normalized text. Parse failures in that family end in a null result.
 */
package com.mirevik.common;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

    public static final boolean isFirstDayOfMonth(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        return c.get(Calendar.DAY_OF_MONTH) == 1;
    }

    public static final boolean isLastDayOfMonth(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // getActualMaximum gives 28 to 31 for this date's own month, so 29 Feb 2024 gives 29 ==
        // 29, true, while 28 Feb 2024 gives false.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
    }

    public static final boolean isFirstDayOfYear(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        return c.get(Calendar.DAY_OF_YEAR) == 1;
    }

    public static final boolean isLastDayOfYear(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // The actual maximum is 365 or 366, so 31 Dec is day 366 in a leap year and still matches.
        return c.get(Calendar.DAY_OF_YEAR) == c.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    public static final Date nextDay(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // add carries across month and year, so 31 Jan plus one day is 1 Feb, with the time of day
        // unchanged.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static final Date nextDay(Date dateTime, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // A negative day moves backward, and zero returns the same instant.
        c.add(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    public static final Date nextHours(Date dateTime, int hours) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Hours carry into days, so 22:00 plus 5 is 03:00 on the next day.
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.getTime();
    }

    public static final Date getStartTimeOfDay(Date dateTime) throws ParseException {
        // Only the calendar date is kept as text; appending zeros and parsing back yields midnight
        // of that day in the default zone, with milliseconds dropped.
        String y = new SimpleDateFormat("yyyyMMdd").format(dateTime);
        y += "000000";
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(y);
    }

    public static final Date getStartTimeOfNextDay(Date dateTime) throws ParseException {
        return getStartTimeOfDay(nextDay(dateTime));
    }

    public static final Date getEndTimeOfDay(Date dateTime) throws ParseException {
        String y = new SimpleDateFormat("yyyyMMdd").format(dateTime);
        // The result is 23:59:59.000, so instants later in that final second compare after it.
        y += "235959";
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(y);
    }

    public static final Date getFistDayOfMonth(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Subtracting day-1 lands on day 1, e.g. day 17 adds -16; the time of day is kept.
        c.add(Calendar.DAY_OF_MONTH, -c.get(Calendar.DAY_OF_MONTH) + 1);
        return c.getTime();
    }

    public static final Date nextMonth(Date dateTime, int month) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Calendar.add clamps to the target month's length, so 31 Jan plus one month is 28 or 29
        // Feb.
        c.add(Calendar.MONTH, month);
        return c.getTime();
    }

    public static final Date getLastDayOfMonth(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Adds the days left in the month: 10 April gives 30 - 10 = 20, landing on 30 April.
        c.add(Calendar.DAY_OF_MONTH, +(c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH)));
        return c.getTime();
    }

    public static final Date getFistDayOfYear(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Same as the month case on DAY_OF_YEAR: day 45 adds -44 to reach 1 Jan.
        c.add(Calendar.DAY_OF_YEAR, -c.get(Calendar.DAY_OF_YEAR) + 1);
        return c.getTime();
    }

    public static final Date getLastDayOfYear(Date dateTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);
        // Day 100 of a 365-day year adds 265, landing on 31 Dec with the time kept.
        c.add(Calendar.DAY_OF_YEAR, +(c.getActualMaximum(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)));
        return c.getTime();
    }

    public static final String dateToString(Date date, String format) {
    	// A fresh SimpleDateFormat per call means no formatter instance is shared between threads.
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(date);
    }
    
    public static final String dateToUTC(Date date){
    	// Locale.ENGLISH fixes the day and month names whatever the default locale; no zone text
    	// is written, and formatDateTime(String) tries this same pattern first.
    	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    	return sdf.format(date);
    }
    
    public static final Date stringToDate(String strdate,String format) throws ParseException{
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.parse(strdate);
    }

	public static final String getSystemTime() {
	    Date today = new Date();
	    // The layout comes from the pattern validateDatePattern(Date) picks for the current
	    // instant.
	    return formatDateTime2String(today);
	}

	public static final String formatShortDate(Date date)
	{
		return dateToString(date, DatePattern.ShortDate.getFormat());
	}
	
	public static final String formatLongDate(Date date)
	{
		return dateToString(date, DatePattern.LongDate.getFormat());
	}

	public static final String formatShortDate(long date)
	{
		// The long is read as epoch milliseconds.
		return dateToString(new Date(date), DatePattern.ShortDate.getFormat());
	}
	
	public static final String formatLongDate(long date)
	{
		return formatLongDate(new Date(date));
	}
	
	public static final Date ShortStringToDate(String date) throws ParseException
	{
		// formatDateTime(String) returns a Timestamp, java.sql.Date or Time, all subclasses of
		// java.util.Date, or null, which the cast passes through.
		return (Date)formatDateTime( date);
	}

	/**
	 * Constants are tried in declaration order and the first that parses wins;
	 * DateFormat.parse(String) may stop before the end of the text, so a prefix match is enough.
	 * Returns null when none parses.
	 */
	private final static DatePattern validateDatePattern(String date) {
		for (DatePattern dp : DatePattern.values()) {
			SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
			try {
				df.parse(date);
				return dp;
			} catch (Exception e) {

			}
		}
		return null;
	}
	
	/**
	 * The first loop tries to parse date.toString() with each pattern. If none fits, the second
	 * loop takes the first constant whose formatter can be built, since format returns a string.
	 */
	private final static DatePattern validateDatePattern(Date date) {
		DatePattern res = null;

		for (DatePattern dp : DatePattern.values()) {
			SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
			try {
				if (null != dp) {
					df.parse(date.toString());
					res = dp;
					break;
				}
			} catch (Exception e) {

			}
		}

		if (null == res) {
			for (DatePattern dp : DatePattern.values()) {
				SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
				try {
					if (null != dp) {
						String ss = df.format(date);
						if (null != ss) {
							res = dp;
							break;
						}
					}
				} catch (Exception e) {

				}
			}

		}

		// A LongDate result for a date at exactly 00:00:00.000 is lowered to ShortDate;
		// 00:00:00.001 stays LongDate.
		if(res == DatePattern.LongDate && !checkLongDateFormat(date)){
			res = DatePattern.ShortDate;
		}
		if (null == res) {
			// Nothing matched: the message is printed and null returned.
			System.out.println("日期格式不正确(必须为yyyy-MM-dd HH:mm:ss、yyyy-M-dd HH:mm:ss或yyyy-MM-dd、yyyy-M-dd)");
		}


		return res;
	}
	
	private final static boolean checkLongDateFormat(Date date){
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		// HOUR_OF_DAY is the 24-hour field, so only 00:00:00.000 reads as all zero here.
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int ms = c.get(Calendar.MILLISECOND);
		
		// Any nonzero time field means the date carries a time of day.
		if(hour != 0 || minute != 0 || second != 0 || ms != 0)
		{
			return true;
		}
		return false;
	}
	
	public final static Object formatDateTime(String date)
	{
		// Null and empty text both give null.
		if(null == date) return null;
		//如果是空，也反回空
		 if(date.isEmpty())
		 {
			 return null;
		 }
		 
	    try {
			// The English pattern from dateToUTC is tried first, and a match gives a Timestamp at
			// once.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
			Date d = sdf.parse(date);
			Timestamp s = new Timestamp(d.getTime());
			return s;
		} catch (ParseException e) {
		}
		 
		 if (date.indexOf("T") != -1) {
				// Every 'T' in the text is replaced by two spaces before pattern detection.
				date = date.replace("T", "  ");
		 }
		if (null != date) {
			DatePattern dp = validateDatePattern(date);
			if (null != dp) {
				SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
				try {
					// The detected pattern picks the type: LongDate gives Timestamp, ShortDate
					// java.sql.Date, ShortTime Time; any other constant or a failed parse falls
					// through to null.
					if(dp == DatePattern.LongDate)
					{
						// 这里如果不用java.util.Date 不能转long毫秒形势,再次转为java.sql.Timestamp
						java.util.Date utilDate = null;
						utilDate = df.parse(date);
						Timestamp s = new Timestamp(utilDate.getTime());
						return s;
					}
					else if(dp == DatePattern.ShortDate)
					{
						// 这里如果不用java.util.Date 不能转long毫秒形势,再次转为java.sql.Date
						java.util.Date utilDate = null;
						utilDate = df.parse(date);
						java.sql.Date s = new java.sql.Date(utilDate.getTime());
						return s;
					}
					else if(dp == DatePattern.ShortTime)
					{
						// 这里如果不用java.util.Date 不能转long毫秒形势,再次转
						java.util.Date utilDate = null;
						utilDate = df.parse(date);
						java.sql.Time s = new java.sql.Time(utilDate.getTime());
						return s;
					}
				} catch (ParseException e) {

				}
			}
		}
		return null;
	}

	public final static Object formatDateTime(Date tmp)
	{
		if (null == tmp) {
			return null;
		}
		// The detected pattern formats tmp and that text is parsed back. A ParseException here
		// yields null.
		DatePattern dp = validateDatePattern(tmp);
		if (null != dp) {
			SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
			try {
				if(dp == DatePattern.LongDate)
				{
					// 这里如果不用java.util.Date 不能转long毫秒形势,再次转为java.sql.Timestamp
					java.util.Date utilDate = null;
					// Formatting then parsing with the same pattern resets any field the pattern
					// leaves out before wrapping the result.
					utilDate = df.parse(df.format(tmp));
					Timestamp s = new Timestamp(utilDate.getTime());
					return s;
				}
				else if(dp == DatePattern.ShortDate)
				{
					// 这里如果不用java.util.Date 不能转long毫秒形势,再次转为java.sql.Date
					java.util.Date utilDate = null;
					utilDate = df.parse(df.format(tmp));
					java.sql.Date s = new java.sql.Date(utilDate.getTime());
					return s;
				}
				else if(dp == DatePattern.ShortTime)
				{
					// 这里如果不用java.util.Date 不能转long毫秒形势,再次转
					java.util.Date utilDate = null;
					utilDate = df.parse(df.format(tmp));
					java.sql.Time s = new java.sql.Time(utilDate.getTime());
					return s;
				}
			} catch (ParseException e) {

			}
		}
		return null;
	}
	
	public final static String formatDateTime2String(String tmp)
	{
		// tmp must be non-null since isEmpty runs first; empty text gives null.
		if (tmp.isEmpty()) {
			return null;
		}
		if (null != tmp) {
			DatePattern dp = validateDatePattern(tmp);
			if (null != dp) {
				SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
				try {
					if(dp == DatePattern.LongDate)
					{
						// Parse then format puts the text in the pattern's own layout, and any
						// trailing text after a prefix match is dropped.
						return df.format(df.parse(tmp));
					}
					else if(dp == DatePattern.ShortDate)
					{

						return df.format(df.parse(tmp));
					}
					else if(dp == DatePattern.ShortTime)
					{
						return df.format(df.parse(tmp));
					}
				} catch (ParseException e) {

				}
			}
		}
		return null;
	}
	
	public final static String formatDateTime2String(Date tmp)
	{
		if (null == tmp) {
			return null;
		}
		
			// Unlike formatDateTime(Date), tmp is formatted directly with no parse round trip.
			DatePattern dp = validateDatePattern(tmp);
			if (null != dp) {
				SimpleDateFormat df = new SimpleDateFormat(dp.getFormat());
				if(dp == DatePattern.LongDate)
				{

					return df.format(tmp);
				}
				else if(dp == DatePattern.ShortDate)
				{
					return df.format(tmp);
				}
				else if(dp == DatePattern.ShortTime)
				{
					return df.format(tmp);
				}
	
		}
		return null;
	}

	/**
	 * date must be non-null. It is parsed with the detected pattern and formatted with the target
	 * format. A ParseException is printed and null returned.
	 */
	public final static String formatDateTime(String date, DatePattern format) {
		 if(date.isEmpty())
		 {
			 return null;
		 }
		  
		// Order of checks: empty text, then detection failure, then a null target format each give
		// null.
		DatePattern dp = validateDatePattern(date);
		if (null != dp) {
			if(null == format){
				return null;
			}
			
			SimpleDateFormat df = new SimpleDateFormat(format.getFormat());
			try {
				
				return df.format(new SimpleDateFormat(dp.getFormat()).parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final static String formatDateTime(Date date, DatePattern format) {
		if(null == date){
			return null;
		}
		
		// Detection only gates the call; the output uses the caller's format.
		if (null != validateDatePattern(date)) {
			if(null == format){
				return null;
			}
			
			SimpleDateFormat df = new SimpleDateFormat(format.getFormat());
			
			return df.format(date);
		}
		return null;
	}
}
