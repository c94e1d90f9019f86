/*
 * Draws a bitmap stretched over a fixed geographic rectangle on a MapView. The bounds array holds
 * microdegree values in the order west longitude, east longitude, south latitude, north latitude;
 * for example {15000000, 16000000, 45000000, 46000000} spans 45°N–46°N and 15°E–16°E. The corners
 * are projected to screen pixels on every draw, so the image follows panning and zooming. The
 * bitmap is supplied separately through setBitmap.
 */
package hr.t.ht.hotspot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class ImageOverlay extends Overlay {

	private Bitmap mBitmap;
	private int[] mBounds;

	private GeoPoint mPointBottmLeft;
	private GeoPoint mPointTopRight;
	private Context mContext;

	protected int mPriority = 0;
	

	public ImageOverlay(Context context, int[] bounds, Bitmap bmp) {
		
		mContext = context;

		mBounds = new int[4];
		mBounds[0] = bounds[0];
		mBounds[1] = bounds[1];
		mBounds[2] = bounds[2];
		mBounds[3] = bounds[3];

		// GeoPoint takes latitude first, so the southwest corner is (bounds[2], bounds[0]) and the
		// northeast corner is (bounds[3], bounds[1]).
		mPointBottmLeft = new GeoPoint(mBounds[2], mBounds[0]);
		mPointTopRight = new GeoPoint(mBounds[3], mBounds[1]);
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);

		// Only the non-shadow pass draws, so the image is painted once per frame.
		if (!shadow) {
			Point srcBL = new Point();
			mapView.getProjection().toPixels(mPointBottmLeft, srcBL);

			Point srcTR = new Point();
			mapView.getProjection().toPixels(mPointTopRight, srcTR);

			int longspan = mapView.getLongitudeSpan();

			int latspan = mapView.getLatitudeSpan();

			double ratio = ((double) mBounds[3] - mBounds[2])
					/ ((double) mBounds[1] - mBounds[0]);

			ratio = 1.0 / ratio;

			latspan = (int) (longspan * ratio);

			GeoPoint center = mapView.getMapCenter();
			GeoPoint mapBL = new GeoPoint(center.getLatitudeE6() - latspan / 2,
					center.getLongitudeE6() - longspan / 2);
			GeoPoint mapTR = new GeoPoint(center.getLatitudeE6() + latspan / 2,
					center.getLongitudeE6() + longspan / 2);

			Point dstBL = new Point();
			mapView.getProjection().toPixels(mapBL, dstBL);

			Point dstTR = new Point();
			mapView.getProjection().toPixels(mapTR, dstTR);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(false);

			// Screen y grows downward, so the north corner's y (srcTR.y) is the top edge and the
			// south corner's y (srcBL.y) is the bottom edge.
			RectF dstRect = new RectF(srcBL.x, srcTR.y, srcTR.x, srcBL.y);

			if (mBitmap != null) {
				Rect srcRect = new Rect(0, mBitmap.getHeight(),
						mBitmap.getWidth(), 0);

				// A null source rectangle draws the whole bitmap, scaled to fill dstRect. Nothing
				// is drawn while no bitmap has been set.
				canvas.drawBitmap(mBitmap, null, dstRect, paint);
			}
		}
	}
	
	public void setBitmap(Bitmap bmp)
	{
		mBitmap = bmp;
	}
}
