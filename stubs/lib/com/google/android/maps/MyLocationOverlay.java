/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. The README names it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own position, from the platform's GPS and network location providers, drawn as a
 * dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private Location mLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				enabled |= mLocationManager.isProviderEnabled(provider);
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * The stand-in has no compass to show.
	 */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	/**
	 * Runs the runnable once a fix is known: now, if there is one, else on the first fix.
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLocation != null) {
			mHandler.post(runnable);
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	public synchronized GeoPoint getMyLocation() {
		if (mLocation == null) {
			return null;
		}
		return new GeoPoint((int) (mLocation.getLatitude() * 1e6), (int) (mLocation.getLongitude() * 1e6));
	}

	@Override
	public void onLocationChanged(Location location) {
		List<Runnable> runnables;
		synchronized (this) {
			mLocation = location;
			runnables = new ArrayList<Runnable>(mFirstFixRunnables);
			mFirstFixRunnables.clear();
		}
		for (Runnable runnable : runnables) {
			runnable.run();
		}
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (shadow || point == null) {
			return;
		}
		Point pixel = mapView.getProjection().toPixels(point, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		// Draws a fixed dot with no accuracy circle, unlike the maps add-on, which rings the fix
		// with its accuracy.
		canvas.drawCircle(pixel.x, pixel.y, 8, paint);
	}
}
