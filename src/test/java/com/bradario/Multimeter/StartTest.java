package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.brinodex.MultimeterBLE.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void launcherOpensTheTwoChannelPage() {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity a = Robolectric.buildActivity(MultimeterActivity.class, launch).setup().get();
		assertTrue(a.findViewById(R.id.channel_left) instanceof MultimeterChannelView);
		assertTrue(a.findViewById(R.id.channel_right) instanceof MultimeterChannelView);
		assertEquals(MultimeterActivity.class.getName(), launch.getComponent().getClassName());
	}
}
