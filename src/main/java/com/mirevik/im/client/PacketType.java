package com.mirevik.im.client;

/**
 * 报文类型
 *
 */
public enum PacketType 
{
	/**
	 * 请求报文类型，连接或服务生发出的请求报文属性
	 */
	Request, 
	/**
	 * 响应报文类型，连接或服务生发出的响应报文属性
	 */
	Response

}
