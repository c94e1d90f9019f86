/*
 * Robolectric tests of the free-minutes registration screen, run against the Portal from StandIns,
 * which is reset and set to a free site before each test. A phone number is submitted to request
 * an SMS code. The code then arrives as an incoming SMS or is typed in. The tests check the alerts
 * shown on the way, the portal's registered flag and the activity's result.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FreeRegistrationTest {

	private static final String SUCCESS = "You are registered and can now use the free 10 minutes.";

	private Portal mPortal;
	private FreespotRegisterActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mPortal = StandIns.start();
		mPortal.reset();
		mPortal.setFreeSite(true);
		mActivity = Robolectric.setupActivity(FreespotRegisterActivity.class);
	}

	/**
	 * Types text into one field and clicks the button that submits it, as a user would.
	 */
	private void enter(int field, String text, int button) {
		((EditText) mActivity.findViewById(field)).setText(text);
		mActivity.findViewById(button).performClick();
	}

	/**
	 * Polls for up to 10000 ms until the latest alert shows exactly this message.
	 */
	private void waitForAlert(final String message) throws Exception {
		Phone.waitFor("alert " + message, 10000, () -> message.equals(Phone.alertMessage()));
	}

	@Test
	public void codeTextedToTheNumberRegistersThePhone() throws Exception {
		// The number, written with a space and a dash and starting 091, is expected to reach the
		// portal as 385912345678, so the code is looked up under that form.
		enter(R.id.freespot_mobilephone, "091 234-5678", R.id.freespot_sendsms);
		assertEquals("Waiting for the SMS with your registration code…", Phone.alertMessage());
		Phone.waitFor("code", 10000, () -> mPortal.codeFor("385912345678") != null);

		Phone.receiveSms("HotSpot", mPortal.codeFor("385912345678"));
		waitForAlert(SUCCESS);
		assertTrue(mPortal.isRegistered());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the success alert finishes the screen with result code 1001.
		assertEquals(1001, shadowOf(mActivity).getResultCode());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void shortEntriesRefusedNumbersAndCodesShowTheirErrorsAndTypedCodesWork() throws Exception {
		enter(R.id.freespot_mobilephone, "0912345", R.id.freespot_sendsms);
		assertEquals("Enter your mobile phone number, at least 8 digits.", Phone.alertMessage());
		enter(R.id.freespot_regcode, "1234", R.id.freespot_sendcode);
		assertEquals("Enter the registration code, at least 5 characters.", Phone.alertMessage());

		enter(R.id.freespot_mobilephone, "12345678", R.id.freespot_sendsms);
		waitForAlert("Your phone number could not be registered. Check it and try again.");

		// After a refused number, the +385 form with spaces is accepted and keyed the same as the
		// 091 form.
		enter(R.id.freespot_mobilephone, "+385 91 234 5678", R.id.freespot_sendsms);
		Phone.waitFor("code", 10000, () -> mPortal.codeFor("385912345678") != null);
		// No SMS is delivered here. After a second of idling, the waiting alert is dismissed and
		// the screen asks for the code to be typed by hand.
		Phone.idle(1000);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("When the SMS arrives, enter the registration code from it by hand.", Phone.alertMessage());

		enter(R.id.freespot_regcode, "000000x", R.id.freespot_sendcode);
		waitForAlert("The registration code was not accepted. Check it and try again.");
		assertFalse(mPortal.isRegistered());

		String code = mPortal.codeFor("385912345678");
		assertNotNull(code);
		enter(R.id.freespot_regcode, code, R.id.freespot_sendcode);
		waitForAlert(SUCCESS);
		assertTrue(mPortal.isRegistered());
	}
}
