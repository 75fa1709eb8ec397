/*
 * Builds a 26-character random identifier from 16 SecureRandom bytes carrying version-4 and IETF
 * variant bits. Each 64-bit half is written as 13 groups of 5 bits, low bits first, over a
 * 32-symbol alphabet that leaves out I, L, O and 0.
 */
package com.mirevik.common;

import java.security.SecureRandom;

/**
 * 基于“字形”的编码，去掉了易混淆的字符
 *
 */
public class LYUUID {
	/**
	 * Created lazily and shared; racing first calls may each build one, and the last write is
	 * kept.
	 */
	private static volatile SecureRandom numberGenerator = null;

	static final char[] DIGITS = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'S',
        'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 
        '1', '2', '3', '4', '5', '6', '7', '8', '9',
    };
	
	 public static final byte[] randomBytes(){
	        SecureRandom ng = numberGenerator;
	        if (ng == null) {
	            numberGenerator = ng = new SecureRandom();
	        }

	        byte[] randomBytes = new byte[16];
	        ng.nextBytes(randomBytes);
	        // Byte 6's high nibble becomes 4 and byte 8's top two bits become 10.
	        randomBytes[6]  &= 0x0f;  /* clear version        */
	        randomBytes[6]  |= 0x40;  /* set to version 4     */
	        randomBytes[8]  &= 0x3f;  /* clear variant        */
	        randomBytes[8]  |= 0x80;  /* set to IETF variant  */
	        return randomBytes;
	 }
	
    public static String randomUUID() {
        byte[] randomBytes = randomBytes();
        long mostSigBits = 0;
        for (int i=0; i<8; i++)
            mostSigBits = (mostSigBits << 8) | (randomBytes[i] & 0xff);
        long leastSigBits = 0;
        for (int i=8; i<16; i++)
            leastSigBits = (leastSigBits << 8) | (randomBytes[i] & 0xff);

        // 每5位取一个字符，高64位和低64位各取13个字符
        char buf[] = new char[26];
        int i = 0;
        int c = 0;
        for (; i < 13; i++)
        {
        	// 13 groups cover 65 bits, so the last group, at shift 60, holds only 4 bits and picks
        	// from the first 16 symbols.
        	buf[i] = DIGITS[(int) (0x1fL & mostSigBits >>> c)];
            c+= 5;
        }
        
        c = 0;
        for (; i < 26; i++)
        {
        	buf[i] = DIGITS[(int) (leastSigBits >>> c & 0x1fL)];
            c+= 5;
        }

        return new String(buf);
    	
    } 
}
