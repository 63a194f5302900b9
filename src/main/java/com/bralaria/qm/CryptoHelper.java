/*
 * Encodes a request string under a key in the authcode manner: keys are derived by MD5 from the
 * key and a time-based salt, a check value is put in front of the data, the result goes through an
 * RC4-style stream cipher, and the salt is returned ahead of unpadded Base64; md5 supplies the
 * lowercase hex digests every step builds on.
 */
package com.bralaria.qm;

import android.util.Base64;

import java.security.MessageDigest;

/**
 * 请求参数的authcode编码
 */
public class CryptoHelper {

	public static String authcodeEncode(String data, String key) {
		String k = md5(key);
		String keya = md5(k.substring(0, 16));
		String keyb = md5(k.substring(16, 32));
		// keyc is the last 4 of MD5's 32 hex digits of the current nanoTime, so two calls with the
		// same arguments normally give different output; it leads the returned string.
		String keyc = md5(System.nanoTime() + "").substring(28);
		// Two 32-digit digests make a 64-char key, which is why the schedule below indexes it with
		// i % 64.
		String cryptkey = keya + md5(keya + keyc);
		byte[] plain;
		try {
			// For data "x" this is 10 + 16 + 1 = 27 bytes.
			plain = ("0000000000" + md5(data + keyb).substring(0, 16) + data).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + box[i] + cryptkey.charAt(i % 64)) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] out = new byte[plain.length];
		for (int i = 0, a = 0, j = 0; i < plain.length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			out[i] = (byte) (plain[i] ^ box[(box[a] + box[j]) % 256]);
		}
		// Those 27 bytes become 36 Base64 chars with no padding or line breaks, plus the 4-char
		// keyc: 40 chars in all.
		return keyc + Base64.encodeToString(out, Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// With a Byte argument, %02x prints negative values unsigned, so each byte gives
				// exactly two digits and the digest is always 32 chars.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
