/*
 * Maps known UUID strings to readable names so a scan or log can label services and
 * characteristics. lookup falls back to a name the caller gives for any UUID not in the table.
 */
package com.bradario.Multimeter.ble;

import java.util.HashMap;

/**
 * GATT UUIDs, lower case as UUID.toString() gives them. The four BM35_* are characteristics of
 * the meter: READ notifies readings, WRITE takes key presses, SECURE takes the handshake and
 * commands, INFO gives the device info.
 */
public class BluetoothleGattAttributes {
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String BM35_BLE_SERVICE_READ = "706c0001-edb8-4498-9ec6-d792a3591b22";
	public static final String BM35_BLE_SERVICE_WRITE = "706c0002-edb8-4498-9ec6-d792a3591b22";
	public static final String BM35_BLE_SERVICE_SECURE = "706c0003-edb8-4498-9ec6-d792a3591b22";
	public static final String BM35_BLE_SERVICE_INFO = "706c0004-edb8-4498-9ec6-d792a3591b22";

	/**
	 * The static block fills this once, before any lookup can run. Keys must match the lower-case
	 * form exactly, because HashMap compares strings case-sensitively.
	 */
	private static final HashMap<String, String> attributes = new HashMap<String, String>();
	static {
		attributes.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
		attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
		attributes.put(BM35_BLE_SERVICE_READ, "Meter Read");
		attributes.put(BM35_BLE_SERVICE_WRITE, "Meter Write");
		attributes.put(BM35_BLE_SERVICE_SECURE, "Meter Secure");
		attributes.put(BM35_BLE_SERVICE_INFO, "Meter Info");
	}

	/**
	 * An upper-case UUID, or null, finds nothing here and returns defaultName.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
