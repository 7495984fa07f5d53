/*
 * Static helpers shared by the settings and chart screens: typed getters over the stored settings,
 * summary texts for them, a save-all action, and a one-time prompt per meter about its flash
 * recording. The asked-set is static and outlives activities, so a meter already prompted on one
 * screen is not prompted again on another while the process lives.
 */
package com.bradario.Multimeter.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.ble.command.HexCmds;
import com.brinodex.MultimeterBLE.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The stored settings (file "preference_persist", with the keys and defaults the settings screens
 * write), saving the meters' readings, and the "meter is recording" dialog.
 */
public class SetControl {

	/**
	 * Meters already asked about their recording. MultimeterClient does not override
	 * equals(Object), so each connection (a new client) is asked once.
	 */
	private static final Set<MultimeterClient> sAskedRecording = new HashSet<MultimeterClient>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("preference_persist", Context.MODE_PRIVATE);
	}

	public static boolean isOnPeriod(Context context) {
		return prefs(context).getBoolean("record_on", false);
	}

	public static int loadPeriodAsMinute(Context context) {
		// The value is in minutes; the default of 60 is one hour.
		return prefs(context).getInt("record_number", 60);
	}

	/** The sampling interval in ms. */
	public static int getInterval(Context context) {
		return prefs(context).getInt("sampling_interval", 500);
	}

	public static String getPeriodSummary(int minutes) {
		// For example, 135 minutes gives "2 H : 15 M".
		return (minutes / 60) + " H : " + (minutes % 60) + " M";
	}

	/** Under one second gives the default text, as the settings screen shows it. */
	public static String getSampSummary(Context context, int ms) {
		// Integer division drops the milliseconds. 1500 gives 1 and prints "0 M : 1 S", while 500,
		// the default interval, gives 0 and so the default text.
		int s = ms / 1000;
		if (s == 0)
			return context.getString(R.string.setting_samplingdefault);
		return (s / 60) + " M : " + (s % 60) + " S";
	}

	/** Saves every meter's readings as CSV files in external storage and says where. */
	public static void saveData(Context context) {
		// Each client writes its own file; the file names are chosen inside saveReceivedData.
		for (MultimeterClient client : MultimeterActivity.getClients())
			client.saveReceivedData();
		// The toast names only the storage root, not the individual files.
		Toast.makeText(context, context.getString(R.string.lable_toast_save_at)
				+ Environment.getExternalStorageDirectory().getPath(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks once per meter whether it keeps recording to its flash or stops. The meter is the one
	 * the broadcast names, whichever channel received it.
	 */
	public static void displayInterdictDialog(Context context, MultimeterClient client, String address) {
		final MultimeterClient meter = MultimeterActivity.getClient(address);
		// Set.add returns false for a client already in the set, so one call both tests and
		// records it. An unknown address returns before anything is recorded.
		if (meter == null || !sAskedRecording.add(meter))
			return;
		new AlertDialog.Builder(context)
				.setMessage(R.string.dialog_msg_is_go_on_record)
				.setPositiveButton(R.string.dialog_btn_keep_record, null)
				.setNegativeButton(R.string.dialog_btn_stop_record, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the Stop button sends a command. Keep has no listener, so it closes
						// the dialog and leaves the meter recording.
						meter.sendCommand(MultimeterClient.WRITE_STOP_RECORD, new HexCmds().getStopRecordCmd());
					}
				})
				.show();
	}
}
