/*
 * Shows a Bluetooth device picker as a preference screen and returns the tapped device's address
 * as the activity result. The lists are rebuilt from scratch on resume, when Bluetooth comes on
 * after the user agreed to enable it, and when a multimeter client connects or disconnects.
 * Clients from MultimeterActivity go in first, each with a disconnect button, then bonded devices;
 * devices found by a scan are added as they arrive. mDevicePreferenceMap is shared by all three
 * sources, so a device is listed once. The receiver is registered in onCreate and removed in
 * onDestroy, so it keeps working while paused; discovery and any open dialog end in onPause.
 */
package com.bradario.Multimeter.bt2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.brinodex.MultimeterBLE.R;

import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

@TargetApi(11)
public final class DevicePickerFragment extends PreferenceFragment
{
    private static final String TAG = "DevicePickerFragment";
    private static final boolean Debug = false;

    /**
     * Keys of preferences declared in the device_picker XML resource; a tap on the KEY_BT_SCAN row
     * starts a scan in onPreferenceTreeClick.
     */
    private static final String KEY_BT_SCAN = "bt_scan";
    private static final String KEY_BT_DEVICE_LIST = "bt_device_list";
    private static final String KEY_BT_CONNECTED_DEVICE_LIST = "bt_connected_device_list";

    private PreferenceGroup mDeviceListGroup;
    private PreferenceGroup mConnectedDeviceListGroup;

    private BluetoothAdapter mAdapter;
    /**
     * One preference per device across both groups, used to skip devices already listed.
     * BluetoothDevice equality is by address, so a device made by getRemoteDevice from a client
     * address matches the bonded or found object for the same radio. Keys are weakly held.
     */
    final WeakHashMap<BluetoothDevice, BluetoothDevicePreference> mDevicePreferenceMap = new WeakHashMap<BluetoothDevice, BluetoothDevicePreference>();

    /**
     * The single dialog on screen, either the enable-Bluetooth prompt or a disconnect
     * confirmation; it is dismissed on resume, pause, destroy and Bluetooth state changes.
     */
    private AlertDialog mDialog;
    /**
     * Client awaiting the user's answer in the disconnect dialog; cleared by either button or when
     * onPause dismisses the dialog.
     */
    private MultimeterClient mDisconnectClient;

    /**
     * Set only when the user agrees to enable Bluetooth; only then does STATE_ON rebuild the
     * lists.
     */
    private boolean mStartBluetooth = false;
    /**
     * True while a discovery started from this screen runs; it gates adding found devices and the
     * progress indicator.
     */
    private boolean mStartScan = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The current adapter state is read instead of the intent's state extra.
                final int state = mAdapter.getState();
                MSG_DEBUG("Handle ACTION_STATE_CHANGED, state = " + state);

                if (state == BluetoothAdapter.STATE_ON) {
                    if (mStartBluetooth) {
                        mStartBluetooth = false;
                        if (mDialog != null) {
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
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Bluetooth going away leaves nothing to pick, so the picker closes.
                    MSG_DEBUG("Bluetooth Turning off, Finish...");

                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    getActivity().finish();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                MSG_DEBUG("Handle ACTION_FOUND, StartScan = " + mStartScan
                        + ", Device: " + device.getName() + " ( "
                        + device.getAddress() + " ) found");

                // Found devices join the device list, without a disconnect button, only during
                // this screen's own scan, only if not already listed in either group, and only
                // while the adapter is on.
                if (mStartScan
                        && mDevicePreferenceMap.get(device) == null
                        && mAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    final BluetoothDevicePreference preference = new BluetoothDevicePreference(getActivity(), device);

                    mDeviceListGroup.addPreference(preference);

                    mDevicePreferenceMap.put(device, preference);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                MSG_DEBUG("Handle ACTION_DISCOVERY_STARTED, StartScan = " + mStartScan);

                // The progress spinner is only available when the XML declares the list as a
                // ProgressCategory.
                if (mStartScan && mDeviceListGroup instanceof ProgressCategory) {
                    ((ProgressCategory) mDeviceListGroup).setProgress(true);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                MSG_DEBUG("Handle ACTION_DISCOVERY_FINISHED, StartScan = " + mStartScan);

                // A discovery cancelled for a restart finishes while the new one runs.
                if (mStartScan && !mAdapter.isDiscovering()) {
                    if (mDeviceListGroup instanceof ProgressCategory) {
                        ((ProgressCategory) mDeviceListGroup).setProgress(false);
                    }
                    mStartScan = false;
                }
            } else if ("com.bradario.Multimeter.MultimeterClient.action_client_state_changed".equals(action)) {
                // The address keys the client lookup; a missing state extra reads as 0.
                final String address = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                final int state = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.STATE", 0);
                final MultimeterClient client = MultimeterActivity.getClient(address);
                // The client lookup only feeds the debug message; the rebuild below runs even if
                // no client is found.
                if (client != null) {
                    if(client instanceof BluetoothClient) {
                        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        final BluetoothDevice device = adapter.getRemoteDevice(client.getAddress());
                        MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "
                                + device.getName() + " ( " + device.getAddress() + " ), State: "
                                + state);
                    } else {
                        MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "
                                + client.getAddress() + ", State: " + state);
                    }
                }
                // Only the two settled states rebuild; any other state leaves the lists as they
                // are.
                switch (state) {
                    case MultimeterClient.STATE_DISCONNECTED:
                    case MultimeterClient.STATE_CONNECTED:
                        // clear device list, and update device list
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

    /**
     * Attached only to connected-client entries; the clicked view's tag carries the client.
     */
    private View.OnClickListener mOnDisconnectClickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() instanceof MultimeterClient) {
                // Discovery is stopped first so the scan does not keep changing the list under the
                // dialog.
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                    mStartScan = false;
                }
                mDisconnectClient = (MultimeterClient) v.getTag();
                // The device is only used to put its name in the confirmation message.
                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(mDisconnectClient.getAddress());
                // 3: client is connected, ask before disconnecting
                if (mDisconnectClient.getState() == MultimeterClient.STATE_CONNECTED) {
                    mDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.dialog_message_confirm_disconnect, device.getName()))
                            .setPositiveButton(getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // onPause may already have cleared the client while
                                            // this dialog was up.
                                            if (mDisconnectClient != null) {
                                                mDisconnectClient.disconnect();
                                            }
                                            mDisconnectClient = null;
                                        }
                                    })
                            .setNegativeButton(getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mDisconnectClient = null;
                                        }
                                    }).create();
                    mDialog.show();
                } else {
                    // A client that is not connected needs no confirmation and is simply
                    // forgotten.
                    mDisconnectClient = null;
                }
            }
        }
    };

    /**
     * Discards its message, so debug calls cost only the building of their argument strings.
     */
    private void MSG_DEBUG(String message)
    {
    }

    private void MSG_ERROR(String message)
    {
        Log.e(TAG, "[ Multimeter ][ DevicePickerFragment ] :: Error :: " + message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MSG_DEBUG("onCreate");

        super.onCreate(savedInstanceState);

        // Leaving by back or by finish without a pick therefore reports cancelled; a device tap
        // overwrites this with RESULT_OK.
        getActivity().setResult(Activity.RESULT_CANCELED);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes, and this returns before preferences load or
        // the receiver is registered.
        if (mAdapter == null) {
            MSG_ERROR("mAdapter == null");
            getActivity().finish();
            return;
        }

        addPreferencesFromResource(R.xml.device_picker);

        getActivity().setTitle(getString(R.string.device_picker));

        mStartBluetooth = false;
        mStartScan = false;
        mDeviceListGroup = (PreferenceCategory) findPreference(KEY_BT_DEVICE_LIST);
        mConnectedDeviceListGroup = (PreferenceCategory) findPreference(KEY_BT_CONNECTED_DEVICE_LIST);

        // Adapter and discovery events, plus the client state broadcast, all go to the same
        // receiver.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction("com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume()
    {
        MSG_DEBUG("onResume");

        super.onResume();

        // A leftover dialog from before the pause would otherwise stack under the new one.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Connected clients are added before bonded devices, so a device that is both appears only
        // in the connected group.
        mDevicePreferenceMap.clear();
        mDeviceListGroup.removeAll();
        mConnectedDeviceListGroup.removeAll();
        addConnectedDevices();
        addBondedDevices();

        // After onPause cancels a scan, mStartScan is false, so the spinner usually comes back
        // off.
        if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (mDeviceListGroup instanceof ProgressCategory) {
                ((ProgressCategory) mDeviceListGroup).setProgress(mStartScan && mAdapter.isDiscovering());
            }
        } else if (mAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF
                || mAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.dialog_message_confirm_enable))
                    .setPositiveButton(getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is cleared before enabling so the STATE_ON
                                    // handler finds nothing to dismiss.
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                    }

                                    // enable() only starts turning Bluetooth on; the STATE_ON
                                    // broadcast comes later and rebuilds the lists. A false return
                                    // means the request failed at once, so the picker closes.
                                    mStartBluetooth = true;
                                    if (!mAdapter.enable()) {
                                        Toast.makeText(getActivity(), "Fail to turn on Bluetooth",
                                                Toast.LENGTH_LONG).show();
                                        getActivity().finish();
                                    }
                                }
                            }).setNegativeButton(getString(R.string.dialog_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining to enable Bluetooth leaves nothing to pick, so the
                                    // picker closes.
                                    getActivity().finish();
                                }
                            }).create();
            mDialog.show();
        }

    }

    @Override
    public void onPause()
    {
        MSG_DEBUG("onPause");

        super.onPause();

        // The scan belongs to this screen, so it is cancelled when the screen is hidden.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();

            mStartScan = false;
        }

        // Dismissing the dialog also drops any pending disconnect, since no button will run.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
            mDisconnectClient = null;
        }
    }

    @Override
    public void onDestroy()
    {
        MSG_DEBUG("onDestroy");

        super.onDestroy();

        // unregisterReceiver throws if the receiver was never registered, as when onCreate
        // returned early; the exception is caught and printed.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Handles three cases: the scan row, a device row that ends the picker, and anything else
     * passed to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        boolean ret = true;
        if (KEY_BT_SCAN.equals(preference.getKey())) {
            MSG_DEBUG("onPreferenceTreeClick, Request Bluetooth SCAN...");

            // A running discovery is cancelled and restarted. Its late DISCOVERY_FINISHED is
            // ignored because isDiscovering is true again by then.
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
                mStartScan = false;
            }

            // When startDiscovery fails, mStartScan stays false, so found devices are not added
            // and no spinner shows.
            if (!mAdapter.startDiscovery()) {
                MSG_ERROR("startDiscovery fail");
            } else {
                mStartScan = true;
            }
        } else if (preference instanceof BluetoothDevicePreference) {
            BluetoothDevicePreference btPreference = (BluetoothDevicePreference) preference;
            BluetoothDevice selectDevice = btPreference.getDevice();

            MSG_DEBUG("onPreferenceTreeClick, Device: " + selectDevice.getName() + " ( "
                    + selectDevice.getAddress() + " ) selected");

            // Discovery is stopped before the activity finishes; a failed cancel is only logged.
            if (mAdapter.isDiscovering()) {
                if (!mAdapter.cancelDiscovery()) {
                    MSG_ERROR("cancelDiscovery fail");
                }

                mStartScan = false;
            }

            Intent intent = new Intent();

            // The address string, not the device object, is stored under EXTRA_DEVICE, so the
            // caller must read a String extra.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, selectDevice.getAddress());

            getActivity().setResult(Activity.RESULT_OK, intent);

            getActivity().finish();
        } else {
            ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return ret;
    }

    /**
     * Adds every listed client not yet in the map to the connected group, or takes the whole group
     * off the screen when there are none.
     */
    private void addConnectedDevices() {
        List<MultimeterClient> clientList = MultimeterActivity.getClients();
        // With no clients, the whole connected section is taken off the screen until there are some.
        if(clientList != null && clientList.size() > 0) {
            getPreferenceScreen().addPreference(mConnectedDeviceListGroup);
            BluetoothDevice device;
            MultimeterClient client;
            for (int i = 0; i < clientList.size(); i++) {
                client = clientList.get(i);
                // Each client address becomes a device so it shares map keys with bonded and found
                // devices.
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());
                if (mDevicePreferenceMap.get(device) != null) {
                    continue;
                }
                // Once the adapter is not on, the loop stops, leaving the group with only the
                // entries added so far.
                if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    break;
                }
                BluetoothDevicePreference preference = new BluetoothDevicePreference(getActivity(), device);
                // Only connected-group entries get the disconnect listener.
                preference.setOnDisconnectClickListener(mOnDisconnectClickListener);
                mConnectedDeviceListGroup.addPreference(preference);
                mDevicePreferenceMap.put(device, preference);
            }
        } else {
            getPreferenceScreen().removePreference(mConnectedDeviceListGroup);
        }
    }

    private void addBondedDevices()
    {
        // Called after addConnectedDevices, so clients already in the map are skipped here.
        final Set<BluetoothDevice> devices = mAdapter.getBondedDevices();

        for (BluetoothDevice device : devices) {
            if (mDevicePreferenceMap.get(device) != null) {
                continue;
            }

            // As with clients, a change away from STATE_ON stops the listing partway.
            if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
                break;
            }

            final BluetoothDevicePreference preference = new BluetoothDevicePreference(getActivity(), device);

            mDeviceListGroup.addPreference(preference);

            mDevicePreferenceMap.put(device, preference);
        }
    }
}
