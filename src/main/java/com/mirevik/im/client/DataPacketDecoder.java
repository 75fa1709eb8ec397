/*
 * Parses a received packet whose body starts at index lengthBytesCount + 1 and whose last 8 bytes
 * are a checksum. decode first checks that checksum against an MD5 seeded with the caller's
 * mediumResult, then either AES-decrypts the body or reads it in place, and splits it at the first
 * zero byte into JSON bytes and an attachment. The JSON object is parsed only on the first
 * getJsonObject call and cached; before decode runs, both JSON getters return null.
 */
package com.mirevik.im.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mirevik.common.AesCrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description 解析数据包.
 *              注意：采用延迟加载的方式解析json字符串
 */
public class DataPacketDecoder extends DataPacket {
    public static final int MAXLEN = 262144 * 16; // 最大长度
    public static final Feature[] features = new Feature[] {};
    public static final SerializerFeature[] serializerfeatures = new SerializerFeature[] {};
    // 接收超时时间（纳秒）
    public static final long RECVTIMEOUT = 100000000L * 150;
    // 发送超时时间（纳秒）
    public static final long SENDTIMEOUT = 100000000L * 60;
    // 服务器允许最大数据包大小
    public static final int SERVERMAXLEN = (4194304 + 4);

    // 去掉固定头之后的数据（包括可变长度字节），byte数组
    protected byte[] packet;
    // 剩余长度字节数
    protected int lengthBytesCount;
    // 剩余长度（packetTypeFlag以外的数据大小），int
    protected int remainingLength;
    // 是否存在附件
    protected boolean existAttachment;
    // 创建时间戳
    protected long timestemp;
    // json数据（非object）
    protected byte[] jsonData;

    /**
     * @param messageType         消息类型
     * @param isEncrypt           是否加密
     * @param packet              数据包，去掉固定头之后的数据（包括可变长度字节),byte[]
     * @param lengthBytesCount    剩余长度字节数,int
     * @param remainingLength     剩余长度（packetTypeFlag以外的数据大小），int
     * @param existAttachment     是否存在附件
     */
    public DataPacketDecoder(MessageType messageType, boolean isEncrypt, byte[] packet, int lengthBytesCount, int remainingLength, boolean existAttachment) {
        super(messageType, isEncrypt, null, null);
        this.packet = packet;
        this.lengthBytesCount = lengthBytesCount;
        this.remainingLength = remainingLength;
        this.existAttachment = existAttachment;
        this.timestemp = System.nanoTime();
    }

    public final long getTimestemp() {

        return timestemp;
    }

    /**
     * Elapsed nanoseconds since construction; in that unit RECVTIMEOUT is 15 seconds and
     * SENDTIMEOUT 6 seconds.
     */
    public final long generateTime() {

        return System.nanoTime() - timestemp;
    }

    /**
     * 验证摘要校验码
     *
     * @param bs 中介类型的数字签名值
     * @return true-验证成功 false-验证失败
     */
    private boolean verifyDigitalSign(byte[] bs) {
        // Recomputes MD5 over mediumResult followed by every packet byte except the last 8, then
        // compares the digest's first 8 bytes with those last 8; any one differing byte fails.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bs);
            md5.update(packet, 0, packet.length - 8);
            bs = md5.digest();
            int m = packet.length - 8;
            for (int i = 0; i < 8; ++i) {
                if (bs[i] != packet[m + i]) {
                    return false;
                }
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path means a broken runtime rather
            // than bad input.
            throw new InternalError("验证数字签名时生成md5数字签名错误！");
        }
    }

    /**
     * 解析数据包
     *
     * @param aeskey       密钥
     * @param iv           密钥向量
     * @param mediumResult 中介类型的数字签名值，作为校验码
     */
    public void decode(byte[] aeskey, byte[] iv, byte[] mediumResult) throws PacketException {

        // The checksum is checked before the length rule and before any decryption, so a
        // mismatching packet never reaches AES.
        if (!verifyDigitalSign(mediumResult)) {//解析校验码
            throw new PacketException("验证码错误！");
        }
        if (remainingLength < 10) {//解析长度
            throw new PacketException("数据包剩余长度不能小于10");
        }
        if (isEncrypt) {
            AesCrypt crypt = AesCrypt.getCryptAes(aeskey, iv);
            // Ciphertext runs from index lengthBytesCount + 1 up to the checksum. Example: a
            // 50-byte packet with 1 length byte decrypts bytes 2..41, 50 - 1 - 9 = 40 bytes.
            byte[] jsonbytes = crypt.decryptToBytes(packet, lengthBytesCount + 1, packet.length - lengthBytesCount - 9);
            int m = 0;
            // With an attachment, JSON ends at the first zero byte of the plaintext, so the JSON
            // itself must hold no zero byte. Example: 10 plaintext bytes with a zero at index 6
            // give 6 JSON bytes and a 3-byte attachment; a zero in the last place gives no
            // attachment.
            if (existAttachment) {
                m = jsonbytes.length;
                for (int i = 0; i < m; ++i) {
                    if (jsonbytes[i] == 0) {
                        m = i;
                        break;
                    }
                }
            } else {
                m = jsonbytes.length;
            }
            if (m <= 0) {
                throw new PacketException("数据包无json对象数据！");
            }
            this.jsonData = new byte[m];
            System.arraycopy(jsonbytes, 0, this.jsonData, 0, this.jsonData.length);
            if (m < jsonbytes.length - 1) {
                this.attachment = new byte[jsonbytes.length - m - 1];
                System.arraycopy(jsonbytes, m + 1, this.attachment, 0, this.attachment.length);
            } else {
                this.attachment = null;
            }

        } else {
            // Same split done in place: the scan stops before the 8 checksum bytes, and with no
            // zero found the JSON runs up to them. Example: 30-byte packet, 1 length byte, zero at
            // index 12: JSON is bytes 2..11 (10 bytes) and the attachment bytes 13..21 (30 - 8 -
            // 12 - 1 = 9).
            int m = 0;
            if (existAttachment) {
                int n = packet.length - 8;
                // 没有'\0'分隔符时，json数据一直到校验码之前
                m = n;
                for (int i = lengthBytesCount + 1; i < n; ++i) {
                    if (packet[i] == 0) {
                        m = i;
                        break;
                    }
                }
            } else {
                m = packet.length - 8;
            }
            // An empty JSON part, such as a zero right at the body start, is rejected.
            if (m <= lengthBytesCount + 1) {
                throw new PacketException("数据包无json对象数据！");
            }
            this.jsonData = new byte[m - lengthBytesCount - 1];
            System.arraycopy(packet, lengthBytesCount + 1, jsonData, 0, jsonData.length);
            if (m < packet.length - 8 - 1) {
                this.attachment = new byte[packet.length - 8 - m - 1];
                System.arraycopy(packet, m + 1, attachment, 0, attachment.length);
            } else {
                this.attachment = null;
            }
        }
    }


    @Override
    public JSONObject getJsonObject() {
        // Parsed once from jsonData and cached; the cast throws ClassCastException if the JSON is
        // not an object.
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

}
