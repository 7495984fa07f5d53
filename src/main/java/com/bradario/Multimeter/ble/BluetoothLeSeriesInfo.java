/*
 * Holds what the app knows about a connected BLE meter: its series code, battery level, firmware
 * version and flash-record flags, several of which are derived when they are set. The constructor
 * runs init, which resets everything to the unknown state. readFirmwareVersion and
 * setBattaryPostSupportable work out capability flags from the values passed in, and the query
 * methods read those flags back.
 */
package com.bradario.Multimeter.ble;

public class BluetoothLeSeriesInfo {

	private boolean checkIdOnce;

	/**
	 * Series codes compared against series; NONMATCH marks an unknown or unset series, and
	 * authorizedSerie returns false for it.
	 */
	public static final int NONMATCH = -1;
	public static final int B33 = 0x21;
	public static final int OW18 = 0x12;
	public static final int B35 = 0x23;
	public static final int B41 = 0x29;

	private int powerLeft;

	private int series;
	private boolean isSurportBattaryPost;
	private boolean isSupportFlashRecord;
	private boolean isOnFlashRecord;

	
	private byte[] firmwareVersion;
	private boolean isSurportRenameDevice;
	private boolean isSurportOfflineDate;

	public BluetoothLeSeriesInfo() {
		init();
	}

	public void init() {
		// Java zero-fills this array, so the derived version value is 0 and rename and
		// offline-date support both start false; battery support starts false because -1 is below
		// the 0 to 100 range.
		byte[] version = new byte[3];
		setSeries(NONMATCH);
		setBattaryPostSupportable(-1);
		readFirmwareVersion(version);
		setFlashRecordSupportable(false);
		setOnFlashRecordStatus(false);

	}

	public boolean isCheckIdOnce() {
		return checkIdOnce;
	}

	public void setCheckIdOnce(boolean checkOnce) {
		this.checkIdOnce = checkOnce;
	}

	public int getSeriesID() {
		return series;
	}

	public void setSeries(int type) {
		this.series = type;
	}
	
	public int getPowerLeft(){
		return powerLeft;
	}

	public boolean isB33() {
		return series == B33;
	}

	public boolean isOW18() {
		return series == OW18;
	}
	
	public boolean isB41(){
		return series == B41;
	}

	public boolean authorizedSerie() {
		boolean result = false;
		switch (series) {
		case B33:
		case OW18:
		case B35:
		case B41:
			result = true;
			break;

		default:
			result = false;
			break;
		}
		return result;
	}
	
	public void readFirmwareVersion(byte[] vs) {
		this.firmwareVersion = vs;
		// Weights the three bytes as digits: {0, 1, 2} gives 12, which enables both rename (>= 11)
		// and offline date (>= 12), while {0, 1, 1} gives 11, which enables rename only. vs must
		// hold at least three bytes and is stored as passed, not copied.
		int vsValue = vs[0] * 100 + vs[1] * 10 + vs[2];
		isSurportRenameDevice = vsValue >= 11;
		isSurportOfflineDate = vsValue >= 12;
	}
	
	public String getFirmwareVersionLabel(){
		StringBuilder builder = new StringBuilder();
		// Bytes are appended as signed decimal numbers, so {1, 2, 3} produces "1.2.3".
		return builder.append(firmwareVersion[0]).append(".").append(firmwareVersion[1])
				.append(".").append(firmwareVersion[2])
				.toString();
	}

	public void setFlashRecordSupportable(boolean surport) {
		isSupportFlashRecord = surport;
	}

	public void setBattaryPostSupportable(int powerLeft) {
		this.powerLeft = powerLeft;
		// Any value from 0 to 100 inclusive counts as a battery report; the value is stored even
		// when it is out of range.
		isSurportBattaryPost = powerLeft >= 0 && powerLeft <= 100;
	}

	public void setOnFlashRecordStatus(boolean on) {
		this.isOnFlashRecord = on;
	}

	public boolean isSupportFlashRecord() {
		return isSupportFlashRecord;
	}

	public boolean isOnFlashRecording() {
		return isOnFlashRecord;
	}

	public boolean isSupportBattaryPost() {
		// Battery support is reported only when flash recording is also supported.
		return isSupportFlashRecord && isSurportBattaryPost;
	}
	
	public boolean isSupportRenameDevice(){
		return isSurportRenameDevice;
	}
	
	public boolean isSurportOfflineDate() {
		return isSurportOfflineDate;
	}
	
	public boolean isUsingB35ChipProtocol(){
		// A B35 series device that does not support flash recording is treated as using the B35
		// chip protocol.
		return series == B35 && !isSupportFlashRecord;
	}

}
