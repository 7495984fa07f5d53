/*
 * Exercises the settings screen. Each row opens its own picker or text dialog, the values persist
 * and are read back by the chart and the start page, and the period row starts or stops
 * CPeriodService with its period in minutes. pick sets a TimePicker and type fills an edit box to
 * drive the dialogs. rows sums up every preference for one-line asserts. nextService, nextPeriod
 * and assertStopped read what the app asked the system to start or stop. Further tests cover
 * periodic saving, the pickers' minute steps and the provider's default row.
 */
package com.bradario.Multimeter;

import static com.bradario.Multimeter.ChartTest.click;
import static com.bradario.Multimeter.ChartTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.bradario.Multimeter.control.SetControl;
import com.bradario.Multimeter.service.CPeriodService;
import com.bradario.Multimeter.tools.widgets.CMinSecPickDialog;
import com.bradario.Multimeter.tools.widgets.CStringPool;
import com.bradario.Multimeter.tools.widgets.CTimePickDialog;
import com.bradario.Multimeter.tools.widgets.SettingProvider;
import com.brinodex.MultimeterBLE.R;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMeter;

public class SettingsTest extends AppTest {
	@Before
	public void touchMode() {
		// as on a phone: else the focused hour field undoes a new hour when OK clears focus
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** Sets the picker that is showing and presses the button. */
	static void pick(int h, int m, int button) throws Exception {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker's id is read by reflection from the platform's internal id class, since the
		// picker lives in a platform layout rather than the app's resources.
		TimePicker tp = (TimePicker) d.findViewById(Class.forName("com.android.internal.R$id").getField("timePicker").getInt(null));
		tp.setHour(h);
		tp.setMinute(m);
		// button is a dialog button constant such as AlertDialog.BUTTON_POSITIVE or
		// BUTTON_NEGATIVE.
		d.getButton(button).performClick();
		idle();
	}

	static void type(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText(text);
		// The positive button commits the text just typed into the dialog's android.R.id.edit
		// field.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Each row's summary (a check box: its state), and whether the period row is enabled. */
	static String rows(Activity s) {
		ListAdapter ad = ((ListView) s.findViewById(android.R.id.list)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			Preference p = (Preference) ad.getItem(i);
			// Check boxes contribute their checked state and other rows their summary, each
			// followed by a bar.
			sb.append(p instanceof CheckBoxPreference ? ((CheckBoxPreference) p).isChecked() : p.getSummary()).append('|');
		}
		// Ends with whether row 5, the period row, is enabled; in these tests it follows the
		// recording check box at row 4.
		return sb.append(((Preference) ad.getItem(5)).isEnabled()).toString();
	}

	Activity settings(Activity chart) {
		// With a chart, the screen is built from the intent the chart started; with null, from a
		// default intent.
		Activity s = Robolectric.buildActivity(MultimeterSettingActivity.class, chart == null ? null : shadowOf(chart).getNextStartedActivity()).setup().get();
		idle();
		return s;
	}

	Intent nextService() {
		return shadowOf((Application) ctx).getNextStartedService();
	}

	int nextPeriod() {
		// Yields 0 when the started service carries no period extra.
		return nextService().getIntExtra("com.bradario.Multimeter.CPeriodService.extra.PERIOD", 0);
	}

	void assertStopped() {
		assertEquals(CPeriodService.class.getName(), shadowOf((Application) ctx).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void settingsFromTheChartAreStoredAndReadBack() throws Exception {
		StandInMeter m = ChartTest.meter("00:11:22:33:44:01", "M1");
		MultimeterClient c = connect(m);
		ActivityController<MultimeterChartActivity> ctl = Robolectric.buildActivity(MultimeterChartActivity.class).setup();
		MultimeterChartActivity chart = ctl.get();
		menu(chart, R.id.settings);
		Activity s = settings(chart);
		click(s, 0);
		// Interval 0 min 1 s; row 1 toggles the fill-mode box, and rows 2 and 3 take the high and
		// low limits 100 and -100.
		pick(0, 1, AlertDialog.BUTTON_POSITIVE);
		click(s, 1);
		click(s, 2);
		type("100");
		click(s, 3);
		type("-100");
		click(s, 4);
		// Checking the recording box starts the service at once, with the default 60-minute
		// period.
		assertEquals(60, nextPeriod());
		click(s, 5);
		// Changing the period to 1 h 30 m stops the running service and starts it again with 90.
		pick(1, 30, AlertDialog.BUTTON_POSITIVE);
		assertStopped();
		assertEquals(90, nextPeriod());
		assertEquals("0 M : 1 S|true|100|-100|true|1 H : 30 M|true", rows(s));

		// the chart reads them; readings closer than the interval are not stored
		s.finish();
		// Pausing and resuming makes the chart read the stored limits and fill mode again.
		ctl.pause().resume();
		assertEquals("100 -100 true", chart.cc.getHiLimit() + " " + chart.cc.getLowLimit() + " " + chart.cc.getFillMode(chart));
		// Two readings sent back to back are closer than the stored 1 s interval, so only one of
		// them is stored.
		Thread.sleep(1000);
		m.send(ChartTest.DC1234);
		m.send(ChartTest.DC1234);
		assertEquals(1, c.getReceivedData().size());

		// the start page starts periodic recording with the stored period
		Robolectric.buildActivity(MultimeterActivity.class).setup();
		// A fresh start page starts CPeriodService again with the stored 90.
		assertEquals(90, nextPeriod());
	}

	@Test
	public void defaultsOrderMatchedClicksAndZeroPeriod() throws Exception {
		Activity s = settings(null);
		// Defaults: interval under one second, limits of 22000 and -22000, both check boxes off, a
		// one-hour period, and the period row disabled.
		assertEquals("Under one second|false|22000|-22000|false|1 H : 0 M|false", rows(s));
		// each row opens its own dialog (rows are matched by order), and Cancel changes nothing
		StringBuilder opened = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			Dialog before = ShadowDialog.getLatestDialog();
			click(s, i);
			Dialog d = ShadowDialog.getLatestDialog();
			// A dash marks a row whose click opened no new dialog, as the two check box rows do.
			opened.append(d == before ? "-" : d.getClass().getSimpleName()).append(' ');
			if (d != before)
				((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		assertEquals("CMinSecPickDialog - AlertDialog AlertDialog - CTimePickDialog ", opened.toString());
		assertEquals("Under one second|true|22000|-22000|true|1 H : 0 M|true", rows(s));
		// An interval shown as under one second is stored as 500 ms.
		assertEquals(500, SetControl.getInterval(ctx));
		// Turning recording on in the loop started the service with the default 60.
		assertEquals(60, nextPeriod());

		// a zero period turns recording off, also for the next start
		click(s, 5);
		// A period of 0 h 0 m stops the service and, after reopening, leaves the recording box
		// unchecked and the period row disabled; the start page then starts no service.
		pick(0, 0, AlertDialog.BUTTON_POSITIVE);
		assertStopped();
		s.finish();
		s = settings(null);
		assertEquals("Under one second|true|22000|-22000|false|1 H : 0 M|false", rows(s));
		Robolectric.buildActivity(MultimeterActivity.class).setup();
		assertNull(nextService());
	}

	@Test
	public void periodicRecordingSavesEveryPeriod() throws Exception {
		// Seeds recording on with a period of 1 before the start page reads the preferences.
		ctx.getSharedPreferences("preference_persist", 0).edit().putBoolean("record_on", true).putInt("record_number", 1).commit();
		Robolectric.buildActivity(MultimeterActivity.class).setup();
		// The start page's service intent is handed to a service controller so the service
		// actually runs in this test.
		ServiceController<CPeriodService> svc = Robolectric.buildService(CPeriodService.class, nextService()).create().startCommand(0, 1);
		StandInMeter m = ChartTest.meter("00:11:22:33:44:01", "M1");
		MultimeterClient c = connect(m);
		m.send(ChartTest.DC1234);
		File ext = Environment.getExternalStorageDirectory();
		// Nothing is saved at 59 s and one file exists at 60 s, so a period of 1 is one minute;
		// saving also clears the client's readings.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, ext.listFiles().length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, ext.listFiles().length);
		assertEquals(0, c.getReceivedData().size());

		// off: the settings screen stops the service, which then saves no more
		click(settings(null), 4);
		assertStopped();
		// After the stop and destroy, a new reading stays in the client through two more minutes,
		// because nothing saves and clears it.
		svc.destroy();
		m.send(ChartTest.DC1234);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(1, c.getReceivedData().size());
	}

	@Test
	public void pickersCountTheMinuteFieldInIncrementSteps() throws Exception {
		Activity s = settings(null);
		// The minute field counts in steps of the increment: field value 2 gives 2 × 5 = 10 s here
		// and 2 × 15 = 30 min below, hence 70000 ms and 90 minutes.
		CMinSecPickDialog ms = new CMinSecPickDialog(s, null, 1, 10, 5, "i");
		ms.show();
		pick(1, 2, AlertDialog.BUTTON_POSITIVE);
		CTimePickDialog hm = new CTimePickDialog(s, null, 1, 30, 15, "p");
		hm.show();
		pick(1, 2, AlertDialog.BUTTON_POSITIVE);
		assertEquals("70000 1 M : 10 S|90 1 H : 30 M", ms.get_ms() + " " + ms.getSummary() + "|" + hm.get_minutes() + " " + hm.getSummary());
	}

	@Test
	public void settingProviderSeedsItsDefaultRowOnAFreshInstall() {
		Cursor c = Robolectric.setupContentProvider(SettingProvider.class).query(SettingProvider.CONTENT_URI, null, null, null, null);
		// A fresh provider holds exactly one row, and its record number is 60.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("60", c.getString(c.getColumnIndex(CStringPool.KEY_REC_NUM)));
	}
}
