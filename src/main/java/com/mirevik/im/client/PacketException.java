/*
 * Checked exception with a message, for malformed packet data.
 */
package com.mirevik.im.client;

/**
 * 数据包格式异常
 *
 */
public class PacketException extends Exception {

	private static final long serialVersionUID = 9002253119099724665L;

	public PacketException(String msg) {
		super(msg);
	}

}
