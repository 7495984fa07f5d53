/*
 * Gives the chart screen one place to read chart settings, resolve a series key to a live client,
 * open the settings screen and confirm exit. It holds only the context passed in. Every getter
 * reads the preferences file again, so a value saved by the settings screen shows up on the next
 * call.
 */
package com.bradario.Multimeter.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.MultimeterSettingActivity;
import com.bradario.Multimeter.tools.ProcessTool;
import com.bradario.Multimeter.tools.widgets.CStringPool;
import com.brinodex.MultimeterBLE.R;

/**
 * The chart page's helpers: its clients, its stored settings and its dialogs.
 */
public class ChartControl {

	private final Context mContext;

	public ChartControl(Context context) {
		mContext = context;
	}

	/**
	 * This is the same file SetControl reads, so both classes see one set of values.
	 */
	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("preference_persist", Context.MODE_PRIVATE);
	}

	public MultimeterClient getClient(String address) {
		return MultimeterActivity.getClient(address);
	}

	/** A series is either a meter (a Bluetooth address) or a file (a path). */
	public boolean isClientAddress(String address) {
		// checkBluetoothAddress accepts only the upper-case, colon-separated form, for example
		// 00:11:22:33:44:01, so a file path never passes.
		return BluetoothAdapter.checkBluetoothAddress(address);
	}

	public int getRecNum() {
		// The defaults here and in the two limit getters apply only while the key has never been
		// written.
		return prefs().getInt(CStringPool.KEY_REC_NUM, 60);
	}

	public int getLowLimit() {
		return prefs().getInt(CStringPool.KEY_LOW_LIMIT, -22000);
	}

	public int getHiLimit() {
		return prefs().getInt(CStringPool.KEY_HI_LIMIT, 22000);
	}

	public boolean getFillMode(Context context) {
		// Reads the same file through the context passed in, not through mContext.
		return context.getSharedPreferences("preference_persist", Context.MODE_PRIVATE)
				.getBoolean(CStringPool.KEY_FILL_MODE, false);
	}

	public void openSettingDialog(Activity activity) {
		activity.startActivity(new Intent(activity, MultimeterSettingActivity.class));
	}

	public void exitDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.dialog_message_exit))
				.setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming ends the whole process through ProcessTool, which also stops
						// the period service and closes every meter. Cancel has no listener and
						// only dismisses the dialog.
						ProcessTool.killProcess(activity);
					}
				})
				.setNegativeButton(activity.getString(R.string.dialog_cancel), null)
				.create().show();
	}

	/** Marks the current tab's title; the others stay white. */
	public void updateTab(Activity activity, TabHost tabHost, String tabId) {
		TabWidget tabs = tabHost.getTabWidget();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Each tab's title is looked up by android.R.id.title, the id the platform's default
			// tab indicator uses.
			TextView title = (TextView) tabs.getChildAt(i).findViewById(android.R.id.title);
			title.setTextColor(i == tabHost.getCurrentTab() ? Color.YELLOW : Color.WHITE);
		}
	}
}
