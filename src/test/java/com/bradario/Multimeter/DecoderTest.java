/*
 * Checks that meter notification bytes become the same readings in two places: the client's stored
 * list and its data broadcast. This holds whether a frame arrives split across notifications,
 * several frames arrive in one call, or a stray byte sits between frames. Before each test, listen
 * registers a receiver that formats every broadcast the way check formats stored readings, so
 * check can compare one expected list against both. Tests feed bytes through StandInMeter.send or
 * call handleReceivedData_B33 directly. The last test round-trips a reading through a Parcel.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInMeter;

/** Live frames decoded through MultimeterClient as BluetoothLeClient feeds it (notifications). */
public class DecoderTest extends AppTest {
	/**
	 * Prefix shared by every extra key the receiver reads; each key is this prefix plus a field
	 * name such as DATA_INDEX.
	 */
	private static final String X = "com.bradario.Multimeter.MultimeterClient.extra.";
	private final List<String> broadcast = new ArrayList<String>();

	@Before
	public void listen() {
		// A zero interval lets every frame of a burst be stored; SettingsTest shows that readings
		// closer together than the interval are not stored.
		MultimeterClient.setIntervalTime(0);
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Formats each broadcast in the same field order and spacing as check formats
				// stored readings, so a missing extra shows up as -1, null or 0.0 and breaks the
				// match.
				broadcast.add(i.getIntExtra(X + "DATA_INDEX", -1) + " " + i.getStringExtra(X + "DATA_MODE") + " "
						+ i.getStringExtra(X + "DATA_FUNC") + " " + i.getStringExtra(X + "DATA_VALUESTRING") + " "
						+ i.getStringExtra(X + "DATA_UNIT") + " " + i.getDoubleExtra(X + "DATA_VALUE", 0));
			}
		}, new IntentFilter("com.bradario.Multimeter.MultimeterClient.action_data_received"));
	}

	/**
	 * Joins byte arrays and single ints into one array; an Integer part goes through
	 * ByteArrayOutputStream.write(int), which keeps its low eight bits, so 0x55 adds exactly one
	 * byte.
	 */
	private static byte[] cat(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof byte[])
				out.write((byte[]) p, 0, ((byte[]) p).length);
			else
				out.write((Integer) p);
		return out.toByteArray();
	}

	/**
	 * Both lists must equal expected in the same order, so each decoded frame must have been
	 * stored once and broadcast once.
	 */
	private void check(MultimeterClient c, String... expected) {
		idle();
		List<String> stored = new ArrayList<String>();
		for (MultimeterReceivedData d : c.getReceivedData())
			stored.add(d.Index + " " + d.Mode + " " + d.Func + " " + d.ValueString + " " + d.Unit + " " + d.Value);
		assertEquals(Arrays.asList(expected), stored);
		assertEquals(Arrays.asList(expected), broadcast);
	}

	@Test
	public void commonFramesSplitAndSeveralInOneCall() {
		StandInMeter m = new StandInMeter("00:11:22:33:66:01", "C", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		MultimeterClient c = connect(m);
		// Three 6-byte frames make 18 bytes; the first send stops after byte 4, mid-frame, and the
		// second carries the rest of frame one plus frames two and three, so a partial frame must
		// be buffered and several frames split from one call.
		byte[] all = cat(new byte[] { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 },
				new byte[] { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, (byte) 0x84 },
				new byte[] { 0x27, 0x01, 0x01, 0x00, 0x00, 0x00 });
		m.send(Arrays.copyOfRange(all, 0, 4));
		m.send(Arrays.copyOfRange(all, 4, 18));
		check(c, "0 AUTO, DC 12.34 V 12.34", "1 AUTO, DC -12.34 V -12.34", "2 HOLD, RES OL Ω 0.0");
	}

	@Test
	public void b35FramesSplitSeveralInOneCallAndAfterAGarbledByte() {
		StandInMeter m = new StandInMeter("00:11:22:33:66:02", "B", (byte) 0x23, (byte) 80, (byte) 0, (byte) 1, (byte) 0, (byte) 0xFF);
		MultimeterClient c = connect(m);
		// Each frame is 14 bytes ending in CR LF; the check strings below give the reading each
		// must decode to.
		byte[] f1 = { '+', '1', '2', '3', '4', ' ', '1', 0x30, 0, 0, (byte) 0x80, 0, '\r', '\n' };
		byte[] f2 = { '-', '0', '1', '2', '3', ' ', '4', 0x10, 0, 0x40, 0x40, 0, '\r', '\n' };
		byte[] f3 = { '+', '1', '5', '0', '0', ' ', '1', 0x10, 0, 0, 0x40, 0, '\r', '\n' };
		byte[] f4 = { '+', '9', '9', '9', '9', ' ', '1', 0x20, 0, 0, 0x20, 0, '\r', '\n' };
		m.send(Arrays.copyOfRange(f1, 0, 5));
		// This call completes f1, carries f2 whole, then one 0x55 byte, then f3, so the first
		// check sees only two readings.
		m.send(cat(Arrays.copyOfRange(f1, 5, 14), f2, 0x55, f3)); // a garbled byte after two frames
		check(c, "0 AUTO DCV- 1.234 V 1.234", "1 MANUAL DCmA -012.3 mA -12.3");
		m.send(f4); // the frame after the bad byte was kept and comes out with the next notification
		check(c, "0 AUTO DCV- 1.234 V 1.234", "1 MANUAL DCmA -012.3 mA -12.3", "2 MANUAL DCA- 1.500 A 1500.0",
				"3 AUTO RES OL Ω 6.0");
	}

	@Test
	public void b33FramesSeveralInOneCallAndSplit() {
		MultimeterClient c = connect(new StandInMeter("00:11:22:33:66:03", "B", (byte) 0x23, (byte) 80, (byte) 0, (byte) 1, (byte) 0, (byte) 0xFF));
		byte[] f1 = { 0x06, 0x00, 0x05, 0x05, 0x0B, 0x09, 0x0F, 0x02, 0x07, 0x00, 0x00, 0x00, 0x04, 0x00 };
		byte[] f2 = { 0x04, 0x08, 0x05, 0x0D, 0x0B, 0x01, 0x0F, 0x02, 0x07, 0x00, 0x08, 0x00, 0x08, 0x00 };
		byte[] all = cat(f1, f2, f1);
		// all holds 42 bytes; the first call passes 20 of them, f1 and 6 bytes of f2, and the
		// second passes the remaining 22, so f2 is split across the two calls and the last f1
		// arrives whole.
		c.handleReceivedData_B33(c, all, 20);
		c.handleReceivedData_B33(c, Arrays.copyOfRange(all, 20, 42), 22);
		check(c, "0 AUTO DCV- 12.34 V 12.34", "1 MANUAL DCA- -1.234 mA -1.234", "2 AUTO DCV- 12.34 V 12.34");
	}

	@Test
	public void readingComesBackFromAParcel() {
		MultimeterReceivedData d = new MultimeterReceivedData();
		d.Index = 3;
		d.ValueString = "1.5";
		// The position must be rewound to 0 after writing before reading back; only Index and
		// ValueString are set and compared.
		Parcel p = Parcel.obtain();
		p.writeParcelable(d, 0);
		p.setDataPosition(0);
		MultimeterReceivedData r = p.readParcelable(MultimeterReceivedData.class.getClassLoader());
		assertEquals(3 + " 1.5", r.Index + " " + r.ValueString);
	}
}
