/*
 * PacketConfig collects the JSON key names used in packets, along with the fastjson feature sets
 * that the Parcelable helpers pass when parsing and serializing models.
 */
package com.mirevik.im.model;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Json配置项
 *说明：
 *	MSGID:消息id服务器返回给客户端,用于确认消息是否送达到服务器
 *	TRANSCODE: 交易码
 *	CMD: 请求的方法
 *	ACKCODE: 确认是否成功
 *	ACKDESC:确认回复代码描述
 */
public class PacketConfig {

	public static final String MSGID = "oi";

	public static final String TRANSCODE = "cd";

	public static final String CMD = "cmd";

	public static final String ACKCODE = "ak";

	public static final String ACKDATA = "dt";

	public static final String ACKDESC = "ad";

	public static final String ATTACHMENT = "att";

	/**
	 * Empty, so DefaultParcelCreator parses with fastjson's default parser features only.
	 */
	public static final Feature[] features = new Feature[] {};

	/**
	 * Empty, so DefaultParcelImpl serializes with fastjson's default serializer features only.
	 */
	public static final SerializerFeature[] serializerfeatures = new SerializerFeature[] {

	};
}
