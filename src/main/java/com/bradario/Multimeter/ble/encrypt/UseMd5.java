/*
 * Produces a six-byte random challenge and the MD5 answer expected for it. doMixRandomCoordinate
 * draws six indices from 0 to 35, offsets each by the matching mixElems entry and stores the
 * result. getAppMd5 later subtracts the offsets, maps the indices through s1 and s2 into a
 * six-character string and hashes it with MD5For32. getAppMd5 therefore needs
 * doMixRandomCoordinate to have run first, because mixArr starts null.
 */
package com.bradario.Multimeter.ble.encrypt;

import java.security.SecureRandom;

public class UseMd5 {
	public UseMd5() {
		super();
	}

	private char[] s1 = { 'z', 'y', 'x', '0', 'w', 'v', '1', 'u', 't', 's', '2', 'r', 'q', '3', 'p', 'o', 'n', '4', 'm', 'l',
			'5', 'k', 'j', 'i', '6', 'h', 'g', '7', 'f', 'e', 'd', '8', 'c', 'b', '9', 'a' };

	private char[] s2 = { 'a', 'b', '9', 'c', 'd', 'e', '8', 'f', 'g', '7', 'h', 'i', 'j', '6', 'k', 'l', '5', 'm', 'n', 'o',
			'4', 'p', 'q', '3', 'r', 's', 't', '2', 'u', 'v', '1', 'w', 'x', 'y', '0', 'z' };

	/**
	 * Per-position offsets. The byte cast wraps, so index 30 plus 200 is stored as -26, and
	 * recoverCoordinate computes -26 minus 200, which is -226 and wraps back to 30.
	 */
	private int[] mixElems = { 200, 100, 50, 20, 10, 5 };
	private final int num = 6;
	private String appMd5;
	private byte[] mixArr;

	private final String TAG = "UseMd5## ";
	private final boolean debug = false;

	private void MSG_SYSOUT(String s) {
		if (debug)
			System.out.println(TAG + s);
	}

	private void MSG_DEBUG(String s) {
	}

	private byte[] getRandomCoordinate() {
		byte[] idxArr = new byte[num];
		SecureRandom r = new SecureRandom();
		int idx;
		for (int i = 0; i < num; i++) {
			// nextInt(36) yields 0 to 35, which covers exactly the 36 entries of s1 and s2.
			idx = Math.abs(r.nextInt(36));
			idxArr[i] = (byte) idx;
			MSG_SYSOUT("RandomCoord: " + idxArr[i]);
		}
		return idxArr;
	}

	private byte[] mixCoordinate(byte[] arr) {
		byte[] arr2 = new byte[arr.length];
		// The loop runs to num rather than arr.length, so arr needs at least six entries.
		for (int i = 0; i < num; i++) {
			arr2[i] = (byte) (arr[i] + mixElems[i]);
			MSG_SYSOUT("mixCoord: " + arr[i]);
		}
		return arr2;
	}

	private byte[] recoverCoordinate(byte[] arr) {
		byte[] arr2 = new byte[arr.length];
		for (int i = 0; i < num; i++) {
			arr2[i] = (byte) (arr[i] - mixElems[i]);
			MSG_SYSOUT("orignalCoord: " + arr[i]);
		}
		return arr2;
	}

	private String pickoutValue(byte[] coordinate) {
		StringBuilder code = new StringBuilder();
		int tmp;
		for (int i = 0; i < coordinate.length; i++) {
			tmp = coordinate[i];
			// Positions 0 to 2 index s1 and positions 3 to 5 index s2, so the same index can map
			// to a different character depending on its position.
			if (i < 3) {
				MSG_SYSOUT("idx:" + tmp + ",s1:" + s1[tmp]);
				code.append(s1[tmp]);
			} else {
				MSG_SYSOUT("idx:" + tmp + ",s2:" + s2[tmp]);
				code.append(s2[tmp]);
			}
		}
		return code.toString();
	}

	private String encryptbyMD5(byte[] coordinate) {
		String value = pickoutValue(coordinate);
		MSG_DEBUG("value:\t" + value);
		String encryptCode = MD5For32.GetMD5CodeToUpper(value);
		MSG_DEBUG("Md5Value:" + encryptCode);
		return encryptCode;
	}

	public byte[] doMixRandomCoordinate() {
		byte[] orginal = getRandomCoordinate();
		byte[] mixcd = mixCoordinate(orginal);
		setMixArr(mixcd);
		return mixcd;
	}

	public byte[] getMixArr() {
		return mixArr;
	}
	
	private void setMixArr(byte[] arr){
		this.mixArr = arr;
	}

	public String getAppMd5() {
		byte[] arr = recoverCoordinate(mixArr);
		appMd5 = encryptbyMD5(arr);
		return appMd5;
	}

	public static void main(String[] args) {
		UseMd5 umd5 = new UseMd5();

		byte[] orgCd = umd5.getRandomCoordinate();
		umd5.encryptbyMD5(orgCd);
		umd5.mixCoordinate(orgCd);

	}

}
