/*
 * Holds map markers keyed by name and rebuilds them in batches. beginAddOverlay starts fresh
 * staging collections, addOverlay fills them, and endAddOVerlay swaps them in as the live set and
 * calls populate. populate then asks createItem for each index, which gives every item the normal
 * or zoomed-out marker depending on the large-zoom flag. Taps report the tapped item's title to
 * the registered listener.
 */
package hr.t.ht.hotspot;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;
import java.util.Vector;

public class ItemOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * The live items; their indices are the ones createItem and onTap receive.
	 */
	private Vector<OverlayItem> mOverlayVector = new Vector<OverlayItem>();
	private HashMap<String, OverlayItem> mOverlayMap = new HashMap<String, OverlayItem>();
	/**
	 * Staging collections filled between beginAddOverlay and endAddOVerlay.
	 */
	private HashMap<String, OverlayItem> mUpdateOverlayMap = new HashMap<String, OverlayItem>();
	private Vector<OverlayItem> mUpdateOverlayVector = new Vector<OverlayItem>();
	protected int mPriority = 0;
	private static int maxNum = 10000;

	private MapItemsOverlay.ItemClickListner mListner = null;

	private Context mContext;

	private Drawable mZoomedOut;

	private boolean mLargeZoom = false;

	private Drawable mNormal;

	public ItemOverlay(Context context, Drawable defaultMarker, Drawable zoomed) {

		super(boundCenterBottom(defaultMarker));
		mContext = context;
	
		mNormal = defaultMarker;
		mZoomedOut = boundCenterBottom(zoomed);
	}

	protected OverlayItem createItem(int i) {
		OverlayItem item = mOverlayVector.elementAt(i);

		// The marker is chosen each time populate runs, so a change made through setLargeZoom
		// shows only after the next populate.
		if (mLargeZoom) {
			mZoomedOut.setBounds(0, 0, mZoomedOut.getIntrinsicWidth(),
					mZoomedOut.getIntrinsicHeight());
			item.setMarker(boundCenterBottom(mZoomedOut));
		}
		else
		{
			mNormal.setBounds(0, 0, mNormal.getIntrinsicWidth(),
					mNormal.getIntrinsicHeight());
			item.setMarker(boundCenterBottom(mNormal));
		}
	
		return item;
	}

	public int size() {
		return mOverlayVector.size();
	}


	public synchronized void addOverlay(String name, OverlayItem overlay) {
		mUpdateOverlayMap.put(name, overlay);
		mUpdateOverlayVector.add(overlay);
	}

	protected boolean onTap(int index) {
		OverlayItem overlayItem = null;
		// Out-of-range indices are ignored, and the tap is still reported as handled.
		if ( index >= 0 && index < mOverlayVector.size())
			overlayItem = mOverlayVector.get(index);

		if (mListner != null && overlayItem != null) {
			mListner.onClick(overlayItem.getTitle());

		}
		return (true);
	}

	public synchronized void removeOverlay(String name) {
		if (mOverlayMap.containsKey(name)) {
			OverlayItem overlay = mOverlayMap.get(name);
			mOverlayMap.remove(name);
			mOverlayVector.remove(overlay);
			// The focused index is reset before populate because the indices have shifted after
			// the removal.
			setLastFocusedIndex(-1);
			populate();
		}
	}

	public synchronized void beginAddOverlay() {

		mUpdateOverlayMap = new HashMap<String, OverlayItem>();
		mUpdateOverlayVector = new Vector<OverlayItem>();

	}

	public synchronized void endAddOVerlay() {

		// The staging collections become the live set, so any name not re-added since
		// beginAddOverlay disappears from the map.
		mOverlayMap = mUpdateOverlayMap;
		mOverlayVector = mUpdateOverlayVector;
		
		mUpdateOverlayMap = null;
		mUpdateOverlayVector = null;

		
		setLastFocusedIndex(-1);
		populate();
	}

	public boolean hasOverlay(String name) {

		return mOverlayMap.containsKey(name);
	}

	/**
	 * Copies a live item into the staging set so it survives the next endAddOVerlay.
	 */
	public void reinsertOverlay(String name) {
		OverlayItem overlay = mOverlayMap.get(name);
		addOverlay(name, overlay);
	}

	public void setListner(MapItemsOverlay.ItemClickListner listener) {
		mListner = listener;
	}

	public void clearAll(MapView mapView) {
		
		mOverlayMap.clear();
		mOverlayVector.clear();
		// Also removes every child view of the MapView, not only this overlay's items.
		mapView.removeAllViews();
		setLastFocusedIndex(-1);
		populate();
	}

	public void setLargeZoom(boolean largeModeActive) {

		
		mLargeZoom = largeModeActive;

		
	}
}
