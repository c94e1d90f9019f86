/*
 * Checks the sound settings on the main screen. With sound and vibration notifications on and a
 * melody chosen, reaching the HotSpot posts a notification with that sound and a fixed vibration
 * pattern. An active portal session later posts another notification, with id 1308.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenSoundTest {

	/**
	 * Melody setting value that the sound of each notification must match.
	 */
	private static final String MELODY = "content://media/internal/audio/media/7";

	@Test
	public void becomingConnectedAndActivePostTheChosenMelodyWithVibration() throws Exception {
		Portal portal = StandIns.start();
		portal.reset();
		Phone.settings().edit().putBoolean("sound_notification", true).putBoolean("sound_notification_vibrate", true)
				.putString("sound_notification_melody", MELODY).commit();
		Phone.wifi("HotSpot", "HotSpot");
		ActivityController<HotSpotActivity> controller = Phone.openMainScreen();
		HotSpotActivity activity = controller.get();
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		Phone.waitFor("connected sound", 8000, () -> notifications.getNotification(2008) != null);
		Notification connected = notifications.getNotification(2008);
		assertEquals(MELODY, connected.sound.toString());
		assertArrayEquals(new long[] { 0, 100, 50, 100 }, connected.vibrate);
		// Only one notification exists at this point, so becoming connected posts just the one
		// with id 2008.
		assertEquals(1, notifications.size());

		portal.logIn("hs10001");
		// A connectivity broadcast prompts the screen to notice the portal login now, instead of
		// at its next check.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.waitFor("active sound", 8000, () -> notifications.getNotification(1308) != null);
		assertEquals(MELODY, notifications.getNotification(1308).sound.toString());
		controller.pause().stop().destroy();
	}
}
