/*
 * Robolectric tests of the main screen's status line and its WiFi controls. Each test sets the
 * phone's WiFi through Phone, opens HotSpotActivity and waits for a status text. Later changes
 * reach the screen through its polling, connectivity broadcasts or WiFi state broadcasts. tearDown
 * takes the screen through the rest of its lifecycle.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStatusTest {

	private Portal mPortal;
	private ActivityController<HotSpotActivity> mController;

	@Before
	public void setUp() throws Exception {
		mPortal = StandIns.start();
		mPortal.reset();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	@Test
	public void statusFollowsThePhoneThroughPollBroadcastsAndConnectivityChanges() throws Exception {
		Phone.wifi(null);
		mController = Phone.openMainScreen();
		HotSpotActivity activity = mController.get();
		Phone.waitForStatus(activity, "No HotSpot network in range.");

		// the 1-second poll
		Phone.wifi().setWifiEnabled(false);
		Phone.waitForStatus(activity, "WiFi is off.");

		// a connectivity change
		Phone.wifi("HomeNet", "HomeNet");
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.waitForStatus(activity, "Connected to the WiFi network \"HomeNet\"");

		// WifiReceiver, from the manifest
		Phone.wifi("HotSpot", "HotSpot");
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Phone.waitForStatus(activity, Phone.ON_HOTSPOT);

		mPortal.logIn("hs10001");
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Phone.waitForStatus(activity, Phone.ONLINE);
		// Just after login the regex accepts texts such as 5 s or 1 min 5 s.
		assertTrue(Phone.shown(activity, R.id.main_status_time_text).matches("(\\d+ min )?\\d+ s"));
	}

	@Test
	public void wifiButtonTurnsWifiOffAndOnWithProgressUntilTheStateChanges() throws Exception {
		Phone.wifi(null);
		mController = Phone.openMainScreen();
		final HotSpotActivity activity = mController.get();
		Phone.waitForStatus(activity, "No HotSpot network in range.");
		final Button button = (Button) activity.findViewById(R.id.main_control_turnwifi);

		button.performClick();
		// The progress dialog appears at once with the turning-off message and stays until the
		// status reports WiFi off.
		assertEquals("Turning WiFi off…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Phone.waitForStatus(activity, "WiFi is off.");
		Phone.waitFor("progress gone", 3000, () -> !ShadowDialog.getLatestDialog().isShowing());
		// The same button then offers to turn WiFi back on.
		assertEquals("Turn WiFi on", button.getText().toString());

		button.performClick();
		// Captures this second progress dialog so that the later wait checks it, not whatever
		// dialog is latest by then.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Turning WiFi on…", shadowOf((ProgressDialog) progress).getMessage().toString());
		Phone.waitForStatus(activity, "No HotSpot network in range.");
		assertTrue(Phone.wifi().isWifiEnabled());
		Phone.waitFor("progress gone", 3000, () -> !progress.isShowing());
	}

	@Test
	public void foundConnectionControlAddsAndEnablesTheHotSpotNetwork() throws Exception {
		Phone.wifi("HomeNet", "HomeNet", "HotSpot");
		mController = Phone.openMainScreen();
		final HotSpotActivity activity = mController.get();
		final View found = activity.findViewById(R.id.main_control_foundconn);
		// The found-connection control appears when HotSpot is in range while another network is
		// connected.
		Phone.waitFor("found control", 8000, () -> found.getVisibility() == View.VISIBLE);

		found.performClick();
		WifiConfiguration added = Phone.wifi().getConfiguredNetworks().get(0);
		assertEquals("\"HotSpot\"", added.SSID);
		// The added network's id must be the one enabled last, so the click both adds the network
		// and enables it.
		assertEquals(added.networkId, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
	}
}
