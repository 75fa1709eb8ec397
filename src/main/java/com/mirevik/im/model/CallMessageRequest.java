/*
 * An outgoing IM request: an ID, a type, a JSON body and an optional raw attachment. The body
 * stays a JSONObject until getJsonBytes turns it into bytes with PacketConfig.serializerfeatures.
 */
package com.mirevik.im.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 对IM服务器的请求：消息ID、消息类型、JSON内容及附件（文件块）
 */
public class CallMessageRequest {
	private String messageID;
	private int messageType;
	private JSONObject jsonObject;
	private byte[] attachment;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setJSONObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * JSON内容按数据包的序列化方式转成字节，无内容时为null
	 */
	public byte[] getJsonBytes() {
		// Serialised again on every call, so changes made to the JSONObject after setJSONObject
		// show up in the bytes.
		return jsonObject == null ? null : JSONObject.toJSONBytes(jsonObject, PacketConfig.serializerfeatures);
	}

	public byte[] getAttachment() {
		return attachment;
	}

	public void setAttachment(byte[] attachment) {
		this.attachment = attachment;
	}
}
