/*
 * Runs a three-step challenge against the meter's secure characteristic. Step 1 writes a freshly
 * mixed random coordinate, step 2 requests a read of the reply, and step 3, given the read
 * characteristic, compares the reply's hex text with the MD5 value UseMd5 computes from the same
 * coordinate. The steps must run in that order because step 3 recovers the coordinate stored by
 * step 1. A mismatch reports REASON_DEVICE_UNAUTHORIZE through failToVerify.
 */
package com.bradario.Multimeter.ble.encrypt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.ble.BluetoothLeClient;

public class BleClientIdentityVerify {
	private BluetoothLeClient bleClient ;
	private final String TAG = BleClientIdentityVerify.class.getSimpleName() ;
	private boolean Info = true ;
	public boolean onAuthorise = false ;
	public final UseMd5 umd5 = new UseMd5() ;
	boolean on = true;
	
	public BleClientIdentityVerify(BluetoothLeClient bleCl) {
		super();
		this.bleClient = bleCl;
	}
	
	protected void MSG_INFO(String msg) {
		if (Info) Log.i(TAG, "[ " + TAG + " ] $$$$$$$$$$$$$:: " + msg);
	}
	
	public void checkAuthorization1_write(boolean supportGeneralProtocol ) {
		if (!on) 
			return;
		byte[] mixCd = umd5.doMixRandomCoordinate();
		byte[] cmds = mixCd;
		// For the general protocol the six coordinate bytes are copied into a 16-byte buffer whose
		// remaining ten bytes stay zero.
		if(supportGeneralProtocol){
			cmds = new byte[16];
			for(int i=0; i<mixCd.length;i++){
				cmds[i] = mixCd[i];
			}
		}
		bleClient.writeSecureChar(cmds);
		MSG_INFO("writeMixCd: " + bleClient.getByteToHexString(mixCd) + ",bytes:"+cmds.length );
	}

	public void checkAuthorization2_read(){
		if (!on) 
			return;
		bleClient.readSecureChar();
	}
	
	public void checkAuthorization3_compare(BluetoothGattCharacteristic charac){
		if (!on)
			return;
		if (bleClient.mSecureCharac != null) {
			byte[] tmp = charac.getValue();
			
			MSG_INFO("check3 OsMd5Value:" + bleClient.getByteToHexString(tmp) );
			
			// When the reply is null or empty, onAuthorise keeps its earlier value (initially
			// false), and the check below decides with that value.
			if (tmp != null && tmp.length > 0) {
				String osMd5Value = bleClient.getByteToHexString(tmp);
				String appMd5Value = umd5.getAppMd5();
				// The comparison ignores case, so the two hex strings match regardless of the
				// letter case each producer uses.
				onAuthorise = appMd5Value.equalsIgnoreCase(osMd5Value);
				
				MSG_INFO("Mxicd:" + bleClient.getByteToHexString(umd5.getMixArr()));
				MSG_INFO("APPMd5Value:" + appMd5Value);
				MSG_INFO("OsMd5Value :" + osMd5Value);
				MSG_INFO("OsMd5Value.equals(appMd5)? :" + onAuthorise);
			}
			if( !onAuthorise) {
				bleClient.failToVerify(MultimeterClient.REASON_DEVICE_UNAUTHORIZE);
			} 
		}
	}
}
