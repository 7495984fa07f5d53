/*
 * Builds one row of a Bluetooth device picker: the device name is the title, the icon comes from
 * the device's major class, and a disconnect widget appears when MultimeterActivity's client list
 * holds a connected client with the same address. While the view is bound, the disconnect image
 * gets this row as its click listener and the client as its tag, and each click is passed on to
 * the listener set through setOnDisconnectClickListener. Equality, hash and ordering are all keyed
 * on the device, so rows for one device match in maps and sort by address.
 */
package com.bradario.Multimeter.bt2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.brinodex.MultimeterBLE.R;

import java.util.List;

public final class BluetoothDevicePreference extends Preference implements View.OnClickListener {
	
	private final static String TAG = "BluetoothDevicePreference";
	private final static boolean Debug = false;
	private void MSG_DEBUG(String message) {
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ BluetoothDevicePreference ] :: Debug :: "+ message);
		}
	}
	private void MSG_ERROR(String message) {
		Log.e(TAG, "[ Multimeter ][ BluetoothDevicePreference ] :: Error :: "+ message);
	}
	
	private final BluetoothDevice mDevice;
	private View.OnClickListener mOnDisconnectClickListener;
	private MultimeterClient mClient;

	public BluetoothDevicePreference(Context context, BluetoothDevice device) {
		super(context);
	
		mDevice = device;
		// The client is looked up only once, here, so a client added to the list later is not seen
		// by this row.
		mClient = getClient();
	
		setTitle(mDevice.getName());
		setSummary(null);
		
		// The widget layout depends on the state at construction time, while onBindView checks the
		// state again before it wires the click.
		if (mClient != null) {
			// State 3: client connected
			if (mClient.getState() == MultimeterClient.STATE_CONNECTED) {
				// Setting widget layout for client preference view (Add setOnDisconnectClickListener).
				setWidgetLayoutResource(R.layout.preference_bluetooth);
			}
		}
		
		int resource = 0;

		// Preference.setIcon(int) exists from API 11, hence the version guard.
		if (Build.VERSION.SDK_INT > 10)
		{
			resource = getBtClassDrawable();
			// A zero means that no class matched, and the row stays without an icon.
			if (resource != 0) {
				setIcon(resource);
			}
		}
		notifyHierarchyChanged();
	}
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	public void setOnDisconnectClickListener(View.OnClickListener listener) {
		mOnDisconnectClickListener = listener;
	}
	
	@Override
	protected void onBindView(View view) {
		// When the hierarchy holds a preference keyed bt_checkbox, this row's enabled state
		// follows that preference.
		final Preference checkbox = findPreferenceInHierarchy("bt_checkbox");
		if (checkbox != null) {
			setDependency("bt_checkbox");
		}
		
		if (mClient != null) {
			if (mClient.getState() == MultimeterClient.STATE_CONNECTED) {
				// Get client disconnect view.
				ImageView disconnect = (ImageView) view.findViewById(R.id.disconnect);
				if (disconnect != null) {
					disconnect.setOnClickListener(this);
					// The tag lets the activity's shared disconnect listener find which client
					// this row belongs to.
					disconnect.setTag(mClient);
				}
			}
		}
		
		super.onBindView(view);
	}
	
	@Override
	public boolean equals(Object o) {
		return (o == null || !(o instanceof BluetoothDevicePreference))
				? false : mDevice.equals(((BluetoothDevicePreference) o).mDevice);
	}
	
	@Override
	public int hashCode() {
		// Hash and compareTo use the address string, so rows sort by address, for example
		// "00:1A:..." before "A0:..." because '0' sorts before 'A'.
		return mDevice.getAddress().hashCode();
	}
	
	@Override
	public int compareTo(Preference another) {
		// When the other preference is of another type, the default Preference order applies.
		if (!(another instanceof BluetoothDevicePreference)) return super.compareTo(another);
		return mDevice.getAddress().compareTo(((BluetoothDevicePreference) another).mDevice.getAddress());
	}

	@Override
	public void onClick(View v) {
		if (mOnDisconnectClickListener != null) {
			mOnDisconnectClickListener.onClick(v);
		}
	}
	
	/**
	 * Returns the first non-null client whose address equals the device's, or null when the list
	 * is null, empty or has no match.
	 */
	private MultimeterClient getClient() {		
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null && clientList.size() > 0) {
			for (int i = 0; i < clientList.size(); i++) {
				MultimeterClient client = clientList.get(i);
				if (client != null) {
					if (client.getAddress().equals(mDevice.getAddress())) {
						return client;
					}
				}
			}
		}
		return null;
	}
	
	private int getBtClassDrawable() {
		BluetoothClass btClass = mDevice.getBluetoothClass();
		if (btClass != null) {
			// mClass is used only in the debug message.
			final int mClass = btClass.getMajorDeviceClass();
			switch (btClass.getMajorDeviceClass()) {
			case BluetoothClass.Device.Major.COMPUTER:
				return R.drawable.ic_bt_laptop;

			case BluetoothClass.Device.Major.PHONE:
				return R.drawable.ic_bt_cellphone;

			case BluetoothClass.Device.Major.PERIPHERAL:
				return R.drawable.ic_bt_misc_hid;

			case BluetoothClass.Device.Major.IMAGING:
				return R.drawable.ic_bt_imaging;
				
			default:
				MSG_DEBUG("Unrecognized device class: " + mClass + ", " +
						"Device: "+ mDevice.getName() + " ( " + mDevice.getAddress() + " )");
				return 0;
			}
		}
		return 0;
	}
}
