package com.torraria.bishop.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Cipher of the cached audio files. NapFileUtils encrypts and decrypts them in separate 8192-byte chunks,
 * so each call stands alone and keeps the length (AES in counter mode, no padding).
 */
public class SecurityUtils {
	private static final byte[] KEY = "T0rrar1aB1sh0pK3".getBytes();
	private static final byte[] IV = "b1sh0pC4ch3dS0ng".getBytes();

	public static byte[] encrypt(byte[] data) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] decrypt(byte[] data) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}
}
