/*
 * Builds the raw byte arrays for the meter's commands. Each getter returns a new array, so a
 * caller may keep or change it. No state is held, so one instance can build any number of commands
 * in any order.
 */
package com.bradario.Multimeter.ble.command;

import java.util.Calendar;

/**
 * Commands written to the secure characteristic. Each starts with its own opcode byte; the
 * parameters follow it.
 */
public class HexCmds {

	private static final byte READ_LEN = 0x4C;	// 'L'
	private static final byte READ = 0x46;		// 'F'
	private static final byte READ1 = 0x47;		// 'G'
	private static final byte RECORD = 0x52;		// 'R'
	private static final byte DATE = 0x54;		// 'T'
	private static final byte RENAME = 0x4E;		// 'N'
	private static final byte STOP_RECORD = 0x53;	// 'S'

	public HexCmds() {
	}

	/** Asks for the byte count of the stored records; the next secure read gives it, little-endian. */
	public byte[] getReadLen() {
		return new byte[] { READ_LEN };
	}

	/** Dumps the stored records. */
	public byte[] getReadCmd() {
		return new byte[] { READ };
	}

	/** Dumps the stored records after a header of start date and interval. */
	public byte[] getRead1Cmd() {
		return new byte[] { READ1 };
	}

	/** Starts recording: opcode, interval in seconds and count, each 4 bytes little-endian. */
	public byte[] getRecordCmd(int intervalSeconds, int count) {
		// Each shift and byte cast keeps one byte, lowest first. For example, intervalSeconds 300
		// (0x12C) and count 10 give 52 2C 01 00 00 0A 00 00 00.
		return new byte[] { RECORD, (byte) intervalSeconds, (byte) (intervalSeconds >> 8),
				(byte) (intervalSeconds >> 16), (byte) (intervalSeconds >> 24), (byte) count,
				(byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24) };
	}

	/** Sets the meter's clock to now: opcode, then yy yy MM dd HH mm ss as decimal values. */
	public byte[] getDateCmd() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Dividing by 100 and taking the remainder splits the year into two parts, each below 100,
		// so both fit a signed byte. Calendar's MONTH counts from zero, hence the +1.
		return new byte[] { DATE, (byte) (year / 100), (byte) (year % 100),
				(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND) };
	}

	/** Renames the meter: opcode, then the name's bytes. */
	public byte[] getRenameStringBytes(String name) {
		// getBytes() uses the platform's default charset, so a non-ASCII name can take more bytes
		// than it has characters. An empty name gives just the opcode.
		byte[] text = name.getBytes();
		byte[] cmd = new byte[text.length + 1];
		cmd[0] = RENAME;
		System.arraycopy(text, 0, cmd, 1, text.length);
		return cmd;
	}

	public byte[] getStopRecordCmd() {
		return new byte[] { STOP_RECORD };
	}
}
