/*
 * Overlay that draws a Road's points as one semi-transparent blue polyline, projecting every point
 * to screen pixels again on each draw so the line follows panning and zooming.
 */
package hr.t.ht.route;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws a road's points as a line over the map.
 */
public class MapRouteOverlay extends Overlay {

	private Road mRoad;

	public MapRouteOverlay(Road road, MapView mapView) {
		mRoad = road;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// Skips the shadow pass and roads with fewer than two points, since the path needs at
		// least one segment.
		if (shadow || mRoad == null || mRoad.mPoints.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		android.graphics.Point pixel = new android.graphics.Point();
		for (int i = 0; i < mRoad.mPoints.size(); i++) {
			Point point = mRoad.mPoints.get(i);
			// GeoPoint takes microdegrees, so degrees are scaled by 1e6 and truncated; 45.5
			// becomes 45500000.
			projection.toPixels(new GeoPoint((int) (point.mLatitude * 1e6), (int) (point.mLongitude * 1e6)), pixel);
			if (i == 0) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		paint.setAlpha(160);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		canvas.drawPath(path, paint);
	}
}
