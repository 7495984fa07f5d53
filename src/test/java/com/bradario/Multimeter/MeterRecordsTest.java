/*
 * Drives the app's screens for a meter's own flash recording. The tests cover starting a recording
 * with an interval and a count, reading the stored records into a CSV file and a chart, aborting a
 * read, the prompt shown when a connected meter is already recording, and how flash words turn
 * into CSV rows. pick connects a meter through the two-channel page's result and opens the
 * single-channel page. open then taps that page's record menu and builds the screen it starts.
 * read chains these with the read page's progress dialog and returns the file the chart is told to
 * open; csv turns that UTF-16 file into text that can be compared.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradario.Multimeter.ble.command.HexCmds;
import com.brinodex.MultimeterBLE.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInMeter;

/** The meter's own recording, reading its records, the "meter is recording" dialog. */
public class MeterRecordsTest extends AppTest {
	/**
	 * One record block shared by the read tests; the expected CSV rows show it as DC 12.34 V
	 * followed by DC -12.34 V.
	 */
	private static final byte[] DC_12_34 = { 0x22, (byte) 0xF0, (byte) 0xD2, 0x04, (byte) 0xD2, (byte) 0x84 };
	/**
	 * Set by pick and used by open, so pick must run before open.
	 */
	private Activity single;

	/** A meter of series 0x21, firmware 0.1.fwC, with the given flash flag. */
	private static StandInMeter meter(String address, int fwC, int flash) {
		// The last argument is the flash flag: recordingMeterAsksOnceKeepOrStop passes 1 to get
		// the meter-is-recording prompt, the other tests pass 0.
		return new StandInMeter(address, "DMM", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) fwC, (byte) flash);
	}

	/** The screen that `from` started last. */
	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()).getComponent() == null);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// Builds the screen from the very intent the app sent, so its extras reach the screen.
		T a = Robolectric.buildActivity(screen, i).setup().get();
		idle();
		return a;
	}

	/** Picks the meter for the two-channel page's left channel, then opens the single page. */
	private MultimeterClient pick(StandInMeter m) {
		MultimeterActivity page = Robolectric.buildActivity(MultimeterActivity.class).setup().get();
		// Calls onActivityResult directly, with the left channel's view id as the request code and
		// the meter's address as the picked device.
		page.onActivityResult(R.id.channel_left, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, m.device.getAddress()));
		idle();
		page.findViewById(R.id.single_page).performClick();
		single = started(page, MultimeterSingleChannelActivity.class);
		// The client is looked up by the same address the result carried.
		return MultimeterActivity.getClient(m.device.getAddress());
	}

	/** Taps the channel's record button and the menu item; returns the screen it starts. */
	private <T extends Activity> T open(int item, Class<T> screen) {
		single.findViewById(R.id.recordSetting).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem mi = p.getMenu().findItem(item);
		// The item must be enabled before it is tapped; abortStopsADump shows it is disabled once
		// the link is closed.
		assertTrue(mi.isEnabled());
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(mi);
		return started(single, screen);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String csv(File f) throws Exception {
		// Decodes the file as UTF-16 and folds each comma-tab separator to a bare comma, so the
		// expected rows read as plain CSV.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16).replace(",\t", ",");
	}

	@Test
	public void recordSettingSendsDateAndRecordThenCloses() {
		StandInMeter m = meter("00:11:22:33:55:01", 2, 0);
		MultimeterClient c = pick(m);
		Activity s = open(R.id.open_record_setting, MultimeterRecordSettingActivity.class);
		s.findViewById(R.id.recordsettingStart).performClick();
		// Starting with empty fields only shows this toast; the meter's command lists are first
		// read after the valid start below.
		assertEquals("Interval and number must be above zero", ShadowToast.getTextOfLatestToast());
		EditText interval = (EditText) s.findViewById(R.id.settingInterval);
		interval.setText("0");
		// Typing 0 into the interval field leaves it showing 1, so the field never holds zero.
		assertEquals("1", interval.getText().toString());
		interval.setText("60");
		((EditText) s.findViewById(R.id.settingRecLen)).setText("10");
		// Interval 60 with 10 records forecasts 540 s, which is 60 times the 9 gaps between ten
		// records, shown as 9Min 0Sec.
		assertEquals("Recording takes about  9Min 0Sec", text(s, R.id.forecastTimeTv));
		s.findViewById(R.id.recordsettingStart).performClick();
		idle();
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		// The date command is compared on its first five bytes only, leaving its later bytes free
		// to differ from a freshly built one.
		assertArrayEquals(Arrays.copyOf(new HexCmds().getDateCmd(), 5), Arrays.copyOf(m.dates.get(0), 5));
		assertArrayEquals(new HexCmds().getRecordCmd(60, 10), m.recordCmds.get(0));
		assertEquals(3, c.getState());
		// After one more second the client's state drops from 3 to 1, and the page reports the
		// closed link and offers Back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, c.getState());
		assertEquals("The connection is closed", text(s, R.id.recordSettingHint));
		assertEquals("Back", text(s, R.id.recordsettingStart));
	}

	/** Reads the meter's records on its record-read page under `name`; returns the file shown. */
	private File read(StandInMeter m, String name, int size) {
		pick(m);
		Activity r = open(R.id.open_record_read, MultimeterRecordReadActivity.class);
		// The info line shows the record size in bytes: 22 for the meter with dates below and 10
		// for the one without.
		assertEquals(" " + size + " bytes", text(r, R.id.readDeviceInfo));
		((EditText) r.findViewById(R.id.filename)).setText(name);
		r.findViewById(R.id.recordreadstart).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog is showing right after the start and is gone after idle, having
		// reached size of size.
		assertTrue(d.isShowing());
		idle();
		assertFalse(d.isShowing());
		assertEquals("Reading: " + size + "/" + size, shadowOf(d).getMessage());
		assertEquals("Back", text(r, R.id.recordreadstart));
		r.findViewById(R.id.recordDisplayData).performClick();
		// Display Data starts the chart with the CSV path as an extra; the file must sit in
		// multimeter/OfflineFiles under external storage.
		Intent chart = shadowOf(r).getNextStartedActivity();
		assertEquals(MultimeterChartActivity.class.getName(), chart.getComponent().getClassName());
		File f = new File(chart.getStringExtra("extra_open_file_path"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "multimeter/OfflineFiles"), f.getParentFile());
		return f;
	}

	@Test
	public void recordReadWithDatesSavesTheTypedNameAndShowsIt() throws Exception {
		StandInMeter m = meter("00:11:22:33:55:02", 2, 0);
		// The rows' times follow the header time one interval apart, so with interval 5 the two
		// readings are stamped 10:30:05 and 10:30:10 on 2024-12-15.
		m.date = new byte[] { 20, 24, 12, 15, 10, 30, 0, 0 };
		m.interval = 5;
		m.records = DC_12_34;
		File f = read(m, "bench", 22);
		// The file name is [Offline]_, then the typed name, then two six-digit groups and .csv.
		assertTrue(f.getName(), f.getName().matches("\\[Offline\\]_bench_\\d{6}_\\d{6}\\.csv"));
		assertEquals("0,DC,12.34,V,10:30:05,2024-12-15\r\n1,DC,-12.34,V,10:30:10,2024-12-15\r\n", csv(f));
		MultimeterChartActivity chart = Robolectric.buildActivity(MultimeterChartActivity.class,
				new Intent().putExtra("extra_open_file_path", f.getPath())).setup().get();
		// shown lists the file name, each row, and the plotted points, which use the row index as
		// x and the value as y.
		ChartTest.settle();
		assertEquals(f.getName() + ": 0 DC 12.34 V 10:30:05 1 DC -12.34 V 10:30:10 (0.0,12.34 1.0,-12.34 )\n",
				ChartTest.shown(chart));
	}

	@Test
	public void recordReadWithoutDatesTakesTheMetersName() throws Exception {
		// With fwC 0 the read size is 10 bytes instead of 22, and the rows get empty time and date
		// columns.
		StandInMeter m = meter("00:11:22:33:55:03", 0, 0);
		m.records = DC_12_34;
		// An empty typed name falls back to the meter's name, DMM, in the file name.
		File f = read(m, "", 10);
		assertTrue(f.getName(), f.getName().startsWith("[Offline]_DMM_"));
		assertEquals("0,DC,12.34,V,,\r\n1,DC,-12.34,V,,\r\n", csv(f));
	}

	@Test
	public void abortStopsADump() {
		StandInMeter m = meter("00:11:22:33:55:04", 0, 0);
		m.records = DC_12_34;
		MultimeterClient c = pick(m);
		Activity r = open(R.id.open_record_read, MultimeterRecordReadActivity.class);
		r.findViewById(R.id.recordreadstart).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The reading dialog's positive button aborts: no file is kept, the OfflineFiles folder is
		// not created, the client's state drops to 1 and the button reverts to Read.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(1, c.getState());
		assertNull(c.getFlashDataFileAsSaved());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "multimeter/OfflineFiles").exists());
		assertEquals("Read", text(r, R.id.recordreadstart));
		single.findViewById(R.id.recordSetting).performClick();	// the link is closed: no record items
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.open_record_read).isEnabled());
	}

	@Test
	public void recordingMeterAsksOnceKeepOrStop() {
		// Flash flag 1 makes the prompt appear as soon as the meter is picked.
		StandInMeter m = meter("00:11:22:33:55:05", 2, 1);
		MultimeterClient c = pick(m);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The meter is recording. Keep it recording?", shadowOf(d).getMessage().toString());
		assertEquals("Keep recording", d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Stop recording", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		int shown = ShadowDialog.getShownDialogs().size();
		// Thirteen more seconds show no further dialog, so the question is asked once per
		// connection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Keep recording sends no stop command and leaves the client in state 3.
		assertEquals(0, m.stops.size());
		assertEquals(3, c.getState());

		StandInMeter m2 = meter("00:11:22:33:55:06", 2, 1);
		connect(m2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// A second meter gets its own new prompt, and Stop recording sends exactly the stop-record
		// command.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertArrayEquals(new HexCmds().getStopRecordCmd(), m2.stops.get(0));
	}

	/**
	 * Gear words set function, prefix, unit and decimals for the readings after them; a reading's
	 * time is the header's date plus its word's place times the interval.
	 */
	@Test
	public void flashWordsGearsValuesDatesAndOverRange() throws Exception {
		StandInMeter m = meter("00:11:22:33:55:07", 2, 0);
		m.date = new byte[] { 20, 5, 3, 7, 9, 8, 59, 0 };
		// Each record is a gear word and then a value word, so reading n sits at word place 2n+1:
		// reading 0 is 09:08:59 plus 61 s, that is 09:10:00, and reading 1 is plus 183 s, that is
		// 09:12:02.
		m.interval = 61;
		m.records = new byte[] { 0x59, (byte) 0xF0, (byte) 0xD2, 0x04,	// AC mV 0.0, 1234
				(byte) 0x93, (byte) 0xF0, (byte) 0xD2, (byte) 0x84,	// DC uA 0.000, -1234
				0x2F, (byte) 0xF1, 0, 0,	// RES KΩ over range
				0x26, (byte) 0xF2, 0, 0,	// TEMP ℃ under range
				(byte) 0xE9, (byte) 0xF1, (byte) 0xF4, 0x01,	// DUTY (no prefix) 00.0, 500
				(byte) 0xB4, (byte) 0xF1, 0x39, 0x30 };	// Hz MHz 0.0000, 12345
		MultimeterClient c = connect(m);
		// Sends the first read command itself instead of going through the read page, then reads
		// back the file the client saved.
		c.sendCommand(MultimeterClient.WRITE_READFLASH, new HexCmds().getRead1Cmd());
		idle();
		assertEquals("0,AC,123.4,mV,09:10:00,2005-03-07\r\n1,DC,-1.234,uA,09:12:02,2005-03-07\r\n"
				+ "2,RES,OL,KΩ,09:14:04,2005-03-07\r\n3,TEMP,UL,℃,09:16:06,2005-03-07\r\n"
				+ "4,DUTY,50.0,%,09:18:08,2005-03-07\r\n5,Hz,1.2345,MHz,09:20:10,2005-03-07\r\n",
				csv(c.getFlashDataFileAsSaved()));
	}
}
