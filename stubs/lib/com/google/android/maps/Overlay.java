/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called for a tap on the map, topmost overlay first; true stops the tap there.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
