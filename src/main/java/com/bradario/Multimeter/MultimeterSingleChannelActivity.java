/*
 * Shows one multimeter client's reading full-screen in landscape and turns taps, long presses and
 * swipes into two-byte button commands sent to that meter. onCreate accepts only the
 * single-channel view action, looks up the client by the address extra through MultimeterActivity,
 * and starts a text-to-speech voice-data check whose result turns speech on or off in the channel
 * view. onResume wires the buttons to two shared listeners and registers a series callback, and
 * onPause undoes the view resume and clears that callback. Swipes and the previous/next buttons
 * move the view to a neighbouring client, then refresh the battery, the Max/Min button and the
 * labels that depend on the series.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.bradario.Multimeter.tools.ProcessTool;
import com.brinodex.MultimeterBLE.R;

public final class MultimeterSingleChannelActivity extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private static final String TAG = "MultimeterSingleChannelActivity";

	private static final boolean Debug = false; // Set to false to disable

	/**
	 * Distance is horizontal travel in pixels between the down and up events, and a minimum
	 * velocity of 0 lets any nonzero horizontal speed pass. For example, a drag from x=300 to
	 * x=200 travels 100, which is more than 50, so it goes to the previous device.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;

	private static final int REQUEST_CODE_DEVICE_PICKER = 0;
	private static final int REQUEST_CODE_TTS_CHECK_DATA = 1;

	private GestureDetector mGestureDetector;
	private MultimeterChannelView mChannelView;
	private TextView hz, real, holdbtn;

	/**
	 * The command bytes sent by cWriteCmd: the first byte is a function id from selectPress (1) to
	 * maxPress (6), and the second is the press kind, 0 for a long press and 1 for a single press.
	 */
	private final byte longPress = 0;
	private final byte selectPress = 0x01;
	private final byte rangePress = 0x02;
	private final byte holdPress = 0x03;
	private final byte relPress = 0x04;
	private final byte hzPress = 0x05;
	private final byte maxPress = 0x06;
	private final byte pressOnce = 1;

	/**
	 * Logs only when Debug is true, so with the current false value these calls write nothing.
	 */
	private void MSG_DEBUG(String msg) {
		if (Debug) {
			Log.d(TAG, "[ Multimeter ][ MultimeterSingleChannelActivity ] :: Debug :: " + msg);
		}
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ MultimeterSingleChannelActivity ] :: Error :: " + msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate");

		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // Force landscape
		setContentView(R.layout.multimeter_single_channel_activity);

		mChannelView = (MultimeterChannelView) findViewById(R.id.multimeter_single_channel_activity);
		mChannelView.setMode(MultimeterChannelView.VIEW_MODE_DETAIL);

		// Get the intent action
		Intent intent = getIntent();
		// Any other action finishes the activity. The action is dereferenced directly, so the
		// starting intent is expected to carry one.
		if (intent.getAction().equals("com.bradario.Multimeter.MultimeterClient.action_view_single_channel")) {
			String clientAddress = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
			// An empty address leaves the view without a client. A non-empty address that
			// MultimeterActivity does not know finishes the activity, and the return skips the
			// rest of setup.
			if (!clientAddress.equals("")) {
				MultimeterClient mClient = MultimeterActivity.getClient(clientAddress);
				if (mClient == null) {
					MSG_ERROR("Client not found, address: " + clientAddress + ", finish...");
					finish();
					return;
				}
				mChannelView.setClient(mClient);
			}

			// Check voice data for Text-To-Speech
			try {
				// The answer arrives in onActivityResult under REQUEST_CODE_TTS_CHECK_DATA. If no
				// activity can handle the check, the catch only shows a toast and the view's
				// speech setting is left untouched.
				Intent tts_intent = new Intent();
				tts_intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(tts_intent, REQUEST_CODE_TTS_CHECK_DATA);
			} catch (Exception e) {
				Toast.makeText(this, "ACTION_CHECK_TTS_DATA FAILED", Toast.LENGTH_SHORT).show();
			}
			// The gesture detector is created only on the accepted-action path, and onTouch
			// forwards every touch on the layout to it.
			mGestureDetector = new GestureDetector(this, this);
			LinearLayout layout = (LinearLayout) findViewById(R.id.multimeter_single_channel_activity);
			layout.setOnTouchListener(this);
			layout.setLongClickable(true);
		} else {
			MSG_ERROR("Unexpected start actoin: " + intent.getAction() + ", finish...");
			finish();
		}
	}

	@Override
	public synchronized void onResume() {
		MSG_DEBUG("onResume");

		super.onResume();

		// Called on the class rather than on this view's client, so the interval setting is
		// class-wide.
		MultimeterClient.setIntervalTime(0);
		mChannelView.resume();
		mChannelView.postBattary();

		 // Listeners are reattached and hz, holdbtn and real are looked up again on every resume.
		 // These fields must be set before onSeriesChange runs below, because it dereferences them
		 // without null checks.
		 TextView connect = (TextView) findViewById(R.id.predev);
		 if (connect != null) {
		 connect.setOnClickListener(onNavigationListener);
		 }
		 TextView multi_page = (TextView) findViewById(R.id.nextdev);
		 if (multi_page != null) {
		 multi_page.setOnClickListener(onNavigationListener);
		 }
		 TextView single_page = (TextView) findViewById(R.id.single_multi_page);
		 if (single_page != null) {
		 single_page.setOnClickListener(onNavigationListener);
		 }
		 TextView chart_page = (TextView) findViewById(R.id.single_chart_page);
		 if (chart_page != null) {
		 chart_page.setOnClickListener(onNavigationListener);
		 }
		 TextView exit = (TextView) findViewById(R.id.single_exit);
		 if (exit != null) {
		 exit.setOnClickListener(onNavigationListener);
		 }
		 TextView select = (TextView) findViewById(R.id.select);
		 if (select != null) {
		 select.setOnClickListener(onNavigationListener);
		 select.setOnLongClickListener(onLongClick);
		 }
		 hz = (TextView) findViewById(R.id.hz);
		 if (hz != null) {
		 hz.setOnClickListener(onNavigationListener);
		 hz.setOnLongClickListener(onLongClick);
		 }
		 holdbtn = (TextView) findViewById(R.id.holdbtn);
		 if (holdbtn != null) {
		 holdbtn.setOnClickListener(onNavigationListener);
		 holdbtn.setOnLongClickListener(onLongClick);
		 }
		 TextView Range = (TextView) findViewById(R.id.Range);
		 if (Range != null) {
		 Range.setOnClickListener(onNavigationListener);
		 Range.setOnLongClickListener(onLongClick);
		 }
		 real = (TextView) findViewById(R.id.Real);
		 if (real != null) {
		 real.setOnClickListener(onNavigationListener);
		 real.setOnLongClickListener(onLongClick);
		 }

		// The client is cast to BluetoothLeClient, so the view's client is expected to be that
		// subclass. Setting the callback replaces any earlier one, and onPause clears it again.
		BluetoothLeClient client = (BluetoothLeClient) mChannelView.getClient();
		System.out.println("on resume " + client);
		if (client != null) {
			System.out.println(client.getBleSeries().getSeriesID());
			onSeriesChange();
			client.setCallback(new BluetoothLeClient.Callback() {
				@Override
				public void onSetSeries() {
					onSeriesChange();
				}
			});
		}
		// Runs on each resume because the view's client may have changed since the last time the
		// button was set up.
		initMin_MaxBtnClickListener();

	}

	/**
	 * On the OW18 series, Hold and Rel are hidden because the Max/Min button sends the hold
	 * function instead, and the hz button is relabelled with Δ. The work is posted with
	 * runOnUiThread because the series callback may arrive off the main thread.
	 */
	private void onSeriesChange() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isOw18()) {
					holdbtn.setVisibility(View.INVISIBLE);
					real.setVisibility(View.INVISIBLE);
			
					hz.setText("Δ/Hz/Duty");
				} else {
					holdbtn.setVisibility(View.VISIBLE);
					real.setVisibility(View.VISIBLE);
					hz.setText("Hz/Duty");
				}
			}
		});
	}

	@Override
	public synchronized void onPause() {
		MSG_DEBUG("onPause");

		super.onPause();

		// Pairs with the resume, battery and callback calls made in onResume.
		mChannelView.pause();
		mChannelView.pauseBattary();
		// Clearing the callback stops series changes from reaching views while the activity is
		// paused.
		if (mChannelView.getClient() != null)
			((BluetoothLeClient) mChannelView.getClient()).setCallback(null);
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

		mChannelView.destory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
		switch (requestCode) {
		// The request code is matched against the layout id. The result's extras carry the device
		// name and address, and a new client is created for that address. The Max/Min button and
		// the battery are refreshed after delays of 2000 ms and 6000 ms on a Handler created on
		// the main thread.
		case R.id.multimeter_single_channel_activity:
			// A device was picked to connect
			if (resultCode == Activity.RESULT_OK) {
				String devName = data.getStringExtra(BluetoothDevice.EXTRA_NAME);
				String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				MSG_ERROR("onActivityResult, select device: " + devName + " ( " + address + " )");
				MultimeterClient client = MultimeterActivity.onCreateClient(this, address);
				mChannelView.setClient(client);
				final Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						initMin_MaxBtnClickListener();
					}
				}, 2000);
				
				final Handler innerHandler = new Handler();
				innerHandler.postDelayed(new Runnable() {
					public void run() {
						mChannelView.postBattary();
					}
				}, 6000);
			}
			break;
		case REQUEST_CODE_TTS_CHECK_DATA:
			// A passing check turns speech on. Any other result turns it off and launches the
			// voice-data installer, and a failure to launch is only printed.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				MSG_DEBUG("onActivityResult, check TTS voice data success");
				mChannelView.setTTSEnabled(true);
			} else {
				MSG_DEBUG("onActivityResult, check TTS voice data fail, resultCode = " + resultCode);
				mChannelView.setTTSEnabled(false);
				try {
					// Prompt user to install voice data
					Intent intent = new Intent();
					intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(intent);
				} catch (Exception e) {
					System.err.println("TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA ERROR");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MSG_DEBUG("onTouch, View: " + v.getId());
		// The detector's result is returned, so whether the touch counts as consumed depends on
		// the gesture callbacks below.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		MSG_DEBUG("onFling");
		// Slide to previous device
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			goForwardDev(mChannelView.getClient());
		}
		// Slide to next device
		else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			goNextDev(mChannelView.getClient());
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * One listener serves every button and dispatches on the view id. A null client is only
	 * logged: cWriteCmd ignores a null client, and the navigation paths pass it on unchanged.
	 */
	private android.view.View.OnClickListener onNavigationListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			MSG_DEBUG("onClick, View: " + v.getId() + ", Tag: " + v.getTag());
			MultimeterClient mClient = mChannelView.getClient();
			if (mClient == null) {
				MSG_ERROR("onClick.mClient == null ");
			}

			if (v.getId() == R.id.predev) {
				goForwardDev(mClient);
			} else if (v.getId() == R.id.nextdev) {
				goNextDev(mClient);
			} else if (v.getId() == R.id.single_multi_page) {
				// Opens the multi-channel page and broadcasts the switch-page reason with the
				// client's address, or an empty address when there is no client.
				Intent intent = new Intent(MultimeterSingleChannelActivity.this, MultimeterActivity.class);
				startActivity(intent);

				Intent send = new Intent("com.bradario.Multimeter.MultimeterClient.action_view_multi_channel");
				String address = "";
				if (mClient != null) {
					address = mClient.getAddress();
				}

				send.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", address);
				send.putExtra("com.bradario.Multimeter.MultimeterClient.extra.REASON", MultimeterClient.REASON_SWITCH_PAGE);
				sendBroadcast(send);

			} else if (v.getId() == R.id.single_chart_page) {
				startActivity(new Intent(MultimeterSingleChannelActivity.this, MultimeterChartActivity.class));
			} else if (v.getId() == R.id.single_exit) {
				openPopupMenuForExit(v);
			} else if (v.getId() == R.id.select) {
				 cWriteCmd(mClient, selectPress, false);
			} else if (v.getId() == R.id.Range) {
				 cWriteCmd(mClient, rangePress, false);
			} else if (v.getId() == R.id.holdbtn) {
				cWriteCmd(mClient, holdPress, false);
			} else if (v.getId() == R.id.Real) {
				cWriteCmd(mClient, relPress, false);
			} else if (v.getId() == R.id.hz) {
				cWriteCmd(mClient, hzPress, false);
			} else if (v.getId() == R.id.max_min) {
				// On the OW18 series, the Max/Min button sends the hold function.
				if (isOw18()) {
					cWriteCmd(mClient, holdPress, false);
				} else {
					cWriteCmd(mClient, maxPress, false);
				}
			}
		}
	};

	/**
	 * Long presses send the same function ids with press kind 0. The Real button is the exception:
	 * it opens a confirmation dialog before sending. Returning true consumes the long press, so
	 * the click listener does not also fire.
	 */
	private View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			MSG_ERROR("onLongClick, View##: " + v.getId());
			MultimeterClient mClient = mChannelView.getClient();
			if (v.getId() == R.id.select) {
				cWriteCmd(mClient, selectPress, true);
			} else if (v.getId() == R.id.Range) {
				cWriteCmd(mClient, rangePress, true);
			} else if (v.getId() == R.id.holdbtn) {
				cWriteCmd(mClient, holdPress, true);
			} else if (v.getId() == R.id.Real) {
				disconnectBlueTooth(mClient);
			} else if (v.getId() == R.id.hz) {
				cWriteCmd(mClient, hzPress, true);
			} else if (v.getId() == R.id.max_min) {
				if (isOw18()) {
					cWriteCmd(mClient, holdPress, true);
				} else {
					cWriteCmd(mClient, maxPress, true);
				}

			}
			return true;
		}
	};

	/**
	 * Both navigation helpers ask MultimeterActivity for the neighbouring client. A null result
	 * leaves the view, the buttons and the labels unchanged.
	 */
	private void goForwardDev(MultimeterClient mClient) {
		MultimeterClient pre = MultimeterActivity.getNextClient(mClient, MultimeterActivity.PREVIOUS_CLIENT);
		if (pre != null) {
			mChannelView.updateClientView(pre);
			mChannelView.postBattary();
			initMin_MaxBtnClickListener();
			onSeriesChange();
		}
	}

	private void goNextDev(MultimeterClient mClient) {
		MultimeterClient next = MultimeterActivity.getNextClient(mClient, MultimeterActivity.NEXT_CLIENT);
		if (next != null) {
			mChannelView.updateClientView(next);
			mChannelView.postBattary();
			initMin_MaxBtnClickListener();
			onSeriesChange();
		}
	}

	/**
	 * Builds {funcId, pressKind}. For example, a single tap on Select gives {0x01, 0x01}, and a
	 * long press on Hold gives {0x03, 0x00}. The 200 ms sleep blocks the calling thread, which for
	 * clicks is the UI thread, and an interrupt skips the write.
	 */
	private void cWriteCmd(final MultimeterClient mClient, final byte funcId, boolean isLongPress) {
		if (mClient != null) {
			byte pressTime;
			byte[] out;
			pressTime = (isLongPress ? longPress : pressOnce);

			out = new byte[] { funcId, pressTime };

			try {
				Thread.sleep(200);
				mClient.cwrite(out);
			} catch (InterruptedException e) {
				e.printStackTrace();
				MSG_ERROR("cwrite sleep" + e);
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MSG_DEBUG("onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the About item in the action bar with its text when there is room.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			MSG_DEBUG("onOptionsItemSelected, R.id.about:");
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_exit:
			MSG_DEBUG("onOptionsItemSelected, R.id.menu_exit:");
			exitDialog();
			return true;
		}
		return false;
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	// Display a popup menu that is anchored to a button in the UI.
	private void openPopupMenuForExit(View button) {
		MSG_DEBUG("onCreatePopupMenu");
		// The popup inflates the same option menu and sends each choice through
		// onOptionsItemSelected, so About and Exit behave the same from either menu.
		PopupMenu popup = new PopupMenu(this, button);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.option_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	private void exitDialog() {
		AlertDialog mDialog = new AlertDialog.Builder(MultimeterSingleChannelActivity.this)
				.setMessage(getString(R.string.dialog_message_exit))
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming ends the whole process through ProcessTool, and Cancel only
						// closes the dialog.
						ProcessTool.killProcess(MultimeterSingleChannelActivity.this);
					}
				}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		mDialog.show();
	}

	private void disconnectBlueTooth(MultimeterClient mClient) {

		final MultimeterClient client = mClient;
		AlertDialog mDialog = new AlertDialog.Builder(MultimeterSingleChannelActivity.this)
				.setMessage(getString(R.string.dialog_message_disconn_Bt))
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming sends the Rel function as a long press, {0x04, 0x00}, to the
						// client captured when the dialog was opened.
						cWriteCmd(client, relPress, true);
					}
				}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		mDialog.show();
	}

	private void initMin_MaxBtnClickListener() {
		TextView max_min = (TextView) findViewById(R.id.max_min);
		if (max_min != null) {
			BluetoothLeClient mClient = (BluetoothLeClient) mChannelView.getClient();
			if (mClient != null) {
				// On the B33 series, the button is blanked and its listeners are removed.
				// Otherwise it gets a label that depends on the series and the shared listeners.
				// With no client, the button is left as it is.
				if (mClient.getBleSeries().isB33()) {
					max_min.setText("");
					max_min.setBackground(getResources().getDrawable(R.drawable.single_btn));
					max_min.setOnClickListener(null);
					max_min.setOnLongClickListener(null);

				} else {
					if (isOw18()) {
						max_min.setText("Hold");
					} else {
						max_min.setText("Max/Min");
					}

					max_min.setBackground(getResources().getDrawable(R.drawable.x_btn_selector));
					max_min.setOnClickListener(onNavigationListener);
					max_min.setOnLongClickListener(onLongClick);

				}
			}
		}
	}

	private boolean isOw18() {
		// Casts and dereferences the view's client without a check, so callers need a
		// BluetoothLeClient to be set.
		return ((BluetoothLeClient) mChannelView.getClient()).getBleSeries().isOW18();
	}
}
