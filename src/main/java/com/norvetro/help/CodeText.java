/*
 * Turns a text and a passphrase into an upper-case hex string and back. encrypt hashes the key,
 * encrypts the text bytes, then hex-encodes the IV plus the ciphertext; decrypt undoes these steps
 * in reverse order. Both sides turn strings into bytes with the platform default charset, so both
 * ends must share it. For a 5-byte text the result is 16 IV bytes plus one 16-byte padded block,
 * which is 64 hex characters.
 */
package com.norvetro.help;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CodeText {
	/**
	 * кодирование и раскодирование текста через AES с помощью ключа
	 * (ключ AES - первые 16 байт SHA-256 от ключа, случайный IV стоит перед шифротекстом)
	 */
	
	private static final String HEX = "0123456789ABCDEF";
	
	public static String encrypt(String key, String text) throws Exception {
		byte[] rawKey = getRawKey(key.getBytes());
		byte[] result = encrypt(rawKey, text.getBytes());
			   
		return toHex(result);
	}
	
	public static String decrypt(String key, String textHex) throws Exception {
		byte[] rawKey = getRawKey(key.getBytes());
		byte[] enc = toByte(textHex);
		byte[] result = decrypt(rawKey, enc);
		
		return new String(result);
	}
		
	private static byte[] getRawKey(byte[] seed) throws Exception {
		// A seeded SecureRandom gives no fixed key on newer Android, so the key is a digest.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception  {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, getIV(cipher));
		byte[] encrypted = cipher.doFinal(clear);
		// The random IV goes in front of the encrypted text, where decrypt reads it.
		byte[] iv = cipher.getIV();
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}
  
	private static byte [] decrypt(byte[] raw, byte[] encrypted) throws Exception   {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV length is the AES block size, 16 bytes, which matches what getIV produced; the
		// ciphertext starts right after it.
		int ivLength = cipher.getBlockSize();
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(encrypted, 0, ivLength));
		byte[] decrypted = cipher.doFinal(encrypted, ivLength, encrypted.length - ivLength);
		return decrypted;
    }
  
	public static AlgorithmParameterSpec getIV(Cipher cipher) {
		byte[] iv = new byte[cipher.getBlockSize()];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(iv);
		return new IvParameterSpec(iv);
	}
  
	public static String toHex(String ByteTxt) {
		return toHex(ByteTxt.getBytes());
	}
  
	public static String fromHex(String txt) {
		return new String(toByte(txt));
	}
  
	public static byte[] toByte(String HexTxt) {
		// Two hex digits make one byte, so a trailing odd digit is ignored, and a non-hex pair
		// throws NumberFormatException.
		byte[] res = new byte[HexTxt.length()/2];
		for (int i = 0; i < res.length; i++) {
			res[i] = Integer.valueOf(HexTxt.substring(2*i,2*i+2),16).byteValue();
	    }
		return res;
	}

	public static String toHex(byte[] res) {
		if (res != null) {
			StringBuffer sb = new StringBuffer(res.length * 2);
			for (int i = 0; i < res.length; i++) {
				appendHex(sb, res[i]);
			}
			return sb.toString();
		}

		return "";
	}
  
	private static void appendHex(StringBuffer sb, byte b) {
		// Masking with 0x0f undoes the sign extension of b>>4: for (byte)0xA5, b>>4 is -6, and -6
		// & 0x0f is 10, which gives "A5".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}
}
