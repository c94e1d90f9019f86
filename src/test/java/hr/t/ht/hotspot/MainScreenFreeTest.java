/*
 * One Robolectric scenario for the free 10 minutes on the main screen, with the portal set as a
 * free site and the phone connected to HotSpot. It accepts the popup and checks that the banner
 * loads. It follows the registration screen the portal asks for and returns to it with result
 * 1001, expecting an online free session. It then opens the banner page, logs out, leaves the
 * offered popup with back, and accepts it again.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenFreeTest {

	private Portal mPortal;
	private ActivityController<HotSpotActivity> mController;
	private HotSpotActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mPortal = StandIns.start();
		mPortal.reset();
		mPortal.setFreeSite(true);
		Phone.wifi("HotSpot", "HotSpot");
		mController = Phone.openMainScreen();
		mActivity = mController.get();
	}

	@After
	public void tearDown() {
		// Takes the main screen through the rest of its lifecycle after each test.
		mController.pause().stop().destroy();
	}

	/** Waits for the free 10 minutes popup. */
	private AlertDialog freePopup() throws Exception {
		// The popup is recognised by its freespot_message view, so a progress dialog showing at
		// the time is not mistaken for it.
		Phone.waitFor("free popup", 8000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.freespot_message) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the free 10 minutes popup and presses its OK. */
	private ImageView acceptFreePopup() throws Exception {
		AlertDialog popup = freePopup();
		assertEquals("This HotSpot offers 10 minutes of free internet. Start them now?",
				((TextView) popup.findViewById(R.id.freespot_message)).getText().toString());
		ImageView banner = (ImageView) popup.findViewById(R.id.freespot_banner);
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return banner;
	}

	/**
	 * Takes the latest dialog at call time, expected to be the progress dialog, and waits up to 15
	 * seconds for it to close.
	 */
	private void waitUntilIdle() throws Exception {
		final Dialog progress = ShadowDialog.getLatestDialog();
		Phone.waitFor("progress gone", 15000, () -> !progress.isShowing());
	}

	@Test
	public void freeMinutesWithRegistrationBannerAndBannerPage() throws Exception {
		ImageView banner = acceptFreePopup();
		Phone.waitFor("banner", 5000, () -> banner.getDrawable() instanceof BitmapDrawable);
		assertEquals(240, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		// not registered yet: the portal asks for registration
		ShadowActivity shadow = shadowOf(mActivity);
		Phone.waitFor("registration screen", 15000, () -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult registration = shadow.getNextStartedActivityForResult();
		assertEquals(FreespotRegisterActivity.class.getName(), registration.intent.getComponent().getClassName());
		// While registration is pending, the free10minregistered setting holds 2. After
		// registration succeeds it holds 1.
		assertEquals(2, Phone.settings().getInt("free10minregistered", -1));

		mPortal.setRegistered(true);
		// Delivering result 1001 for the registration intent lets the login continue, now that the
		// portal treats the phone as registered.
		shadow.receiveResult(registration.intent, 1001, null);
		Phone.waitForStatus(mActivity, Phone.ONLINE);
		waitUntilIdle();
		// $free$ is the session user the portal records for a free-minutes login.
		assertEquals("$free$", mPortal.sessionUser());
		assertEquals("Using the free 10 minutes", Phone.shown(mActivity, R.id.main_status_loginas_title));
		assertEquals(1, Phone.settings().getInt("free10minregistered", -1));

		mActivity.findViewById(R.id.main_control_openb).performClick();
		Intent page = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Portal.BANNER_PAGE, page.getDataString());

		// after a logout the free control offers the free minutes again
		mActivity.findViewById(R.id.main_control_logout).performClick();
		waitUntilIdle();
		Phone.waitForStatus(mActivity, Phone.ON_HOTSPOT);
		final View control = mActivity.findViewById(R.id.main_control_free10min);
		Phone.waitFor("free control", 5000, () -> control.getVisibility() == View.VISIBLE);
		// a popup left with the back key is offered again
		control.performClick();
		// The popup is left with back and the looper idled once, so the next click on the control
		// has to offer a fresh popup.
		freePopup().onBackPressed();
		Phone.idleOnce();
		control.performClick();
		acceptFreePopup();
		Phone.waitForStatus(mActivity, Phone.ONLINE);
		waitUntilIdle();
		assertTrue(mPortal.sessionUser().equals("$free$"));
	}
}
