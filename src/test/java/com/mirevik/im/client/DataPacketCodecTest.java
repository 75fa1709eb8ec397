/*
 * Round-trips messages through DataPacketEncoder and DataPacketDecoder without a socket. Each test
 * encodes with a key, an IV and a serial, parses the frame header with read, then decodes with the
 * same or different inputs. The tests cover an encrypted frame with a large attachment, a plain
 * frame without one, and the refusal of altered or differently signed frames.
 */
package com.mirevik.im.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.common.AesCrypt;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class DataPacketCodecTest {

    private final byte[] key = AesCrypt.generateAESKeyBytes();
    private final byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private final byte[] serial = "verify-serial".getBytes(StandardCharsets.UTF_8);

    /** Reads a frame the way MessageDispatcher reads one off the socket. */
    private static DataPacketDecoder read(byte[] frame) {
        // In the header byte, the low two bits give how many length bytes follow (0 to 3) and the
        // high four bits give the message type; bits 3 and 2 are handed to the decoder as its two
        // flags.
        int b = frame[0];
        int lenBytes = b & 3;
        int bodyLen = 0;
        for (int i = 1; i <= lenBytes; i++)
            bodyLen = (bodyLen << 8) + (frame[i] & 0xff);
        // The header byte, the length bytes and the body must make up the whole frame.
        assertEquals(frame.length, lenBytes + 1 + bodyLen);
        return new DataPacketDecoder(MessageType.toMessageType((b & 0xf0) >>> 4), (b & 8) != 0, frame, lenBytes, bodyLen, (b & 4) != 0);
    }

    private static JSONObject json() {
        JSONObject o = new JSONObject();
        o.put("oi", "abc");
        o.put("cd", 1);
        o.put("ct", "你好");
        return o;
    }

    @Test
    public void encryptedFrameWithAttachmentIsReadBack() throws Exception {
        // 70000 bytes exceed 65535, so the body length needs three length bytes, and the i*7
        // pattern makes shifted or dropped bytes show up.
        byte[] attachment = new byte[70000];
        for (int i = 0; i < attachment.length; i++)
            attachment[i] = (byte) (i * 7);
        DataPacketEncoder encoder = new DataPacketEncoder(MessageType.PUBLISH, true, json(), attachment);
        encoder.encode(key, iv, serial);

        DataPacketDecoder decoder = read(encoder.getPacket());
        decoder.decode(key, iv, serial);
        assertEquals(MessageType.PUBLISH, decoder.getMessageType());
        assertEquals(json(), decoder.getJsonObject());
        assertArrayEquals(attachment, decoder.getAttachment());
    }

    @Test
    public void plainFrameWithoutAttachmentIsReadBack() throws Exception {
        DataPacketEncoder encoder = new DataPacketEncoder(MessageType.CONNECT, false, json(), null);
        encoder.encode(key, iv, iv);
        DataPacketDecoder decoder = read(encoder.getPacket());
        decoder.decode(key, iv, iv);
        assertEquals(json(), decoder.getJsonObject());
        assertNull(decoder.getAttachment());
    }

    @Test
    public void frameWithAnotherSignatureIsRefused() {
        DataPacketEncoder encoder = new DataPacketEncoder(MessageType.PUBLISH, true, json(), null);
        encoder.encode(key, iv, serial);
        byte[] frame = encoder.getPacket();
        // Flips one bit in the middle of the frame, after which decoding must throw
        // PacketException.
        frame[frame.length / 2] ^= 1;
        try {
            read(frame).decode(key, iv, serial);
            fail("a changed frame was read");
        } catch (PacketException expected) {
        }
        try {
            // Decoding with a serial other than the one used for encoding must be refused too.
            read(encoder.getPacket().clone()).decode(key, iv, "other".getBytes(StandardCharsets.UTF_8));
            fail("a frame signed with another serial was read");
        } catch (PacketException expected) {
        }
    }
}
