/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and the map view's pixels.
 */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
