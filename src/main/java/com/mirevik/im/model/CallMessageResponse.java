/*
 * Holds one IM response. ackCode is fixed at construction; the body is kept as raw bytes and
 * parsed only when getJSONObject is called, using PacketConfig.features.
 */
package com.mirevik.im.model;

import com.alibaba.fastjson.JSONObject;

/**
 * IM服务器的应答：ackCode为0表示收到应答，-1表示无应答；服务器结果在JSON的"ak"、"ad"、"ct"中
 */
public class CallMessageResponse {
	private final int ackCode;
	private int messageType;
	private byte[] jsonBytes;
	private byte[] attachment;

	public CallMessageResponse(int ackCode) {
		this.ackCode = ackCode;
	}

	public int getAckCode() {
		return ackCode;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setJsonBytes(byte[] jsonBytes) {
		this.jsonBytes = jsonBytes;
	}

	/**
	 * 应答的JSON内容，无内容时为null
	 */
	public JSONObject getJSONObject() {
		if (jsonBytes == null || jsonBytes.length == 0)
			return null;
		// The body must be a JSON object at the top level for this cast. Each call parses again
		// and returns a new object.
		return (JSONObject) JSONObject.parse(jsonBytes, PacketConfig.features);
	}

	public byte[] getAttachment() {
		return attachment;
	}

	public void setAttachment(byte[] attachment) {
		this.attachment = attachment;
	}
}
