/*
 * Shows one client's channel view full screen in landscape. It expects the full-screen action and
 * takes the client from MultimeterActivity's shared list by the address extra. An empty address
 * leaves the view empty, while an unknown address or any other action finishes the activity. It
 * then asks the text-to-speech engine to check its voice data; the result turns speech in the view
 * on or off, and a failed check also opens the engine's data installer.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brinodex.MultimeterBLE.R;

public class MultimeterFullscreenActivity extends Activity {

	private static final String TAG = "MultimeterFullscreenActivity";
	private static final boolean Debug = false; 
	/**
	 * Request code that onActivityResult uses to recognise the voice-data check.
	 */
	private static final int REQUEST_CODE_TTS_CHECK_DATA = 1;

	private MultimeterChannelView mChannelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		setContentView(R.layout.multimeter_full_screen_activity);

		mChannelView = (MultimeterChannelView) findViewById(R.id.multimeter_full_screen_activity);
		mChannelView.setMode(MultimeterChannelView.VIEW_MODE_FULLSCREEN);

		/* How to get extra info from intent */
		Intent intent = getIntent();
		if(intent.getAction().equals("com.bradario.Multimeter.MultimeterClient.action_view_fullscreen")) {
			String clientAddress = intent.getStringExtra(
				"com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
			/* Without a specified client the view stays empty */
			if(!clientAddress.equals("")) {
				MultimeterClient mClient =
					MultimeterActivity.getClient(clientAddress);
				if(mClient == null) {
					MSG_ERROR("Client not found, address: " + clientAddress + ", finish...");
					finish();
					// Returning right after finish keeps the voice-data check from starting.
					return;
				}
				mChannelView.setClient(mClient);
			}
			// Runs even without a client. If no activity handles the check action, the exception
			// is caught and only a toast appears, so the view's speech setting is left untouched.
			try {
				Intent tts_intent = new Intent();
				tts_intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(tts_intent, REQUEST_CODE_TTS_CHECK_DATA);
			} catch (Exception e) {
				Toast.makeText(
					this,
					"ACTION_CHECK_TTS_DATA FAILED",
					Toast.LENGTH_SHORT).show();// not support tts yet
			}
		} else {
			MSG_ERROR("Unexpected start actoin: " + intent.getAction() + ", finish...");
			finish();
			return;
		}
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		// Same static interval reset as the two-channel screen, done before the view resumes.
		MultimeterClient.setIntervalTime(0);
		mChannelView.resume();
	}

	@Override
	public synchronized void onPause() {
		MSG_DEBUG("onPause");
		super.onPause();
		mChannelView.pause();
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
		// Only the view is torn down; the client stays in MultimeterActivity's list, which
		// disconnects and closes it.
		mChannelView.destory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode +
			", resultCode = " + resultCode);
		if(requestCode == REQUEST_CODE_TTS_CHECK_DATA) {
			if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				MSG_DEBUG("onActivityResult, check TTS voice data success");
				mChannelView.setTTSEnabled(true);
			} else {
				MSG_DEBUG("onActivityResult, check TTS voice data fail, resultCode = " +
					resultCode);
				// Speech is turned off before the installer is offered; a failure to launch the
				// installer is caught and only printed.
				mChannelView.setTTSEnabled(false);
				try {
					Intent intent = new Intent();
					intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(intent);
				} catch (Exception e) {
					System.err.println("TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA ERROR");
				}
			}
		}
	}

	private void MSG_DEBUG(String msg) {
		if(Debug)
		Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: Debug :: " + msg);
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}
}
