/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Jumps straight to the point, unlike the maps add-on, which animates the move.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
