package com.mirevik.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * md5 返回 base64格式
	 * @param str
	 * @param encoding
	 * @return
	 * @throws Exception
	 */
	public static String toBase64(String str, String encoding) throws Exception  {
		// An unknown encoding name throws UnsupportedEncodingException, which surfaces through the
		// declared Exception.
		return Base64.encodeToString(MD5.toBytes(str.getBytes(encoding)));
	}

	/**
	 * md5 返回HEX格式
	 * @param str
	 * @param encoding 字符集
	 * @return
	 * @throws Exception
	 */
	public static String toHex(String str, String encoding) throws Exception {
		return Hex.toHex(MD5.toBytes(str.getBytes(encoding)));
	}

	/**
	 * md5 返回md5的byte数组
	 * @param str
	 * @param encoding
	 * @return
	 * @throws Exception
	 */
	public static byte[] toBytes(String str, String encoding) throws Exception {
		return MD5.toBytes(str.getBytes(encoding));
	}

	/**
	 * md5 返回BASE64格式
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	public static String toBase64(byte[] bin) throws Exception {
		return Base64.encodeToString(MD5.toBytes(bin));
	}

	/**
	 * md5 返回HEX格式字符串
	 * @param bin
	 * @return
	 * @throws Exception
	 */
	public static String toHex(byte[] bin) throws Exception {
		return Hex.toHex(MD5.toBytes(bin));
	}

	/**
	 * md5加密
	 * @param bin
	 * @return
	 */
	public static byte[] toBytes(byte[] bin) {
		try {
			// A new MessageDigest is made per call because instances hold state. Java platforms
			// are required to provide MD5, so the catch is not expected to run.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(bin);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("怎么会没md5算法呢");
		}
	}
	
	/**
	 * 
	 * description 得到文件的MD5码
	 * @param file 本地文件
	 * 
	 * */
	public static String getFileMD5(File file)
	{
		// A path that is not a regular file gives "", while a read failure gives null. Callers
		// must handle both.
		if (!file.isFile())
		{
			return "";
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1)
			{
				digest.update(buffer, 0, len);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(digest==null){
			return "";
		}
		// 16 digest bytes become 32 lowercase hex characters.
		return Hex.toHex(digest.digest());
	}
	
}
