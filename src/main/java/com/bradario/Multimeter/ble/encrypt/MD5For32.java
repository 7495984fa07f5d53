/*
 * Hex-encodes bytes and hashes text with MD5 through the JDK's MessageDigest. Both hex forms share
 * one formatter and differ only in the case of the format string.
 */
package com.bradario.Multimeter.ble.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5For32 {

	/** Two lower-case hex digits per byte, no separator; null gives "". */
	public static String byteToHexString(byte[] arr) {
		return toHex(arr, "%02x");
	}

	/** As byteToHexString, in upper case. */
	public static String byteToUpperHexString(byte[] arr) {
		return toHex(arr, "%02X");
	}

	private static String toHex(byte[] arr, String format) {
		StringBuilder builder = new StringBuilder();
		// %02x formats a byte as its unsigned value, so (byte) 0xFF gives "ff" and never a minus
		// sign.
		if (arr != null)
			for (byte b : arr)
				builder.append(String.format(format, b));
		return builder.toString();
	}

	/** MD5 of the text's bytes as 32 upper-case hex digits. */
	public static String GetMD5CodeToUpper(String text) {
		try {
			return byteToUpperHexString(MessageDigest.getInstance("MD5").digest(text.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this checked exception is wrapped rather
			// than declared.
			throw new RuntimeException(e);
		}
	}
}
