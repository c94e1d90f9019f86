/*
 * Stand-in for Google's maps add-on (com.google.android.maps), which no registry serves: a plain
 * map view for this app's code to run on. It draws no map tiles, only a plain background in the
 * colour of the map type and the overlays. The README names it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map in the Web Mercator projection with 256-pixel tiles: at zoom level z the world is 256 *
 * 2^z pixels wide.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private volatile GeoPoint mCenter = new GeoPoint(0, 0);
	private volatile int mZoom = MIN_ZOOM;
	private int[] mPendingSpan;
	private boolean mSatellite = false;
	private boolean mStreetView = false;
	private boolean mTraffic = false;
	private float mDownX;
	private float mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / worldSize(mZoom) * 360.0 * 1e6);
	}

	public int getLatitudeSpan() {
		Projection projection = getProjection();
		GeoPoint top = projection.fromPixels(0, 0);
		GeoPoint bottom = projection.fromPixels(0, getHeight());
		return top.getLatitudeE6() - bottom.getLatitudeE6();
	}

	public Projection getProjection() {
		final GeoPoint center = mCenter;
		final double world = worldSize(mZoom);
		final double centerX = mercatorX(center.getLongitudeE6() / 1e6) * world;
		final double centerY = mercatorY(center.getLatitudeE6() / 1e6) * world;
		final int width = getWidth();
		final int height = getHeight();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(mercatorX(in.getLongitudeE6() / 1e6) * world - centerX + width / 2.0);
				out.y = (int) Math.round(mercatorY(in.getLatitudeE6() / 1e6) * world - centerY + height / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double mx = (x - width / 2.0 + centerX) / world;
				double my = (y - height / 2.0 + centerY) / world;
				double lon = mx * 360.0 - 180.0;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
		};
	}

	/**
	 * Does nothing in this stub, whereas the add-on's MapView shows its zoom controls here.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	/**
	 * Ignored here, whereas the add-on's MapView turns its built-in zoom controls on or off.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setStreetView(boolean on) {
		mStreetView = on;
	}

	public boolean isStreetView() {
		return mStreetView;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		postInvalidate();
		return mZoom;
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		postInvalidate();
	}

	/**
	 * Picks the closest zoom at which the whole span shows; before the view has a size the span
	 * waits for it.
	 */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		mPendingSpan = null;
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM) {
			mZoom = zoom;
			if (getLatitudeSpan() >= latSpanE6 * 0.999 && getLongitudeSpan() >= lonSpanE6 * 0.999) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingSpan != null && w > 0 && h > 0) {
			zoomToSpan(mPendingSpan[0], mPendingSpan[1]);
		}
	}

	/**
	 * No child view is ever placed here, unlike the add-on's MapView, which lays out children by
	 * their MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Satellite and street-view modes only change this background colour here; the add-on's
		// MapView draws map tiles.
		canvas.drawColor(mSatellite ? (mStreetView ? Color.rgb(70, 90, 70) : Color.rgb(40, 70, 40)) : Color.rgb(236, 232, 220));
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * A touch that ends where it began is a tap, handed to the overlays from the topmost down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps are handled; a drag does not pan the map as it does in the add-on's MapView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	private static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	private static double mercatorX(double lon) {
		return (lon + 180.0) / 360.0;
	}

	private static double mercatorY(double lat) {
		double rad = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2;
	}
}
