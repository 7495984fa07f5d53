/*
 * Shows two meter channel views side by side in landscape, and keeps a static, process-wide list
 * of Bluetooth LE meter clients that other screens look up by address. A device chosen in the
 * picker comes back through onActivityResult. There, onCreateClient reuses or creates and connects
 * a client, and the request code (the id of the view that launched the picker) decides which
 * channel receives it. A broadcast receiver registered in onCreate drops clients that report
 * disconnection and places clients requested for the multi-channel page into a free channel. Taps,
 * flings and buttons move between the channels, the single-channel page and the chart page, and
 * onDestroy disconnects, closes and clears every client.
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
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.bt2.DevicePickerActivity;
import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.model.update.CheckManager;
import com.bradario.Multimeter.service.CPeriodService;
import com.bradario.Multimeter.tools.ProcessTool;
import com.brinodex.MultimeterBLE.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public final class MultimeterActivity extends Activity
	implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

	private final String TAG = "MultimeterActivity";
	/**
	 * When false, MSG_DEBUG logs nothing, while MSG_ERROR logs unconditionally.
	 */
	private final boolean Debug = false;
	void MSG_DEBUG(String msg) {
		if(Debug) {
			Log.d(TAG, "[ Multimeter ]" + 
				"[ "+ TAG + " ] ::	Debug :: "+ msg);
		}
	}
	void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ]" + 
			"[ "+ TAG + " ] :: Error :: "+ msg);
	}

	/* Custom GestureListener objects */
	private GestureDetector mGestureDetector;

	/**
	 * A fling counts only when the finger moves right to left by more than 50 pixels; a minimum
	 * velocity of 0 lets any nonzero horizontal speed pass.
	 */
	private final int FLING_MIN_DISTANCE = 50, FLING_MIN_VELOCITY = 0;

	private MultimeterChannelView
		mLeftChannel,
		mRightChannel;

	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Step passed to getNextClient: it is added to the current client's index and wrapped around
	 * the list size.
	 */
	public static final int NEXT_CLIENT = 1, PREVIOUS_CLIENT = -1;

	/**
	 * Static, so the list outlives this activity instance and is shared through getClients,
	 * getClient, onCreateClient and deleteClient; lookups return the first entry with a matching
	 * address.
	 */
	private static List<MultimeterClient> mClientList = new ArrayList<MultimeterClient>();

	/**
	 * Time of the last back press in milliseconds; it starts at 0, so the first back press always
	 * shows the reminder instead of finishing.
	 */
	private long mExitTime;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MSG_DEBUG("onCreate");

		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/* Register the BroadcastReceiver */
		IntentFilter filter = new IntentFilter();
		filter.addAction(
			"com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
		filter.addAction(
			"com.bradario.Multimeter.MultimeterClient.action_view_multi_channel");
		// Only broadcasts from senders holding this permission are delivered. Registering before
		// the Bluetooth check keeps the unregisterReceiver call in onDestroy matched even when
		// onCreate finishes early.
		registerReceiver(
			mReceiver, filter, "com.brinodex.MultimeterBLE.permission.APP_BROADCAST", null);

		/* Getting the device default local Bluetooth adapter */
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		/* If the adapter is null, Bluetooth is not supported */
		if (mBluetoothAdapter == null) {
			MSG_ERROR("mBluetoothAdapter == null");
			Toast.makeText(
				this, "Bluetooth is not available",
				Toast.LENGTH_LONG).show();
			// Calling finish inside onCreate goes straight to onDestroy without onResume or
			// onPause, so the channels, which stay null here, are null-checked only in onDestroy.
			finish();
		} else {
			// The activity is its own gesture listener; onTouch feeds it the touches on the root
			// layout.
			mGestureDetector = new GestureDetector(this, this);

			setContentView(R.layout.multimeter_activity);

			LinearLayout layout = (LinearLayout) findViewById(R.id.multimeter_activity);
			layout.setOnTouchListener(this);
			// onDown returns false, so onTouch does not claim ACTION_DOWN. A long-clickable view
			// consumes it in its own onTouchEvent, which keeps the later move and up events,
			// needed for fling and tap detection, coming to this listener.
			layout.setLongClickable(true);

			mLeftChannel = (MultimeterChannelView) findViewById(R.id.channel_left);
			mLeftChannel.setMode(MultimeterChannelView.VIEW_MODE_COMPARE);

			mRightChannel = (MultimeterChannelView) findViewById(R.id.channel_right);
			mRightChannel.setMode(MultimeterChannelView.VIEW_MODE_COMPARE);
			
			Toast.makeText(this, getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();
			
			// Hands this activity to the CheckManager singleton as its context before starting the
			// background check.
			checkUpdate();
			
			initPreriodRecordService();
		}

	}

	private void checkUpdate() {
		CheckManager ckm = CheckManager.getInstance();
		ckm.setContext(this);
		ckm.checkAtBackstage();
	}
	

	/**
	 * The service starts only when SetControl.isOnPeriod reports true; the period, loaded in
	 * minutes, travels as an int extra.
	 */
	private void initPreriodRecordService() {

		if(SetControl.isOnPeriod(this)) {
			int period = SetControl.loadPeriodAsMinute(this);
			MSG_ERROR("initPreriodRecordService: " + period);
			Intent it = new Intent(this, CPeriodService.class);
			it.putExtra("com.bradario.Multimeter.CPeriodService.extra.PERIOD", period);
			startService(it);
		}
		
	}
	

	@Override
	public synchronized void onResume() {

		MSG_DEBUG("onResume");

		super.onResume();

		MobclickAgent.onResume(this);

		// Static setting on MultimeterClient, shared by all clients, reset to 0 on every return to
		// this screen.
		MultimeterClient.setIntervalTime(0);

		/* Resume both channels */
		mLeftChannel.resume();
		mRightChannel.resume();

		// Listeners are reattached on each resume; any of these ids may be absent from the layout,
		// hence the null checks.
		TextView connect = (TextView) findViewById(R.id.connect_device);
		if(connect != null) {
			connect.setOnClickListener(this);
		}

		TextView multi_page = (TextView) findViewById(R.id.next_dev);
		if(multi_page != null) {
			multi_page.setOnClickListener(this);
		}

		TextView single_page = (TextView) findViewById(R.id.single_page);
		if(single_page != null) {
			single_page.setOnClickListener(this);
		}

		TextView chart_page = (TextView) findViewById(R.id.chart_page);
		if(chart_page != null) {
			chart_page.setOnClickListener(this);
		}

		TextView exit = (TextView) findViewById(R.id.exit);
		if(exit != null) {
			exit.setOnClickListener(this);
		}
	}

	@Override
	public synchronized void onPause() {

		MSG_DEBUG("onPause");
		
		super.onPause();

		/* Pause both channels */
		mLeftChannel.pause();
		mRightChannel.pause();
	}

	@Override
	public void onStart() {

		MSG_DEBUG("onStart");

		super.onStart();
	}

	@Override
	public void onStop() {

		MSG_DEBUG("onStop");

		super.onStop();
	}

	@Override
	public void onDestroy() {

		MSG_DEBUG("onDestroy");

		super.onDestroy();

		// Matches the registration in onCreate, which runs whether or not Bluetooth is available.
		unregisterReceiver(mReceiver);

		/* The channels are not created when Bluetooth is unavailable */
		if(mLeftChannel != null) {
			// setClient(null) is ignored, so the view keeps its client. The clients themselves are
			// closed in the loop below.
			mLeftChannel.setClient(null);
			mLeftChannel.destory();
		}

		if(mRightChannel != null) {
			mRightChannel.setClient(null);
			mRightChannel.destory();
		}

		// Every listed client is disconnected, then closed. Clearing the static list afterwards
		// means a later instance of this activity starts with no clients.
		for(int i = 0; i < mClientList.size(); i++) {
			MultimeterClient client = mClientList.get(i);
			if(client != null) {
				client.disconnect();
				client.close();
			}
		}
		mClientList.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG(
			"onActivityResult, requestCode = " + requestCode + ", backCode = " +
			resultCode);
		// The request code is the id of the connect button's grandparent, set in onClick. For the
		// root layout, the first empty channel is filled, left before right, and the right channel
		// is replaced when both are taken. For a channel view, that channel gets the device.
		switch(requestCode) {
		case R.id.multimeter_activity:
			if (resultCode == Activity.RESULT_OK) {
				/* Get the device MAC address */
				String devName = data.getStringExtra(
					BluetoothDevice.EXTRA_NAME),
						devAddress = data.getStringExtra(
						BluetoothDevice.EXTRA_DEVICE);
				MSG_ERROR("onActivityResult, select device: " + devName + " ( " + devAddress + " )");
				// An address already in the list returns the existing client, so picking the same
				// device twice shares one connection.
				MultimeterClient client = onCreateClient(this, devAddress);
				if(mLeftChannel.getClient() == null) {
					mLeftChannel.setClient(client);
				} else {
					mRightChannel.setClient(client);
				}
			}
			break;
		case R.id.channel_left:
			if(resultCode == Activity.RESULT_OK) {
				String devName = data.getStringExtra(
					BluetoothDevice.EXTRA_NAME),
					devAddress = data.getStringExtra(
					BluetoothDevice.EXTRA_DEVICE);
				MSG_ERROR(
					"onActivityResult, select device: " +
					devName + " ( " + devAddress + " )");
				MultimeterClient client = onCreateClient(this, devAddress);
				mLeftChannel.setClient(client);
			}
			break;
		case R.id.channel_right:
			if(resultCode == Activity.RESULT_OK) {
				/* Get the device MAC address */
				String devName = data.getStringExtra(
					BluetoothDevice.EXTRA_NAME),
					devAddress = data.getStringExtra(
					BluetoothDevice.EXTRA_DEVICE);
				MSG_ERROR(
					"onActivityResult, select device: " +
					devName + " ( " + devAddress + " )");
				MultimeterClient client = onCreateClient(this, devAddress);
				mRightChannel.setClient(client);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MSG_DEBUG("onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Puts the about item in the action bar with its text when there is room.
		MenuItemCompat.setShowAsAction(menu.findItem(
			R.id.about),
			MenuItem.SHOW_AS_ACTION_WITH_TEXT |
			MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.about:
			MSG_DEBUG("onOptionsItemSelected, R.id.about:");
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_exit:
			MSG_DEBUG("onOptionsItemSelected, R.id.menu_exit:");
			exitDialog();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

	/**
	 * The popup inflates the same options menu and routes clicks through onOptionsItemSelected, so
	 * it offers about and the exit dialog.
	 */
	private void openPopupMenuForExit(View button) {

		MSG_DEBUG("onCreatePopupMenu");

		PopupMenu popup = new PopupMenu(this, button);
		popup.getMenuInflater().inflate(R.menu.option_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

		popup.show();
	}

	/**
	 * Pages through the client list. If the right channel is empty, it shows the client after the
	 * left one, or the first client when the left one is empty too. Otherwise the right client
	 * moves left and the right channel shows the one after it. Example with [A,B,C], left A, right
	 * B: the result is left B, right C; the next call gives left C, right A.
	 */
	private void gotoNextDevOnMultiPage() {

		MultimeterClient client_right = mRightChannel.getClient();

		if(client_right == null) {
			MultimeterClient client_left = mLeftChannel.getClient();
			MultimeterClient client_right_new = getNextClient(client_left, NEXT_CLIENT);
			mRightChannel.updateClientView(client_right_new);
		} else {
			MultimeterClient client_right_new = getNextClient(client_right, NEXT_CLIENT);
			mLeftChannel.updateClientView(client_right);
			mRightChannel.updateClientView(client_right_new);
		}
	}

	@Override
	public void onClick(View v) {
		MSG_DEBUG("onClick, Activity: " + v.getId() + ", Tag: " + v.getTag());
		/* Launch the DevicePickerActivity to see devices and do scan */
		if(v.getId() == R.id.connect_device) {
			Intent serverIntent = new Intent(
				this,
				DevicePickerActivity.class);
			// The grandparent's id becomes the request code that onActivityResult matches against
			// multimeter_activity, channel_left and channel_right.
			startActivityForResult(
				serverIntent,
				((View)v.getParent().getParent()).getId());
		} else if(v.getId() == R.id.next_dev) {
			gotoNextDevOnMultiPage();
		} else if(v.getId() == R.id.single_page) {
			Intent intent = new Intent(this, MultimeterSingleChannelActivity.class);
			intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");
			
			// Passes the left client's address, else the right one's, else an empty string when
			// neither channel has a client.
			if(mLeftChannel.getClient() != null) {
				intent.putExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.CLIENT",
					mLeftChannel.getClient().getAddress());
				startActivity(intent);
			} else if(mRightChannel.getClient() != null) {
				intent.putExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.CLIENT",
					mRightChannel.getClient().getAddress());
				startActivity(intent);
			} else {
				intent.putExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.CLIENT",
					"");
				startActivity(intent);
			}
		} else if(v.getId() == R.id.chart_page) {
			startActivity(new Intent(this, MultimeterChartActivity.class));
		} else if(v.getId() == R.id.exit) {
			openPopupMenuForExit(v);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MSG_DEBUG("onTouch, View: " + v.getId() + ", action: " + event.getAction());
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(
		MotionEvent e1,
		MotionEvent e2,
		float velocityX,
		float velocityY) {

		MSG_DEBUG("onFling");

		// e1 is the touch-down point, so a swipe from x=300 to x=200 gives 100 > 50 and pages
		// forward; rightward swipes give a negative difference and are ignored.
		if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			gotoNextDevOnMultiPage();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		MSG_DEBUG("onLongPress");
	}

	@Override
	public boolean onScroll(
		MotionEvent e1,
		MotionEvent e2,
		float distanceX,
		float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		MSG_DEBUG("onSingleTapUp");

		MultimeterClient client;

		LinearLayout layout = (LinearLayout) findViewById(R.id.multimeter_activity);
		
		// The layout is split at half its width: for a width of 800, a tap at x=399 picks the left
		// channel and x=400 the right.
		if(e.getX() < layout.getWidth() / 2) {
			client = mLeftChannel.getClient();
		} else {
			client = mRightChannel.getClient();
		}

		Intent intent = new Intent(this, MultimeterSingleChannelActivity.class);
		intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");

		if(client != null) {
			MSG_DEBUG("onSingleTapUp, client: " + client.getAddress());
			intent.putExtra(
				"com.bradario.Multimeter.MultimeterClient.extra.CLIENT",
				client.getAddress());
		} else {
			intent.putExtra(
				"com.bradario.Multimeter.MultimeterClient.extra.CLIENT",
				"");
		}

		startActivity(intent);

		return false;
	}

	public static List<MultimeterClient> getClients() { return mClientList; }

	/**
	 * The client is disconnected and closed before the search, so it is shut down even when it is
	 * not in the list. Only the first entry with the same address is removed, and true is returned
	 * only then.
	 */
	public static boolean deleteClient(MultimeterClient client) {
		if(mClientList != null && client != null) {
			client.disconnect();
			client.close();
			String clientAddress = client.getAddress();
			for(int i = 0; i < mClientList.size(); i++) {
				/* Searching the specified client from list... */
				MultimeterClient client_tmp = mClientList.get(i);
				if(
					client_tmp != null &&
					client_tmp.getAddress().equals(clientAddress)) {
					mClientList.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for a null address. A new BluetoothLeClient is added to the list before connect
	 * is called, so getClient can already find it when its state broadcasts arrive.
	 */
	public static MultimeterClient onCreateClient(Context mContext, String clientAddress) {
		if(mClientList == null ||
			clientAddress == null) {
			return null;
		}
		MultimeterClient client = getClient(clientAddress);
		if(client == null) {
			client = new BluetoothLeClient(mContext, clientAddress);
			mClientList.add(client);
			client.connect();
		}
		return client;
	}

	public static MultimeterClient getClient(String clientAddress) {
		if(mClientList == null ||
			clientAddress == null) {
			return null;
		}
		for(int i = 0; i < mClientList.size(); i++) {
			/* Searching the specified client from list... */
			MultimeterClient client = mClientList.get(i);
			if(client != null && client.getAddress().equals(clientAddress)) {
				return client;
			}
		}
		return null;
	}

	/**
	 * A null current with a non-empty list returns the first client, and a one-client list returns
	 * null. Otherwise the current client is found by address and the index wrapped: with 3
	 * clients, index 2 with NEXT_CLIENT gives 3 % 3 = 0, and index 0 with PREVIOUS_CLIENT gives -1
	 * + 3 = 2. A current client not in the list yields null.
	 */
	public static MultimeterClient getNextClient(MultimeterClient current, int direction) {
		if(mClientList == null) {
			return null;
		}

		if(mClientList != null &&
			mClientList.size() > 0 &&
			current == null) {
			return mClientList.get(0);
		}

		final int len = mClientList.size();

		if(len == 1) {
			return null;
		}

		for(int i = 0; i < len; i++) {
			MultimeterClient client = mClientList.get(i);
			if(client != null && client.getAddress().equals(current.getAddress())) {
				int next = i + direction;
				if(next < 0) {
					next = next + len;
				}
				next = next % len;
				if(next >= 0 && next < len) {
					return mClientList.get(next);
				}
			}
		}

		return null;
	}

	/* Handles client state changes and requests to show a client on the multi channel page */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// State changes for addresses not in the list are ignored. Connecting and connected
			// need no action here, and disconnected only removes the client from the list.
			if(action.equals("com.bradario.Multimeter.MultimeterClient.action_client_state_changed")) {
				String clientAddress = intent.getStringExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
				int state = intent.getIntExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.STATE", 0);
				int reason = intent.getIntExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.REASON", 0);
				MultimeterClient client = getClient(clientAddress);
				if(client != null) {
					if(client instanceof BluetoothLeClient) {
						// The remote device is looked up only to put its name in the debug
						// message.
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(client.getAddress());
						MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + 
							device.getName() + " ( " + device.getAddress() + " )" + 
							", State: " + state + ", Reason: " + reason);
					} else {
						MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + 
							client.getAddress() +
							", State: " + state + ", Reason: " + reason);
					}
					switch(state) {
					case MultimeterClient.STATE_CONNECTING: {
						break;
					}
					case MultimeterClient.STATE_CONNECTED: {
						break;
					}
					case MultimeterClient.STATE_DISCONNECTED: {
						mClientList.remove(client);
						break;
					}
					default:
						MSG_ERROR("Handle CLIENT_STATE_CHANGE, Unexpected state: " + state);
						break;
					}
				}
			} else if(action.equals("com.bradario.Multimeter.MultimeterClient.action_view_multi_channel")) {
				String clientAddress = intent.getStringExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
				int reason = intent.getIntExtra(
					"com.bradario.Multimeter.MultimeterClient.extra.REASON", 0);
				// An empty address means no client was requested.
				if(clientAddress.equals("")) {
					/* If we don't have a specified client, just return. */
					return;
				}
				MultimeterClient mClient =
					getClient(clientAddress);
				if(mClient == null) {
					MSG_ERROR("Client not found, address: " + clientAddress + ", finish...");
					return;
				}
				MSG_ERROR("ACTION_VIEW_MULTI_CHANNEL, clientAddress: " + 
					clientAddress +
					mClient.getAddress() +
					", Reason: " + reason);
				String leftAddr = mLeftChannel.getAddress();
				String rightAddr = mRightChannel.getAddress();
				// A client already shown in either channel is left alone; otherwise it fills the
				// first free channel, left before right, and is dropped when both are taken.
				if(clientAddress.equals(leftAddr) || clientAddress.equals(rightAddr)) {
					return;
				}
				if(mLeftChannel.getClient() == null) {
					mLeftChannel.setClient(mClient);
				} else if(mRightChannel.getClient() == null){
					mRightChannel.setClient(mClient);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms finish the activity: presses at 10000 and 11500
			// finish, while 10000 and 12500 show the reminder again. Returning true stops the
			// default back handling.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.backremind, Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	private void exitDialog() {
		AlertDialog	mDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.dialog_message_exit))
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		
						// Confirming kills the whole process through ProcessTool; cancelling only
						// dismisses the dialog.
						ProcessTool.killProcess(MultimeterActivity.this);
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						// do nothing
					}
				})
				.create();
		mDialog.show();
	}
}
