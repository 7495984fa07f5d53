/*
 * Runs a Runnable that reschedules itself on a Handler. onStartCommand works out the period,
 * cancels any pending run and posts the first run one full period later; each run saves, then
 * posts itself again. onDestroy removes the pending run so nothing fires after the service stops.
 */
package com.bradario.Multimeter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;

/**
 * Periodic recording: every period (minutes, in the PERIOD extra) it saves each meter's readings
 * as CSV files, as the chart's "save data" does.
 */
public class CPeriodService extends Service {

	private static final String EXTRA_PERIOD = "com.bradario.Multimeter.CPeriodService.extra.PERIOD";

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, the main
	 * thread, so every save runs there.
	 */
	private final Handler mHandler = new Handler();
	private long mPeriodMs;

	private final Runnable mSaveRunnable = new Runnable() {
		public void run() {
			for (MultimeterClient client : MultimeterActivity.getClients())
				client.saveReceivedData();
			mHandler.postDelayed(this, mPeriodMs);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing extra gives 60 minutes. The long literal makes the product long: as int
		// arithmetic, any period above 35791 minutes would overflow.
		mPeriodMs = intent.getIntExtra(EXTRA_PERIOD, 60) * 60000L;
		// Removing first means a repeat start replaces the old schedule with the new period
		// instead of running two schedules side by side.
		mHandler.removeCallbacks(mSaveRunnable);
		mHandler.postDelayed(mSaveRunnable, mPeriodMs);
		// Redelivered, never null, if the system restarts the service.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mSaveRunnable);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
