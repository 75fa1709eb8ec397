/*
 * Converts byte arrays to hex text, two characters per byte with the high nibble first, in lower
 * or upper case, and back again. toBin decodes through the IA table, which maps character codes to
 * nibble values and rejects anything else.
 */
package com.mirevik.common;

import java.util.Arrays;

/**
 *
 * Hex: 每个byte需要最少2byte进行编码自己,刚好 2 的整数倍。
 *
 */
public class Hex {

	public Hex(){
		
	}

	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final char[] hexUpperDigits = {'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String toHex(byte[] source) {
		int len = source.length;
		char[] out = new char[len * 2];
		byte b;
		int outIndex = 0;
		int sourceIndex = 0;
		for (; sourceIndex < len; sourceIndex++) {
			b = source[sourceIndex];
			// Masking with 0xf0 before the shift drops sign extension: byte -1 (0xff) gives 15 and
			// 15, so "ff".
			out[outIndex++] = hexDigits[(b & 0xf0) >>> 4];
			out[outIndex++] = hexDigits[b & 0x0f];
		}
		return new String(out);
	}
	
	/**
	 * Only the first len bytes are encoded; len 0 gives an empty string.
	 */
	public static String toHex(byte[] source, int len) {
		char[] out = new char[len * 2];
		byte b;
		int outIndex = 0;
		int sourceIndex = 0;
		for (; len > 0; sourceIndex++, len--) {
			b = source[sourceIndex];
			out[outIndex++] = hexDigits[(b & 0xf0) >>> 4];
			out[outIndex++] = hexDigits[b & 0x0f];
		}
		return new String(out);
	}

	public static String toUpperHex(byte[] source) {
		int len = source.length;
		char[] out = new char[len * 2];
		byte b;
		int outIndex = 0;
		int sourceIndex = 0;
		for (; sourceIndex < len; sourceIndex++) {
			b = source[sourceIndex];
			out[outIndex++] = hexUpperDigits[(b & 0xf0) >>> 4];
			out[outIndex++] = hexUpperDigits[b & 0x0f];
		}
		return new String(out);
	}
    
    //以下是Hex toBin()的实现
    private static final char[] CAL = "0123456789abcdef".toCharArray();    
    private static final char[] CAU = "ABCDEF".toCharArray();    
    /**
     * IA holds -1 for every code except 0-9, a-f and A-F, so both cases decode.
     */
    private static final int[] IA = new int[256];    

    static {    
        Arrays.fill(IA, -1);    

        for (int i = 0, iS = CAL.length; i < iS; i++) {    
            IA[CAL[i]] = i;    
        }    
       
        for (int i = 0, iS = CAU.length; i < iS; i++) {    
            IA[CAU[i]] = i + 10;    
        }    
    }    
         
    public static byte[] toBin(String hex) {    
        byte[] b = hex.getBytes();    

        // A length mismatch means some character did not encode to exactly one byte; odd lengths
        // are rejected since each byte needs two characters.
        if ((b.length != hex.length()) || ((b.length & 0x1) > 0)) {    
            throw new IllegalArgumentException();    
        }    

        byte[] out = new byte[b.length >>> 1];    

        for (int i = 0, j = 0, iS = out.length; i < iS; i++) {    
            int f = IA[b[j++]];    
            int t = IA[b[j++]];    
                
            if (f == -1 || t == -1) {    
                throw new IllegalArgumentException();    
            }    
                
            // Example: "fF" gives 15 << 4 | 15 = 255, stored as byte -1.
            out[i] = (byte) (f << 4 | t);    
        }    

        return out;    
    }  
    
}
