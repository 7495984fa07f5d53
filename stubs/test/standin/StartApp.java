// The host's part of the start command (Android's launcher, played by Robolectric): it makes the
// stand-in meter known to Bluetooth, points the update check at the stand-in server, starts the
// launcher activity, lets it settle and prints the texts its screen shows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartApp.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		UpdateServer.proxy(new File("target/updates"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		new StandInMeter("00:11:22:33:44:55", "Stand-in meter", (byte) 0x21, (byte) 80, (byte) 0, (byte) 1, (byte) 2, (byte) 0);
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Robolectric's setup() drives create, start, postCreate, resume and visible in one call,
		// instead of the system stepping a launched activity through them.
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Thread.sleep(1000);
		// One real second is given to background threads, then only main-looper work due by now
		// runs, so anything posted later is never run.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
