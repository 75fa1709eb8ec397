/*
 * Computes MD5 digests and returns them as raw bytes, hex or Base64 text. Every helper funnels
 * into one of the two toBytes overloads, which take one byte array or a list of them.
 */
package com.mirevik.chat.common;

import com.mirevik.common.Base64;
import com.mirevik.common.Hex;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;

public class Md5 {

	/**
	 * Text is encoded with the named charset first, so the same text hashes differently under
	 * different charsets; an unknown charset name throws.
	 */
	public static String toBase64(String text, String charsetName)
			throws Exception {
		byte[] source = text.getBytes(charsetName);
		byte[] digest = toBytes(source);
		return Base64.encodeToString(digest);
	}

	public static String toHex(byte[] source) throws Exception {
		byte[] digest = toBytes(source);
		return Hex.toHex(digest);
	}
	
	public static String toHex(String text, String charsetName)
			throws Exception {
		byte[] source = text.getBytes(charsetName);
		byte[] digest = toBytes(source);
		return Hex.toHex(digest);
	}
	
	public static byte[] toBytes(String text, String charsetName)
			throws Exception {
		byte[] source = text.getBytes(charsetName);
		byte[] digest = toBytes(source);
		return digest;
	}

	public static String toBase64(byte[] source) throws Exception {
		byte[] digest = toBytes(source);
		return Base64.encodeToString(digest);
	}

	public static String toHex(List<byte[]> sources) throws Exception {
		byte[] digest = toBytes(sources);
		return Hex.toHex(digest);
	}

	public static byte[] toBytes(byte[] source)
			throws GeneralSecurityException {
		// A new MessageDigest per call, so calls share no digest state.
		MessageDigest mm = MessageDigest.getInstance("MD5");
		mm.update(source);
		return mm.digest();
	}

	/**
	 * Arrays are fed in order with no separator, so ["ab", "c"] and ["a", "bc"] give the same
	 * digest as "abc".
	 */
	public static byte[] toBytes(List<byte[]> sources)
			throws GeneralSecurityException {
		MessageDigest mm = MessageDigest.getInstance("MD5");
		for (byte[] source : sources) {
			mm.update(source);
		}
		return mm.digest();
	}
}
