/*
 * Shows one multimeter channel on screen: a title naming the connected device, the latest mode,
 * func, value and unit text, and buttons that connect or disconnect, toggle spoken readings, open
 * the flash-record menu, and switch to or from fullscreen. resume() registers a broadcast receiver
 * and wires the child buttons, and pause() unregisters it, so the two must be called in pairs.
 * Client broadcasts are filtered by the address of mClient and then update the text views or the
 * connection state. Spoken readings run on mHandler: the speech button sets mTTSOn, and startTTS2
 * speaks the newest reading and reposts itself every 5 seconds until mTTSOn goes false or the
 * client is dropped. Battery polling works the same way with a 6 second loop, started by
 * postBattary and stopped by pauseBattary.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.ble.command.HexCmds;
import com.bradario.Multimeter.bt2.DevicePickerActivity;
import com.bradario.Multimeter.control.PreferenceControl;
import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.model.data.FuncUnit;
import com.bradario.Multimeter.model.data.RateUnit;
import com.brinodex.MultimeterBLE.R;

import java.util.List;
import java.util.Locale;

/**
 * The view is its own listener for its child buttons (click), for the title (click and long-click)
 * and for its TextToSpeech engine, whose asynchronous start-up ends in onInit.
 */
public final class MultimeterChannelView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, TextToSpeech.OnInitListener {
	
    /**
     * Compile-time switch for MSG_DEBUG. While it is false, debug calls still build their message
     * strings, but nothing is logged.
     */
    private static final boolean Debug = false;
	
	/**
	 * Logs at info level only when Debug is true. The text is prefixed with the class name held in
	 * TAG.
	 */
	static void MSG_DEBUG(String msg) {
		if(Debug) Log.i(TAG, "[ Multimeter ][ " + TAG + " ] :: Debug :: " + msg);
	}
	
	/**
	 * Unlike MSG_DEBUG, this logs whatever the Debug setting is.
	 */
	static void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}
	
	/**
	 * The fully qualified class name, used both as the log tag and inside the message prefix.
	 */
	private static final String TAG = MultimeterChannelView.class.getName();
	
	/**
	 * Values for mMode. FULLSCREEN makes title and connect-button clicks do nothing. DETAIL makes
	 * resume, data broadcasts and disconnects run the detail-only steps.
	 */
	public static final int VIEW_MODE_COMPARE = 1;
	public static final int VIEW_MODE_DETAIL = 2;
	public static final int VIEW_MODE_FULLSCREEN = 3;
	
    /**
     * Masks for startTTS, which tests each one against a single flag byte of the raw frame: unit
     * bits on SourceData[10], AC/DC on [7]. Equal values such as BIT_HZ and BIT_AC (both 0x08) do
     * not clash, because they are never tested against the same byte. For example, a byte [10] of
     * 0x80 matches BIT_VOLT.
     */
    private static final int BIT_FAHRENHEIT = 0x1 << 0;				// 华氏
    private static final int BIT_CENTIGRADE = 0x1 << 1;				// 摄氏
    private static final int BIT_FARAD = 0x1 << 2;					// 法拉
    private static final int BIT_HZ = 0x1 << 3;						// 赫兹
    private static final int BIT_AC = 0x1 << 3;						// AC
    private static final int BIT_HFE = 0x1 << 4;					// 三极管放大倍数
    private static final int BIT_DC = 0x1 << 4;						// DC
    private static final int BIT_OHM = 0x1 << 5;					// Ω
    private static final int BIT_KILO = 0x1 << 5;					// 千位
    private static final int BIT_AMP = 0x1 << 6;					// A
    private static final int BIT_MILLI = 0x1 << 6;					// 毫，单位
    private static final int BIT_VOLT = 0x1 << 7;					// V
    private static final int BIT_MICRO = 0x1 << 7;					// 微
    
    /**
     * BIT_NANO is tested on SourceData[8]. BIT_MILLION, like BIT_KILO, BIT_MILLI and BIT_MICRO, is
     * tested on SourceData[9], so its 0x10 does not mix with BIT_HFE or BIT_DC.
     */
    private static final int BIT_NANO = 0x1 << 1;                   // 纳
    private static final int BIT_MILLION = 0x1 << 4;                // 兆
    
    /**
     * The context passed to the constructor. onClick casts it to Activity to start the device
     * picker and to finish on shrink, so those paths need an Activity context.
     */
    private Context mContext = null;
    
    /**
     * Used only to turn a client address into a BluetoothDevice, for its name and for logging.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * null means no device is shown. It is set through setClient or updateClientView, and cleared
     * on disconnect or when resume finds the client no longer registered in MultimeterActivity.
     */
    private MultimeterClient mClient = null;
    private int mMode = VIEW_MODE_COMPARE;
    
    /**
     * mTTSEnabled records whether the speech button is usable and only drives its icon. mTTSOn is
     * what keeps the speech loop running.
     */
    private boolean mTTSEnabled = false;
    private boolean mTTSOn = false;
    /**
     * The speech code compares this with Locale.US using ==. English literal words are spoken only
     * when this field holds that exact instance; otherwise localized string resources are used.
     */
    private Locale mTTSLanguage = Locale.US;
    /**
     * Created in the constructor; onInit is called later, once the engine is ready.
     */
    private TextToSpeech mTTS;
    /**
     * Bound to the thread that builds the view. Both the speech runnable and the battery runnable
     * are posted here, so they run on that thread.
     */
    private Handler mHandler;
    
    public MultimeterChannelView(Context context) {
		this(context, null);
    }
    
    /**
     * Creating TextToSpeech starts the engine asynchronously, so mTTSLanguage stays at Locale.US
     * until onInit picks a language. Speech starts off and disabled.
     */
    public MultimeterChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mTTS = new TextToSpeech(mContext, this);
        mTTSEnabled = false;
        vSetTTS_On(false);
        mHandler = new Handler();
    }
    
    /**
     * Must be balanced by pause(), which unregisters mReceiver. Unregistering a receiver that was
     * never registered throws IllegalArgumentException, so pause() must not run without a prior
     * resume().
     */
    public void resume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
		filter.addAction("com.bradario.Multimeter.MultimeterClient.action_data_received");
		filter.addAction("com.bradario.Multimeter.MultimeterClient.action_data_send");
		filter.addAction("MultimeterClient.action_view_firmware_update");
		filter.addAction("com.bradario.Multimeter.MultimeterChannelView.action_battary_update");
		filter.addAction("com.bradario.Multimeter.MultimeterChannelView.action_in_flash_record");
		// The permission argument limits delivery to broadcasts whose sender holds that app
		// permission.
		mContext.registerReceiver(mReceiver, filter, "com.brinodex.MultimeterBLE.permission.APP_BROADCAST", null);
		
		// Every child lookup is null-checked, because the layouts used for the three view modes do
		// not all contain every button.
		ImageButton button = (ImageButton)findViewById(R.id.button);
		if(null != button) button.setOnClickListener(this);
		ImageButton TTSButton = (ImageButton)findViewById(R.id.tts);
		if(null != TTSButton) TTSButton.setOnClickListener(this);
		ImageButton recordSettingButton =  (ImageButton) findViewById(R.id.recordSetting);
		if(null != recordSettingButton) {
			recordSettingButton.setOnClickListener(MultimeterChannelView.this);
		}
		
		ImageButton enlargeButton =  (ImageButton) findViewById(R.id.enlarge);
		if(null != enlargeButton) {
			enlargeButton.setOnClickListener(MultimeterChannelView.this);
		}
		ImageButton shrinkButton =  (ImageButton) findViewById(R.id.shrink);
		if(null != shrinkButton) {
			shrinkButton.setOnClickListener(MultimeterChannelView.this);
		}

		
		// The client must still be registered in MultimeterActivity under its address. If it is
		// not (for example it was deleted while this view was paused), the reference is dropped
		// and the no-device state is shown.
		if(null != mClient && null != MultimeterActivity.getClient(mClient.getAddress())) {
		    BluetoothDevice device = null;
		    
		    // Only BLE clients resolve to a BluetoothDevice. For other clients getDeviceName
		    // receives null.
		    if(mClient instanceof BluetoothLeClient) {
		        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mClient.getAddress());
		    }
		    
		
		    String tlbl = PreferenceControl.getDeviceName(mContext, device);
			updateTitle(tlbl);
			if(null != button) button.setImageResource(R.drawable.ic_connected);
			// The last list element is treated as the newest reading and restored. An empty or
			// null list clears the text fields instead.
			List<MultimeterReceivedData> dataList = mClient.getReceivedData();
	
			if(null != dataList && dataList.size() > 0) {
				MultimeterReceivedData data = dataList.get(dataList.size() - 1);

				
				
				setViewValues(data);
				if(mMode == VIEW_MODE_DETAIL) resume_VIEW_MODE_DETAIL();
			} else {
				clearView();
			}
		} else {
			mClient = null;
			setNoDeviceView();
		}
		// Runs in both the connected and the disconnected case. A click on the title connects or
		// disconnects, like the connect button, and a long-click opens the rename dialog.
		TextView title = (TextView) findViewById(R.id.title);
		if(title != null) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			title.setOnClickListener(MultimeterChannelView.this);
			title.setOnLongClickListener(MultimeterChannelView.this);
		}
		
		
	}

	/**
	 * The body is empty, so nothing runs after inflation. Listeners are attached in resume
	 * instead.
	 */
	@Override
    protected void onFinishInflate() {
    }
    
    /**
     * Unregisters the receiver and stops the speech loop. The battery loop keeps running until
     * pauseBattary is called.
     */
    public void pause() {
        mContext.unregisterReceiver(mReceiver);
        vSetTTS_On(false);
        mHandler.removeCallbacks(mTTSRunnable);

    }
    
    /**
     * Releases the speech engine and stops the speech loop. Receiver registration is left to
     * pause, and battery polling to pauseBattary.
     */
    public void destory() {
        if(mTTS != null) mTTS.shutdown();
		vSetTTS_On(false);
        mHandler.removeCallbacks(mTTSRunnable);
    }
    
    /**
     * A null client is ignored, so this cannot clear the channel; updateClientView(null) does
     * that. For BLE clients the debug text shows the device name next to the address.
     */
    public void setClient(MultimeterClient client) {
        if(null != client) {
            String msg = client.getAddress();
            
            if(client instanceof BluetoothLeClient) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
                msg = device.getName() + " ( Address: " + client.getAddress() + " )";
            }

        	MSG_DEBUG(msg);
            mClient = client;
        }
    }
    
    public MultimeterClient getClient() {
    	return mClient;
    }
    
    /**
     * Returns an empty string when no client is attached.
     */
    public String getAddress() {
        return mClient!=null?mClient.getAddress():"";
    }
    
    /**
     * Only stores the mode. The view does not change until the next resume, broadcast or click
     * reads mMode.
     */
    public void setMode(int mode) {
        mMode = mode;
    }
    
    public int getMode() {
        return mMode;
    }
    
    /**
     * Updates only the button. It does not change mTTSOn or cancel a pending speech run. When
     * enabled, the icon follows the current mTTSOn value.
     */
    public void setTTSEnabled(boolean enable) {
    	MSG_DEBUG("setTTSEnabled, enabled: " + enable);
    	mTTSEnabled = enable;
		ImageButton button;
    	
    	button = (ImageButton) findViewById(R.id.tts);
    	if(button != null) {
    		if(enable == true) {
    			button.setEnabled(true);
        		if(mTTSOn)
    				button.setImageResource(R.drawable.ic_tts_on);
    			else
    				button.setImageResource(R.drawable.ic_tts_off);
    		} else {
    			button.setEnabled(false);
    			button.setImageResource(R.drawable.ic_tts_disabled);
    		}
    	}
	}
    
    /**
     * Each action is matched in turn. The state, data and send branches act only when the
     * broadcast's client address equals mClient's, so other channels' broadcasts are skipped. The
     * firmware, battery and flash-record branches check no address.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	
            if(action.equals("com.bradario.Multimeter.MultimeterClient.action_client_state_changed")) {
                String clientAddress = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                // State and reason default to 0 when the extras are missing; an unrecognized state
                // reaches the default branch and is logged as an error.
                int state = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.STATE", 0);
                int reason = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.REASON", 0);
                
                if(null != mClient && mClient.getAddress().equals(clientAddress)) {
                    BluetoothDevice device = null;
                    
                    if(mClient instanceof BluetoothLeClient) {
                        device = mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
                
                        MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + device.getName() + " ( "
                                + device.getAddress() + " ), State: " + state + ", Reason: " + reason);
                    } else {
                        MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + mClient.getAddress()
                                + ", State: " + state + ", Reason: " + reason);
                    }
                    
                    String ToastString = null;
                    
                    // device is null for non-BLE clients, and getDeviceName then works without a
                    // device.
                    String deviceName = PreferenceControl.getDeviceName(mContext, device);
                    
                    switch(state) {
                    case MultimeterClient.STATE_CONNECTING: // connecting
                    	ToastString = mContext.getResources().getString(R.string.toast_connecting, deviceName);
                    	break;
                    case MultimeterClient.STATE_CONNECTED: // connected
                    	ToastString = mContext.getResources().getString(R.string.toast_connect_success, deviceName);
                    	// On connect, the title and the connect icon change. Unlike most lookups
                    	// here, this button is not null-checked.
                    	updateTitle(deviceName);
                        ImageButton button = (ImageButton)findViewById(R.id.button);
                        button.setImageResource(R.drawable.ic_connected);
                    	break;
                    case MultimeterClient.STATE_DISCONNECTED: // disconnected
                    	// Only the four listed reasons produce a toast. A disconnect with any
                    	// other reason still resets the view, without a message.
                    	if(reason == MultimeterClient.REASON_CONNECT_FAIL) // connect failed
                    		ToastString = mContext.getResources().getString(R.string.toast_connect_fail, deviceName);
                    	else if(reason == MultimeterClient.REASON_CONNECTION_LOST) // connection lost
                    		ToastString = mContext.getResources().getString(R.string.toast_connection_lost, deviceName);
                    	else if(reason == MultimeterClient.REASON_DEVICE_UNAUTHORIZE) // unauthorized device
                    		ToastString = mContext.getResources().getString(R.string.toast_unauthorize_device, deviceName);
                    	else if(reason == MultimeterClient.REASON_SERIES_UNAUTHORIZE) // unauthorized series
                    		ToastString = mContext.getResources().getString(R.string.toast_unauthorize_series, deviceName);
                    	
                    	// The client's readings are saved before the reference is dropped. From
                    	// then on, broadcasts carrying this address no longer match.
                    	mClient.saveReceivedData();
                    	mClient = null;

                    	updateTitle(mContext.getResources().getString(R.string.no_device));
                        ImageButton button1 = (ImageButton)findViewById(R.id.button);
                        if(null != button1) button1.setImageResource(R.drawable.ic_disconnected);
                        
                    	TextView ModeView = (TextView) findViewById(R.id.mode);
                    	if(null != ModeView) ModeView.setText("");
                    	TextView FuncView = (TextView) findViewById(R.id.func);
                    	if(null != FuncView) FuncView.setText("");
                    	TextView ValueView = (TextView) findViewById(R.id.value);
                    	if(null != ValueView) ValueView.setText("");
                    	TextView UnitView = (TextView) findViewById(R.id.unit);
                    	if(null != UnitView) UnitView.setText("");
                    	// In detail mode the speech button is reset and any pending speech run is
                    	// removed, so nothing is spoken for a device that is gone.
                    	if(mMode == VIEW_MODE_DETAIL) {
                    		ImageButton TTSButton = (ImageButton)findViewById(R.id.tts);
                    		if(null != TTSButton) TTSButton.setImageResource(R.drawable.ic_tts_disabled);
                    		vSetTTS_On(false);
                            mHandler.removeCallbacks(mTTSRunnable);
                    	}
                    	
                    	
                    	
                    	break;
                    default:
                        MSG_ERROR("Handle MESSAGE_STATE_CHANGE, Unexpected state: " + state);
                    }
                    
                    // At most one toast is shown per state broadcast, and none when no message was
                    // chosen.
                    if(null != ToastString) Toast.makeText(mContext, ToastString, Toast.LENGTH_SHORT).show();
                }
            } else if(action.equals("com.bradario.Multimeter.MultimeterClient.action_data_received")) {
                // The reading arrives already formatted as four strings, which are copied straight
                // into the text views without parsing.
                String clientAddress = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                String mode = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_MODE");
                String func = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_FUNC");
                String valuestring = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUESTRING");
                String unit = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_UNIT");
                
                if(null != mClient && mClient.getAddress().equals(clientAddress)) {
                    if(mClient instanceof BluetoothLeClient) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
                        MSG_DEBUG("Handle ACTION_DATA_RECEIVED, Client: " + device.getName() + " ( "
                                + device.getAddress() + " )");
                    } else {
                        MSG_DEBUG("Handle ACTION_DATA_RECEIVED, Client: " + mClient.getAddress());
                    }

                    TextView ModeView = (TextView) findViewById(R.id.mode);
                    if(null != ModeView) ModeView.setText(mode);
                    TextView FuncView = (TextView) findViewById(R.id.func);
                    if(null != FuncView) FuncView.setText(func);
                    TextView ValueView = (TextView) findViewById(R.id.value);
                    if(null != ValueView) ValueView.setText(valuestring);
                    TextView UnitView = (TextView) findViewById(R.id.unit);
                    if(null != UnitView) UnitView.setText(unit);
                    
                    // mode_show and select_show exist only in some layouts. They mirror the mode
                    // and func strings.
                    TextView func_show =  (TextView) findViewById(R.id.mode_show);
                    if(func_show != null)
                    	func_show.setText(mode);
                    TextView select_show =  (TextView) findViewById(R.id.select_show);
                    if(select_show != null)
                    	select_show.setText(func);
                    
                    if(mMode == VIEW_MODE_DETAIL) receiveData_VIEW_MODE_DETAIL();
                    
                }
            } else if(action.equals("com.bradario.Multimeter.MultimeterClient.action_data_send")) {
                String clientAddress = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                // The length defaults to -1 when the extra is missing. This branch only logs;
                // nothing on screen changes.
                int dataLength = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_LENGTH", -1);
                byte[] data = intent.getByteArrayExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA");
                MSG_DEBUG("send data:" +data[0] +","+ data[1]);
                if(null != mClient && mClient.getAddress().equals(clientAddress)) {
                    if(mClient instanceof BluetoothLeClient) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
                
                        MSG_DEBUG("Handle ACTION_DATA_SEND, Client: " + device.getName() + " ( "
                                + device.getAddress() + " ), DataLength: " + dataLength);
                    } else {
                        MSG_DEBUG("Handle ACTION_DATA_SEND, Client: " + mClient.getAddress()
                                + ", DataLength: " + dataLength);
                    }
                }
            }
            else if(action.equals("MultimeterClient.action_view_firmware_update")) {
            	// In this action the CLIENT extra carries the firmware version, not an address. An
            	// empty version is stored as "?".
            	String version = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
            	if(version.length() <= 0)
            	{
            		version = "?";
            	}
            	// Stored in a static field, so every channel view sees the version of whichever
            	// device reported last.
            	HardWareVersion = version;
            }
            else if (action.equals("com.bradario.Multimeter.MultimeterChannelView.action_battary_update")){
        		// The battery broadcast only hides the battery text view; no level is shown.
        		TextView battaryTv = (TextView)findViewById(R.id.battary);
        		if(battaryTv != null){
        			battaryTv.setVisibility(View.GONE);
        		}
        	}else if(action.equals("com.bradario.Multimeter.MultimeterChannelView.action_in_flash_record")){
        		String mAddress = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
        		// Passes both the current client (possibly null) and the address taken from the
        		// broadcast to the dialog helper.
        		SetControl.displayInterdictDialog(mContext,mClient,mAddress);
        	}
            else {
                MSG_DEBUG("onReceive, unexpected action: " + action);
            }
        }
    };

    /**
     * Same four fields as the data-received branch, but read from a stored reading. resume uses it
     * to restore the last value.
     */
    public void setViewValues(MultimeterReceivedData data) {
        TextView ModeView = (TextView) findViewById(R.id.mode);
        if(null != ModeView) ModeView.setText(data.Mode);
        TextView FuncView = (TextView) findViewById(R.id.func);
        if(null != FuncView) FuncView.setText(data.Func);
        TextView ValueView = (TextView) findViewById(R.id.value);
        if(null != ValueView) ValueView.setText(data.ValueString);
        TextView UnitView = (TextView) findViewById(R.id.unit);
        if(null != UnitView) UnitView.setText(data.Unit);
	}
    
    /**
     * Also puts the func view back into single-line mode, in addition to emptying the text.
     */
    public void clearView() {
    	TextView ModeView = (TextView) findViewById(R.id.mode);
    	if(null != ModeView) ModeView.setText("");
    	TextView FuncView = (TextView) findViewById(R.id.func);
    	if(null != FuncView) {
    		FuncView.setText("");
    		FuncView.setSingleLine(true);
    	}
    	TextView ValueView = (TextView) findViewById(R.id.value);
    	if(null != ValueView) ValueView.setText("");
    	TextView UnitView = (TextView) findViewById(R.id.unit);
    	if(null != UnitView) UnitView.setText("");
    }
    
    /**
     * Does not clear mClient; callers that drop the client set it to null themselves. Also turns
     * speech off and removes any pending speech run.
     */
    public void setNoDeviceView() {
    	updateTitle(mContext.getResources().getString(R.string.no_device));
        ImageButton button = (ImageButton)findViewById(R.id.button);
        if(null != button) button.setImageResource(R.drawable.ic_disconnected);
        clearView();
        vSetTTS_On(false);
        mHandler.removeCallbacks(mTTSRunnable);
    }
    
    /**
     * A non-null client is attached and the title is refreshed, but the value fields are left
     * alone until data arrives or resume runs. null resets the channel.
     */
    public void updateClientView(MultimeterClient client) {
        if(null != client) {
            setClient(client);
            
            BluetoothDevice device = null;
            
            if(client instanceof BluetoothLeClient) {
                device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
            }
            
            String tlbl = PreferenceControl.getDeviceName(mContext, device);
            updateTitle(tlbl);
        } else {
            mClient = null;
            setNoDeviceView();
        }
	}
    
    /**
     * Only reached while the client reports the connected state, so mClient is non-null here.
     * Confirming saves the client's readings, removes it from MultimeterActivity and resets the
     * view (its disconnect broadcast then finds no client here). Cancelling leaves
     * everything as it is.
     */
    private void onDoDisconnect() {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
        String deviceName = PreferenceControl.getDeviceName(mContext, device);
        // Captured so the confirm callback acts on the client that was connected when the dialog
        // opened, even if mClient changes before the user answers.
        final MultimeterClient client = mClient;
        
		AlertDialog mDialog = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.dialog_message_confirm_disconnect, deviceName))
				.setPositiveButton(mContext.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    client.saveReceivedData();
					    MultimeterActivity.deleteClient(client);
					    mClient = null;
					    setNoDeviceView();
					}
				})
				.setNegativeButton(mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
				.create();
		mDialog.show();
    }
    
    /**
     * Sets the flag and the icon only. Callers start or cancel the handler loop themselves.
     */
    private void vSetTTS_On(boolean on) {
		int id;
	    ImageButton TTSButton;
		
		mTTSOn = on;
		id = on ? R.drawable.ic_tts_on : R.drawable.ic_tts_off;
		TTSButton = (ImageButton)findViewById(R.id.tts);
		if(TTSButton != null) TTSButton.setImageResource(id);
	}
    
    @Override
	public void onClick(View v) {
    	// Dispatches on the clicked view's id. The title and the connect button share the
    	// connect/disconnect action.
    	MSG_DEBUG("onClick, View: " + v.getId() + ", Tag: " + v.getTag());
    	
    	if(v.getId() == R.id.title || v.getId() == R.id.button) {
    	    // In fullscreen, clicks on the title and the connect button are ignored.
    	    if(mMode != VIEW_MODE_FULLSCREEN) {
    	        // state 3: connected
    	        if(null != mClient && mClient.getState() == MultimeterClient.STATE_CONNECTED) {
    	            // Any state other than connected, or no client at all, falls through to the
    	            // device picker below.
    	            onDoDisconnect();
    	        } else {
    	        	((Activity)mContext)
        				.startActivityForResult(new Intent(mContext, DevicePickerActivity.class),
        						((View)v.getParent().getParent()).getId());
        			// The picker above was started with the id of the button's grandparent view as
        			// the request code, so the result can identify which channel asked. A title
        			// click also shows a hint toast.
        			if(v.getId() == R.id.title) {
        				Toast.makeText(mContext, getResources().getString(R.string.titleditremind), Toast.LENGTH_SHORT).show();
        			}
    	        }
    	    }
    	} else if(v.getId() == R.id.data) {
    		// Passes the client address, or an empty string when no client is attached, so the
    		// target activity always finds the extra.
    		Intent intent = new Intent(mContext, MultimeterSingleChannelActivity.class);
            intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");
            if(mClient != null) {
                 intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mClient.getAddress());
             } else {
                 intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", "");
             }
            mContext.startActivity(intent);
    	} else if(v.getId() == R.id.tts) {
            // Does nothing without a client. Turning speech on speaks at once and starts the 5
            // second loop; turning it off only removes the pending run.
            if(mClient != null && mTTS != null) {
        		vSetTTS_On(!mTTSOn);
        		if(mTTSOn) {
                    startTTS2();
                }
                else {
                    mHandler.removeCallbacks(mTTSRunnable);
                }
    		}
    	}else if(v.getId() == R.id.recordSetting) {
    		// Opens the popup menu anchored to the record-settings button.
    		initFlashRecordMenu(v);
    	}else if(v.getId() == R.id.enlarge) {
    		// Fullscreen gets the same address extra as the single-channel screen, with an empty
    		// string when there is no client.
    		Intent intent = new Intent(mContext, MultimeterFullscreenActivity.class);
			intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_fullscreen");
			if(mClient != null) {
				intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mClient.getAddress());
			} else {
				intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", "");
			}
			mContext.startActivity(intent);
    	}else if(v.getId() == R.id.shrink){
    		((Activity) mContext).finish();
    	}
    }
    
    @Override
	public void onInit(int status) {
		// Called once the engine is ready. On success it picks a language; on failure it only
		// shows a toast and leaves the button state unchanged.
		MSG_DEBUG("onInit, status: " + status);
		
		if(status == TextToSpeech.SUCCESS) {
			// isLanguageAvailable returns a support level. Any of the three "available" levels is
			// accepted.
			int TTSSupport = mTTS.isLanguageAvailable(mContext.getResources().getConfiguration().locale);
			int TTSSupportEnglish = mTTS.isLanguageAvailable(Locale.US);
			
			MSG_DEBUG("onInit, CurrLang: " + mContext.getResources().getConfiguration().locale + ", TTSSupport: " + TTSSupport + ", TTSSupportEnglish: " + TTSSupportEnglish);
			
			if(TTSSupport == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| TTSSupport == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| TTSSupport == TextToSpeech.LANG_AVAILABLE) {
				mTTS.setLanguage(mContext.getResources().getConfiguration().locale);
				// The device locale is preferred. US English is the fallback. If neither is
				// available, the speech button is disabled.
				mTTSLanguage = mContext.getResources().getConfiguration().locale;
			} else if(TTSSupportEnglish == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					|| TTSSupportEnglish == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| TTSSupportEnglish == TextToSpeech.LANG_AVAILABLE) {
				mTTS.setLanguage(Locale.US);
				mTTSLanguage = Locale.US;
			} else {
				MSG_ERROR("onInit, No available language for TTS engine");
				setTTSEnabled(false);
			}
		} else {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_init_TTS_fail), Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Called by resume in detail mode; the body is empty.
     */
    private void resume_VIEW_MODE_DETAIL() {
	}
    
    /**
     * Called for each matching data broadcast in detail mode; the body is empty.
     */
    private void receiveData_VIEW_MODE_DETAIL() {
	}
    

    
    /**
     * Posted on mHandler. Each run speaks once, and startTTS2 schedules the next run.
     */
    private final Runnable mTTSRunnable = new Runnable() {
        @Override
        public void run() {
            startTTS2();
        }
    };

    /**
     * Builds the spoken text from bit flags in the raw frame (SourceData[7] to [10]) rather than
     * from the display strings. It therefore needs SourceData to hold at least 11 bytes.
     */
    @Deprecated
    private void startTTS() {
        if(null != mClient && null != mTTS) {
        	if(mTTSOn) {
                List<MultimeterReceivedData> dataList = mClient.getReceivedData();
                if(null != dataList && dataList.size() > 0) {
                    MultimeterReceivedData data = dataList.get(dataList.size() - 1);
                	StringBuilder valueStringBuilder = new StringBuilder();
                	String tempString = new String(data.ValueString);
    				int count = 0;
                	
    				// Trailing zeros, and then the dot, are cut only when a dot is present. For
    				// example, "12.500" has count 2 and becomes "12.5", "3.000" has count 4 and
    				// becomes "3", and "100" stays as it is.
    				if(data.ValueString.contains(".")) {
    					//if there is decimal point, if zero, then cut off them
    					for(int i=tempString.length()-1;i>=0;i--) {
    						if(tempString.charAt(i) == '0') {
    							count++;
    						} else if(tempString.charAt(i) == '.') {
    							count++;
    							break;
    						} else {
    							break;
    						}
    					}
    				}

    				// A leading minus is replaced by a spoken word, and substring(1, ...) drops
    				// the '-' itself. For example, "-0.50" is spoken as "negative" followed by
    				// "0.5".
    				if(tempString.startsWith("-")) {
    					if(mTTSLanguage == Locale.US) {
    						valueStringBuilder.append("negative");
    					} else {
    						valueStringBuilder.append(mContext.getString(R.string.tts_sign_negative));
    					}
    					
    					valueStringBuilder.append(tempString.substring(1, tempString.length() - count));
    				} else {
    					valueStringBuilder.append(tempString.substring(0, tempString.length() - count));
    				}
    				
    				StringBuilder unitStringBuilder = new StringBuilder();
                	byte FlagByteH = data.SourceData[8];
                	byte FlagByteM = data.SourceData[9];
                	byte FlagByteL = data.SourceData[10];
                	
                	// Scale prefixes are checked in the order nano, micro, milli, kilo, million,
                	// and only the first set bit is spoken.
                	if((FlagByteH & MultimeterChannelView.BIT_NANO) != 0) {
                		if(mTTSLanguage == Locale.US) {
                			unitStringBuilder.append("nano");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_nano));
    					}
                    } else if((FlagByteM & MultimeterChannelView.BIT_MICRO) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("micro");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_micro));
    					}
                    } else if((FlagByteM & MultimeterChannelView.BIT_MILLI) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("milli");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_milli));
    					}
                    } else if((FlagByteM & MultimeterChannelView.BIT_KILO) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("kilo");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_kilo));
    					}
                	} else if((FlagByteM & MultimeterChannelView.BIT_MILLION) != 0) {
                		if(mTTSLanguage == Locale.US) {
                			unitStringBuilder.append("million");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_million));
    					}
                    }
                	
                	// Base units form one chain, so if several bits were set only the first in
                	// this order is spoken.
                	if((FlagByteL & MultimeterChannelView.BIT_VOLT) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("voltage");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_volt));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_AMP) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("ampere");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_ampere));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_OHM) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("ohm");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_ohm));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_HFE) != 0) {
                        unitStringBuilder.append("hFE");
                    } else if((FlagByteL & MultimeterChannelView.BIT_HZ) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("hertz");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_Hz));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_FARAD) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("farad");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_farad));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_CENTIGRADE) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("degree centigrade");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_centigrade));
    					}
                    } else if((FlagByteL & MultimeterChannelView.BIT_FAHRENHEIT) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						unitStringBuilder.append("degree fahrenheit");
    					} else {
    						unitStringBuilder.append(mContext.getString(R.string.tts_unit_fahrenheit));
    					}
                    }
                	
                	StringBuilder funcStringBuilder = new StringBuilder();
                	
                	FlagByteH = data.SourceData[7];
                	// DC is checked before AC, so if both bits are set, only DC is spoken.
                	if((FlagByteH & MultimeterChannelView.BIT_DC) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						funcStringBuilder.append("DC");
    					} else {
    						funcStringBuilder.append(mContext.getString(R.string.tts_func_DC));
    					}
                	} else if((FlagByteH & MultimeterChannelView.BIT_AC) != 0) {
                		if(mTTSLanguage == Locale.US) {
    						funcStringBuilder.append("AC");
    					} else {
    						funcStringBuilder.append(mContext.getString(R.string.tts_func_AC));
    					}
                	}
                	
                	MSG_DEBUG("startTTS, TTSEngine: " + mTTS.getDefaultEngine() + ", Language: " + mTTS.getLanguage());
                	MSG_DEBUG("startTTS, Text = " + funcStringBuilder.toString() + valueStringBuilder.toString()
                			+ unitStringBuilder.toString());
                	
                	// QUEUE_ADD appends to anything still being spoken instead of interrupting it.
                	// The three parts are joined with no separators.
                	mTTS.speak(funcStringBuilder.toString() + valueStringBuilder.toString() 
                		    + unitStringBuilder.toString(), TextToSpeech.QUEUE_ADD, null);
                }
        	
                // Removing before posting keeps at most one pending run, however many times this
                // is reached.
                synchronized (this) {
                    mHandler.removeCallbacks(mTTSRunnable);
                    mHandler.postDelayed(mTTSRunnable, 5000L);
                }
        	}
        }
    }

    /**
     * Builds the spoken text from the display strings data.Func and data.Unit rather than from raw
     * flag bytes. The loop stops only when a run finds mTTSOn false or mClient or mTTS null; with
     * no readings yet it just reschedules.
     */
    private void startTTS2() {
        if(null != mClient && null != mTTS) {
            if (mTTSOn) {
                List<MultimeterReceivedData> dataList = mClient.getReceivedData();
                if(null != dataList && dataList.size() > 0) {
                    MultimeterReceivedData data = dataList.get(dataList.size() - 1);
                    StringBuilder valueStringBuilder = new StringBuilder();
                    String tempString = new String(data.ValueString);
                    int count = 0;

                    // The same trimming as in startTTS: "12.500" gives count 2 and is spoken as
                    // "12.5".
                    if(data.ValueString.contains(".")) {
                        //if there is decimal point, if zero, then cut off them
                        for(int i=tempString.length()-1;i>=0;i--) {
                            if(tempString.charAt(i) == '0') {
                                count++;
                            } else if(tempString.charAt(i) == '.') {
                                count++;
                                break;
                            } else {
                                break;
                            }
                        }
                    }

                    // A leading '-' is replaced by a spoken word, and the remaining digits follow
                    // it.
                    if(tempString.startsWith("-")) {
                        if(mTTSLanguage == Locale.US) {
                            valueStringBuilder.append("negative");
                        } else {
                            valueStringBuilder.append(mContext.getString(R.string.tts_sign_negative));
                        }

                        valueStringBuilder.append(tempString.substring(1, tempString.length() - count));
                    } else {
                        valueStringBuilder.append(tempString.substring(0, tempString.length() - count));
                    }

                    StringBuilder funcStringBuilder = new StringBuilder();
                    tempString = new String(data.Func);
                    // Func is matched against FuncUnit names; DC and AC also begin the B35 labels
                    // (DCmV, ACV~...). OHM, F, Hz, Percent, Centigrade and Fahrenheit add nothing,
                    // because the unit already says them. An unmatched func also adds nothing.
                    if(tempString.startsWith(FuncUnit.DC.toString())) {
                        if(mTTSLanguage == Locale.US) {
                            funcStringBuilder.append("DC");
                        } else {
                            funcStringBuilder.append(mContext.getString(R.string.tts_func_DC));
                        }
                    } else if(tempString.startsWith(FuncUnit.AC.toString())) {
                        if(mTTSLanguage == Locale.US) {
                            funcStringBuilder.append("AC");
                        } else {
                            funcStringBuilder.append(mContext.getString(R.string.tts_func_AC));
                        }
                    } else if(tempString.equals(FuncUnit.OHM.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.F.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.Hz.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.Percent.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.Centigrade.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.Fahrenheit.toString())) {
                        funcStringBuilder.append("");
                    } else if(tempString.equals(FuncUnit.Diode.toString())) {
                        if(mTTSLanguage == Locale.US) {
                            funcStringBuilder.append("Diode");
                        } else {
                            funcStringBuilder.append(mContext.getString(R.string.tts_func_Diode));
                        }
                    } else if(tempString.equals(FuncUnit.Continuity.toString())) {
                        if(mTTSLanguage == Locale.US) {
                            funcStringBuilder.append("Continuity");
                        } else {
                            funcStringBuilder.append(mContext.getString(R.string.tts_func_Continuity));
                        }
                    } else if(tempString.equals(FuncUnit.HFEC.toString())) {
                        if(mTTSLanguage == Locale.US) {
                            funcStringBuilder.append("Triode magnification");
                        } else {
                            funcStringBuilder.append(mContext.getString(R.string.tts_func_hFE));
                        }
                    } else if(tempString.equals(FuncUnit.ADP.toString())) {
                        funcStringBuilder.append("ADP");
                    }

                    StringBuilder unitStringBuilder = new StringBuilder();
                    // B35 units write micro as unit_micro (μ); RateUnit writes it as u
                    tempString = new String(data.Unit).replace(mContext.getString(R.string.unit_micro), RateUnit.u.toString());
                    // If no prefix matches, rateUnit stays None and unitSymbol is the whole
                    // string.
                    RateUnit rateUnit = RateUnit.None;
                    String unitSymbol = tempString;
                    // split the unit string into its rate prefix and the base unit symbol
                    for (RateUnit r : RateUnit.values()) {
                        if (r != RateUnit.None) {
                            String rate = r.toString();
                            if (tempString.startsWith(rate)) {
                                rateUnit = r;
                                unitSymbol = tempString.substring(tempString.indexOf(rate) + 1);
                                break;
                            }
                        }
                    }

                    // Adds the spoken scale word. None falls to default and adds nothing.
                    switch (rateUnit) {
                        case G:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("billion");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_billion));
                            }
                            break;
                        case M:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("million");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_million));
                            }
                            break;
                        case K:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("kilo");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_kilo));
                            }
                            break;
                        case m:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("milli");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_milli));
                            }
                            break;
                        case u:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("micro");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_micro));
                            }
                            break;
                        case n:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("nano");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_nano));
                            }
                            break;
                        case p:
                            if(mTTSLanguage == Locale.US) {
                                unitStringBuilder.append("pico");
                            } else {
                                unitStringBuilder.append(mContext.getString(R.string.tts_unit_pico));
                            }
                            break;
                        default:
                            break;
                    }

                    // The base symbol is matched ignoring case. Diode readings are spoken as volts
                    // and continuity as ohms, hFEC and ADP add no unit, and any unmatched symbol
                    // adds nothing.
                    if(unitSymbol.equalsIgnoreCase("V")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("voltage");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_volt));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("A")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("ampere");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_ampere));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("Ω")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("ohm");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_ohm));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("F")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("farad");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_farad));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("Hz")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("hertz");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_Hz));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("%")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("percent");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_percent));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("℃")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("degree centigrade");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_centigrade));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("℉")) {
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("degree fahrenheit");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_fahrenheit));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("Diod")) {//must to add this
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("voltage");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_volt));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("Continuity")) {//must to add this
                        if(mTTSLanguage == Locale.US) {
                            unitStringBuilder.append("ohm");
                        } else {
                            unitStringBuilder.append(mContext.getString(R.string.tts_unit_ohm));
                        }
                    } else if(unitSymbol.equalsIgnoreCase("hFEC")) {
                        unitStringBuilder.append("");
                    } else if(unitSymbol.equalsIgnoreCase("ADP")) {
                        unitStringBuilder.append("");
                    }

                    MSG_DEBUG("startTTS, TTSEngine: " + mTTS.getDefaultEngine() + ", Language: " + mTTS.getLanguage());
                    MSG_DEBUG("startTTS, Text = " + funcStringBuilder.toString() + "  " + valueStringBuilder.toString()
                            + "  " + unitStringBuilder.toString() + "    data.Func:" + data.Func + "    data.Unit:" + data.Unit);

                    // Func, value and unit are joined without spaces. For example, in US English,
                    // func "DC", value "12.5" and unit "mV" give "DC12.5millivoltage".
                    mTTS.speak(funcStringBuilder.toString() + valueStringBuilder.toString()
                            + unitStringBuilder.toString(), TextToSpeech.QUEUE_ADD, null);
                }

                // Reposted whether or not there was a reading, so speech continues every 5 seconds
                // while it is switched on.
                synchronized (this) {
                    mHandler.removeCallbacks(mTTSRunnable);
                    mHandler.postDelayed(mTTSRunnable, 5000L);
                }
            }
        }
    }
    
    /**
     * Static, so it is shared by every channel view. It is updated by the firmware broadcast and
     * starts as "?".
     */
    public static String HardWareVersion = "?";
	/**
	 * The flag stops postBattary from starting a second loop. startCount only numbers the start
	 * messages written to stderr.
	 */
	private boolean onPostingBattary = false;
	int startCount = 0;
    /**
     * Posted on mHandler. Each run reads the battery and schedules the next run.
     */
    private final Runnable mBattaryRunnable = new Runnable() {
        @Override
        public void run() {
        	readBattary();
        }
    };
    

    
    /**
     * Starts polling only for BLE clients and only when polling is not already running. The first
     * read is sent at once; later reads follow every 6 seconds.
     */
    public void postBattary() {
    	if(!onPostingBattary) {
			if(mClient instanceof BluetoothLeClient) {
	        	onPostingBattary = true;
	        	readBattary();
	        	System.err.println("#startBattary,startCount:"+(startCount++));
			}
		}
    }
    
    /**
     * Sends the device-info request when a client is attached. The next run is scheduled in both
     * cases, so polling continues while mClient is null, until pauseBattary.
     */
    private void readBattary() {
    	if(mClient != null) {
			// command 1: read battery
			mClient.sendCommand(MultimeterClient.READ_DEVICEINFO, null);
			System.err.println("Battary is in reading");
    	}
		synchronized (this) {
			mHandler.removeCallbacks(mBattaryRunnable);
			mHandler.postDelayed(mBattaryRunnable, 6000L);
		}
    }
    /**
     * Removes the pending read and clears the flag, so a later postBattary starts polling again.
     */
    public void pauseBattary() {
    	mHandler.removeCallbacks(mBattaryRunnable);
    	onPostingBattary = false;
    	System.err.println("#pauseBattary,startCount:"+startCount);
    }
	/**
	 * The rename dialog built on the most recent title long-click.
	 */
	private AlertDialog titleEdt;
	/**
	 * A null title view is skipped, so layouts without a title are not affected.
	 */
	private void updateTitle(String txt) {
		TextView title = (TextView) findViewById(R.id.title);
		if(null != title) {
			title.setText(txt);
		}
	}
	
    /**
     * Both items stay enabled only when the client is still registered in MultimeterActivity and
     * its BLE series supports flash recording. In every other case both are disabled.
     */
    private void initFlashRecordMenu(View btn) {
    	PopupMenu popup = new PopupMenu(mContext, btn);  
    	MenuInflater inflater = popup.getMenuInflater();  
    	inflater.inflate(R.menu.flash_record_menu, popup.getMenu()); 

    	if(mClient != null && null != MultimeterActivity.getClient(mClient.getAddress())){
	    		// Treats the client as a BLE client in order to query its series capabilities.
	    		boolean isSupport = ((BluetoothLeClient)mClient).getBleSeries().isSupportFlashRecord();
	    		if(!isSupport){
	    	    	popup.getMenu().findItem(R.id.open_record_setting).setEnabled(false);	
	    	    	popup.getMenu().findItem(R.id.open_record_read).setEnabled(false);	
	    		}
    	}else{
	    	popup.getMenu().findItem(R.id.open_record_setting).setEnabled(false);	
	    	popup.getMenu().findItem(R.id.open_record_read).setEnabled(false);	
    	}

    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {   
    		public boolean onMenuItemClick(MenuItem item) {  
	
				switch (item.getItemId()) {
				case R.id.open_record_setting: {
					// Opens record settings for this channel's address, or an empty string when
					// there is no client.
					Intent intent = new Intent(mContext,MultimeterRecordSettingActivity.class);
					intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");
					String address = "";
					if (mClient != null) {
						address = mClient.getAddress();
					}
					intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", address);
					mContext.startActivity(intent);
					return true;
				}
				case R.id.open_record_read:
					// Opens record reading in the same way, with the same action and the same
					// address extra.
					Intent intent = new Intent(mContext,MultimeterRecordReadActivity.class);
					intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");
					String address = "";
					if (mClient != null) {
						address = mClient.getAddress();
					}
					intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", address);
					mContext.startActivity(intent);
					
					return true;
				default:
					break;
				}
	
				// Ids not handled above are reported as not consumed.
				return false;
    		}   
    	}); 
    	popup.show();
    }
	
	@Override
	public boolean onLongClick(View v) {
		// Returns true in every path, so a long-click is consumed and no click follows it.
		MSG_DEBUG("onLongClick, View: " + v.getId() + ", Tag: " + v.getTag());
		// Connected here means the client is still registered in MultimeterActivity. Otherwise
		// only a hint toast is shown.
		boolean isConnected = null != mClient && (null != MultimeterActivity.getClient(mClient.getAddress()));
		if(isConnected == false){
			Toast.makeText(mContext, getResources().getString(R.string.titleditremind), Toast.LENGTH_SHORT).show();
			return true;
		}

		// Chooses between renaming the device itself and only renaming its local label.
		final boolean isSupportRenameDevice = ((BluetoothLeClient)mClient).getBleSeries().isSupportRenameDevice();
		if(v.getId() == R.id.title) { 
		    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
		    if(isSupportRenameDevice){
		    	builder.setTitle(R.string.devname_vender_edit);  
		    }else{
		    	builder.setTitle(R.string.devname_other_edit);      
		    }
	        LayoutInflater factory = LayoutInflater.from(mContext);  
		    final View view = factory.inflate(R.layout.title_edit, null);
	        final EditText tedt = (EditText)view.findViewById(R.id.title_edit);
			// A local-only name allows 20 characters with person-name input. A name that is also
			// sent to the device is limited to 15 characters.
			if (!isSupportRenameDevice) {
		    	tedt.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		    	tedt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
			}else{
				tedt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
			}
		    builder.setView(view);  
		  
		    builder.setNegativeButton(R.string.dialog_cancel,  
		            new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                    dialog.dismiss();  
		                }  
		            });  
		    builder.setPositiveButton(R.string.dialog_ok,  
		            new DialogInterface.OnClickListener() {  
		                // The title and the stored name change in both cases. The rename command
		                // is sent to the device only when its series supports renaming.
		                public void onClick(DialogInterface dialog, int which) {  
		                   dialog.dismiss(); 
		                   String newName = tedt.getText().toString();
		                   updateTitle(newName);
		                   PreferenceControl.persistDeviceName(mContext, mClient, newName);

		                   if(isSupportRenameDevice){
		                	   if(mClient != null) {
									// HexCmds turns the new name into the bytes sent with
									// WRITE_RENAME_CMD.
									HexCmds hexCmds = new HexCmds();
									// command 6: rename device
									mClient.sendCommand(
											MultimeterClient.WRITE_RENAME_CMD, hexCmds
													.getRenameStringBytes(newName));
		                		 
		                   }
		                }
		  
		                }  
		            });  
		    // Kept in a field so the dialog object stays reachable after it is shown.
		    titleEdt = builder.create(); 
		    titleEdt.show(); 
		}
		return true;
	}
	
}
