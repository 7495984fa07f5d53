/*
 * Pairs a GATT characteristic with the operation ConcurrentCmdQueue performs on it: W sends it to
 * writeCharacteristic and R sends it to readCharacteristic.
 */
package com.bradario.Multimeter.ble.command;

import android.bluetooth.BluetoothGattCharacteristic;

public class BGattCharWrap {
	
	public static final int W = 0;
	public static final int R = 1;
	
	public BluetoothGattCharacteristic characteristic;
	public int methodType;
	
	public BGattCharWrap(BluetoothGattCharacteristic c , int t){
		this.characteristic = c;
		this.methodType = t;
	}

}
