/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay.
 */
public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * The item's own marker, or null when the overlay's default one is to be used.
	 */
	public Drawable getMarker(int stateBitset) {
		// Ignores stateBitset; the maps add-on applies it as the marker's state.
		return mMarker;
	}
}
