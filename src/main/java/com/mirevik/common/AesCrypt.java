/*
 * Wraps an AES/CBC/PKCS5Padding cipher with a key and IV so callers can encrypt, decrypt and make
 * short keyed signatures, with text read as UTF-8 and output as Base64. getCryptAes hands out one
 * instance per thread and loads the given key and IV into it on every call, so callers fetch it
 * again whenever they change keys. Each encrypt or decrypt method re-initialises the cipher first,
 * so calls can be mixed in any order on one instance. Crypto failures come back as InternalError,
 * never as checked exceptions.
 */
package com.mirevik.common;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypt {
	/**
	 * Per-thread instance reused by getCryptAes; its key and IV are whatever the last getCryptAes
	 * call on that thread imported.
	 */
	public static final ThreadLocal<AesCrypt> cryptAesLocal = new ThreadLocal<AesCrypt>();
	public static final ThreadLocal<KeyGenerator> keyGeneratorLocal=new ThreadLocal<KeyGenerator>();
	private Cipher cipher = null;
	private SecretKeySpec skeySpec = null;
	private IvParameterSpec iv = null;

	/**
	 * Leaves key and IV null, so any encrypt or decrypt before importKey ends in InternalError
	 * from cipher.init; getCryptAes imports them right after construction.
	 */
	private AesCrypt() {
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("不支持AES加密算法！");
		} catch (NoSuchPaddingException e) {
			throw new InternalError("不支持AES/CBC/PKCS5Padding补位方式！");
		}
	}

	private AesCrypt(byte[] key, byte[] iv) {
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			skeySpec = new SecretKeySpec(key, "AES");
			this.iv = new IvParameterSpec(iv);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("不支持AES加密算法！");
		} catch (NoSuchPaddingException e) {
			throw new InternalError("不支持AES/CBC/PKCS5Padding补位方式！");
		}
	}

	public static byte[] generateAESKeyBytes() {
		return getAesKeyGenerator().generateKey().getEncoded();
	}
	public static String generateAESKeyString() {
		return Base64.encodeToString(generateAESKeyBytes());
	}

	public static AesCrypt getCryptAes(byte[] key, byte[] iv) {
		 AesCrypt obj = cryptAesLocal.get();
		 if(obj==null) {
			 obj = new AesCrypt();
			 cryptAesLocal.set(obj);
		 }	
		 // Runs for a reused instance too, so the returned object carries exactly the key and IV
		 // passed here, replacing earlier ones.
		 obj.importKey(key, iv);
		 return obj;
	}
	
	public static KeyGenerator   getAesKeyGenerator() {
		KeyGenerator obj = keyGeneratorLocal.get();
		if(obj==null) {
			 try {
				 obj = KeyGenerator.getInstance("AES");
			} catch (NoSuchAlgorithmException e) {
				throw new InternalError("不支持AES秘钥生成！");
			}
			// The 128-bit size makes generateAESKeyBytes return 16-byte keys, which importKey
			// accepts as an AES-128 key.
			obj.init(128, new SecureRandom(LYUUID.randomBytes()));
		 }	
		return obj;
	}

	public byte[] encryptToBytes(byte[] values) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			return cipher.doFinal(values);
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public String encryptToBase64(byte[] values) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			return Base64.encodeToString(cipher.doFinal(values));
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public String encryptToBase64(String value) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			return Base64.encodeToString(cipher.doFinal(value.getBytes("utf-8")));
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public byte[] decryptToBytes(byte[] values) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			return cipher.doFinal(values);
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	/**
	 * The sign is the first 9 bytes of MD5(encrypt(MD5(values))), so it depends on both the data
	 * and the current key and IV, and the same input under the same key always gives the same
	 * bytes.
	 */
	public byte[] generateBytesSign(byte[] values) {
		try {
			byte[] md5 = MD5.toBytes(values);
			byte[] buff = MD5.toBytes(encryptToBytes(md5));
			byte[] sign = new byte[9];
			System.arraycopy(buff, 0, sign, 0, 9);
			return sign;
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}
	/**
	 * Decrypts only the size bytes starting at offset, so ciphertext inside a larger buffer needs
	 * no copy.
	 */
	public byte[] decryptToBytes(byte[] values,int offset,int size) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			return cipher.doFinal(values,offset,size);
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public String generateBase64Sign( byte[] value) {
		return Base64.encodeToString(generateBytesSign(value));
	}

	public byte[] generateBytesSign(String value) {
		try {
			return generateBytesSign(value.getBytes("utf-8"));
		} catch (Exception e) {
			throw new InternalError("错误！");
		}
	}

	public String generateBase64Sign(String value) {
		try {
			return Base64.encodeToString(generateBytesSign(value.getBytes("utf-8")));
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public byte[] decryptToBytes(String base64) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			return cipher.doFinal(Base64.decode(base64));
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	/**
	 * Inverse of encryptToBase64(String): Base64-decodes, decrypts, then reads the plaintext as
	 * UTF-8.
	 */
	public String decrypt(String base64) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] buff = cipher.doFinal(Base64.decode(base64));
			return new String(buff, "utf-8");
		} catch (Exception e) {
			throw new InternalError("AES算法错误！");
		}
	}

	public void importKey(byte[] key, byte[] iv) {
		skeySpec = new SecretKeySpec(key, "AES");
		this.iv = new IvParameterSpec(iv);
	}

	public boolean verifySign(byte[] values,  byte[] sign) {
		byte[] buff = generateBytesSign(values);
		// Checked first so the loop never reads past the end of sign; a sign of any length other
		// than 9 fails at once.
		if (buff.length != sign.length)
			return false;
		// Every byte is compared, so the time taken does not tell where a forged sign differs.
		int diff = 0;
		for (int i = 0; i < buff.length; i++)
			diff |= buff[i] ^ sign[i];
		return diff == 0;
	}

}
