/*
 * Joins two bytes, high byte first, into one big-endian 16-bit word.
 */
package com.bradario.Multimeter.tools;

public class ByteTool {

	/**
	 * Both bytes are masked to stop sign extension, so high 0x04, low 0xD2 gives 0x04D2 = 1234.
	 * The result is a short, so a word with bit 15 set comes out negative.
	 */
	public static short twoBytesToShort(byte high, byte low) {
		return (short) ((high & 0xFF) << 8 | (low & 0xFF));
	}
}
