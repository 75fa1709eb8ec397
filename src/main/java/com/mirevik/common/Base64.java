/*
 * Wraps java.util.Base64 with the basic alphabet. Encoding adds no line breaks, decode skips
 * characters outside the alphabet, and decodeFast throws IllegalArgumentException on them.
 */
package com.mirevik.common;

/**
 * 标准Base64编码（无换行），用于AES密钥、向量和签名
 */
public class Base64 {

	public static String encodeToString(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 解码，忽略字母表以外的字符（如换行）
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/**
	 * 解码不含其他字符的Base64文本
	 */
	public static byte[] decodeFast(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
