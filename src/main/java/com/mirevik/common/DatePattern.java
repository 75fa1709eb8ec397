/*
 * Names the date and time layouts whose pattern strings, such as yyyy-MM-dd HH:mm:ss, getFormat
 * returns.
 */
package com.mirevik.common;

public enum DatePattern {	
	
	LongDate("yyyy-MM-dd HH:mm:ss"),
	ShortDate("yyyy-MM-dd"),
	ShortTime("HH:mm:ss"),
	YYYYMMDDHHMMSS("yyyyMMddHHmmss"),
	YYYYMMDD("yyyyMMdd"),
	HHMMSS("HHmmss");
	
	private DatePattern(String pattern) {
		this.format=pattern;
	}
	private String format;
	public String  getFormat() {
		return format;
	}
}
