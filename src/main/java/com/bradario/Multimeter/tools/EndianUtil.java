/*
 * Assembles ints from byte arrays, masking each byte with 0xFF so a negative byte does not spread
 * sign bits into the higher bytes.
 */
package com.bradario.Multimeter.tools;

/**
 * Little-endian byte order: the first byte is the lowest.
 */
public class EndianUtil {

	/** Up to the first 4 bytes of arr as an int. */
	public static int ByteArrToIntL(byte[] arr) {
		int value = 0;
		// Fewer than 4 bytes leave the high bytes zero, so {0x2C, 0x01} gives 300 and an empty
		// array gives 0.
		for (int k = 0; k < arr.length && k < 4; k++) {
			value |= (arr[k] & 0xFF) << (8 * k);
		}
		return value;
	}

	/** The 4 bytes at arr[offset..offset+3] as an int. */
	public static int nextIntL(byte[] arr, int offset) {
		// Needs offset+3 to lie inside arr; otherwise ArrayIndexOutOfBoundsException is thrown.
		return (arr[offset] & 0xFF) | (arr[offset + 1] & 0xFF) << 8
				| (arr[offset + 2] & 0xFF) << 16 | (arr[offset + 3] & 0xFF) << 24;
	}
}
