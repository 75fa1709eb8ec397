/*
 * Holds one protocol message as a type, an encryption flag, a JSON object and an optional binary
 * attachment, with plain accessors. The encoder and decoder subclasses add the wire bytes and
 * override getPacket, which returns null here.
 */
package com.mirevik.im.client;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description: 数据包信息，数据包由两部分组成：json对象数据 或其他二进制数据
 */
public class DataPacket {
    public static final int SERVERMAXLEN = 4194304 + 4;

    // 消息类型
    protected MessageType messageType;
    // 是否加密
    protected boolean isEncrypt;
    // json数据
    protected JSONObject jsonObject;
    // 二进制数据，如图片媒体文件等
    protected byte[] attachment;

    public DataPacket(MessageType messageType, boolean isEncrypt, JSONObject jsonObject, byte[] attachment) {
        this.messageType = messageType;
        this.isEncrypt = isEncrypt;
        this.jsonObject = jsonObject;
        this.attachment = attachment;
    }

    public DataPacket() {
    }

    public final MessageType getMessageType() {
        return messageType;
    }

    public final boolean isEncrypt() {
        return isEncrypt;
    }

    /**
     * True for any non-null array, including an empty one.
     */
    public final boolean isExistAttachment() {
        return attachment != null;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public byte[] getAttachment() {
        return attachment;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setIsEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public void setAttachment(byte[] attachment) {
        this.attachment = attachment;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * @return 打包后的字节数组，基类不打包，返回null，由子类覆盖
     */
    public byte[] getPacket() {
        return null;
    }
}
