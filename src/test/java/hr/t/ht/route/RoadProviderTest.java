/*
 * Tests RoadProvider.getRoute, which decodes the polyline of the last route in a directions JSON
 * stream into Road points, with an escaped-backslash case and the results for non-JSON text and a
 * null stream.
 */
package hr.t.ht.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadProviderTest {

	@Test
	public void routesAreDecodedFromTheLastRoutesPolyline() {
		// The first route is decoy data; every expected point comes from the second, last route.
		String json = "{\"routes\":[{\"overview_polyline\":{\"points\":\"??\"}},"
				+ "{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";
		Road road = RoadProvider.getRoute(new ByteArrayInputStream(json.getBytes()));
		double[][] expected = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(expected.length, road.mPoints.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], road.mPoints.get(i).mLatitude, 1e-9);
			assertEquals(expected[i][1], road.mPoints.get(i).mLongitude, 1e-9);
		}

		// two backslashes in a row are two small steps south-west
		json = "{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U\\\\\\\\\"}}]}";
		// Each pair of backslashes in the Java literal is one backslash in the JSON text, which
		// JSON unescaping halves again. The polyline therefore holds two backslashes, which decode
		// to a second point 0.00015 degrees lower in both latitude and longitude.
		road = RoadProvider.getRoute(new ByteArrayInputStream(json.getBytes()));
		assertEquals(2, road.mPoints.size());
		assertEquals(38.49985, road.mPoints.get(1).mLatitude, 1e-9);
		assertEquals(-120.20015, road.mPoints.get(1).mLongitude, 1e-9);

		// Unparseable text yields a Road with no points, while a null stream yields null.
		assertTrue(RoadProvider.getRoute(new ByteArrayInputStream("not json".getBytes())).mPoints.isEmpty());
		assertNull(RoadProvider.getRoute(null));
	}
}
