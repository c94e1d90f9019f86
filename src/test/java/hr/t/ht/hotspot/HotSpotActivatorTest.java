/*
 * Robolectric tests of HotSpotActivator's status decisions, scan handling, connected-time
 * formatting and banner parsing. The WiFi state is set through Phone before each step, and the
 * portal's free-site and login flags steer the later steps.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import hr.t.ht.hotspot.HotSpotActivator.STATUS;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HotSpotActivatorTest {

	private Activity mActivity;
	private HotSpotActivator mActivator;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(Activity.class);
		mActivator = new HotSpotActivator(mActivity);
	}

	/**
	 * Calls refreshStatus with null as its first argument and a listener that captures the STATUS
	 * given to onSuccess. It waits up to 8000 ms for that STATUS, so each assertion sees one whole
	 * refresh.
	 */
	private STATUS refresh(boolean checkHotspot) throws Exception {
		final AtomicReference<STATUS> result = new AtomicReference<STATUS>();
		mActivator.refreshStatus(null, new HotSpotActivator.StatusListener(mActivity) {
			@Override
			protected void onSuccess(STATUS status, String username) {
				result.set(status);
			}
		}, checkHotspot);
		Phone.waitFor("status", 8000, () -> result.get() != null);
		return result.get();
	}

	@Test
	public void statusDecisionsFollowWifiNetworksAndThePortal() throws Exception {
		Portal portal = StandIns.start();
		portal.reset();

		Phone.wifi().setWifiEnabled(false);
		assertEquals(STATUS.WIFI_OFF, refresh(true));

		Phone.wifi(null);
		assertEquals(STATUS.HOTSPOT_NONE, refresh(true));
		assertTrue(Phone.wifi().getConfiguredNetworks().isEmpty());

		// When another network is connected and HotSpot is in range, the status is WIFI_CONNECTED
		// and the SSID keeps its quotes. hotspotFound is still true.
		Phone.wifi("HomeNet", "HomeNet", "HotSpot");
		assertEquals(STATUS.WIFI_CONNECTED, refresh(true));
		assertEquals("\"HomeNet\"", mActivator.getCurrentNetName());
		assertTrue(mActivator.hotspotFound());

		// HotSpot in range but not connected: its network is added and enabled, once
		Phone.wifi(null, "HotSpot");
		assertEquals(STATUS.HOTSPOT_NOTCONNECTED, refresh(true));
		assertEquals("\"HotSpot\"", Phone.wifi().getConfiguredNetworks().get(0).SSID);
		refresh(true);
		assertEquals(1, Phone.wifi().getConfiguredNetworks().size());

		Phone.wifi("HotSpot", "HotSpot");
		assertEquals(STATUS.HOTSPOT_CONNECTED, refresh(true));
		assertFalse(mActivator.hasFree10Min());
		portal.setFreeSite(true);
		refresh(true);
		assertTrue(mActivator.hasFree10Min());

		// Only a logged-in portal session raises the status to HOTSPOT_ACTIVE, with or without the
		// hotspot check. Logging out lowers it back to HOTSPOT_CONNECTED.
		portal.logIn("hs10001");
		assertEquals(STATUS.HOTSPOT_ACTIVE, refresh(true));
		assertEquals(STATUS.HOTSPOT_ACTIVE, refresh(false));
		portal.logIn(null);
		assertEquals(STATUS.HOTSPOT_CONNECTED, refresh(true));
	}

	@Test
	public void scanResultsGiveTheStatusAndTheActivatorClosesAfterwards() throws Exception {
		Phone.wifi(null, "HotSpot");
		final AtomicReference<STATUS> result = new AtomicReference<STATUS>();
		mActivator.scanWifiPoints(new HotSpotActivator.StatusListener(mActivity) {
			@Override
			protected void onSuccess(STATUS status, String username) {
				result.set(status);
			}
		});
		Phone.waitFor("scan results", 5000, () -> result.get() != null);
		assertEquals(STATUS.HOTSPOT_NOTCONNECTED, result.get());
		mActivator.close();
	}

	/**
	 * Stores a start time of now and a connected duration in millis, both as strings. The
	 * activator then reads them back and formats the duration.
	 */
	private String connectedTime(long millis) {
		Phone.settings().edit().putString("timestart_", String.valueOf(System.currentTimeMillis()))
				.putString("timeconn_", String.valueOf(millis)).commit();
		mActivator.readTime(mActivity);
		return mActivator.getConnectedTime();
	}

	@Test
	public void connectedTimeIsShownInHoursMinutesAndSeconds() {
		// Worked example: 3725000 ms is 1 hour (3600000), 2 minutes (120000) and 5 seconds. Zero
		// hours and minutes are left out, and zero seconds are dropped once a larger unit shows,
		// which leaves a trailing space.
		assertEquals("0 s", connectedTime(0));
		assertEquals("59 s", connectedTime(59000));
		assertEquals("1 min ", connectedTime(60000));
		assertEquals("1 H ", connectedTime(3600000));
		assertEquals("1 H 2 min 5 s", connectedTime(3725000));
	}

	@Test
	public void bannerCommentsGiveTheImageAndThePage() {
		// The banner image and banner page come from HTML comments starting BANNER and BANNERURL,
		// with the line break after BANNERURL skipped. The page link is stored in the
		// free10min_banneruri setting.
		String page = "<html><!--BANNERhttp://probe.portal.example/banner.png-->\n<!--BANNERURL\r\nhttp://probe.portal.example/offer.html-->";
		assertEquals("http://probe.portal.example/banner.png", mActivator.parseBannerUri(page));
		mActivator.parseBannerWebPage(page);
		assertEquals("http://probe.portal.example/offer.html", Phone.settings().getString("free10min_banneruri", null));

		// A page with no marker, or a marker without the closing -->, yields null.
		assertNull(mActivator.parseBannerUri("<html>You are online.</html>"));
		assertNull(mActivator.parseBannerUri("<html><!--BANNERhttp://unterminated"));
	}
}
