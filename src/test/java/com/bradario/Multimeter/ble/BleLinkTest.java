/*
 * Connects StandInMeter devices through MultimeterClient without any page and checks the state
 * broadcasts, the stored readings and the order of writes. The receiver registered before each
 * test records every client-state broadcast as STATE/REASON text. The overriding connect clears
 * that list first, so each assertion sees only the broadcasts of one connection.
 */
package com.bradario.Multimeter.ble;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bradario.Multimeter.AppTest;
import com.bradario.Multimeter.MultimeterClient;
import com.bradario.Multimeter.MultimeterReceivedData;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.StandInMeter;

public class BleLinkTest extends AppTest {
	private static final String EXTRA = "com.bradario.Multimeter.MultimeterClient.extra.";
	private final List<String> states = new ArrayList<String>();

	@Before
	public void listen() {
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// A missing extra reads as 0, so it shows as 0 in its place in the text.
				states.add(i.getIntExtra(EXTRA + "STATE", 0) + "/" + i.getIntExtra(EXTRA + "REASON", 0));
			}
		}, new IntentFilter("com.bradario.Multimeter.MultimeterClient.action_client_state_changed"));
	}

	/** Connects the meter as the app does; states then holds what was broadcast meanwhile. */
	@Override
	protected MultimeterClient connect(StandInMeter m) {
		states.clear();
		return super.connect(m);
	}

	private static void assertReading(MultimeterClient c, int i, String func, String value, String unit) {
		MultimeterReceivedData d = c.getReceivedData().get(i);
		assertEquals(func + " " + value + " " + unit, d.Func + " " + d.ValueString + " " + d.Unit);
	}

	@Test
	public void metersConnectAndReadingsAreStored() {
		StandInMeter m = new StandInMeter("00:11:22:33:44:01", "M1", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		MultimeterClient c = connect(m);
		// A good connection broadcasts exactly these two states, both with reason 1.
		assertEquals("[2/1, 3/1]", states.toString());
		m.send(new byte[] { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 });
		assertReading(c, 0, "DC", "12.34", "V");
		assertEquals(12.34, c.getReceivedData().get(0).Value, 1e-9);

		StandInMeter b35 = new StandInMeter("00:11:22:33:44:02", "B35", (byte) 0x23, (byte) 80, (byte) 0, (byte) 1, (byte) 0, (byte) 0xFF);
		c = connect(b35);
		assertEquals("[2/1, 3/1]", states.toString());
		b35.send(new byte[] { '+', '1', '2', '3', '4', ' ', '1', 0x30, 0, 0, (byte) 0x80, 0, '\r', '\n' });
		assertReading(c, 0, "DCV-", "1.234", "V");
	}

	@Test
	public void refusedMetersAndAGoodOneAfter() {
		connect(new StandInMeter("00:11:22:33:44:03", "X", (byte) 0x55, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0));
		// A refused meter gets the same two broadcasts and then two more, ending in 1/3: reason 6
		// for another series here, 4 for a wrong handshake reply below.
		assertEquals("[2/1, 3/1, 1/6, 1/3]", states.toString());

		StandInMeter liar = new StandInMeter("00:11:22:33:44:04", "L", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		liar.wrongReply = true;
		connect(liar);
		assertEquals("[2/1, 3/1, 1/4, 1/3]", states.toString());

		StandInMeter m = new StandInMeter("00:11:22:33:44:05", "M", (byte) 0x29, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		MultimeterClient c = connect(m);
		// After two refusals, a meter of an accepted series still gets the plain two-broadcast
		// sequence and stores its reading.
		assertEquals("[2/1, 3/1]", states.toString());
		m.send(new byte[] { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 });
		assertEquals(1, c.getReceivedData().size());
	}

	@Test
	public void aKeyPressWaitsForTheReadInFlight() {
		StandInMeter m = new StandInMeter("00:11:22:33:44:06", "K", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		MultimeterClient c = connect(m);
		c.sendCommand(MultimeterClient.READ_DEVICEINFO, null); // the battery poll's info read, answered later
		// The key write must not reach the meter while the read is in flight; once idle() lets the
		// read's answer arrive, the key is written.
		c.cwrite(new byte[] { 0x02, 0x01 });
		assertEquals(0, m.keys.size());
		idle();
		assertEquals(1, m.keys.size());
	}
}
