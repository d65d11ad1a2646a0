/*
 * Hashes text to an MD5 digest and renders the digest bytes as hex by table lookup.
 */
package com.jalderia.upm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Descri : 加密工具类
 */
public class EncryptionUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * MD5摘要：字符串按UTF-8编码，结果为32位小写十六进制字符，字符串为空（null）时返回null
	 * 例如 getMD5("000000") 为 "670b14728ad9902aecba32e22fa4f6bd"
	 */
	public static String getMD5(String str) {
		if(str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
			// Two characters per byte, so 16 digest bytes give the 32-character result.
			char[] hex = new char[digest.length * 2];
			for(int i = 0; i < digest.length; i++) {
				// Java bytes are signed, so the shift sign-extends and the 0x0f mask keeps just
				// the high nibble. Example: byte 0xA5 (-91) shifts to -6, masks to 10 and gives
				// 'a', and its low nibble gives '5'.
				hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(hex);
		}
		catch(NoSuchAlgorithmException e) {
			// Every Java runtime has to provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
