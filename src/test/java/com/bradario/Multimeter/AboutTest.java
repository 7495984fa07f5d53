/*
 * Reaches the About screen the way a user does, through the main screen's exit popup. It checks
 * the version, logo and contact texts, the intent each contact starts, the version toast on a tap,
 * and the log screen on a long press, both before and after a meter connects. A second test checks
 * that the feedback form refuses to submit empty content.
 */
package com.bradario.Multimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bradario.Multimeter.control.oem.DevConfigMcpsh;
import com.bradario.MultimeterBLE.LogInfoActivity;
import com.brinodex.MultimeterBLE.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInMeter;

public class AboutTest extends AppTest {
	/**
	 * The cast means id must name a TextView in the activity's layout.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps view id and returns the intent it started. */
	private static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off the queue, so each tap needs exactly one
		// read, and it gives null if the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aboutFromTheExitPopupShowsVersionContactsAndLog() {
		Activity main = Robolectric.buildActivity(MultimeterActivity.class).setup().get();
		main.findViewById(R.id.exit).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the About item, as tapping that item would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.about));
		Intent open = shadowOf(main).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(AboutActivity.class, open).setup().get();

		DevConfigMcpsh cfg = new DevConfigMcpsh();
		// The expected texts keep the exact leading spaces the screen adds.
		assertEquals(" V1.0.0", text(a, R.id.VersionText));
		assertEquals(cfg.getICON(), shadowOf(((ImageView) a.findViewById(R.id.about_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("  " + cfg.getEMAIL(), text(a, R.id.EmailText));
		// Each tap's intent is read right away, in the order mail, call, web, so the three intents
		// cannot be mixed up.
		Intent mail = tap(a, R.id.EmailText), call = tap(a, R.id.TelephoneText), web = tap(a, R.id.WebSiteText);
		assertEquals(Intent.ACTION_SENDTO + " mailto:" + cfg.getEMAIL(), mail.getAction() + " " + mail.getData());
		assertEquals(Intent.ACTION_CALL + " tel:" + cfg.getTEL(), call.getAction() + " " + call.getData());
		assertEquals(Intent.ACTION_VIEW + " http://" + cfg.getWEBSITE(), web.getAction() + " " + web.getData());

		a.findViewById(R.id.about_icon).performClick();
		// Only the prefix is checked, so whatever follows the version in the toast can change
		// without breaking the test.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" V1.0.0 "));
		a.findViewById(R.id.about_icon).performLongClick();
		Intent log = shadowOf(a).getNextStartedActivity();
		assertEquals(LogInfoActivity.class.getName(), log.getComponent().getClassName());
		// With no clients, the log screen shows the fixed no-device text. The same log intent is
		// reused below to build a new activity after a meter connects.
		assertEquals("No device connected!", text(Robolectric.buildActivity(LogInfoActivity.class, log).setup().get(), R.id.devInfotv));

		// Connecting adds a client to MultimeterActivity's list, which the next log screen reads.
		connect(new StandInMeter("AA:BB:CC:DD:EE:01", "Bench", (byte) 0x21, (byte) 80, (byte) 1, (byte) 2, (byte) 0, (byte) 0));
		String info = text(Robolectric.buildActivity(LogInfoActivity.class, log).setup().get(), R.id.devInfotv);
		// Passing info as the assertion message prints the whole log text when the prefix does not
		// match.
		assertTrue(info, info.startsWith("Bench , addr:AA:BB:CC:DD:EE:01\nseries: 33\nfirmware:1.2.0\npower:80\n"));
		assertTrue(info, info.contains("flashRec+:true\n"));
	}

	@Test
	public void feedbackRefusesAnEmptyContent() {
		Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// isShown is true only when the view and every ancestor are visible.
		for (int id : new int[] { R.id.feedback_email_address_ed, R.id.feedback_model_ed, R.id.feedback_content_ed })
			assertTrue(a.findViewById(id).isShown());
		// All three fields are left empty, so the commit must be refused with the blank-content
		// toast.
		a.findViewById(R.id.feedback_commit_btn).performClick();
		assertEquals(ctx.getString(R.string.feedback_content_blank_toast), ShadowToast.getTextOfLatestToast());
	}
}
