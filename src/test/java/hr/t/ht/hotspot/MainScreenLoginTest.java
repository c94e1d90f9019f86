/*
 * Robolectric tests of logging in and out on the main screen while the phone is on the HotSpot
 * network. Each test opens HotSpotActivity through Phone and may wait for a status line. It then
 * drives the login fields, the stored credential settings and the logout control, checking both
 * the screen and the portal's session user.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenLoginTest {

	private Portal mPortal;
	private ActivityController<HotSpotActivity> mController;
	private HotSpotActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mPortal = StandIns.start();
		mPortal.reset();
		Phone.wifi("HotSpot", "HotSpot");
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	/**
	 * A null status opens the screen without waiting, for tests that wait for an automatic login
	 * themselves.
	 */
	private void open(String status) throws Exception {
		mController = Phone.openMainScreen();
		mActivity = mController.get();
		if (status == null) {
			return;
		}
		Phone.waitForStatus(mActivity, status);
	}

	/** Logs out from the active page and waits until the logout has finished. */
	private void logOut() throws Exception {
		mActivity.findViewById(R.id.main_control_logout).performClick();
		// Captures the latest dialog right after the click, taken to be the logout progress. It
		// then waits for that dialog to close and for the HotSpot status.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Phone.waitFor("logout", 15000, () -> !progress.isShowing());
		Phone.waitForStatus(mActivity, Phone.ON_HOTSPOT);
	}

	private void type(String user, String password) {
		((EditText) mActivity.findViewById(R.id.main_control_useredit)).setText(user);
		((EditText) mActivity.findViewById(R.id.main_control_passedit)).setText(password);
	}

	/**
	 * Writes username and password into the app's settings before the screen opens, as a previous
	 * login would.
	 */
	private void storeCredentials(String user, String password) {
		Phone.settings().edit().putString("username", user).putString("password", password).commit();
	}

	@Test
	public void loginShowsUserAndTimeAndStoresTheCredentials() throws Exception {
		open(Phone.ON_HOTSPOT);
		type("hs10001", "sunny-day");
		mActivity.findViewById(R.id.main_control_login).performClick();

		Phone.waitForStatus(mActivity, Phone.ONLINE);
		assertEquals("hs10001", mPortal.sessionUser());
		assertEquals("hs10001", Phone.shown(mActivity, R.id.main_status_loginas_text));
		assertTrue(Phone.shown(mActivity, R.id.main_status_time_text).endsWith(" s"));
		assertEquals("hs10001", Phone.settings().getString("username", null));
		assertEquals("sunny-day", Phone.settings().getString("password", null));

		mActivity.findViewById(R.id.main_control_openb).performClick();
		// After a normal login, the openb control opens a fixed operator page rather than a banner
		// page.
		assertEquals("http://www.operator.example/", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void loginAlertsOnMissingDataAndWrongPasswordAndConfirmsNewCredentials() throws Exception {
		storeCredentials("hs10001", "sunny-day");
		open(Phone.ON_HOTSPOT);

		// An empty password is refused with an alert straight away.
		type("hs10001", "");
		mActivity.findViewById(R.id.main_control_login).performClick();
		assertEquals("Enter both your user name and your password.", Phone.alertMessage());

		// Credentials that differ from the stored ones ask for confirmation first. Pressing yes
		// tries them, and the wrong password leaves the portal with no session.
		type("hs10001", "rainy-day");
		mActivity.findViewById(R.id.main_control_login).performClick();
		assertEquals("This user name or password differs from the stored one. Log in with it and store it?", Phone.alertMessage());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.waitFor("failure alert", 20000, () -> "Login failed. Check your user name and password and try again.".equals(Phone.alertMessage()));
		assertNull(mPortal.sessionUser());

		// A different user is confirmed the same way, and after success it replaces the stored
		// user name.
		type("pw20002", "blue-river");
		mActivity.findViewById(R.id.main_control_login).performClick();
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.waitForStatus(mActivity, Phone.ONLINE);
		assertEquals("pw20002", mPortal.sessionUser());
		assertEquals("pw20002", Phone.settings().getString("username", null));
	}

	@Test
	public void logoutEndsThePortalSessionAndReturnsToTheLoginPage() throws Exception {
		mPortal.logIn("hs10001");
		open(Phone.ONLINE);
		logOut();
		assertNull(mPortal.sessionUser());
		// After logout the control flipper shows its first child, the login page.
		assertEquals(0, ((ViewFlipper) mActivity.findViewById(R.id.main_control)).getDisplayedChild());
	}

	@Test
	public void automaticLoginUsesTheStoredCredentialsOnReachingTheHotspot() throws Exception {
		storeCredentials("hs10001", "sunny-day");
		// With stored credentials and automatic_login_notification on, reaching the HotSpot logs
		// in without any clicks.
		Phone.settings().edit().putBoolean("automatic_login_notification", true).commit();
		open(null);

		Phone.waitForStatus(mActivity, Phone.ONLINE);
		assertEquals("hs10001", mPortal.sessionUser());
	}

	@Test
	public void forcedAutoLoginLogsInOnceOnTheNextSwitchToConnected() throws Exception {
		storeCredentials("pw20002", "blue-river");
		// forceAutoLogin is static, so it is set before the screen exists. It must act only once:
		// 4 seconds after a logout, the portal still has no session.
		HotSpotActivity.forceAutoLogin();
		open(null);

		Phone.waitForStatus(mActivity, Phone.ONLINE);
		assertEquals("pw20002", mPortal.sessionUser());
		logOut();
		Thread.sleep(4000);
		Phone.waitFor("no second login", 100, () -> mPortal.sessionUser() == null);
	}
}
