package hr.t.ht.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import hr.t.ht.sms.SmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

	/**
	 * Both screens show this alert after a successful send, and it stays while replies from other
	 * senders arrive.
	 */
	private static final String WAITING = "Waiting for the SMS with your login details…";

	@Test
	public void autoLoginSetupStoresTheRepliedCredentialsAndForcesAutoLogin() throws Exception {
		TMobileAutoLoginActivity activity = Robolectric.setupActivity(TMobileAutoLoginActivity.class);
		activity.findViewById(R.id.autologin_set).performClick();
		// The click first shows a progress dialog whose message is "SMS", before any send result
		// is reported.
		assertEquals("SMS", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(HotSpotSettings.mAutoLoginNumber, Phone.reportSmsSent(Activity.RESULT_OK).getDestinationAddress());
		assertEquals(WAITING, Phone.alertMessage());

		Phone.receiveSms(HotSpotSettings.mAutoLoginNumber, "Your HotSpot user name: hs10001 password: sunny-day");
		assertEquals("Your login details have arrived. Set up automatic login with them now?", Phone.alertMessage());
		// Even the negative button leads to the credentials being stored and the screen finishing
		// with result code 1001; the steps below show that auto login is then used.
		Phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("hs10001", Phone.settings().getString("username", null));
		assertEquals("sunny-day", Phone.settings().getString("password", null));
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// the forced auto login happens when the main screen next reaches the hotspot
		Portal portal = StandIns.start();
		// StandIns.start returns the same Portal for the whole process, so reset clears the
		// session, free-site flag, registration and codes that an earlier test may have left.
		portal.reset();
		Phone.wifi("HotSpot", "HotSpot");
		ActivityController<HotSpotActivity> main = Phone.openMainScreen();
		Phone.waitFor("auto login", 15000, () -> "hs10001".equals(portal.sessionUser()));
		Phone.waitFor("login finished", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
		// Takes the main screen through pause, stop and destroy before the test ends.
		main.pause().stop().destroy();
	}

	@Test
	public void autoLoginSetupShowsSendErrorManualSetupAndReadError() throws Exception {
		TMobileAutoLoginActivity activity = Robolectric.setupActivity(TMobileAutoLoginActivity.class);
		activity.findViewById(R.id.autologin_set).performClick();
		// Each of the three rounds starts with a fresh click on the same screen;
		// RESULT_ERROR_NO_SERVICE as the sent result gives the send-error alert.
		Phone.reportSmsSent(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("The SMS could not be sent.", Phone.alertMessage());

		activity.findViewById(R.id.autologin_set).performClick();
		Phone.reportSmsSent(Activity.RESULT_OK);
		// After a successful send, the positive button on the waiting alert switches to the manual
		// setup instructions.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("When the SMS arrives, enter the user name and password from it on the main screen or in Settings.", Phone.alertMessage());

		activity.findViewById(R.id.autologin_set).performClick();
		Phone.reportSmsSent(Activity.RESULT_OK);
		Phone.receiveSms(HotSpotSettings.mAutoLoginNumber, "Welcome to HotSpot");
		// A reply from the right number without colon-separated fields is rejected and nothing is
		// stored, so username stays null.
		assertEquals("The SMS with your login details could not be read.", Phone.alertMessage());
		assertNull(Phone.settings().getString("username", null));
	}

	@Test
	public void autoLoginReplyAfterTheScreenIsClosedShowsNothing() throws Exception {
		ActivityController<TMobileAutoLoginActivity> controller = Robolectric.buildActivity(TMobileAutoLoginActivity.class).setup();
		controller.get().findViewById(R.id.autologin_set).performClick();
		Phone.reportSmsSent(Activity.RESULT_OK);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Dialog manual = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();

		Phone.receiveSms(HotSpotSettings.mAutoLoginNumber, "Your HotSpot user name: hs10001 password: sunny-day");
		// The late reply creates no dialog: the latest dialog is still the manual-setup one shown
		// before the screen was destroyed.
		assertSame(manual, ShadowDialog.getLatestDialog());
	}

	@Test
	public void voucherBoughtBySmsStoresTheRepliedCredentialsAndCardPaymentOpensThePage() throws Exception {
		VaucerSubmissionActivity activity = Robolectric.setupActivity(VaucerSubmissionActivity.class);
		activity.findViewById(R.id.vaucer_buy).performClick();
		assertEquals(HotSpotSettings.mVaucerNumber, Phone.reportSmsSent(Activity.RESULT_OK).getDestinationAddress());
		assertEquals(WAITING, Phone.alertMessage());

		// an SMS from anybody else is not the reply, whatever its first word
		Phone.receiveSms("385915550000", "Meet you at 8: the usual place: ok");
		// Both texts hold two colons and would parse as a reply, so only their sender keeps them
		// from being accepted.
		Phone.receiveSms("385915550000", "Zatrazi stol za 8: kod Ivana: u 20h");
		assertEquals(WAITING, Phone.alertMessage());

		// the reply comes in two parts
		Phone.receiveSms("HotSpot", "Your HotSpot voucher - user name: pw20002 pass", "word: blue-river");
		// The reply from "HotSpot" arrives in two parts with "password:" split across them, and
		// after the positive button it is still stored as pw20002 and blue-river.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("pw20002", Phone.settings().getString("username", null));
		assertEquals("blue-river", Phone.settings().getString("password", null));
		assertEquals(1001, shadowOf(activity).getResultCode());

		activity.findViewById(R.id.vaucer_paycard).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Card payment opens the hotspot page through a VIEW intent with the showCard query and
		// the maincontent fragment.
		assertEquals("https://hotspot.operator.example/?showCard#maincontent", page.getDataString());
	}

	@Test
	public void voucherSmsThatIsSentButNotDeliveredShowsTheSendError() throws Exception {
		VaucerSubmissionActivity activity = Robolectric.setupActivity(VaucerSubmissionActivity.class);
		activity.findViewById(R.id.vaucer_buy).performClick();
		Phone.reportSmsSent(Activity.RESULT_OK);
		assertEquals(WAITING, Phone.alertMessage());
		// A canceled delivery report after a successful send replaces the waiting alert with the
		// send error.
		Phone.reportSmsDelivered(Activity.RESULT_CANCELED);
		assertEquals("The SMS could not be sent.", Phone.alertMessage());
	}

	@Test
	public void repliesAreReadFromTheirColonSeparatedFields() {
		assertArrayEquals(new String[] { "hs10001", "sunny-day" }, SmsReceiver.getUserNamePassword("User name: hs10001 password: sunny-day"));
		// The user name is the first word after the first colon and the password the first word
		// after the second, so trailing text such as "valid 24 h" is dropped.
		assertArrayEquals(new String[] { "hs10001", "sunny-day" }, SmsReceiver.getUserNamePassword("User name: hs10001 password: sunny-day valid 24 h"));
		// Without both colons the result is null, even when the second field is named but lacks
		// its colon.
		assertNull(SmsReceiver.getUserNamePassword("User name hs10001 password sunny-day"));
		assertNull(SmsReceiver.getUserNamePassword("User name: hs10001"));
		assertNull(SmsReceiver.getUserNamePassword("User name: hs10001 password"));
	}
}
