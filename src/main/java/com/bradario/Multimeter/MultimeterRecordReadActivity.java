/*
 * Landscape, full-screen screen that pulls recorded offline data out of a connected meter's flash
 * memory. On every resume it registers for three progress broadcasts and sends a length query. The
 * "max" broadcast sets barMax, each "value" broadcast adds to a progress bar inside a modal
 * dialog, and "end" moves mState to END_READ. After "end", the start button becomes a back button
 * and the display button appears. Pressing start sends the read command and hands the typed file
 * name to the client. Display opens the client's saved file in MultimeterChartActivity.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.ble.command.HexCmds;
import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultimeterRecordReadActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "MultimeterRecordReadActivity";
	private static final boolean Debug = false;
	
	private MultimeterClient mClient;
	private int barMax = 0;
	private ProgressBar mReadBar;
	private AlertDialog  progressDialog;
	private final int END_READ = 0x02;
	private final int IN_READING = 0x03;
	private final int STOP_READ = 0x04;
	/**
	 * onClick branches on this value: any state other than END_READ starts a read, and END_READ
	 * closes the screen.
	 */
	private int mState = STOP_READ;
	private final BroadcastReceiver mReceive = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if (action.equals("action_read_progress_max"))
	        {
	        	// total size of the offline data
	        	MultimeterRecordReadActivity.this.barMax = intent.getIntExtra("extra_read_progress_max", STOP_READ);
	        	updateOfflineDataSizeView();
	        }
	        else if(action.equals("action_read_progress_value")){
	        	// readLen is an increment for this chunk, not a running total; updateBarView adds
	        	// it to the bar's current progress.
	        	int readLen =	intent.getIntExtra("extra_read_progress_value", 2);
	        	// parse intent data to set
	        	updateBarView(readLen);
	        }
	        else if(action.equals("action_read_progress_end"))
	        { // 读写结束
	        	// From here the start button reads "back", and its next press finishes the
	        	// activity instead of starting another read.
	        	MultimeterRecordReadActivity.this.mState = END_READ;
	        	updateStartBtnText();
	        	makeDisplayBtnVisible();
	        	// progressDialog is null if the user already aborted, so there is nothing to
	        	// dismiss.
	        	if(progressDialog!=null){
	        		progressDialog.dismiss();
	        	}
	        }
		}
	};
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
		setContentView(R.layout.record_read);
		
		// Initialize activity by action
		Intent intent = getIntent();
		// Only this action is accepted. An empty client address leaves mClient null, so the screen
		// stays open but every command and file step is skipped.
		if ( intent.getAction().equals("com.bradario.Multimeter.MultimeterClient.action_view_single_channel") ) {
			
			// get client obj
			String CLIENTADDR = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
			
			if ( CLIENTADDR.equals("") ) {
			
				this.mClient = null;
				
			} else {
				
				// The client is looked up by address through MultimeterActivity; an unknown
				// address closes the screen.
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
		Button btn = (Button)findViewById(R.id.recordreadstart);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		Button displayBtn = (Button)findViewById(R.id.recordDisplayData);
		if(displayBtn != null){
			displayBtn.setOnClickListener(this);
		}
		
		//EditText 字符限制
		EditText ivEt = (EditText) findViewById(R.id.filename);
    	if(ivEt != null){
    		ivEt.addTextChangedListener(fileNameTextWatcher);
    	}
		// The in-page bar is hidden; read progress is shown in the dialog built by
		// showProgressDialog instead.
		ProgressBar ps = (ProgressBar) findViewById(R.id.progressBarInnerReadPage);
		if(ps!=null){
			ps.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.recordreadstart){
			switch (mState) {
			case END_READ:
				finish();
				break;
			default:
				// The dialog is built first so mReadBar exists, with barMax as its max, before any
				// progress broadcast for this read is handled on the main thread.
				showProgressDialog();// 显示正在读取的 的 对话框
				sendCommandToReadFlash();// 发送命令读取内存数据
				// The file name is handed to the client only here, so edits made after pressing
				// start are not passed on.
				preSetFileName();
				break;
			}
		}else if(v.getId() == R.id.recordDisplayData){//显示详情
			//显示数据
			displayReceivedDatas();
		}
	}
	

	@Override
	protected void onResume() {
		// The length query is resent on every resume. Its answer arrives as the "max" broadcast,
		// which only senders holding the app permission given below can deliver.
		sendCommandToGetOfflineDataSize();		// 发送获取要读取离线数据大小命令
		initActivityView();		// 设置Activity需要显示的内容
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_read_progress_max");
		filter.addAction("action_read_progress_value");
		filter.addAction("action_read_progress_end");
		registerReceiver(mReceive, filter, "com.brinodex.MultimeterBLE.permission.APP_BROADCAST", null);
		super.onResume();
	}
	
	
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume; progress broadcasts sent while the screen is
		// paused are not received.
		unregisterReceiver(mReceive);
		super.onPause();
	}
	
	
	private void initActivityView()
	{
		Button displayBtn = (Button)findViewById(R.id.recordDisplayData);
		// The display button stays hidden until a read has ended; after END_READ it is left
		// visible across resumes.
		if(displayBtn != null && mState != END_READ){
			displayBtn.setVisibility(View.GONE);
		}
		EditText fnEt = (EditText)findViewById(R.id.filename);
		if(fnEt != null){
			if(mClient!=null)
			fnEt.setHint(mClient.getClientDeviceName()); // 设置设备名称为文件名
		}
	}
	
	
	private void updateOfflineDataSizeView() {
		final TextView devDataSizeTv = (TextView)findViewById(R.id.readDeviceInfo);
		if(devDataSizeTv != null){
			devDataSizeTv.setText(" "+this.barMax+" bytes");
		}
	}
	
	/**
	 * 根据当前拿到的值 更新进度条
	 * @param curReadVal
	 */
	private void updateBarView(int curReadVal)
	{
		if(mReadBar != null){
			// Example: the bar at 100 and a chunk of 20 give 120, and with barMax 500 the dialog
			// shows "…120/500"; ProgressBar caps the drawn progress at its max.
			int totalReadSize = curReadVal + mReadBar.getProgress();
			mReadBar.setProgress(totalReadSize);
			if(progressDialog != null){
				progressDialog.setMessage(getString(R.string.record_read_progressdialog_msg) + totalReadSize + "/" + barMax);
			}
		}
	}

	private void updateStartBtnText()
	{
		final Button RecStart = (Button)findViewById(R.id.recordreadstart);
		if(RecStart != null){
			RecStart.setText(getString(R.string.dialog_btn_back));
		}
	}
	
	/** 所有数据读完后显示页面
	 */
	private void displayReceivedDatas() {
		File dataFile = null;
		if(mClient != null){
			// The saved file exists only once the client has written the flash data; without it a
			// "file lost" toast is shown.
			dataFile =mClient.getFlashDataFileAsSaved();
		}
		if(dataFile != null){
			Intent actIntent = new Intent(MultimeterRecordReadActivity.this,MultimeterChartActivity.class);
			actIntent.putExtra("extra_open_file_path", dataFile.getAbsolutePath());
			startActivity(actIntent);
		}else{
			Toast.makeText(MultimeterRecordReadActivity.this, getString(R.string.record_read_file_lost), Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 发送读取Flash中内存 的命令
	 */
	private void sendCommandToReadFlash() {
		if ( mClient != null ){
			final  HexCmds lib = new HexCmds();
			byte[] cmds = null;
			BluetoothLeClient bleclient = (BluetoothLeClient)mClient;
			// The read command depends on the device series: series that support offline dates get
			// getRead1Cmd, others getReadCmd.
			boolean isOW18 = bleclient.getBleSeries().isSurportOfflineDate();
			if(isOW18){			
				cmds = lib.getRead1Cmd();
			}else{
				cmds =lib.getReadCmd();
			}
			mClient.sendCommand(MultimeterClient.WRITE_READFLASH, cmds);
		}
	}
	
	private void preSetFileName() {
		EditText fnEt = (EditText)findViewById(R.id.filename);
		if(mClient != null){
			if(fnEt != null){
				mClient.preSetFileName(fnEt.getText().toString());
			}
		}
	}
	
	
	/** 发送获取要读取离线数据大小命令
	 */
	private void sendCommandToGetOfflineDataSize() {
        if ( mClient != null ) {
			
        	HexCmds lib = new HexCmds();
			byte[] cmds = lib.getReadLen();
			mClient.sendCommand(MultimeterClient.WRITE_READLEN, cmds);
			
		}
	}
	private void makeDisplayBtnVisible()
	{
		Button displayBtn = (Button)findViewById(R.id.recordDisplayData);
		if(displayBtn != null)
			displayBtn.setVisibility(View.VISIBLE);
	}
	
	public void showProgressDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MultimeterRecordReadActivity.this);
		builder.setMessage(getString(R.string.record_read_progressdialog_msg) + "\t\t");
		builder.setPositiveButton(getString(R.string.record_read_progressdialog_abort) , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 停止读取操作
				progressDialog = null;
				mReadBar = null;
				barMax = 0;
				// 停止读写操作
				if(mClient!=null){
				 mClient.abortReadingFlashData();
				}
			}
		});
		LayoutInflater inflater = LayoutInflater.from(MultimeterRecordReadActivity.this);
		View v = inflater.inflate(R.layout.update_progress, null);
		mReadBar = (ProgressBar) v.findViewById(R.id.readProgress);
		
		// Not cancelable: only the abort button or the end broadcast closes the dialog.
		builder.setCancelable(false);
		builder.setView(v);
		progressDialog = builder.create();
		progressDialog.show();
		// barMax is still 0 here if the length answer has not arrived, which leaves the bar with a
		// max of 0.
		if(mReadBar != null){
			mReadBar.setMax(barMax);
		}
	}
	/** 文件名称输入框内容显示的监听
	 */
	private TextWatcher fileNameTextWatcher= new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence str, int start, int before, int count) {
			compileExChar(str.toString(),start,count);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * 文件名含有非法字符时，截掉输入并提示
	 */
	private void compileExChar(String str, int start, int count){  
        // A match for any listed ASCII or full-width punctuation cuts the text back to what
        // preceded the edit. Example: with "abc", typing "/" at start 3 leaves "abc" and shows a
        // toast. The setText call fires this watcher again with text that no longer matches, so it
        // stops there.
        String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";  
  
        Pattern pattern = Pattern.compile(limitEx);  
        Matcher matcher = pattern.matcher(str);  
        if(matcher.find()){  
			EditText ivEt = (EditText) findViewById(R.id.filename);
	    	if(ivEt != null){
	    		String redStr = str.substring(0, start);
	    		ivEt.setText(redStr);
	    		ivEt.setSelection(redStr.length());
	    	}
	    	 Toast.makeText(MultimeterRecordReadActivity.this, getString(R.string.record_read_illegal_char), Toast.LENGTH_SHORT).show();
        }  
    }  
}
