/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
