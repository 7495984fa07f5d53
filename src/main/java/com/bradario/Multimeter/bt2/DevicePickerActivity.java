/*
 * Shows a preference screen for picking a Bluetooth device, and returns the chosen address to the
 * caller with RESULT_OK. On API 10 and below it loads the picker preferences and the default
 * adapter, then fills a connected category from MultimeterActivity's clients and a device category
 * from bonded devices and scan results. mDevicePreferenceMap keys each device to its row, so a
 * device appears in only one list. Adapter state, discovery and client state broadcasts drive
 * rebuilds and the progress indicator. mStartScan records that a discovery was started from this
 * screen. Above API 10 only a content layout is set.
 */
package com.bradario.Multimeter.bt2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.brinodex.MultimeterBLE.R;

import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows an interface for picking a Bluetooth device.
 */
public final class DevicePickerActivity extends PreferenceActivity {
	
	private static final String TAG = "DevicePickerActivity";
	private static final boolean Debug = false;
	private void MSG_DEBUG(String message) {
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ DevicePickerActivity ] :: Debug :: "+ message);
		}
	}
	private void MSG_ERROR(String message) {
		Log.e(TAG, "[ Multimeter ][ DevicePickerActivity ] :: Error :: "+ message);
	}
	
	/**
	 * These keys are looked up with findPreference and compared in onPreferenceTreeClick.
	 */
	private static final String KEY_BT_CONNECTED_DEVICE_LIST = "bt_connected_device_list";
	private static final String KEY_BT_DEVICE_LIST = "bt_device_list";
	private static final String KEY_BT_SCAN = "bt_scan";

	private BluetoothAdapter mAdapter;
	private AlertDialog mDialog;
	/**
	 * This is set when the user agrees to turn Bluetooth on, and the next STATE_ON broadcast
	 * consumes it to rebuild the lists.
	 */
	private boolean mStartBluetooth = false;
	/**
	 * This is true only from a successful startDiscovery on the scan row until the discovery
	 * finishes or is cancelled. ACTION_FOUND adds devices only while it holds.
	 */
	private boolean mStartScan = false;
	/**
	 * This holds the client whose disconnect is waiting for the user to confirm in mDialog.
	 */
	private MultimeterClient mDisconnectClient;
	private PreferenceGroup mConnectedDeviceListGroup;
	private PreferenceGroup mDeviceListGroup;
	/**
	 * Every rebuild clears this map before refilling the lists, because each add method skips
	 * devices already present.
	 */
	final WeakHashMap<BluetoothDevice, BluetoothDevicePreference> mDevicePreferenceMap =
   			new WeakHashMap<BluetoothDevice, BluetoothDevicePreference>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate, Build Version: " + Build.VERSION.SDK_INT);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		if (Build.VERSION.SDK_INT > 10)
		{
			setContentView(R.layout.bluetooth_device_picker);
		}
		else
		{		
			addPreferencesFromResource(R.xml.device_picker);
			
			setTitle(getString(R.string.device_picker));
			// The result defaults to cancelled, so leaving by any path other than a device click
			// reports no choice.
			setResult(Activity.RESULT_CANCELED);
			
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mAdapter == null) {
				MSG_ERROR("mAdapter == null");
				finish();
				return;
			}
			mStartBluetooth = false;
			mStartScan = false;
			
		    // Both groups are cast to PreferenceCategory, and mDeviceListGroup is also tested for
		    // ProgressCategory before the spinner is set.
		    mDeviceListGroup = (PreferenceCategory) findPreference(KEY_BT_DEVICE_LIST);
		    mConnectedDeviceListGroup = (PreferenceCategory) findPreference(KEY_BT_CONNECTED_DEVICE_LIST);
		
			// Register for adapter, discovery and client state broadcasts
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction("com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
			// The receiver is registered only on this branch, with an adapter. onDestroy
			// unregisters it under the same checks, and the two must stay paired.
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public void onResume() {
		MSG_DEBUG("onResume");
		super.onResume();
		if (Build.VERSION.SDK_INT <= 10)
		{
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			// Connected clients are added before bonded devices, so a bonded device that is also
			// connected shows only in the connected category.
			mDevicePreferenceMap.clear();
			mDeviceListGroup.removeAll();
		
			mConnectedDeviceListGroup.removeAll();
			addConnectedDevices();
		
			addBondedDevices();
			
			// The spinner shows only while a scan started here is still running.
			if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
				if (mDeviceListGroup instanceof ProgressCategory) {
					((ProgressCategory) mDeviceListGroup).setProgress(mStartScan && mAdapter.isDiscovering());
				}
			} else if (mAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF ||
					mAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				// When Bluetooth is off or turning off, the user is asked to enable it; "no"
				// closes the picker.
				mDialog = new AlertDialog.Builder(DevicePickerActivity.this)
						.setMessage(getString(R.string.dialog_message_confirm_enable))
						.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mDialog != null) {
									mDialog.dismiss();
									mDialog = null;
								}
								
								// enable() returning false means the request could not start, so
								// the picker closes. Otherwise STATE_ON rebuilds the lists.
								mStartBluetooth = true;
								if (mAdapter.enable() == false) {
									Toast.makeText(DevicePickerActivity.this, "Fail to turn on Bluetooth", Toast.LENGTH_LONG).show();
									finish();
								}					
							}
						}).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}						
						}).create();
	
				mDialog.show();
			}
		}
	}
	
	@Override
	public void onPause() {
		MSG_DEBUG("onPause");
		super.onPause();
		if (Build.VERSION.SDK_INT <= 10)
		{
			// Discovery is cancelled on pause and mStartScan is cleared, so results arriving later
			// are not added.
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
				mStartScan = false;
			}
		
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
				// Dismissing the dialog also drops any pending disconnect along with it.
				mDisconnectClient = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		MSG_DEBUG("onDestroy");		
		super.onDestroy();
		// Without an adapter onCreate finished before registering the receiver.
		if (Build.VERSION.SDK_INT <= 10 && mAdapter != null)
		{
			unregisterReceiver(mReceiver);
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}
	
	   private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            
	            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	                int state = mAdapter.getState();
	                MSG_DEBUG("Handle ACTION_STATE_CHANGED, state = " + state);
	                if (state == BluetoothAdapter.STATE_ON) {
	                    // The rebuild happens only when this screen asked for Bluetooth to be
	                    // enabled.
	                    if (mStartBluetooth) {			                    	
	                    	mStartBluetooth = false;
		                    if (mDialog != null)
		                    {
		                    	mDialog.dismiss();
		                    	mDialog = null;
		                    }
		                    // The lists were built empty while Bluetooth was off.
		                    mDevicePreferenceMap.clear();
		                    mDeviceListGroup.removeAll();
		                    mConnectedDeviceListGroup.removeAll();
		                    addConnectedDevices();
		                    addBondedDevices();
	                    }
	                }
	                else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
	                	// When Bluetooth turns off, the picker has nothing to show, so it closes.
	                	MSG_DEBUG("Bluetooth Turning off, Finish...");	                
	                	if (mDialog != null)
		                {
		                    mDialog.dismiss();
		                    mDialog = null;
		                }
	                    finish();
	                }
	            }
	            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                MSG_DEBUG("Handle ACTION_FOUND, StartScan = " + mStartScan + ", Device: " +
	                		device.getName() + " ( " + device.getAddress() + " ) found");
	                if (mStartScan) {
		                // A device already in the map, such as a bonded or connected one, is not
		                // added again, and neither is any device found by a discovery not started
		                // here.
		                if (mDevicePreferenceMap.get(device) == null) {
		                	// Check if bluetooth is enabled
		    				if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
		    					BluetoothDevicePreference preference = new BluetoothDevicePreference(DevicePickerActivity.this, device);
		    					mDeviceListGroup.addPreference(preference);
		    					mDevicePreferenceMap.put(device, preference);
		    				}
		                }
	                }
	            }
	            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	                MSG_DEBUG("Handle ACTION_DISCOVERY_STARTED, StartScan = " + mStartScan);
	                if (mStartScan) {
		                if (mDeviceListGroup instanceof ProgressCategory) {
							((ProgressCategory) mDeviceListGroup).setProgress(true);
		                }
	                }
	            }
	            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	                MSG_DEBUG("Handle ACTION_DISCOVERY_FINISHED, StartScan = " + mStartScan);
	                // A discovery cancelled for a restart finishes while the new one runs.
	                if (mStartScan && !mAdapter.isDiscovering()) {
		                if (mDeviceListGroup instanceof ProgressCategory) {
							((ProgressCategory) mDeviceListGroup).setProgress(false);
		                }
		                // Clearing mStartScan here stops further ACTION_FOUND results from being
		                // added.
		                mStartScan = false;
	                }
	            }
	            else if ("com.bradario.Multimeter.MultimeterClient.action_client_state_changed".equals(action)) {	            
	       	    	String address = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
	            	// When the state extra is missing it reads as 0 and falls to the default case,
	            	// so no rebuild happens.
	            	int state = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.STATE", 0);
	            	MultimeterClient client = MultimeterActivity.getClient(address);
	            	if (client != null) {
	            		if (client instanceof BluetoothClient) {
	            			// For Bluetooth clients, the remote device is looked up only to put
	            			// its name in the log.
	            			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());
		            		MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, " +
		            				"Client: " + device.getName() + " ( " + device.getAddress() + " ), " +
		            				"State: " + state );
	            		}
	            		else {
	            			MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, " +
		            				"Client: " + client.getAddress() + ", " +
		            				"State: " + state );
	            		}
	            	}
	            	
	            	// Rebuild the lists when a client is disconnected (1) or connected (3)
	            	switch (state) {
	            	case MultimeterClient.STATE_DISCONNECTED:
	            	case MultimeterClient.STATE_CONNECTED:
	            		// The same rebuild as in onResume: clear the map, then add connected
	            		// clients before bonded devices.
	            		mDevicePreferenceMap.clear();
	            		
	            		mDeviceListGroup.removeAll();
	            		
	            		mConnectedDeviceListGroup.removeAll();
	            		addConnectedDevices();
	            		
	            		addBondedDevices();
	            		break;
	        
	            	default:
	            		break;
	            	}
	            }
	        }
	    };

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String key = preference.getKey();
		if (KEY_BT_SCAN.equals(key)) {
			MSG_DEBUG("onPreferenceTreeClick, Request Bluetooth SCAN...");
			// Restart a running discovery
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
				mStartScan = false;
			}
			if (!mAdapter.startDiscovery()) {
    			MSG_ERROR("startDiscovery fail");
    		} else {
    			mStartScan = true;
    		}
		} else if (preference instanceof BluetoothDevicePreference) {
			BluetoothDevicePreference btPreference = (BluetoothDevicePreference) preference;
			final BluetoothDevice device = btPreference.getDevice();
            MSG_DEBUG("onPreferenceTreeClick, Device: " + device.getName() + " ( " + device.getAddress() + " ) selected");
            // Discovery is cancelled before returning, and a failed cancel is only logged.
            if (mAdapter.isDiscovering()) {
    			if (!mAdapter.cancelDiscovery()) {
	    			MSG_ERROR("cancelDiscovery fail");
	    		}
    			mStartScan = false;
    		}

			// Report the newly selected device
			Intent intent = new Intent();
			// The address string is returned under EXTRA_DEVICE, not the BluetoothDevice itself.
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());

			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		// Returning true marks the click as handled for the scan row and the device rows.
		return true;
	}
	
	private View.OnClickListener mOnDisconnectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the client that BluetoothDevicePreference.onBindView set on the
			// disconnect image; views with other tags are ignored.
			if (v.getTag() instanceof MultimeterClient) {
				if (mAdapter.isDiscovering()) {
					mAdapter.cancelDiscovery();
					mStartScan = false;
				}
				mDisconnectClient = (MultimeterClient) v.getTag();
				final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDisconnectClient.getAddress());
				// Only a client still connected gets a confirm dialog; otherwise the pending
				// client is forgotten.
				if (mDisconnectClient.getState() == MultimeterClient.STATE_CONNECTED) {
					mDialog = new AlertDialog.Builder(DevicePickerActivity.this)
						.setMessage(getString(R.string.dialog_message_confirm_disconnect, device.getName()))
						.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming disconnects the client and rebuilds the lists at
								// once, and a later client state broadcast may rebuild them again.
								if (mDisconnectClient != null) {
									mDisconnectClient.disconnect();
								}
								mDisconnectClient = null;
								
								mDevicePreferenceMap.clear();
								
				        		mDeviceListGroup.removeAll();
				        		
				        		mConnectedDeviceListGroup.removeAll();
				        		addConnectedDevices();
				        		
				        		addBondedDevices();
							}
						}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDisconnectClient = null;
							}
						}).create();
					mDialog.show();
				} else {
					mDisconnectClient = null;
				}
			}
		}
	};
	
	/**
	 * Adds a preference for each known client.
	 */
	private void addConnectedDevices() {
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null && clientList.size() > 0) {
			// Adding the category back restores it after an earlier call removed it for an empty
			// client list.
			getPreferenceScreen().addPreference(mConnectedDeviceListGroup);
			for (int i = 0; i < clientList.size(); i++) {
				MultimeterClient client = clientList.get(i);
				// Each client's address is turned into a device through the default adapter, so
				// the map can match it against bonded devices.
				final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());
				if (mDevicePreferenceMap.get(device) == null) {
					// Check if bluetooth is enabled
    				if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
						// While Bluetooth is not on, the loop stops and the remaining clients stay
						// unlisted until a later rebuild.
						return;
    				}
		        	final BluetoothDevicePreference preference = new BluetoothDevicePreference(DevicePickerActivity.this, device);
	                // Only rows in the connected category get the disconnect listener.
	                preference.setOnDisconnectClickListener(mOnDisconnectClickListener);
		        	mConnectedDeviceListGroup.addPreference(preference);
		        	mDevicePreferenceMap.put(device, preference);
				}
				
			}
		} else {
			// Hide the empty connected devices category
			getPreferenceScreen().removePreference(mConnectedDeviceListGroup);
		}
	}

	private void addBondedDevices() {		
		Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
		for (BluetoothDevice device : bondedDevices) {
        	// Devices already shown as connected clients are skipped.
        	if (mDevicePreferenceMap.get(device) != null) {
        		continue;
        	}
		
        	// Check if bluetooth is enabled
			if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
				// As in addConnectedDevices, the remaining bonded devices are left out while
				// Bluetooth is not on.
				return;
			}
	
            BluetoothDevicePreference preference = new BluetoothDevicePreference(DevicePickerActivity.this, device);
            mDeviceListGroup.addPreference(preference);
            mDevicePreferenceMap.put(device, preference);
		}
	}
}
