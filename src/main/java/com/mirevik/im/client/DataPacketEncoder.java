/*
 * Builds an outgoing packet: one header byte, one to three big-endian length bytes, the body, and
 * the first 8 bytes of an MD5 over a caller-supplied mediumResult plus everything before it. The
 * body is the JSON bytes, followed, when the attachment is non-empty, by a zero byte and the
 * attachment; in encrypted mode that whole body is AES-encrypted first. encode must run before
 * getPacket returns anything but null, and each call rebuilds packet, remainingLength and
 * lengthBytesCount. The layout is the one DataPacketDecoder.decode reads back.
 */
package com.mirevik.im.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mirevik.common.AesCrypt;
import com.mirevik.common.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description 打包数据包.注意：当用户传递json字节数据时，没有将其解析成json
 *              对象，只有在用的时候才解析！
 */
public class DataPacketEncoder extends DataPacket {
    /**
     * encode throws InternalError when the size after the length bytes exceeds this, so three
     * length bytes always suffice.
     */
    public static final int MAXLEN = 524288; // 最大长度
    public static final Feature[] features = new Feature[] {};
    public static final SerializerFeature[] serializerfeatures = new SerializerFeature[] {};
    // 接收超时时间（纳秒）
    public static final long RECVTIMEOUT = 100000000L * 150;
    // 发送超时时间（纳秒）
    public static final long SENDTIMEOUT = 100000000L * 60;
    // 服务器允许最大数据包大小
    public static final int SERVERMAXLEN = (4194304 + 4);

    // json数据（非object）
    protected byte[] jsonData;
    // 数据包byte数组
    protected byte[] packet;
    // 剩余长度字节数
    protected int lengthBytesCount;
    // 剩余长度（packetTypeFlag以外的数据大小），int,最大524288字节
    protected int remainingLength;
    // 是否存在附件
    protected boolean existAttachment;
    // 创建时间戳
    protected long timestemp;

    // 消息ID
    public String messageID;

    /**
     * @param messageType 消息类型
     * @param isEncrypt      是否加密
     * @param jsonObject     消息体
     * @param attachment     消息二进制数据
     */
    public DataPacketEncoder(MessageType messageType, boolean isEncrypt, JSONObject jsonObject, byte[] attachment) {
        super(messageType, isEncrypt, jsonObject, attachment);
        // A null object gives empty JSON bytes, which DataPacketDecoder.decode later rejects as
        // having no JSON data.
        if (jsonObject == null) {
            this.jsonData = new byte[] {};
        } else {
            this.jsonData = JSONObject.toJSONBytes(jsonObject, serializerfeatures);
        }
        this.timestemp = System.nanoTime();
    }

    /**
     * Keeps the caller's JSON bytes as given and parses them only on getJsonObject; jsonBytes must
     * be non-null by the time encode runs, since both encoders read its length.
     */
    public DataPacketEncoder(MessageType messageType, boolean isEncrypt, byte[] jsonBytes, byte[] attachment) {
        super(messageType, isEncrypt, null, attachment);
        this.jsonData = jsonBytes;
        this.timestemp = System.nanoTime();
    }

    public final long getTimestemp() {

        return timestemp;
    }

    public final long generateTime() {

        return System.nanoTime() - timestemp;
    }

    /**
     * 打包数据包
     * @param key  密钥
     * @param iv   密钥向量
     * @param mediumResult 中介类型的数字签名值
     */
    public void encode(byte[] key, byte[] iv, byte[] mediumResult) {
        // key and iv are used only when isEncrypt is set; mediumResult seeds the checksum in both
        // modes and must equal the value the receiver passes to decode.
        if (isEncrypt) {
            encodeCrypt(key, iv, mediumResult);
        } else {
            encodeNoncrypt(mediumResult);
        }
    }

    /**
     * 头 + aes(jsonbytes + ('\0' + attachment)) + md5(8)
     *
     * @param key          密钥
     * @param iv           密钥向量
     * @param mediumResult 中介类型的数字签名值
     */
    private void encodeCrypt(byte[] key, byte[] iv, byte[] mediumResult) {
        // remainingLength first holds the plaintext size: JSON, plus a zero byte and the
        // attachment when one exists; an empty attachment array counts as none.
        this.remainingLength = 0;
        this.remainingLength += jsonData.length;
        if (attachment != null && attachment.length > 0) {
            this.existAttachment = true;
            this.remainingLength += (attachment.length + 1);
        } else {
            this.existAttachment = false;
        }

        // byte data需要加密的数据
        byte[] data = new byte[this.remainingLength];
        System.arraycopy(jsonData, 0, data, 0, jsonData.length);
        if (existAttachment) {
            data[jsonData.length] = 0;/*'\0'用来作为结束标志分开json和附件数据*/
            System.arraycopy(attachment, 0, data, jsonData.length + 1, attachment.length);
        }

        // 加密
        AesCrypt crypt = AesCrypt.getCryptAes(key, iv);
        byte[] aesbyte = crypt.encryptToBytes(data);

        // 剩余长度
        this.remainingLength = aesbyte.length + 8;
        // From here remainingLength is the ciphertext size plus the 8 checksum bytes, and the
        // limit applies to that.
        if(remainingLength>MAXLEN){
            throw new InternalError("数据包超过最大长度！");
        }
        // Up to 255 takes one length byte, 256 to 65535 two, anything larger three.
        if (remainingLength > 65535) {
            this.lengthBytesCount = 3;
        } else if (remainingLength > 255) {
            this.lengthBytesCount = 2;
        } else {
            this.lengthBytesCount = 1;
        }

        this.packet = new byte[this.remainingLength + this.lengthBytesCount + 1];
        // Header byte: message type in the high four bits, 8 for encrypted, 4 for attachment,
        // length byte count in the low two bits, so getType() must fit in four bits. Example: type
        // 3, encrypted, no attachment, remainingLength 300: two length bytes, header 0x3A, then
        // 0x01 0x2C, in a 303-byte packet.
        this.packet[0] = (byte) (((messageType.getType() << 4) | (isEncrypt ? 8 : 0) | (existAttachment ? 4 : 0)) | this.lengthBytesCount);
        int off = 0;
        // Length bytes go big-endian right after the header; off ends on the first body byte.
        if (lengthBytesCount == 3) {
            this.packet[++off] = (byte) (remainingLength >> 16);
            this.packet[++off] = (byte) (remainingLength >> 8);
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        } else if (lengthBytesCount == 2) {
            this.packet[++off] = (byte) (remainingLength >> 8);
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        } else {
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        }
        Hex.toHex(this.packet, off);
        System.arraycopy(aesbyte, 0, this.packet, off, aesbyte.length);//packet合并密文到数组
        off += aesbyte.length;

        // 添加数字签名(md5)
        try {
            // The digest covers mediumResult and every byte written so far, header included; only
            // its first 8 bytes fill the space reserved at the end.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(mediumResult);
            md5.update(this.packet, 0, off);
            byte[] dibytes = md5.digest();
            System.arraycopy(dibytes, 0, this.packet, off, 8);//dibytes合并到数组packet
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("生成md5数字签名错误！");
        }
    }

    /**
     * 头 + jsonbytes + ('\0' + attachment) + md5(8)
     * @param mediumResult 中介类型的数字签名值
     */
    private void encodeNoncrypt(byte[] mediumResult) {
        // In plain mode the 8 checksum bytes are counted from the start, then JSON and, for a
        // non-empty attachment, one zero byte plus the attachment. Example: 20 JSON bytes and a
        // 5-byte attachment give 34, one length byte, and a 36-byte packet.
        this.remainingLength = 8;
        this.remainingLength += jsonData.length;
        if (attachment != null && attachment.length > 0) {
            this.existAttachment = true;
            this.remainingLength += (attachment.length + 1);
        } else {
            this.existAttachment = false;
        }
        if(remainingLength>MAXLEN){
            throw new InternalError("数据包超过最大长度！");
        }
        if (remainingLength > 65535) {
            this.lengthBytesCount = 3;
        } else if (remainingLength > 255) {
            this.lengthBytesCount = 2;
        } else {
            this.lengthBytesCount = 1;
        }
        
        this.packet = new byte[this.remainingLength + this.lengthBytesCount + 1];
        this.packet[0] = (byte) (((messageType.getType() << 4) | (isEncrypt ? 8 : 0) | (existAttachment ? 4 : 0)) | this.lengthBytesCount);
        int off = 0;
        if (lengthBytesCount == 3) {
            this.packet[++off] = (byte) (remainingLength >> 16);
            this.packet[++off] = (byte) (remainingLength >> 8);
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        } else if (lengthBytesCount == 2) {
            this.packet[++off] = (byte) (remainingLength >> 8);
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        } else {
            this.packet[++off] = (byte) (remainingLength);
            ++off;
        }

        System.arraycopy(jsonData, 0, this.packet, off, jsonData.length);//packet合并json到数组,
        off += jsonData.length;
        if (existAttachment) {
            this.existAttachment = true;
            // The decoder finds the end of the JSON at this zero, so JSON bytes containing a zero
            // would be cut short when read back.
            this.packet[off++] = 0;/*'\0'用来作为结束标志分开json和附件数据*/
            System.arraycopy(attachment, 0, this.packet, off, attachment.length);//packet合并附件到数组,
            off += attachment.length;
        }

        // 添加数字签名(md5)
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(mediumResult);
            md5.update(this.packet, 0, off);
            byte[] dibytes = md5.digest();
            System.arraycopy(dibytes, 0, this.packet, off, 8);//dibytes合并到数组packet,
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("生成md5数字签名错误！");
        }

    }

    @Override
    public JSONObject getJsonObject() {
        // Parsed lazily from jsonData and cached; after the byte-array constructor this is the
        // first time the JSON is parsed.
        if (jsonObject == null) {
            if (jsonData != null) {
                jsonObject = (JSONObject) JSONObject.parse(jsonData, features);
            }
        }
        return jsonObject;
    }

    public byte[] getJsonData() {

        if (jsonData == null) {
            if (jsonObject != null) {
                jsonData = JSONObject.toJSONBytes(jsonObject, serializerfeatures);
            }
        }
        return jsonData;
    }

    @Override
    public byte[] getPacket() {

        return packet;
    }

	/**
	 * The message ID travels with this object but is not written into the encoded bytes.
	 */
	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
}
