/*
 * Builds a text report of the connected multimeter clients once, when the screen is created, and
 * shows it in one text view.
 */
package com.bradario.MultimeterBLE;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.brinodex.MultimeterBLE.R;

import java.util.List;

public class LogInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_info);
		
		StringBuilder sb = new StringBuilder();
		List<MultimeterClient> list = MultimeterActivity.getClients();
		// With no clients only this message is written, as the loop below runs zero times.
		if(list.size()==0){
			sb.append("No device connected!");
		}
		for(MultimeterClient device : list){

			// Every client must be a BluetoothLeClient; any other type makes this cast throw
			// ClassCastException.
			BluetoothLeClient bleDev = (BluetoothLeClient) device;
			
			sb.append(device.getClientDeviceName()+" , addr:"+device.getAddress()+"\n");
			
			sb.append("series: "+bleDev.getBleSeries().getSeriesID()+"\n");
			sb.append("firmware:"+bleDev.getBleSeries().getFirmwareVersionLabel()+"\n");
			sb.append("power:"+bleDev.getBleSeries().getPowerLeft()+"\n");
			sb.append("chipProtocol:"+bleDev.getBleSeries().isUsingB35ChipProtocol()+"\n");
			sb.append("flashRec+:"+bleDev.getBleSeries().isSupportFlashRecord()+"\n");
			
			sb.append("onCmdRename:"+bleDev.getBleSeries().isSupportRenameDevice()+"\n");
			sb.append("onFlashTime:"+bleDev.getBleSeries().isSurportOfflineDate()+"\n");
			
			// A blank line separates one device's block from the next.
			sb.append("\n");
		}
		
		TextView tv = (TextView) findViewById(R.id.devInfotv);
		// If the layout lacks this view, the report is built but never shown.
		if(tv!=null){
			tv.setText(sb.toString());
		}
		
	}

}
