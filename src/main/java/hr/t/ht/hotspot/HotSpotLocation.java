/*
 * Models one hotspot: a point with a name, contact details and a category, plus a square box of
 * side mRadius centered on it for spatial indexing. Boxes are ordered as (longitude, latitude).
 * mDist caches the distance in meters to the last point passed to calcDist, and getDistString
 * formats that cached value.
 */
package hr.t.ht.hotspot;

public class HotSpotLocation {

	public enum Type {
		HOTSPOT, FREEWIFI, FREE10MIN
	};

	protected Type mType = Type.HOTSPOT;
	protected String mName;
	protected String mAddress;
	protected String mPhone;
	protected String mDescription;
	protected double mLatitude;
	protected double mLongitude;
	protected double mRadius;
	protected double mDist;

	public HotSpotLocation(String name, String desc, double latitude, double longitude, double radius, String address, String phone, int type) {
		mName = name;
		mAddress = address;
		mPhone = phone;
		mDescription = desc;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;

		// Type code 1 gives FREEWIFI and 2 gives FREE10MIN; any other value keeps the HOTSPOT
		// default.
		switch (type) {
		case 1:
			mType = Type.FREEWIFI;
			break;
		case 2:
			mType = Type.FREE10MIN;
			break;
		}
	}

	/**
	 * For latitude 45.8, longitude 16.0 and radius 0.01, the result is {15.995, 45.795}, and
	 * getDimension gives {0.01, 0.01}.
	 */
	public double[] getLowerLeftBound() {
		double res[] = { mLongitude - mRadius / 2.0f, mLatitude - mRadius / 2.0f };
		return res;
	}

	public double[] getDimension() {
		double res[] = { mRadius, mRadius };
		return res;
	}

	private double degree2Rad(double deg) {
		return (Math.PI * deg) / 180;
	}

	/**
	 * Great-circle distance by the haversine formula, returned in meters; one degree of latitude
	 * gives about 111195.
	 */
	public double distanceTo(double lat2, double lon2) {

		double R = 6371; // Radius of the earth in km
		double dLat = degree2Rad(lat2 - mLatitude);
		double dLon = degree2Rad(lon2 - mLongitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(degree2Rad(mLatitude)) * Math.cos(degree2Rad(lat2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c; // Distance in km

		return d * 1000;
	}

	public void calcDist(double lat, double lon) {
		mDist = distanceTo(lat, lon);
	}
	
	/**
	 * The value is truncated, not rounded: 999.9 gives "999m" and 1999 gives "1km".
	 */
	public String getDistString() {
		
		if (mDist < 1000) {
			return String.format("%dm", (int)mDist);
		} else {
			return String.format("%dkm", (int)(mDist/1000));
		}
		
	}

}
