/*
 * Checks the intro screen. The first launch shows its text and starts nothing until Continue is
 * tapped. A later launch in the same test goes straight to HotSpotActivity.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private IntroActivity launch() {
		// Idles the main looper so that work posted during setup has run before the checks.
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstLaunchShowsIntroThenContinueAndLaterLaunchesGoToMainScreen() {
		IntroActivity first = launch();
		String text = ((TextView) first.findViewById(R.id.intro_text)).getText().toString();
		assertTrue(text, text.contains("HotSpot WiFi"));
		assertNull(shadowOf(first).getNextStartedActivity());

		first.findViewById(R.id.intro_continue).performClick();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(HotSpotActivity.class.getName(), next.getComponent().getClassName());

		// This second launch sees the state the first one left behind.
		IntroActivity second = launch();
		next = shadowOf(second).getNextStartedActivity();
		assertEquals(HotSpotActivity.class.getName(), next.getComponent().getClassName());
	}
}
