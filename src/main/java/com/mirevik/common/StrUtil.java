package com.mirevik.common;

import java.io.UnsupportedEncodingException;

public class StrUtil {

	public StrUtil() {

	}

	/**
	 * 替换第一个key
	 * 
	 * @param final String source
	 * @param final String key
	 * @param final String repl
	 * @return String
	 */
	public static String replace(final String source, final String key,
			final String repl) {
		// Replaces only the first occurrence. An empty key matches at 0, so repl is prepended.
		int pos = source.indexOf(key);
		if (pos == -1)
			return source;
		return new StringBuilder(source.length() - key.length()
				+ repl.length()).append(source.substring(0, pos)).append(repl)
				.append(source.substring(pos + key.length())).toString();
	}

	/**
	 * ltoRadix36
	 * 
	 * @param v
	 * @param len
	 * @return
	 */
	public static String ltoRadix36(long v, int len) {
		// Left-pads with '0' to len. Longer values keep only their lowest len digits: 46656 is
		// "1000", which at len 3 gives "000".
		String s = Long.toString(v, 36);
		char ret[] = new char[len];
		char in[] = s.toCharArray();
		int ri = len - 1;
		int ii = in.length - 1;
		for (; ri > -1 && ii > -1; ri--, ii--) {
			ret[ri] = in[ii];
		}
		for (; ri > -1; ri--) {
			ret[ri] = '0';
		}
		return new String(ret);
	}

	/**
	 * ltoString
	 * 
	 * @param v
	 * @param radix
	 * @param len
	 * @return
	 */
	public static String ltoString(long v, int radix, int len) {
		// Same as ltoRadix36 for any radix. Long.toString falls back to base 10 for a radix
		// outside 2..36.
		String s = Long.toString(v, radix);
		char ret[] = new char[len];
		char in[] = s.toCharArray();
		int ri = len - 1;
		int ii = in.length - 1;
		for (; ri > -1 && ii > -1; ri--, ii--) {
			ret[ri] = in[ii];
		}
		for (; ri > -1; ri--) {
			ret[ri] = '0';
		}
		return new String(ret);
	}

	/**
	 * 是否是Integer
	 * 
	 * @param origin
	 * @return boolean
	 */
	public static boolean isInteger(String origin) {
		boolean ret = false;
		try {
			// Accepts a leading sign. Null or out-of-range input raises NumberFormatException, so
			// the result is false.
			Integer.parseInt(origin);
			ret = true;
		} catch (NumberFormatException e) {}
		return ret;
	}

	/**
	 * 是否是双精度
	 * 
	 * @param origin
	 * @return boolean
	 */
	public static boolean isDouble(String origin) {
		boolean ret = false;
		try {
			Double.parseDouble(origin);
			// A '.' is required, so "1e5" or "NaN" return false even though they parse. origin
			// must be non-null.
			if (origin.contains(".")) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (NumberFormatException e) {}
		return ret;
	}

	/**
	 * 判断原始串是否为数字组成
	 * 
	 * @param origin
	 * @return boolean
	 */
	public static boolean isNumber(String origin) {
		// An empty string returns true. Signs and decimal points are rejected, and origin must be
		// non-null.
		char ch[] = origin.toCharArray();
		for (char c : ch) {
			if (c > '9' || c < '0') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 将字符串按给定的编码格式编码成byte数组
	 * 
	 * @param origin
	 * @param encoding
	 * @return byte[]
	 */
	public static byte[] toBytes(String origin, String encoding) {
		try {
			return origin.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding becomes an Error, not a checked exception.
			throw new InternalError("不支持字符编码：" + encoding);
		}
	}

}
