/*
 * Drives MultimeterActivity under Robolectric as a user would and checks what it shows. open()
 * starts the page from the package's launch intent, and tapAndPick runs the DevicePickerActivity
 * round trip that a tapped control starts for a result. The StandInMeter devices then send frames,
 * and their readings must appear in the two channel views, toasts, dialogs and the saved CSV.
 * Every helper reads the page field, so open() must run first. MultimeterActivity.getClients() is
 * static, so clients connected before open(), as in clientRotation, are already known to the page.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradario.Multimeter.bt2.DevicePickerActivity;
import com.bradario.Multimeter.service.CPeriodService;
import com.brinodex.MultimeterBLE.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInMeter;

public class TwoChannelPageTest extends AppTest {
	/**
	 * A frame the tests expect to show as AUTO, DC 12.34 V on a channel and to be saved as the
	 * first CSV row with DC, 12.34 and V.
	 */
	private static final byte[] DC_12_34 = { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 };

	/**
	 * Set by open() and null before it, so channel, text, tapAndPick and shown throw a
	 * NullPointerException if open() has not run.
	 */
	private MultimeterActivity page;

	/** Starts the page as the launcher does. */
	private void open() {
		// Checking the launch intent's component makes the test fail if the launcher entry is not
		// MultimeterActivity; setup() then takes the page through create, start and resume.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MultimeterActivity.class.getName(), launch.getComponent().getClassName());
		page = Robolectric.buildActivity(MultimeterActivity.class, launch).setup().get();
	}

	/**
	 * Never reset here, so addresses keep rising across the class's tests: the first meter() call
	 * gives 00:11:22:33:55:01, the next :02.
	 */
	private static int n;

	private static StandInMeter meter(String name, int series, int flash) {
		// Only the name, the series and the last byte vary between meters; series 0x21 is accepted
		// in these tests and 0x55 is refused.
		return new StandInMeter(String.format("00:11:22:33:55:%02X", ++n), name, (byte) series, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) flash);
	}

	private MultimeterChannelView channel(int id) {
		return (MultimeterChannelView) page.findViewById(id);
	}

	/**
	 * Joins the texts of the given views of one channel with single spaces, and substring(1) drops
	 * the leading space; mode, func, value and unit thus read as "AUTO, DC 12.34 V". With no ids
	 * it throws, since substring(1) of an empty string is out of range.
	 */
	private String text(int channel, int... ids) {
		String t = "";
		for (int id : ids)
			t += " " + ((TextView) channel(channel).findViewById(id)).getText();
		return t.substring(1);
	}

	/** Taps the view, runs the picker it opens, taps the meter's row, and hands the result back. */
	private int tapAndPick(View v, StandInMeter m) {
		v.performClick();
		// The click must have started DevicePickerActivity for a result; that intent and its
		// request code are used again below.
		IntentForResult r = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(DevicePickerActivity.class.getName(), r.intent.getComponent().getClassName());
		DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, r.intent).setup().get();
		// Lets the picker's list fill first; the first row containing the name is clicked, so no
		// earlier row may contain the meter's name.
		idle();
		shadowOf((ListView) picker.findViewById(android.R.id.list)).clickFirstItemContainingText(m.device.getName());
		// A row click must set the picker's result and finish it before that result is read.
		assertTrue(picker.isFinishing());
		// Robolectric hands the result to the page's onActivityResult under the request code the
		// picker was started with; the idle() after it lets the connection the page starts finish.
		shadowOf(page).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		// The request code tells which control opened the picker: a channel's id for its title or
		// button, R.id.multimeter_activity for the connect button.
		return r.requestCode;
	}

	private void connectButton(StandInMeter m) {
		tapAndPick(page.findViewById(R.id.connect_device), m);
	}

	@Test
	public void startRemindsRunsThePeriodServiceAndBackTwiceQuits() {
		// commit() writes at once, so the page reads record_on and record_number 15 when it
		// starts; that 15 must come back as the service's PERIOD extra.
		ctx.getSharedPreferences("preference_persist", Context.MODE_PRIVATE).edit()
				.putBoolean("record_on", true).putInt("record_number", 15).commit();
		open();
		assertEquals(page.getString(R.string.remind), ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(page).getNextStartedService();
		assertEquals(CPeriodService.class.getName(), service.getComponent().getClassName());
		assertEquals(15, service.getIntExtra("com.bradario.Multimeter.CPeriodService.extra.PERIOD", 0));

		// The first back press only shows the backremind toast and keeps the page; the second
		// finishes it.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(page.getString(R.string.backremind), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void exitFromTheMenuAndThePopupAsksThenEndsTheProcess() {
		open();
		// The options menu and the exit popup lead to the same confirm dialog: its negative button
		// leaves the process alive, its positive one kills it and finishes the page.
		shadowOf(page).clickMenuItem(R.id.menu_exit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.dialog_message_exit), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// ShadowProcess records a kill of this pid instead of ending the test JVM.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		page.findViewById(R.id.exit).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with its exit item, as a tap on that row would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_exit));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(page.isFinishing());
	}

	@Test
	public void pickedMetersConnectIntoTheirChannels() {
		open();
		StandInMeter a = meter("Left meter", 0x21, 0);
		StandInMeter b = meter("Right meter", 0x21, 0);
		// With both channels empty, the connect button's meter takes the left channel, and that
		// channel's button switches to the ic_connected drawable.
		connectButton(a);
		assertEquals("Left meter", text(R.id.channel_left, R.id.title));
		assertEquals(R.drawable.ic_connected, shadowOf(((ImageButton) channel(R.id.channel_left)
				.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
		assertTrue(ShadowToast.showedToast(page.getString(R.string.toast_connecting, "Left meter")));
		assertTrue(ShadowToast.showedToast(page.getString(R.string.toast_connect_success, "Left meter")));

		// Tapping an empty channel's title also opens the picker, and it shows the titleditremind
		// toast.
		tapAndPick(channel(R.id.channel_right).findViewById(R.id.title), b);
		assertTrue(ShadowToast.showedToast(page.getString(R.string.titleditremind)));
		assertEquals("Right meter", text(R.id.channel_right, R.id.title));
		assertEquals(2, MultimeterActivity.getClients().size());
	}

	@Test
	public void thePickerListsMetersOnceBluetoothIsOnAndWhileItScansAgain() {
		open();
		// Made while Bluetooth is off, so the picker can list it only after Bluetooth comes on.
		meter("Late", 0x21, 0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		page.findViewById(R.id.connect_device).performClick();
		DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class,
				shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
		// Accepts the dialog the picker shows while Bluetooth is off; after the state-change
		// broadcast that follows, the known meter must be in the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		assertTrue(shadowOf(list).findIndexOfItemContainingText("Late") >= 0);

		String scan = picker.getString(R.string.bluetooth_preference_scan_title);
		shadowOf(list).clickFirstItemContainingText(scan);
		shadowOf(list).clickFirstItemContainingText(scan); // restarts it: the cancelled one ends
		// This finished broadcast belongs to the cancelled scan; a device found after it must
		// still be added to the list.
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:66:01");
		shadowOf(found).setName("Found");
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertTrue(shadowOf(list).findIndexOfItemContainingText("Found") >= 0);
	}

	@Test
	public void metersOfAnotherSeriesOrAWrongHandshakeAreRefused() {
		open();
		StandInMeter liar = meter("Liar", 0x21, 0);
		liar.wrongReply = true;
		// Series 0x55 is refused with the series toast, and the liar's wrong handshake reply gets
		// the device toast; neither takes a channel or stays in getClients().
		tapAndPick(channel(R.id.channel_left).findViewById(R.id.button), meter("Other", 0x55, 0));
		assertTrue(ShadowToast.showedToast(page.getString(R.string.toast_unauthorize_series, "Other")));
		tapAndPick(channel(R.id.channel_right).findViewById(R.id.button), liar);
		assertTrue(ShadowToast.showedToast(page.getString(R.string.toast_unauthorize_device, "Liar")));
		assertEquals(page.getString(R.string.no_device), text(R.id.channel_left, R.id.title));
		assertEquals(page.getString(R.string.no_device), text(R.id.channel_right, R.id.title));
		assertTrue(MultimeterActivity.getClients().isEmpty());
	}

	@Test
	public void readingsOfBothFrameKindsShowOnTheirChannels() {
		open();
		StandInMeter common = meter("Common", 0x21, 0);
		// The second frame kind below is sent by this meter, with series 0x23 and last byte 0xFF.
		StandInMeter b35 = meter("B35", 0x23, 0xFF);
		connectButton(common);
		connectButton(b35);
		common.send(DC_12_34);
		// A fourteen-byte frame of the other kind, ending in CR LF, that must show as MANUAL DCmA
		// -012.3 mA.
		b35.send(new byte[] { '-', '0', '1', '2', '3', ' ', '4', 0x10, 0, 0x40, 0x40, 0, '\r', '\n' });
		idle();
		// The first meter connected took the left channel and the second took the right.
		assertEquals("AUTO, DC 12.34 V", text(R.id.channel_left, R.id.mode, R.id.func, R.id.value, R.id.unit));
		assertEquals("MANUAL DCmA -012.3 mA", text(R.id.channel_right, R.id.mode, R.id.func, R.id.value, R.id.unit));
	}

	@Test
	public void disconnectReleasesTheMeterAndSavesItsReadings() throws Exception {
		open();
		StandInMeter m = meter("Saved", 0x21, 0);
		connectButton(m);
		m.send(DC_12_34);
		// A second reading, which must be saved as CSV row 1 with RES, OL and Ω.
		m.send(new byte[] { 0x27, 0x01, 0x01, 0x00, 0x00, 0x00 });
		// Tapping a connected channel's title asks to disconnect instead of opening the picker.
		channel(R.id.channel_left).findViewById(R.id.title).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.dialog_message_confirm_disconnect, "Saved"), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(page.getString(R.string.no_device), text(R.id.channel_left, R.id.title));
		assertEquals("", text(R.id.channel_left, R.id.value));
		// Disconnecting must close the meter's GATT connection, clear the channel's value and drop
		// the client.
		assertTrue(shadowOf(m.gatt).isClosed());
		assertTrue(MultimeterActivity.getClients().isEmpty());

		// Exactly one file named after the meter with an underscore must exist, so a leftover
		// Saved_ CSV in storage would fail this test.
		File[] csv = Environment.getExternalStorageDirectory().listFiles((dir, n) -> n.startsWith("Saved_") && n.endsWith(".csv"));
		assertEquals(1, csv.length);
		// UTF_16 decoding honours a byte-order mark and assumes big-endian without one. Rows end
		// in CR LF and fields are split by a comma and a tab; the last two fields need only be
		// non-empty and free of commas.
		String[] rows = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_16).split("\r\n");
		assertEquals(2, rows.length);
		assertTrue(rows[0], rows[0].matches("0,\tDC,\t12\\.34,\tV,\t[^,]+,\t[^,]+"));
		assertTrue(rows[1], rows[1].matches("1,\tRES,\tOL,\tΩ,\t[^,]+,\t[^,]+"));
	}

	private void fling(float fromX, float toX) {
		// Three touch events 20 ms apart at y 100 on the page's root view; fling(250, 50) moves
		// 200 px leftwards in 40 ms.
		View root = page.findViewById(R.id.multimeter_activity);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private String shown() {
		// The left and right channel titles joined as "left|right", for example "A|B".
		return text(R.id.channel_left, R.id.title) + "|" + text(R.id.channel_right, R.id.title);
	}

	@Test
	public void nextAndAFlingRotateThreeMetersOverTheTwoChannels() {
		open();
		connectButton(meter("A", 0x21, 0));
		connectButton(meter("B", 0x21, 0));
		connect(meter("C", 0x21, 0)); // connected from another page
		assertEquals("A|B", shown());
		// Next moves each channel to its successor in the client list, so A|B becomes B|C.
		page.findViewById(R.id.next_dev).performClick();
		assertEquals("B|C", shown());
		fling(50, 250); // left to right: no change
		assertEquals("B|C", shown());
		// A right-to-left fling rotates forward like next and wraps past the end, so B|C becomes
		// C|A.
		fling(250, 50);
		assertEquals("C|A", shown());
	}

	@Test
	public void clientRotation() {
		MultimeterClient a = connect(meter("A", 0x21, 0));
		// A lone client has no other client to move to, so the result is null.
		assertNull(MultimeterActivity.getNextClient(a, MultimeterActivity.NEXT_CLIENT));
		MultimeterClient b = connect(meter("B", 0x21, 0));
		MultimeterClient c = connect(meter("C", 0x21, 0));
		// From null the first client comes back. From the last client, c, it wraps to a, and
		// previous from a wraps back to c.
		assertSame(a, MultimeterActivity.getNextClient(null, MultimeterActivity.NEXT_CLIENT));
		assertSame(b, MultimeterActivity.getNextClient(a, MultimeterActivity.NEXT_CLIENT));
		assertSame(a, MultimeterActivity.getNextClient(c, MultimeterActivity.NEXT_CLIENT));
		assertSame(c, MultimeterActivity.getNextClient(a, MultimeterActivity.PREVIOUS_CLIENT));

		open(); // the page shows none of them: next fills the right channel with the left's successor
		page.findViewById(R.id.next_dev).performClick();
		assertEquals(page.getString(R.string.no_device) + "|A", shown());
	}

	@Test
	public void requestCodesOfTheTwoChannels() {
		open();
		StandInMeter l = meter("L", 0x21, 0), r = meter("R", 0x21, 0);
		// A channel's title and its button both start the picker with that channel's id as the
		// request code.
		assertEquals(R.id.channel_right, tapAndPick(channel(R.id.channel_right).findViewById(R.id.button), r));
		assertEquals(R.id.channel_left, tapAndPick(channel(R.id.channel_left).findViewById(R.id.title), l));
		assertEquals("L|R", shown());
		// both channels taken: the connect button's meter replaces the right one
		StandInMeter x = meter("X", 0x21, 0);
		assertEquals(R.id.multimeter_activity, tapAndPick(page.findViewById(R.id.connect_device), x));
		assertEquals("L|X", shown());
		// R is replaced only on screen; it stays connected, so three clients remain.
		assertEquals(3, MultimeterActivity.getClients().size());
	}
}
