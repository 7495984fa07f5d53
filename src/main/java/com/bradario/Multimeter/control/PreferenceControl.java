/*
 * Reads and writes its own preferences file, keyed by Bluetooth address. A name the user chose
 * therefore survives reconnects and takes priority over the name the device advertises.
 */
package com.bradario.Multimeter.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bradario.Multimeter.MultimeterClient;

/**
 * Names the user gave to meters, kept by address.
 */
public class PreferenceControl {

	private static final String PREFS_DEVICE_NAME = "device_name";

	/**
	 * The kept name, else the device's own name, else its address. A null device gives
	 * "Unknown" (the name is also a file-name prefix).
	 */
	public static String getDeviceName(Context context, BluetoothDevice device) {
		if (device == null)
			return "Unknown";
		String name = context.getSharedPreferences(PREFS_DEVICE_NAME, Context.MODE_PRIVATE)
				.getString(device.getAddress(), null);
		// getName() returns null when the device has no known name, which leaves the address as
		// the last fallback.
		if (name == null)
			name = device.getName();
		return name != null ? name : device.getAddress();
	}

	public static void persistDeviceName(Context context, MultimeterClient client, String name) {
		// apply() writes to disk in the background. A getDeviceName call right after it still sees
		// the new name, because SharedPreferences updates its in-memory copy at once.
		context.getSharedPreferences(PREFS_DEVICE_NAME, Context.MODE_PRIVATE).edit()
				.putString(client.getAddress(), name).apply();
	}
}
