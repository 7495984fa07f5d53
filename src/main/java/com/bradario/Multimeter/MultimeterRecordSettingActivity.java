/*
 * Configures an on-device recording from two fields, sample interval and record count, each
 * clamped by its own TextWatcher. After every edit the screen shows an estimated total duration.
 * Start reads both fields, falling back to their hints, and sends the record command. Series that
 * support offline dates get a date command sent first. The client is then disconnected after one
 * second, and hasStartToRecord turns the start button into a back button.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.ble.command.HexCmds;
import com.brinodex.MultimeterBLE.R;

public class MultimeterRecordSettingActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "MultimeterRecordSettingActivity";
	private static final boolean Debug = false;
	
	private MultimeterClient mClient;
	/**
	 * These three fields hold string resource ids, resolved through getResources when shown.
	 */
	private final int COST_SECONDS_ABOUT = R.string.record_setting_hint_cost_sec;
	private final int BIGGER_THAN_ZERO = R.string.record_setting_hint_canot_zero;
	private final int CONNECTION_HAD_CLOSED = R.string.record_setting_hint_connect_closed;
	/**
	 * Once true, the start button finishes the activity instead of sending commands again.
	 */
	private boolean hasStartToRecord = false;// 是否已经开始 记录
	private void MSG_DEBUG(String Message) {
		if ( Debug ) {
		
			Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: DEBUG :: " + Message);
		}
	}
	private void MSG_ERROR(String Message) {
			Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + Message);		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Set display layout
		setContentView(R.layout.record_setting);
		
		// Initialize activity by action
		Intent intent = getIntent();
		// Same start check as the read screen: an unexpected action or an unknown client address
		// closes the screen, and an empty address leaves mClient null.
		if ( intent.getAction().equals("com.bradario.Multimeter.MultimeterClient.action_view_single_channel") ) {
			
			// get client obj
			String CLIENTADDR = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
			
			if ( CLIENTADDR.equals("") ) {
			
				this.mClient = null;
				
			} else {
				
				this.mClient = MultimeterActivity.getClient(CLIENTADDR);
				if ( this.mClient == null ) {
					MSG_ERROR("Client not found, address: " + CLIENTADDR + ", finish...");
					finish();
					return;
				}
				MSG_ERROR("###$$$$mClient != null,address:"+CLIENTADDR);
			}
				
		} else {
				
			MSG_ERROR("Unexpected start actoin: " + intent.getAction() + ", finish...");
			finish();
			return;
			
		}
	
		Button recordStart = (Button)findViewById(R.id.recordsettingStart);
		if(recordStart != null){
			recordStart.setOnClickListener(this);
		}
		
		EditText ivEt = (EditText) findViewById(R.id.settingInterval);
    	if(ivEt != null){
    		ivEt.addTextChangedListener(intervalTextWatcher);
    	}
    	EditText rlEt = (EditText) findViewById(R.id.settingRecLen);
    	if(rlEt != null){
    		rlEt.addTextChangedListener(recordLenTextWatcher);
    	}
    	
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	//监听 间隔 和 数量的 改变，需要  ,并做出一些 合法保护
		private TextWatcher intervalTextWatcher =	new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing 5000000 is replaced by "4200000", which re-enters this watcher with an
				// in-range value. Empty or non-numeric text throws NumberFormatException, which is
				// caught, and the field is left as typed.
				try{ // 间隔限制在 1 到 4200000 之间
					int changeValue = Integer.parseInt(s.toString());
					EditText et = (EditText) findViewById(R.id.settingInterval);
					if(changeValue > 4200000){
						if(et != null){
							et.setText("4200000");
						}
					}else if(changeValue < 1){
						if(et != null){
							et.setText("1");
						}
					}
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
					  // Recomputes the duration estimate after every edit, including the
					  // replacements made by the clamping above.
					  listenIntervalAndNumbersChange();//间隔与数量的改变之后
			}
		};
		private TextWatcher recordLenTextWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						try{ // 记录数量限制在 1 到 10000 之间
							// Same clamping scheme as the interval field, bounded to 1 through
							// 10000 records.
							int changeValue = Integer.parseInt(s.toString());
							EditText et = (EditText) findViewById(R.id.settingRecLen);
							if(changeValue > 10000){
								if(et != null){
									et.setText("10000");
								}
							}else if(changeValue < 1){
								if(et != null){
									et.setText("1");
								}
							}
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
							  listenIntervalAndNumbersChange();//间隔与数量的改变之后
					}
				};
	/**
	 * 间隔与数量的改变后，方法
	 */
		private void listenIntervalAndNumbersChange() {
			// Empty or unparsable text falls back to the field's hint, so the estimate reflects
			// the value start would use.
			long intervalValue = 0,recordLenValue = 0;
			EditText ivEt = (EditText) findViewById(R.id.settingInterval);
			if(ivEt != null){
				try{
					intervalValue = Integer.parseInt(ivEt.getText().toString());
				}catch (Exception e) {
					intervalValue = Integer.parseInt(ivEt.getHint().toString());
				}
			}
			EditText rlEt = (EditText) findViewById(R.id.settingRecLen);
			if(rlEt != null){
				try{
				recordLenValue = Integer.parseInt(rlEt.getText().toString());
				}catch (Exception e) {
					recordLenValue = Integer.parseInt(rlEt.getHint().toString());
				}
			}
			TextView forcastTv = (TextView)findViewById(R.id.forecastTimeTv);
			// The estimate is (count − 1) × interval, taken as seconds: interval 10 with 7 records
			// gives 60, shown as "1Min 0Sec". The values are long, so the largest case, 9999 ×
			// 4200000, does not overflow.
			if(forcastTv != null){
				forcastTv.setText(getResources().getString(COST_SECONDS_ABOUT)+
						"  "+formatSecond((recordLenValue-1) * intervalValue));
			}
		}
	@Override
	public void onClick(View v) {
		// With no client, every click is only logged, and recording can never start from this
		// screen.
		if(mClient == null ){
			MSG_ERROR("onClick.mClient == null ");
		}else if(v.getId() == R.id.recordsettingStart){
			if(hasStartToRecord){
				finish();
			}else{
				//读取 间隔 和 记录长度
				int iv = 0,ln =0;
				EditText intervalEt = (EditText)findViewById(R.id.settingInterval);
				if(intervalEt != null){
					String intervalEd = intervalEt.getText().toString();
					// As in the estimate, unparsable text falls back to the hint value.
					try{
					 iv = Integer.parseInt(intervalEd);
					}catch (Exception e) {
						iv = Integer.parseInt(intervalEt.getHint().toString());
					}
				}
				EditText recLenEt = (EditText)findViewById(R.id.settingRecLen);
				if(recLenEt != null){
					String recLenEd = recLenEt.getText().toString();
					try{
					ln = Integer.parseInt(recLenEd);
					}catch (Exception e) {
						ln = Integer.parseInt(recLenEt.getHint().toString());
					}
				}
				// Zero from either field, including a zero hint, blocks the start and shows a
				// "must be greater than zero" toast.
				if(iv == 0 || ln == 0){
					Toast.makeText(MultimeterRecordSettingActivity.this, getResources().getString(BIGGER_THAN_ZERO), Toast.LENGTH_SHORT).show();
				}else{ // 设置info 给client
					final int delay =1000;
					HexCmds lib = new HexCmds();
					final  byte[] cmds = lib.getRecordCmd(iv,ln);
					if ( mClient != null ) {
						
						BluetoothLeClient bleclient = (BluetoothLeClient) mClient;
		 				// For series that support offline dates, a date command goes out before
		 				// the record command; both are tagged WRITE_STARTRECORD.
		 				final boolean isOW18 = bleclient.getBleSeries().isSurportOfflineDate();
						if(isOW18){
							mClient.sendCommand(MultimeterClient.WRITE_STARTRECORD,lib.getDateCmd());
						}
						mClient.sendCommand(MultimeterClient.WRITE_STARTRECORD, cmds);
						Toast.makeText(MultimeterRecordSettingActivity.this, getResources().getString(R.string.record_setting_toast_start), Toast.LENGTH_SHORT).show();
						// 发送命令后延迟断开连接
						new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Runs on the main thread 1000 ms after the commands are
									// queued, then closes the connection.
									mClient.disconnect();
								}
							}, delay);
					}
					// 非 OW18 设备延迟提示连接已关闭
					final TextView settingHintTv =(TextView)findViewById(R.id.recordSettingHint);
					if(settingHintTv != null){
						// The red "connection closed" hint is shown after the same 1000 ms delay,
						// only for series that are not OW18.
						if(! ((BluetoothLeClient)mClient).getBleSeries().isOW18()){
							new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										settingHintTv.setTextColor(Color.RED);
										settingHintTv.setText(getResources().getString(CONNECTION_HAD_CLOSED));
									}
								}, delay);
							}
					}
					this.hasStartToRecord = true;
					final Button startRec = (Button)findViewById(R.id.recordsettingStart);
					if(startRec != null){
						startRec.setText(getResources().getString(R.string.dialog_btn_back));
					}
				}
			}
		}
	}
	private static final int MINUTE_SECONDS = 60;
	private static final int HOUR_SECONDS = 3600;
	private static final int DAY_SECONDS = 86400;
	/**
	 * Zero or negative input gives " 0Sec". Otherwise the largest non-zero unit leads, with
	 * ","-grouped numbers in the default locale. Example: 90061 gives 1 day, remainder 3661 gives
	 * 1 hour, 61 gives 1 minute, leaving 1 second: "1D 1H 1Min 1Sec".
	 */
	private static String formatSecond(long second){
		String formatString = " 0Sec";
		if(second > 0){
		long days,hours,minutes,seconds;
		days = second / DAY_SECONDS;
		hours = (second - DAY_SECONDS * days) / HOUR_SECONDS;
		minutes =  (second - DAY_SECONDS * days - HOUR_SECONDS * hours) / MINUTE_SECONDS;
		seconds = (second - DAY_SECONDS * days - HOUR_SECONDS * hours - MINUTE_SECONDS * minutes);
		if(days > 0){
			formatString = (String.format("%1$,dD %2$,dH %3$,dMin %4$,dSec", days ,hours ,minutes, seconds));
			}else if( hours > 0){
				formatString = (String.format("%1$,dH %2$,dMin %3$,dSec",hours ,minutes, seconds));
			}else if(minutes > 0){
				formatString = (String.format("%1$,dMin %2$,dSec", minutes, seconds));
			}else{
				formatString = (String.format("%1$,dSec", seconds));
			}
		}
		return formatString;
	}
	
	
}
