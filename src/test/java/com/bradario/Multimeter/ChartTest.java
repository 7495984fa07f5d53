/*
 * End-to-end checks of the chart screen: live readings per meter tab, saving to CSV, reopening
 * saved and offline files, sharing, clearing, and the chooser's list, rename and delete. shown
 * turns each tab into one line (title, each row's index, function, value, unit and time, then the
 * plotted points), so each test compares a single string. settle joins the loader threads and then
 * idles the looper, so every assertion sees a settled screen.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMeter;

public class ChartTest extends AppTest {
	/**
	 * The tests expect DC1234 to show as DC 12.34 V, and NEG, which differs only in its last byte,
	 * to show as -12.34 V.
	 */
	static final byte[] DC1234 = { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, 0x04 }, NEG = { 0x22, 0x00, 0x04, 0x00, (byte) 0xD2, (byte) 0x84 };

	static StandInMeter meter(String addr, String name) {
		// Both meters the tests build share these constructor values and differ only in address
		// and name.
		return new StandInMeter(addr, name, (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
	}

	/** The chart; it stores every reading. */
	MultimeterChartActivity chart() {
		// commit writes synchronously, so the value is stored before the activity reads it.
		ctx.getSharedPreferences("preference_persist", 0).edit().putInt("sampling_interval", 0).commit();
		MultimeterChartActivity a = Robolectric.buildActivity(MultimeterChartActivity.class).setup().get();
		settle();
		return a;
	}

	/** Lets the chart's loader threads finish, then the main looper. */
	static void settle() {
		// Joins every live AddDataThread; a thread that has already ended returns from join at
		// once.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof AddDataThread)
				try { t.join(); } catch (InterruptedException e) { }
		// Idling after the joins delivers whatever those threads posted to the main looper.
		idle();
	}

	/** Taps the chart's Menu button and the item. */
	static void menu(Activity a, int id) {
		a.findViewById(R.id.exit).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = p.getMenu().findItem(id);
		// Fails early on a disabled item, since tapping it in the app would do nothing.
		assertTrue(item.isEnabled());
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	static void click(Activity a, int pos) {
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, pos, 0);
		// Idling lets the click handler's posted work, such as a dialog, appear before the next
		// step.
		idle();
	}

	static Activity chooser(Intent i) {
		Activity f = Robolectric.buildActivity(FileChooserActivity.class, i).setup().get();
		idle();
		return f;
	}

	static String files(Activity f) {
		ListAdapter ad = ((ListView) f.findViewById(android.R.id.list)).getAdapter();
		StringBuilder sb = new StringBuilder();
		// Starts at row 1, so the titles come from the file rows only.
		for (int i = 1; i < ad.getCount(); i++)
			sb.append(((Preference) ad.getItem(i)).getTitle()).append(' ');
		return sb.toString();
	}

	/** Taps a file in the chooser and picks Open (0), Rename (1) or Delete (2). */
	static AlertDialog option(Activity f, int row, int item) {
		click(f, row);
		// clickOnItem picks from the dialog's item list by index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the chooser the chart asked for, picks the file at pos, Open, and hands back the result. */
	static void choose(MultimeterChartActivity a, int pos) {
		// Takes the chooser request the chart started. The same request intent goes back with the
		// chooser's result code and data, so the chart handles it as the answer to its own
		// request.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		Activity f = chooser(req.intent);
		option(f, pos, 0);
		shadowOf(a).receiveResult(req.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		settle();
	}

	/** The tab titles; for each, its table and plotted points. */
	static String shown(MultimeterChartActivity a) throws Exception {
		// mDataset is private, so the plotted series are read through reflection. Series t is read
		// for tab t, so the two must be in the same order.
		Field f = MultimeterChartActivity.class.getDeclaredField("mDataset");
		f.setAccessible(true);
		TabHost th = (TabHost) a.findViewById(android.R.id.tabhost);
		StringBuilder sb = new StringBuilder();
		for (int t = 0; t < th.getTabWidget().getTabCount(); t++) {
			// Clicking the tab makes it current, so getCurrentView returns its content.
			th.getTabWidget().getChildTabViewAt(t).performClick();
			sb.append(((TextView) th.getTabWidget().getChildTabViewAt(t).findViewById(android.R.id.title)).getText()).append(": ");
			ListView lv = (ListView) th.getCurrentView().findViewById(R.id.datalist);
			ListAdapter ad = lv.getAdapter();
			for (int i = 0; i < ad.getCount(); i++) {
				// A null convertView makes the adapter build a new row each time.
				View v = ad.getView(i, null, lv);
				for (int id : new int[] { R.id.index, R.id.function, R.id.value, R.id.unit, R.id.time })
					sb.append(((TextView) v.findViewById(id)).getText()).append(' ');
			}
			sb.append('(');
			for (double[] p : ((XYMultipleSeriesDataset) f.get(a)).getSeries().get(t).getPoints())
				sb.append(p[0] + "," + p[1] + " ");
			sb.append(")\n");
		}
		return sb.toString();
	}

	@Test
	public void chartHasATabPerMeterWithItsReadings() throws Exception {
		StandInMeter m = meter("00:11:22:33:44:01", "M1");
		// M1 connects and sends a reading before the chart exists, so the chart must show stored
		// readings as well as live ones.
		connect(m);
		m.send(DC1234);
		MultimeterChartActivity a = chart();
		// Sent after the chart has opened, so it arrives live.
		m.send(NEG);
		StandInMeter m2 = meter("00:11:22:33:44:02", "M2");
		// A second meter that connects while the chart is open gets its own tab.
		connect(m2);
		settle();
		m2.send(DC1234);
		idle();
		assertEquals("M1: 0 DC 12.34 V T 1 DC -12.34 V T (0.0,12.34 1.0,-12.34 )\n"
				+ "M2: 0 DC 12.34 V T (0.0,12.34 )\n", shown(a).replaceAll("\\d\\d:\\d\\d:\\d\\d", "T"));
	}

	@Test
	public void saveOpenShareAndClear() throws Exception {
		StandInMeter m = meter("00:11:22:33:44:01", "M1");
		connect(m);
		MultimeterChartActivity a = chart();
		m.send(DC1234);
		m.send(NEG);
		// A third frame; whatever the screen shows for all three frames is captured in live and
		// compared later with the saved file.
		m.send(new byte[] { 0x2F, 0x01, 0x04, 0x00, 0x00, 0x00 });
		idle();
		String live = shown(a);
		menu(a, R.id.save_data);
		File ext = Environment.getExternalStorageDirectory();
		assertEquals(ctx.getString(R.string.lable_toast_save_at) + ext.getPath(), ShadowToast.getTextOfLatestToast());
		File[] saved = ext.listFiles();
		// Saving writes exactly one file to the storage root and empties the tab.
		assertEquals(1, saved.length);
		assertEquals("M1: ()\n", shown(a));

		// A hand-written offline file in UTF-16, with tab-padded, comma-separated fields and CRLF
		// line ends, which the chart is expected to read.
		File off = new File(ext, "multimeter/OfflineFiles/[Offline]_M1_1.csv");
		off.getParentFile().mkdirs();
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(off), "utf-16");
		w.write("0,\tDC,\t1.5,\tV,\t,\t\r\n1,\tDC,\t2.5,\tV,\t,\t\r\n");
		w.close();
		menu(a, R.id.open_file);
		// Row 2 is the saved live file and row 1 the offline one, in the order the chooser lists
		// them.
		choose(a, 2);
		menu(a, R.id.open_file);
		choose(a, 1);
		// the live file reads back as the readings were shown
		assertEquals("M1: ()\n" + saved[0].getName() + live.substring(2)
				+ off.getName() + ": 0 DC 1.5 V  1 DC 2.5 V  (0.0,1.5 1.0,2.5 )\n", shown(a));

		// Share reuses the chooser; picking row 1 sends the offline file's URI inside an
		// ACTION_CHOOSER intent.
		menu(a, R.id.share_file);
		choose(a, 1);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(off), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The client is fetched before clearing, so the test can show that its stored readings are
		// emptied too, not only the tab.
		MultimeterClient c = MultimeterActivity.getClient("00:11:22:33:44:01");
		m.send(DC1234);
		idle();
		menu(a, R.id.clear_data);
		assertEquals("M1: ()\n", shown(a));
		assertEquals(0, c.getReceivedData().size());
	}

	@Test
	public void chooserListsRenamesAndDeletesCsvFiles() throws Exception {
		// Empty storage gives no file rows and a toast.
		assertEquals("", files(chooser(null)));
		assertEquals("No CSV files found", ShadowToast.getTextOfLatestToast());
		// Only .csv files, in the root and in OfflineFiles, are expected to be listed; c.txt is
		// left out.
		File ext = Environment.getExternalStorageDirectory(), off = new File(ext, "multimeter/OfflineFiles");
		off.mkdirs();
		for (File f : new File[] { new File(off, "a.csv"), new File(ext, "b.csv"), new File(ext, "c.txt") })
			f.createNewFile();
		Activity f = chooser(null);
		assertEquals("a.csv b.csv ", files(f));

		// Row 2 is b.csv and item 1 is Rename. The name is typed without an extension, and the
		// file ends up as run1.csv.
		AlertDialog d = option(f, 2, 1);
		((EditText) shadowOf(d).getView()).setText("run1");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(ext, "run1.csv").exists() && !new File(ext, "b.csv").exists());
		assertEquals("a.csv run1.csv ", files(f));

		// Row 1 is a.csv and item 2 is Delete; confirming with the positive button leaves
		// OfflineFiles empty.
		option(f, 1, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, off.list().length);
		assertEquals("run1.csv ", files(f));
	}

	@Test
	public void fileWithAHeaderLine() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "h.csv");
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "utf-16");
		// The file starts with a text header line; the expected output shows only the data row.
		w.write("Index,Func,Value,Unit\r\n0,DC,1.5,V\r\n");
		w.close();
		// Opens the file through the intent extra instead of the chooser, and the tab is titled
		// with the file name.
		MultimeterChartActivity a = Robolectric.buildActivity(MultimeterChartActivity.class,
				new Intent(ctx, MultimeterChartActivity.class).putExtra("extra_open_file_path", f.getPath())).setup().get();
		settle();
		assertEquals("h.csv: 0 DC 1.5 V  (0.0,1.5 )\n", shown(a));
	}
}
