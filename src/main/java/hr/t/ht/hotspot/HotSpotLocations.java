/*
 * Holds hotspot locations twice: in an R-tree for box queries and in a Vector in insertion order.
 * Each add builds a HotSpotLocation with a 0.01-degree box and inserts it into both. Queries
 * return what the tree finds; sort fills in each location's distance to a point and orders the
 * list by it.
 */
package hr.t.ht.hotspot;

import com.newbrightidea.util.RTree;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class HotSpotLocations {

	private RTree<HotSpotLocation> mRtree;
	private Vector<HotSpotLocation> mLocations;

	public HotSpotLocations() {
		// The tree is two-dimensional, matching the two-element position and dimension arrays used
		// on insert and search.
		mRtree = new RTree<HotSpotLocation>(26, 6, 2);
		mLocations = new Vector<HotSpotLocation>();
	}

	// Fills a square grid of dummy locations around the given point
	public void testAdd(double locx, double locy, int no, double len) {

		int count = 0;
		// The step is len/no. With len 1 and no 4, x takes the offsets -0.5, -0.25, 0 and 0.25,
		// giving about no×no locations; accumulated floating-point steps can change the count at
		// the edge.
		for (double x = locx - len / 2.0; x < len / 2.0 + locx; x = x + (len / no)) {
			for (double y = locy - len / 2.0; y < len / 2.0 + locy; y = y + (len / no)) {

				HotSpotLocation loc = new HotSpotLocation("dummy" + count, "", y, x, 0.01, "", "", 0);
				count++;

				double position[] = loc.getLowerLeftBound();
				double dimension[] = loc.getDimension();

				mRtree.insert(position, dimension, loc);
				mLocations.add(loc);

			}
		}
	}

	// Naziv, opis, latitude, longitude
	public void addLocation(String name, String desc, double latitude, double longitude, String address, String phone, int type) {
		HotSpotLocation loc = new HotSpotLocation(name, desc, latitude, longitude, 0.01, address, phone, type);
		double position[] = loc.getLowerLeftBound();
		double dimension[] = loc.getDimension();

		mRtree.insert(position, dimension, loc);
		mLocations.add(loc);
	}

	/**
	 * Searches a square of side rad centered on the point, in degrees, like the stored boxes.
	 */
	List<HotSpotLocation> getLocations(double lat, double lon, double rad) {
		// The query box is built as (lon, lat), as getLowerLeftBound stores the entries.
		double[] coordinates = new double[] { lon - rad / 2.0, lat - rad / 2.0 };
		double[] dimensions = new double[] { rad, rad };

		// And then you search
		return mRtree.search(coordinates, dimensions);
	}

	/**
	 * area holds {first-axis min, first-axis max, second-axis min, second-axis max}; as entries
	 * are stored (lon, lat), that means longitudes, then latitudes.
	 */
	List<HotSpotLocation> getLocations(double area[]) {
		double[] coordinates = { area[0], area[2] };
		double[] dimensions = { area[1] - area[0], area[3] - area[2] };

		// And then you search
		return mRtree.search(coordinates, dimensions);
	}

	/**
	 * Returns the live Vector itself, so changes by the caller affect this object.
	 */
	protected Vector<HotSpotLocation> getLocationsVec() {
		return mLocations;
	}

	/**
	 * Orders by the cached mDist, so calcDist must have been run on both locations first.
	 */
	public static class DistComparator implements Comparator<HotSpotLocation> {
		public int compare(HotSpotLocation loc1, HotSpotLocation loc2) {
			return (loc1.mDist < loc2.mDist ? -1 : (loc1.mDist > loc2.mDist ? 1 : 0));
		}
	}

	/**
	 * Sorts the given list in place, nearest first, after overwriting each location's mDist, and
	 * returns the same list.
	 */
	public static List<HotSpotLocation> sort(List<HotSpotLocation> from, double lat, double lon) {

		for (HotSpotLocation loc : from) {
			loc.calcDist(lat, lon);
		}

		DistComparator comparator = new DistComparator();

		Collections.sort(from, comparator);
		return from;
	}

}
