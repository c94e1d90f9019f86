/*
 * Robolectric tests of the hotspot map screen: the first-run warning, markers and clustering, the
 * layer and map-type spinners, centring on a GPS fix, the list and detail pages, routes, place
 * search, data update, local data files and the menu. Each test starts with a logged-in portal
 * session. It drives HotSpotMapActivity through its views, the location shadow and PhoneGeocoder,
 * and waits on Phone wherever the screen updates later. The map_viewswitch flipper holds page 0
 * (map), 1 (list) and 2 (details).
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import hr.t.ht.route.MapRouteOverlay;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import standin.Portal;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.PhoneGeocoder.class)
public class MapActivityTest {

	/**
	 * The phone's geocoder. Robolectric's own answers only the asynchronous calls, while the app
	 * makes the synchronous one, which reaches this call.
	 */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * Results that every search returns. setUp clears them and a test fills them before it
		 * searches, so an empty list means no match.
		 */
		static List<Address> sResults = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Answers the listener variant at once with the shared results, ignoring the name, count
		 * and bounds.
		 */
		@Implementation
		protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			listener.onGeocode(sResults);
		}
	}

	/**
	 * A GeoPoint in microdegrees, 45.8131 and 15.9772 degrees; the hotspot0 marker and Main Square
	 * Cafe are expected near it.
	 */
	private static final GeoPoint MAIN_SQUARE = new GeoPoint(45813100, 15977200);

	private Portal mPortal;
	private ActivityController<HotSpotMapActivity> mController;
	private HotSpotMapActivity mActivity;
	private MapView mMap;

	@Before
	public void setUp() throws Exception {
		mPortal = StandIns.start();
		mPortal.reset();
		// The session is logged in before every test. The first-run test logs out to get the
		// no-internet alert.
		mPortal.logIn("hs10001");
		// sResults is static, so it is cleared here to keep one test's matches out of the next.
		PhoneGeocoder.sResults.clear();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	private void start() {
		mController = Robolectric.buildActivity(HotSpotMapActivity.class).setup();
		mActivity = mController.get();
	}

	/** Opens the map after its first run, and waits until it shows. */
	private void openMap() throws Exception {
		// Marks the first-run warning as seen so the map opens without the data-charge prompt.
		Phone.settings().edit().putString("map_firstrun", "1").commit();
		start();
		waitForMap();
	}

	private void waitForMap() throws Exception {
		mMap = (MapView) mActivity.findViewById(R.id.mapview);
		Phone.waitFor("map", 5000, () -> mMap.getVisibility() == View.VISIBLE);
	}

	/** Moves the map, and waits until the app's updater, which checks every 500 ms, shows these markers. */
	private void moveMap(GeoPoint center, int zoom, final String... markers) throws Exception {
		// Zoom is set before the centre. Idling 600 ms lets at least one updater check pass before
		// the markers are polled. With no markers given, the wait ends only when the map shows
		// none.
		mMap.getController().setZoom(zoom);
		mMap.getController().setCenter(center);
		Phone.idle(600);
		Phone.waitFor("markers", 5000, () -> markers.length == 0 ? titles().isEmpty() : titles().containsAll(Arrays.asList(markers)));
	}

	/** The list page's entry with this name. */
	private View listEntry(String name) {
		// Scans the list page's entries by their item_text1 text and fails the test when none of
		// them matches.
		ViewGroup list = (ViewGroup) mActivity.findViewById(R.id.map_list_scroll);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_text1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no " + name + " in the list");
	}

	/**
	 * Depth-first search that returns the first view of this type, the view itself included. It
	 * finds the input inside dialogs whose view ids the test does not use.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * First ItemOverlay on the map, or null before the markers have been added.
	 */
	private ItemOverlay markers() {
		for (Overlay overlay : mMap.getOverlays()) {
			if (overlay instanceof ItemOverlay) {
				return (ItemOverlay) overlay;
			}
		}
		return null;
	}

	/**
	 * Marker titles in overlay order; the list is empty while no ItemOverlay exists.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		ItemOverlay markers = markers();
		for (int i = 0; markers != null && i < markers.size(); i++) {
			titles.add(markers.getItem(i).getTitle());
		}
		return titles;
	}

	/**
	 * Sends a down event, then an up event 10 ms later at the same spot, and idles once so the
	 * tap's handlers run.
	 */
	private void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Phone.idleOnce();
	}

	private int page() {
		return ((ViewFlipper) mActivity.findViewById(R.id.map_viewswitch)).getDisplayedChild();
	}

	private String shownText(int id) {
		ViewFlipper pages = (ViewFlipper) mActivity.findViewById(R.id.map_viewswitch);
		return ((TextView) pages.getCurrentView().findViewById(id)).getText().toString();
	}

	/**
	 * Feeds a GPS fix stamped with the current time through the LocationManager shadow, then idles
	 * once so listeners receive it.
	 */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Phone.idleOnce();
	}

	@Test
	public void firstRunWarningIsRememberedNoNetworkIsAlertedAndGpsIsAsked() throws Exception {
		start();
		assertEquals("The map downloads data over the internet, which your operator may charge for. Continue?", Phone.alertMessage());
		// Declining the warning finishes the screen, and the next start asks again.
		Phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mActivity.isFinishing());
		mController.pause().stop().destroy();

		start();
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		waitForMap();
		assertEquals("1", Phone.settings().getString("map_firstrun", null));
		mController.pause().stop().destroy();

		// With no portal session and GPS off, the no-internet alert comes first and the GPS prompt
		// follows. Answering yes opens the location settings.
		mPortal.logIn(null);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		assertEquals("There is no internet connection. The map shows the stored hotspots only.", Phone.alertMessage());
		Phone.waitFor("gps prompt", 3000, () -> "GPS is off. Turn it on to see where you are on the map.".equals(Phone.alertMessage()));
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(mActivity).getNextStartedActivity().getAction());
	}

	@Test
	public void markersAreClusteredWhenZoomedOutShownWithinTheViewAndOpenTheirDetailsOnTap() throws Exception {
		openMap();
		// Zoomed out at start, every marker is a cluster whose title starts with large.
		Phone.waitFor("clusters", 5000, () -> !titles().isEmpty());
		for (String title : titles()) {
			assertTrue(title, title.startsWith("large"));
		}

		// At zoom 14 on MAIN_SQUARE only markers inside the view are kept, so hotspot7 is absent.
		moveMap(MAIN_SQUARE, 14, "hotspot0");
		assertFalse(titles().contains("hotspot7"));

		int index = titles().indexOf("hotspot0");
		Point pixel = mMap.getProjection().toPixels(markers().getItem(index).getPoint(), null);
		// Taps 4 pixels above the marker's point and expects page 2 with that hotspot's details.
		touch(mMap, pixel.x, pixel.y - 4);
		assertEquals(2, page());
		assertEquals("Main Square Cafe", shownText(R.id.hotspot_detail_title_text));
	}

	@Test
	public void layerSpinnerShowsOneCoverageImageAndTypeSpinnerSwitchesTheMap() throws Exception {
		openMap();
		// Layer entry 2 adds one coverage ImageOverlay and entry 0 removes it. Map type 1 is
		// satellite, 2 is satellite with street view and traffic, and 0 is street view only.
		select(R.id.map_select, 2);
		assertEquals(1, imageOverlays());
		select(R.id.map_select, 0);
		assertEquals(0, imageOverlays());

		select(R.id.map_type, 1);
		assertTrue(mMap.isSatellite());
		assertFalse(mMap.isStreetView());
		select(R.id.map_type, 2);
		assertTrue(mMap.isSatellite() && mMap.isStreetView() && mMap.isTraffic());
		select(R.id.map_type, 0);
		assertFalse(mMap.isSatellite());
		assertTrue(mMap.isStreetView());
	}

	/** Picks an entry of one of the map's spinners, as the user does. */
	private void select(int spinner, int position) throws Exception {
		((Spinner) mActivity.findViewById(spinner)).setSelection(position);
		// Idles 100 ms so that the spinner's selection listener has run.
		Phone.idle(100);
	}

	private int imageOverlays() {
		int count = 0;
		for (Overlay overlay : mMap.getOverlays()) {
			count += overlay instanceof ImageOverlay ? 1 : 0;
		}
		return count;
	}

	@Test
	public void firstFixCentresTheMapAndTheCentreButtonGoesBackToItOrToTheDefaultArea() throws Exception {
		openMap();
		View centre = mActivity.findViewById(R.id.map_center);
		// Before any fix, the centre button moves the map to the default area at 45.1 and 15.3
		// degrees.
		mMap.getController().setCenter(MAIN_SQUARE);
		centre.performClick();
		Phone.idleOnce();
		assertEquals(new GeoPoint(45100000, 15300000), mMap.getMapCenter());

		// The first fix centres the map on itself, and after that the centre button returns there.
		fix(45.8045, 15.9786);
		assertEquals(new GeoPoint(45804500, 15978600), mMap.getMapCenter());
		mMap.getController().setCenter(MAIN_SQUARE);
		centre.performClick();
		Phone.idle(100);
		assertEquals(new GeoPoint(45804500, 15978600), mMap.getMapCenter());
	}

	@Test
	public void listShowsNearestFirstOrItsNoticesAndDetailsWithBackThroughThePages() throws Exception {
		openMap();
		View listTab = mActivity.findViewById(R.id.mapbar_page2);
		// Tapping the list tab while zoomed out shows a notice entry whose map button goes back to
		// page 0.
		touch(listTab, 1, 1);
		assertEquals(1, page());
		ViewGroup list = (ViewGroup) mActivity.findViewById(R.id.map_list_scroll);
		assertEquals("Zoom in on the map to list the hotspots.", ((TextView) list.findViewById(R.id.hotspot_button_map)).getText().toString());
		list.findViewById(R.id.hotspot_button_map).performClick();
		assertEquals(0, page());

		fix(45.8045, 15.9786);
		// An area with no hotspots at zoom 14 gives the empty notice instead of entries.
		moveMap(new GeoPoint(44000000, 14000000), 14);
		touch(listTab, 1, 1);
		assertEquals("No hotspots in this part of the map.", ((TextView) list.findViewById(R.id.item_text1)).getText().toString());
		touch(mActivity.findViewById(R.id.mapbar_page1), 1, 1);

		moveMap(MAIN_SQUARE, 14, "hotspot0");
		touch(listTab, 1, 1);
		assertEquals("Central Station", ((TextView) list.getChildAt(0).findViewById(R.id.item_text1)).getText().toString());
		// Distances such as 962m or 2km are parsed into metres (2km gives 2000). Each entry must
		// be no nearer than the one before it, so the list runs nearest first from the fix.
		int last = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			String distance = ((TextView) list.getChildAt(i).findViewById(R.id.item_dist)).getText().toString();
			int metres = distance.endsWith("km") ? Integer.parseInt(distance.replace("km", "")) * 1000 : Integer.parseInt(distance.replace("m", ""));
			assertTrue(metres >= last);
			last = metres;
		}
		// 962m is the distance from the fix at 45.8045, 15.9786 to Main Square Cafe.
		assertEquals("962m", ((TextView) listEntry("Main Square Cafe").findViewById(R.id.item_dist)).getText().toString());

		listEntry("Main Square Cafe").performClick();
		assertEquals(2, page());
		assertEquals("Main Square Cafe", shownText(R.id.hotspot_detail_title_text));
		assertEquals("Trg bana Jelacica 5 Zagreb ", shownText(R.id.hotspot_detail_adresa_text));
		assertEquals("01 555 0101", shownText(R.id.hotspot_detail_phone_text));
		assertEquals("HotSpot", shownText(R.id.hotspot_detail_type_text));
		assertEquals("962m", shownText(R.id.hotspot_detail_dist_text));

		// Back steps from details to the list, then to the map, and from the map it finishes the
		// screen.
		mActivity.onBackPressed();
		assertEquals(1, page());
		mActivity.onBackPressed();
		assertEquals(0, page());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void showOnTheDetailPageDrawsTheRouteFromMyLocation() throws Exception {
		openMap();
		fix(45.8045, 15.9786);
		moveMap(MAIN_SQUARE, 14, "hotspot0");
		touch(mActivity.findViewById(R.id.mapbar_page2), 1, 1);
		listEntry("Main Square Cafe").performClick();

		// Show on the detail page returns to the map, centred on the hotspot, and a
		// MapRouteOverlay is added once the route from the fix arrives.
		mActivity.findViewById(R.id.hotspot_detail_show).performClick();
		assertEquals(0, page());
		assertEquals(MAIN_SQUARE, mMap.getMapCenter());
		Phone.waitFor("route", 5000, () -> mMap.getOverlays().stream().anyMatch(overlay -> overlay instanceof MapRouteOverlay));
	}

	@Test
	public void findPlaceCentresOnTheFirstMatchAtZoom15AndNoMatchLeavesTheMap() throws Exception {
		openMap();
		GeoPoint before = mMap.getMapCenter();
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_find);
		// The geocoder has no results yet, so searching for Nowhere leaves the centre unchanged.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Nowhere");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before, mMap.getMapCenter());

		Address split = new Address(Locale.ROOT);
		split.setLatitude(43.5081);
		split.setLongitude(16.4402);
		Address other = new Address(Locale.ROOT);
		other.setLatitude(45.0);
		other.setLongitude(14.0);
		PhoneGeocoder.sResults.addAll(Arrays.asList(split, other));
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_find);
		// With two results, the search centres on the first one at zoom 15 and ignores the second.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(new GeoPoint(43508100, 16440200), mMap.getMapCenter());
		assertEquals(15, mMap.getZoomLevel());
	}

	@Test
	public void updateFetchesTheServicesDataAndReopensTheMapOnIt() throws Exception {
		openMap();
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_update);
		// The first checkbox in the update dialog is ticked before confirming. The update then
		// finishes the screen, starts it again and sets map_update to 1.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.waitFor("update", 15000, () -> mActivity.isFinishing());
		assertEquals(HotSpotMapActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", Phone.settings().getString("map_update", null));

		File files = mActivity.getFilesDir();
		// The downloaded coverage.ini and hotspots.ini are checked line by line, and the coverage
		// image byte for byte against the file the services serve.
		assertEquals("2G\t5\t46.56\t42.38\t19.45\t13.48\thttp://coverage-svc.example/images/Cov_2G.png\t",
				Files.readAllLines(new File(files, "coverage.ini").toPath()).get(0));
		assertEquals("302\t45.3271\t14.4422\tKorzo Library\tKorzo\t12\tRijeka\t \t",
				Files.readAllLines(new File(files, "hotspots.ini").toPath()).get(4));
		assertArrayEquals(Files.readAllBytes(new File("stubs/services/cov_2g.png").toPath()), Files.readAllBytes(new File(files, "cov_2g.png").toPath()));
		mController.pause().stop().destroy();

		// Reopening the map reads the updated data, so the point used in the find test now holds
		// one hotspot, Harbour Cafe.
		openMap();
		moveMap(new GeoPoint(43508100, 16440200), 14, "hotspot3");
		assertEquals(1, titles().size());
		touch(mActivity.findViewById(R.id.mapbar_page2), 1, 1);
		listEntry("Harbour Cafe");
	}

	@Test
	public void updateThatCannotWriteItsDataShowsTheUpdateError() throws Exception {
		// With map_update already 1, the update menu item starts without the dialog. A directory
		// in place of coverage.ini makes the write fail, so the error alert shows and the screen
		// stays open.
		Phone.settings().edit().putString("map_update", "1").commit();
		openMap();
		assertTrue(new File(mActivity.getFilesDir(), "coverage.ini").mkdirs());
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_update);
		Phone.waitFor("update error", 15000, () -> "The data could not be updated.".equals(Phone.alertMessage()));
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void dataFilesOfTheAppComeBeforeTheDefaultsAndTheirLinesAreRead() throws Exception {
		// Files written to the app's files dir before opening take precedence over the default
		// data.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		// Fields are tab separated. Ids ending -1, -2 and with no suffix give the types Free WiFi,
		// Free 10 minutes and HotSpot. Fields holding null or a blank show as empty.
		Files.write(new File(files, "hotspots.ini").toPath(), ("900-1\t44.0\t14.0\tSea Point\tnull\tPier\t7\tnull\t\n"
				+ "901\t44.001\t14.001\tSea Hotel\tCoast\t1\tBay\t01 555 0901\t\n"
				+ "902-2\t44.002\t14.002\tSea Club\t \t \t \t \t\n").getBytes());
		// With these coverage lines, layer entry 1 shows one coverage image and entry 2 shows
		// none.
		Files.write(new File(files, "coverage.ini").toPath(), ("3G\t5\t46\t42\t19\n"
				+ "5G\t5\t46\t42\t19\t13\tcov_4g.png\n"
				+ "2G\t5\t46.56\t42.38\t19.45\t13.48\timages/Cov_2G.PNG\t\n").getBytes());
		openMap();
		moveMap(new GeoPoint(44001000, 14001000), 14, "hotspot0", "hotspot1", "hotspot2");
		touch(mActivity.findViewById(R.id.mapbar_page2), 1, 1);
		listEntry("Sea Point").performClick();
		assertEquals("Pier 7 ", shownText(R.id.hotspot_detail_adresa_text));
		assertEquals("", shownText(R.id.hotspot_detail_phone_text));
		assertEquals("Free WiFi", shownText(R.id.hotspot_detail_type_text));
		mActivity.onBackPressed();
		listEntry("Sea Hotel").performClick();
		assertEquals("Coast 1 Bay ", shownText(R.id.hotspot_detail_adresa_text));
		assertEquals("HotSpot", shownText(R.id.hotspot_detail_type_text));
		mActivity.onBackPressed();
		listEntry("Sea Club").performClick();
		assertEquals("Free 10 minutes", shownText(R.id.hotspot_detail_type_text));

		touch(mActivity.findViewById(R.id.mapbar_page1), 1, 1);
		select(R.id.map_select, 2);
		assertEquals(0, imageOverlays());
		select(R.id.map_select, 1);
		assertEquals(1, imageOverlays());
	}

	@Test
	public void menuOpensSettingsAndVoucherPurchase() throws Exception {
		openMap();
		// The settings and buy menu items each start one activity and nothing more.
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_settings);
		assertEquals(HotSpotSettingsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mActivity).clickMenuItem(R.id.map_menu_buy);
		Intent buy = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(VaucerSubmissionActivity.class.getName(), buy.getComponent().getClassName());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
