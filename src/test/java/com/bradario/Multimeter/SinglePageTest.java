/*
 * Drives the two-channel and single-channel meter pages. The tests cover renaming a channel and
 * what is then sent to the meter, switching meters by buttons and swipes, which keys each meter
 * series offers, the fullscreen reading, and spoken readings. page connects meters through the
 * connect bar's result as a user does. open builds whichever page was just started while pausing
 * and stopping the opener. speak passes the voice check and readies the engine before switching
 * speech on. Frames are sent through StandInMeter, and keys and renames show what the pages wrote
 * back to a meter.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.MultimeterBLE.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.StandInMeter;

public class SinglePageTest extends AppTest {
	/**
	 * One common-format frame; these tests expect it shown as 012.34 or 12.34 V and spoken as
	 * DC12.34volt.
	 */
	static final byte[] DC_12_34 = { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 };

	static StandInMeter meter(int n, int series, int fwC) {
		// Address and name end in n, so meter(1, ...) is M1, and n must be one digit for the
		// address to keep six two-digit groups; series 0x23 gets flash flag 0xFF, the others 0.
		return new StandInMeter("00:11:22:33:55:1" + n, "M" + n, (byte) series, (byte) 80, (byte) 0, (byte) 1, (byte) fwC,
				(byte) (series == 0x23 ? 0xFF : 0));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String keys(StandInMeter m) {
		List<String> l = new ArrayList<String>();
		// Each key command the meter received, printed as its bytes, for example [1, 1].
		for (byte[] k : m.keys)
			l.add(Arrays.toString(k));
		return l.toString();
	}

	/** The two-channel page, each meter picked from the connect bar as a user does. */
	static ActivityController<MultimeterActivity> page(StandInMeter... ms) {
		ActivityController<MultimeterActivity> c = Robolectric.buildActivity(MultimeterActivity.class).setup();
		for (StandInMeter m : ms) {
			// Each round taps connect and answers the activity it started with the picked address,
			// so the meters fill channels in argument order.
			c.get().findViewById(R.id.connect_device).performClick();
			ShadowActivity s = shadowOf(c.get());
			s.receiveResult(s.getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, m.device.getAddress()));
			idle();
		}
		return c;
	}

	/** Opens the page the activity has just started, the opener going to the back. */
	static <T extends Activity> T open(ActivityController<?> from, Class<T> page) {
		Intent i = shadowOf(from.get()).getNextStartedActivity();
		// The opener is paused and stopped before the new page is built, as when the new page
		// covers it.
		from.pause().stop();
		T a = Robolectric.buildActivity(page, i).setup().get();
		idle();
		return a;
	}

	static MultimeterSingleChannelActivity single(ActivityController<MultimeterActivity> multi) {
		multi.get().findViewById(R.id.single_page).performClick();
		return open(multi, MultimeterSingleChannelActivity.class);
	}

	/** A swipe (a tap where x1 == x2) across the view at height y. */
	static void swipe(View v, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up events 20 ms apart, with the move at the midpoint.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** Long-presses the channel's title and enters the name; returns the rename dialog. */
	static AlertDialog rename(View channel, String name) {
		// A long click on the title opens the rename dialog, and its positive button applies the
		// name.
		channel.findViewById(R.id.title).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.title_edit)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	/** Turns speech on for the single page's meter, the voice check passed and the engine ready. */
	static ShadowTextToSpeech speak(MultimeterSingleChannelActivity s) {
		ShadowActivity sh = shadowOf(s);
		// Answers the voice-check activity with pass, makes US English available and fires the
		// engine's init callback, so pressing tts can speak at once.
		sh.receiveResult(sh.getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		s.findViewById(R.id.tts).performClick();
		return tts;
	}

	static void seconds(int n) {
		ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS);
	}

	@Test
	public void renameShowsKeepsAndSendsTheName() {
		StandInMeter m = meter(1, 0x21, 1);
		MultimeterActivity a = page(m).get();
		View left = a.findViewById(R.id.channel_left);
		rename(left, "Bench");
		assertEquals("Bench", text(left, R.id.title));
		// Exactly one rename command, six bytes long, reached the meter for the five-letter name.
		assertEquals("[[78, 66, 101, 110, 99, 104]]", Arrays.deepToString(m.renames.toArray()));

		m.send(DC_12_34);
		// Tapping the title and confirming saves a file in external storage whose name starts with
		// the new name and an underscore.
		left.findViewById(R.id.title).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Environment.getExternalStorageDirectory().list((d, n) -> n.startsWith("Bench_")).length);
	}

	@Test
	public void renameNeedsAConnectedMeterAndIsSentFromFirmware011() {
		StandInMeter old = meter(1, 0x21, 0), m = meter(2, 0x21, 1);
		ActivityController<MultimeterActivity> c = page();
		View left = c.get().findViewById(R.id.channel_left), right = c.get().findViewById(R.id.channel_right);
		left.findViewById(R.id.title).performLongClick();
		// With no meter connected, a long click only shows a reminder toast and opens no dialog.
		assertEquals(c.get().getString(R.string.titleditremind), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		c = page(old, m);
		left = c.get().findViewById(R.id.channel_left);
		right = c.get().findViewById(R.id.channel_right);
		// For the firmware-0 meter the 26-letter name is cut to 20 letters, the dialog uses the
		// other-device title, and nothing is sent.
		AlertDialog d = rename(left, "abcdefghijklmnopqrstuvwxyz");
		assertEquals(c.get().getString(R.string.devname_other_edit), shadowOf(d).getTitle());
		assertEquals("abcdefghijklmnopqrst", text(left, R.id.title));
		assertTrue(old.renames.isEmpty());
		// For the firmware-1 meter the dialog uses the vendor title, only 15 letters are kept, and
		// a 16-byte rename command is sent.
		d = rename(right, "abcdefghijklmnopqrstuvwxyz");
		assertEquals(c.get().getString(R.string.devname_vender_edit), shadowOf(d).getTitle());
		assertEquals("abcdefghijklmno", text(right, R.id.title));
		assertEquals(16, m.renames.get(0).length);
	}

	@Test
	public void singlePageDrivesOneMeterAndGoesBack() {
		StandInMeter m1 = meter(1, 0x29, 2), m2 = meter(2, 0x29, 2), m3 = meter(3, 0x29, 2);
		ActivityController<MultimeterActivity> multi = page(m1);
		// m2 and m3 are connected without going through the page, so only M1 fills a channel at
		// first.
		connect(m2);
		connect(m3);
		MultimeterSingleChannelActivity s = single(multi);
		assertEquals("M1", text(s, R.id.title));
		assertEquals(View.GONE, s.findViewById(R.id.battary).getVisibility());
		m1.send(DC_12_34);
		idle();
		assertEquals("012.34", text(s, R.id.value));

		// Each button is clicked and then long-clicked; keys shows [button, 1] for a click and
		// [button, 0] for a long click, numbered 1 to 6 in this order, except Real's long click,
		// which waits for a dialog.
		for (int id : new int[] { R.id.select, R.id.Range, R.id.holdbtn, R.id.Real, R.id.hz, R.id.max_min }) {
			s.findViewById(id).performClick();
			s.findViewById(id).performLongClick();
		}
		// Confirming the dialog sends Real's pending [4, 0] last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[[1, 1], [1, 0], [2, 1], [2, 0], [3, 1], [3, 0], [4, 1], [5, 1], [5, 0], [6, 1], [6, 0], [4, 0]]", keys(m1));

		// Once made visible, the battery icon is hidden again within six seconds.
		s.findViewById(R.id.battary).setVisibility(View.VISIBLE);
		seconds(6);
		assertEquals(View.GONE, s.findViewById(R.id.battary).getVisibility());

		View root = s.findViewById(R.id.multimeter_single_channel_activity);
		s.findViewById(R.id.nextdev).performClick();
		assertEquals("M2", text(s, R.id.title));
		// A swipe along the bottom edge from left to right goes to the next meter, M3, and the
		// reverse returns to M2; from M2, two predev taps wrap round to M3.
		swipe(root, 100, 300, root.getHeight() - 1);
		assertEquals("M3", text(s, R.id.title));
		swipe(root, 300, 100, root.getHeight() - 1);
		assertEquals("M2", text(s, R.id.title));
		s.findViewById(R.id.predev).performClick();
		s.findViewById(R.id.predev).performClick();
		assertEquals("M3", text(s, R.id.title));

		s.findViewById(R.id.single_multi_page).performClick();
		Intent back = shadowOf(s).getNextStartedActivity();
		// The return intent resolves to a single-task activity, so the existing two-channel page
		// receives it through newIntent.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, ctx.getPackageManager().resolveActivity(back, 0).activityInfo.launchMode);
		idle();
		multi.newIntent(back).restart().resume();
		View page = multi.get().getWindow().getDecorView();
		// Back on the two-channel page, the left channel still shows M1 and the right one shows
		// M3, the meter last shown on the single page.
		assertEquals("M1|M3", text(page.findViewById(R.id.channel_left), R.id.title) + "|"
				+ text(page.findViewById(R.id.channel_right), R.id.title));
	}

	@Test
	public void singlePageKeysFollowTheSeriesOfTheMeterShown() {
		StandInMeter ow18 = meter(1, 0x12, 2), b33 = meter(2, 0x21, 2);
		ActivityController<MultimeterActivity> multi = page(ow18, b33);
		View root = multi.get().findViewById(R.id.multimeter_activity);
		// A tap (equal x) on the right quarter at mid height opens the single page for the right
		// channel's meter, M2.
		swipe(root, root.getWidth() * 3 / 4, root.getWidth() * 3 / 4, root.getHeight() / 2);
		MultimeterSingleChannelActivity s = open(multi, MultimeterSingleChannelActivity.class);
		assertEquals("M2", text(s, R.id.title));
		// For series 0x21, hold and Real are visible, hz reads Hz/Duty, and the blank max_min
		// sends no key; the 0x12 meter hides both, relabels the two buttons, and its max_min sends
		// [3, 1].
		assertEquals(View.VISIBLE, s.findViewById(R.id.holdbtn).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.Real).getVisibility());
		assertEquals("Hz/Duty ", text(s, R.id.hz) + " " + text(s, R.id.max_min));
		s.findViewById(R.id.max_min).performClick();
		assertEquals("[]", keys(b33));

		s.findViewById(R.id.nextdev).performClick();
		assertEquals(View.INVISIBLE, s.findViewById(R.id.holdbtn).getVisibility());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.Real).getVisibility());
		assertEquals("Δ/Hz/Duty Hold", text(s, R.id.hz) + " " + text(s, R.id.max_min));
		s.findViewById(R.id.max_min).performClick();
		assertEquals("[[3, 1]]", keys(ow18));
	}

	@Test
	public void fullscreenShowsTheReadingUntilShrink() {
		StandInMeter m = meter(1, 0x21, 2);
		ActivityController<MultimeterActivity> multi = page(m);
		multi.get().findViewById(R.id.single_page).performClick();
		ActivityController<MultimeterSingleChannelActivity> single = Robolectric.buildActivity(
				MultimeterSingleChannelActivity.class, shadowOf(multi.get()).getNextStartedActivity()).setup();
		single.get().findViewById(R.id.enlarge).performClick();
		// Tapping enlarge started fullscreen, and open pauses and stops the single page while
		// fullscreen is built.
		MultimeterFullscreenActivity f = open(single, MultimeterFullscreenActivity.class);
		assertEquals("M1", text(f, R.id.title));
		m.send(DC_12_34);
		idle();
		assertEquals("12.34 V", text(f, R.id.value) + " " + text(f, R.id.unit));
		f.findViewById(R.id.shrink).performClick();
		// Shrink finishes the fullscreen page.
		assertTrue(f.isFinishing());
	}

	@Test
	public void speechRepeatsTheReadingEveryFiveSecondsUntilPressedAgain() {
		StandInMeter m = meter(1, 0x21, 2);
		MultimeterSingleChannelActivity s = single(page(m));
		m.send(DC_12_34);
		idle();
		ShadowTextToSpeech tts = speak(s);
		// Switching speech on speaks the latest reading at once, with function, value and unit run
		// together without spaces.
		assertEquals("DC12.34volt", tts.getLastSpokenText());
		m.send(new byte[] { 0x22, 0x00, 0x04, 0x00, (byte) 0xD3, 0x04 });
		// Five seconds later the newer reading is spoken; after tts is pressed again, ten more
		// seconds bring nothing new.
		seconds(5);
		assertEquals("[DC12.34volt, DC12.35volt]", tts.getSpokenTextList().toString());
		s.findViewById(R.id.tts).performClick();
		seconds(10);
		assertEquals(2, tts.getSpokenTextList().size());
	}

	@Test
	public void speechSaysTheFunctionValueAndUnitWordsOfBothFrameKinds() {
		StandInMeter m = meter(1, 0x21, 2), b35 = meter(2, 0x23, 2);
		MultimeterSingleChannelActivity s = single(page(m, b35));
		ShadowTextToSpeech tts = speak(s);
		// Each frame is followed by five seconds so that it is spoken once; the inline comments
		// give the reading each should produce.
		byte[][] frames = { { (byte) 0x9B, 0x00, 0x00, 0x00, (byte) 0xDC, (byte) 0x85 }, // DC -1.500 mA
				{ 0x2A, 0x01, 0x00, 0x00, (byte) 0xE8, 0x03 }, // RES 10.00 KΩ
				{ (byte) 0xA3, 0x02, 0x00, 0x00, 0x00, 0x02 }, // DIODE 0.512 V
				{ 0x20, 0x03, 0x00, 0x00, (byte) 0x96, 0x00 } }; // hFE 150
		for (byte[] f : frames) {
			m.send(f);
			seconds(5);
		}
		// nextdev switches the page to the 0x23 meter, and speech carries on for that meter's
		// frames.
		s.findViewById(R.id.nextdev).performClick();
		b35.send(new byte[] { '+', '1', '2', '3', '4', ' ', '4', 0x30, 0, (byte) 0x80, 0x40, 0, '\r', '\n' }); // DC 123.4 μA
		seconds(5);
		// Spoken forms: negative for a minus sign, milli, kilo and micro for prefixes, diode and
		// transistor gain for those functions, and no function word for resistance.
		assertEquals("[DCnegative1.5milliampere, 10kiloohm, diode0.512volt, transistor gain150, DC123.4microampere]",
				tts.getSpokenTextList().toString());
	}
}
