/*
 * Runs CheckManager's update check against a list file written under UPDATES at the path of the
 * manager's own jsonurl. It checks what the user sees: the About page reporting the newest
 * version, and a start of the main page offering an update, downloading it through DownloadManager
 * and starting its install. Private fields and compareVersion are reached by reflection, so
 * renaming them in CheckManager breaks these tests. The CheckManager is one shared instance, and
 * the list is deleted after each test so none leaks into the next.
 */
package com.bradario.Multimeter.model.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.bradario.Multimeter.AboutActivity;
import com.bradario.Multimeter.AppTest;
import com.bradario.Multimeter.MultimeterActivity;
import com.brinodex.MultimeterBLE.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

public class UpdateTest extends AppTest {
	private static final String APK = "http://updates.example/software/android/new.apk";
	private final CheckManager ckm = CheckManager.getInstance();

	private Object field(String name) throws Exception {
		Field f = CheckManager.class.getDeclaredField(name);
		f.setAccessible(true);
		// Throws NoSuchFieldException when CheckManager has no field of that name.
		return f.get(ckm);
	}

	/** The served list file: the path of the app's update URL, under the stand-in server's folder. */
	private File list() throws Exception {
		return new File(UPDATES, new URL((String) field("jsonurl")).getPath());
	}

	/** Serves a list with one entry for this app's vendor and series, for versions verS to verE. */
	private void serve(String verS, String verE) throws Exception {
		// vender, series, apknm and product are copied from the manager's own fields, so the
		// single entry always matches this app; des becomes the notice's message.
		JSONObject cat = new JSONObject().put("vender", field("vender")).put("series", field("series"))
				.put("ver_s", verS).put("ver_e", verE).put("path", APK).put("des", "Faster chart");
		JSONArray list = new JSONArray().put(new JSONObject().put("apk", field("apknm"))
				.put("product", field("product")).put("category", new JSONArray().put(cat)));
		list().getParentFile().mkdirs();
		// Writes the whole list as UTF-8 and replaces any earlier file.
		Files.write(list().toPath(), list.toString().getBytes("UTF-8"));
	}

	/** Waits for the check's worker thread, then lets its answer reach the screen. */
	private void awaitCheck() throws Exception {
		((Thread) field("checkThread")).join(10000);
		// The join waits at most 10 s for the worker; idle() then runs what the worker posted to
		// the main thread, such as dismissing the check dialog.
		idle();
	}

	@After
	public void unserve() throws Exception {
		list().delete();
	}

	@Test
	public void aboutCheckFindsNoNewerVersion() throws Exception {
		// The check must report this range as holding nothing newer, while 1.0.0 to 1.0.1 in the
		// next test counts as an update.
		serve("0.9.0", "1.0.0");
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		a.findViewById(R.id.about_update).performClick();
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.update_title_checkDlg), shadowOf(check).getTitle());
		awaitCheck();
		assertFalse(check.isShowing());
		assertEquals(a.getString(R.string.update_msg_versionNewest), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startFindsUpdateThenDownloadsAndInstallsIt() throws Exception {
		serve("1.0.0", "1.0.1");
		Activity a = Robolectric.buildActivity(MultimeterActivity.class).setup().get();
		awaitCheck();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The start-up check shows only the notice, with no check dialog like the About page's.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.update_title_updateDlg), shadowOf(notice).getTitle());
		assertEquals("Faster chart", shadowOf(notice).getMessage());

		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		assertEquals(1, sdm.getRequestCount());
		DownloadManager.Request req = sdm.getRequest(0);
		assertEquals(APK, shadowOf(req).getUri().toString());

		// the download manager saves the file and reports it; the package manager reads its signature
		File apk = new File(shadowOf(req).getDestination().getPath());
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 'P', 'K' });
		shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Signature sig = new Signature(new byte[] { 1, 2, 3 });
		// The installed app and the downloaded archive get the same signature before the
		// completion broadcast is sent.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[] { sig };
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] { sig };
		shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		// The install is started through the application, so it is read from the application's
		// shadow rather than an activity's.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void versionsCompareAsDottedNumbers() throws Exception {
		Method cmp = CheckManager.class.getDeclaredMethod("compareVersion", String.class, String.class);
		cmp.setAccessible(true);
		// Parts compare as numbers, so 1.10 comes after 1.9 and 2.0 before 10.0. When one list is
		// a prefix of the other, the longer is greater even if its extra part is 0: 1.0 comes
		// before 1.0.0.
		assertEquals(0, cmp.invoke(ckm, "1.2.3", "1.2.3"));
		assertTrue((Integer) cmp.invoke(ckm, "1.10", "1.9") > 0);
		assertTrue((Integer) cmp.invoke(ckm, "2.0", "10.0") < 0);
		assertTrue((Integer) cmp.invoke(ckm, "1.0.1", "1.0") > 0);
		assertTrue((Integer) cmp.invoke(ckm, "1.0", "1.0.0") < 0);
	}
}
