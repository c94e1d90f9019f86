package hr.t.ht.route;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The phone's own position on the map.
 */
public class CustomLocationOverlay extends MyLocationOverlay {

	/**
	 * Adds nothing to MyLocationOverlay, so all behaviour is the library's.
	 */
	public CustomLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
