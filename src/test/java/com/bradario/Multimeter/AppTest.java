/*
 * The @Before method resets static state that would otherwise carry over from one test to the
 * next. The helpers advance the main looper so that posted work runs before the test asserts
 * anything.
 */
package com.bradario.Multimeter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.bradario.Multimeter.ble.command.ConcurrentCmdQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import standin.StandInMeter;
import standin.UpdateServer;

/**
 * What every test starts from: Bluetooth on, no clients, an empty command queue, and the JVM's HTTP
 * proxy at one stand-in update server serving UPDATES, so no update check reaches DNS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final File UPDATES = new File("target/updates");
	protected Context ctx;

	@Before
	public void setUpHost() throws IOException {
		// The proxy is set once per JVM; the port property shows that it is already running.
		if (System.getProperty("http.proxyPort") == null)
			UpdateServer.proxy(UPDATES);
		// The queue and the client list are static, so without clearing them, commands and clients
		// from one test would leak into the next.
		ConcurrentCmdQueue.sQueue.clear();
		MultimeterActivity.getClients().clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		ctx = RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		// Runs every task already due on the main looper; tasks delayed past the current clock
		// stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects the meter as the app does after the picker, and lets the link settle. */
	protected MultimeterClient connect(StandInMeter m) {
		MultimeterClient c = MultimeterActivity.onCreateClient(ctx, m.device.getAddress());
		// Idling lets the connection work posted to the main looper run, so the client is ready
		// when it is returned.
		idle();
		return c;
	}
}
