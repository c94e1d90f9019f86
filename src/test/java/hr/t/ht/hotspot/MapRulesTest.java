/*
 * Checks the map's geometry rules through HotSpotLocation, HotSpotLocations and the two overlay
 * classes. It covers metre distances and their display strings, box searches over a location set
 * with nearest-first sorting, clustering of nearby items below a zoom threshold, and the stacking
 * order overlays take on a MapView. Robolectric supplies the Android context that the overlays and
 * MapView need.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	/**
	 * Reduces locations to their mName values in list order, so a sort result can be compared as
	 * one string such as "[station, square]".
	 */
	private static List<String> names(List<HotSpotLocation> locations) {
		List<String> names = new ArrayList<String>();
		for (HotSpotLocation location : locations) {
			names.add(location.mName);
		}
		return names;
	}

	@Test
	public void distancesAreHaversineMetresShownInWholeMetresOrKilometres() {
		HotSpotLocation location = new HotSpotLocation("a", "", 45.0, 15.0, 0.01, "", "", 0);
		// 0.01 degree of latitude is about 1112 m, a great-circle arc on an Earth radius near 6371
		// km; the same step in longitude at 45 degrees shrinks by cos 45 to about 786 m.
		assertEquals(1112, location.distanceTo(45.01, 15.0), 1);
		assertEquals(786, location.distanceTo(45.0, 15.01), 1);
		location.calcDist(45.0, 15.0);
		assertEquals("0m", location.getDistString());
		location.calcDist(45.0089, 15.0);
		// 0.0089 degree is about 989.6 m, so the expected "989m" shows that metres are truncated,
		// not rounded.
		assertEquals("989m", location.getDistString());
		location.calcDist(45.0179, 15.0);
		// 0.0179 degree is about 1990 m, and "1km" shows that the kilometre form is truncated to
		// whole units too.
		assertEquals("1km", location.getDistString());
	}

	@Test
	public void locationsAreFoundByOverlappingBoxesAndSortedNearestFirst() {
		HotSpotLocations locations = new HotSpotLocations();
		locations.addLocation("square", "", 45.8131, 15.9772, "", "", 0);
		locations.addLocation("station", "", 45.8045, 15.9786, "", "", 0);
		locations.addLocation("airport", "", 45.7430, 16.0690, "", "", 0);
		// each location is a 0.01 degree box, so one just outside the area still touches it
		List<HotSpotLocation> found = locations.getLocations(new double[] { 15.95, 16.0, 45.79, 45.815 });
		// The square at 45.8131 and the station at 45.8045 both fall inside latitudes 45.79 to
		// 45.815 and longitudes 15.95 to 16.0; the airport at 16.069 is far off, so the count is
		// 2.
		assertEquals(2, found.size());
		// From 45.80, 15.98 the station is about 510 m away and the square about 1470 m, so the
		// station comes first.
		assertEquals("[station, square]", names(HotSpotLocations.sort(found, 45.80, 15.98)).toString());
		// From 45.82, 15.97 the square is about 950 m away and the station about 1850 m, so the
		// order flips.
		assertEquals("[square, station]", names(HotSpotLocations.sort(found, 45.82, 15.97)).toString());
		// or around a point, by latitude, longitude and the side of the box
		assertEquals(2, locations.getLocations(45.81, 15.98, 0.02).size());

		// enough locations to split the tree's nodes: the search still finds exactly the overlapping ones
		HotSpotLocations grid = new HotSpotLocations();
		grid.testAdd(15.0, 45.0, 20, 1.0);
		// The area uses the same order as the array getLocations takes: minimum and maximum
		// longitude, then minimum and maximum latitude.
		double[] area = { 14.8, 15.1, 44.7, 44.9 };
		int expected = 0;
		for (HotSpotLocation location : grid.getLocationsVec()) {
			// Counts by brute force the locations whose box, with a half-side of 0.005, overlaps
			// the area on both axes, which is the rule the tree search must reproduce.
			if (location.mLongitude + 0.005 >= area[0] && location.mLongitude - 0.005 <= area[1]
					&& location.mLatitude + 0.005 >= area[2] && location.mLatitude - 0.005 <= area[3]) {
				expected++;
			}
		}
		// Requiring expected above zero keeps the final equality from passing with both sides
		// empty.
		assertTrue(grid.getLocationsVec().size() > 26 && expected > 0);
		assertEquals(expected, grid.getLocations(area).size());
	}

	@Test
	public void nearbyLocationsAreClusteredAtTheirMeanBelowTheLargeZoom() {
		MapItemsOverlay overlay = new MapItemsOverlay(RuntimeEnvironment.getApplication(), "HotSpot", new ColorDrawable(), new ColorDrawable(), 1000);
		overlay.addLocation("a", "A", 45.80, 15.90, "", "", 0);
		overlay.addLocation("b", "B", 45.90, 16.00, "", "", 0);
		overlay.addLocation("c", "C", 43.50, 16.44, "", "", 0);
		// a and b differ by 0.1 degree on each axis, within the 0.2 passed here, while c is over
		// two degrees away; the checks below expect a and b to merge and c to stay apart.
		overlay.createLargeZoom(13, 0.2);

		overlay.setZoom(12);
		assertTrue(overlay.isLargeZoomActive());
		// GeoPoint takes microdegrees, so the point is 45.85, 15.95, which is the mean of a and b;
		// at zoom 12 the query returns one cluster named large0 in place of its two members.
		List<HotSpotLocation> clusters = overlay.getLocations(new GeoPoint(45850000, 15950000), 0.5);
		assertEquals(1, clusters.size());
		assertEquals("large0", clusters.get(0).mName);
		assertEquals(45.85, clusters.get(0).mLatitude, 1e-9);
		assertEquals(15.95, clusters.get(0).mLongitude, 1e-9);
		// While clustering is active, getNearLocations still returns the two underlying items near
		// the point.
		assertEquals(2, overlay.getNearLocations(new GeoPoint(45850000, 15950000), 0.5).size());

		overlay.setZoom(13);
		// At zoom 13 clustering is off, so the same query yields a and b themselves; sorting from
		// a's position fixes their order.
		assertEquals("[a, b]", names(HotSpotLocations.sort(overlay.getLocations(new GeoPoint(45850000, 15950000), 0.5), 45.8, 15.9)).toString());
	}

	@Test
	public void itemOverlaysGoBelowHigherPrioritiesAndAboveTheCoverageImage() {
		Context context = RuntimeEnvironment.getApplication();
		MapView map = new MapView(context, null);
		new MapItemsOverlay(context, "high", new ColorDrawable(), new ColorDrawable(), 1000).addToMap(map);
		new MapImageOverlay(context, "2G", "cov_2g.png", new int[] { 42380000, 19450000, 13480000, 46560000 }, 0, 1).addToMap(map);
		new MapItemsOverlay(context, "low", new ColorDrawable(), new ColorDrawable(), 500).addToMap(map);
		List<Overlay> overlays = map.getOverlays();
		// The overlays are added as high, image, then low, yet the list ends up image first, then
		// priority 500, then 1000: each item overlay goes below any higher-priority one and above
		// the image.
		assertTrue(overlays.get(0) instanceof ImageOverlay);
		assertEquals(500, ((ItemOverlay) overlays.get(1)).mPriority);
		assertEquals(1000, ((ItemOverlay) overlays.get(2)).mPriority);
	}
}
