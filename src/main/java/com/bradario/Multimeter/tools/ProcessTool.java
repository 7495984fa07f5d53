/*
 * Shuts the app down in a fixed order: the service, then the meters, then the activity, then the
 * process. Stopping the service first cancels its pending save before the meters are closed.
 */
package com.bradario.Multimeter.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.service.CPeriodService;

import java.util.List;

public class ProcessTool {

	/**
	 * Ends the app: stops the periodic-record service, disconnects and closes every meter,
	 * finishes the activity and kills the process.
	 */
	public static void killProcess(Context context) {
		context.stopService(new Intent(context, CPeriodService.class));
		List<MultimeterClient> clients = MultimeterActivity.getClients();
		// deleteClient takes each client out of this same list, so taking index 0 until the list
		// is empty reaches every client without iterating over a list that is changing.
		while (!clients.isEmpty())
			MultimeterActivity.deleteClient(clients.get(0));
		if (context instanceof Activity)
			((Activity) context).finish();
		// Killing the process also drops the static client list and anything still posted to
		// handlers, which finish alone would leave behind.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
