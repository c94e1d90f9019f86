/*
 * Shows hotspot locations as markers in one ItemOverlay on a MapView. It uses the full set
 * normally, and a set of merged clusters built by createLargeZoom below a zoom threshold. Each
 * redraw takes two calls in order: prepareUpdate stores the locations inside the visible bounds,
 * then update pushes that stored list into the overlay and attaches it to the map.
 * mLargeModeActive is set by update and setZoom, and it also decides which set getLocations
 * searches.
 */
package hr.t.ht.hotspot;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;
import java.util.Vector;

public class MapItemsOverlay extends MapOverlay
{
	
	private HotSpotLocations mLocations = new HotSpotLocations();
	private HotSpotLocations mLocationsLarge;
	private boolean mLargeModeActive = false;
	
	/**
	 * Zoom threshold for cluster mode. It stays -1 until createLargeZoom runs, so zoom <
	 * mZoomLarge is false for every zoom of -1 or more and only the full set is used.
	 */
	private int mZoomLarge = -1;
	private List<HotSpotLocation> mStoredLocations;
	private ItemOverlay mOverlay;
	private ItemClickListner mListner;
	
	public static class ItemClickListner
	{
		protected void onClick(String name)
		{}
	}

	
	public MapItemsOverlay(Context context,String name,Drawable markericon,Drawable markericonzoomed,int priority) 
	{
		super(context,name);
		mOverlay = new ItemOverlay(context,markericon,markericonzoomed);
		mOverlay.mPriority = priority;
	}
	
	public void setListner(ItemClickListner listner)
	{
		mListner = listner;
		if(mOverlay!=null)
			mOverlay.setListner(listner);		
	}
	
	public void testAdd(double lat,double lon,int id,double dist)
	{
		mLocations.testAdd(lat, lon, id, dist);
	}
	
	public void addLocation(String address,String name,double latitude,double longitude,
			String street,String postcode,int id)
	{
		mLocations.addLocation(address, name, latitude, longitude, street, postcode, id);			
	}

	public void update(int zoom,MapView mapView,double[] bounds)
	{
		
		// The overlay is cleared only when the mode flips, so markers from the other set are
		// dropped. When the mode is unchanged, existing markers stay and are found by hasOverlay
		// below.
		if(zoom<mZoomLarge)
		{
			if(!mLargeModeActive)
				mOverlay.clearAll(mapView);
			mLargeModeActive = true;
		}
		else
		{
			if(mLargeModeActive)
				mOverlay.clearAll(mapView);

			mLargeModeActive = false;
		}
		
		mOverlay.setLargeZoom(mLargeModeActive);
		
		// Nothing is drawn until prepareUpdate has stored a list. Outside the min/max zoom range,
		// the mode flag above still changes but no markers are added.
		if(zoom>=mMinZoom && zoom<=mMaxZoom && mStoredLocations!=null)
		{

			List<HotSpotLocation> locs = mStoredLocations;
			{	
				mOverlay.beginAddOverlay();

				for(HotSpotLocation loc : locs)
				{	
					GeoPoint point = new GeoPoint((int)(loc.mLatitude*1e6),
							(int)(loc.mLongitude*1e6));


					if(!mOverlay.hasOverlay(loc.mName))
					{
						OverlayItem overlayitem = new OverlayItem(point,loc.mName,"");
						mOverlay.addOverlay(loc.mName,overlayitem);
					}
					else
					{
						mOverlay.reinsertOverlay(loc.mName);
					}
				}

				if(!mapView.getOverlays().contains(mOverlay))
				{
					mapView.getOverlays().add(mOverlay);
				}
				mOverlay.endAddOVerlay();
			}

			
		}	
	}
	
	/**
	 * Fills mStoredLocations for the next update, taking the cluster set below mZoomLarge and the
	 * full set otherwise. Outside the zoom range, the previous list is kept unchanged.
	 */
	public void prepareUpdate(int zoom,MapView mapView,double[] bounds)
	{
		if(zoom>=mMinZoom && zoom<=mMaxZoom)
		{
			List<HotSpotLocation> locs ;

			if(zoom<mZoomLarge)
				locs = mLocationsLarge.getLocations(bounds);		
			else
				locs = mLocations.getLocations(bounds);
			mStoredLocations = locs;
			
		}
	}
	
	@Override
	public void addToMap(MapView mapView)
	{
		super.addToMap(mapView);
		if(!mapView.getOverlays().contains(mOverlay))
		{
			// Inserts before the first ItemOverlay with a strictly higher priority, so equal
			// priorities keep their insertion order. For example, with item priorities 1 and 3 at
			// indexes 0 and 2, a new priority 2 goes to index 2; if no higher priority exists, it
			// is appended.
			int i=0;
			boolean inserted = false;
			List<Overlay> overlays = mapView.getOverlays();
			// keep item overlays ordered by priority
			for(Overlay overlay : overlays)
			{
				
				if(overlay instanceof ItemOverlay)
				{
					ItemOverlay ioverlay = (ItemOverlay)overlay;
					if(ioverlay.mPriority>mOverlay.mPriority)
					{
						mapView.getOverlays().add(i,mOverlay);
						inserted = true;
						break;
					}					
				}
				// Every overlay is counted, so i is the real index of the entry.
				i++;
			}
			
			if(!inserted)
			{
				mapView.getOverlays().add(mOverlay);
			}
		}
	}
	
	
	@Override
	public void removeFromMap(MapView mapView,boolean deactivate)
	{
		super.removeFromMap(mapView,deactivate);
		if(mapView.getOverlays().contains(mOverlay))
			mapView.getOverlays().remove(mOverlay);
	
		
	}
	
	public List<HotSpotLocation> getLocations(GeoPoint center,double rad)
	{
		
		// Bounds are ordered min longitude, max longitude, min latitude, max latitude, and rad is
		// the full width in degrees. For example, center 45.8, 16.0 with rad 0.2 gives 15.9, 16.1,
		// 45.7, 45.9.
		double[] bounds = {
				center.getLongitudeE6() / 1E6-rad/2, 
				center.getLongitudeE6() / 1E6+rad/2,
				center.getLatitudeE6() / 1E6-rad/2,
				center.getLatitudeE6() / 1E6+rad/2};
		List<HotSpotLocation> ret;
		
		if(mLargeModeActive)
		{
			ret = mLocationsLarge.getLocations(bounds);
		}
		else
		{			
			ret = mLocations.getLocations(bounds);	
											
		}
		return ret;
	}
	
	public List<HotSpotLocation> getNearLocations(GeoPoint center,double rad)
	{
		
		double[] bounds = {
				center.getLongitudeE6() / 1E6-rad/2, 
				center.getLongitudeE6() / 1E6+rad/2,
				center.getLatitudeE6() / 1E6-rad/2,
				center.getLatitudeE6() / 1E6+rad/2};
		
		// Unlike getLocations, this always searches the full set, whatever the zoom mode.
		return mLocations.getLocations(bounds);
	}
	
	class ZoomedLocation
	{
		double lattotal=0;
		double lontotal=0;
		double latmid=0;
		double lonmid=0;
		double num = 1;
		public ZoomedLocation(double lat,double lon)
		{
			lattotal = lat;
			lontotal = lon;
			latmid = lat;
			lonmid = lon;
		}
		
		private double degree2Rad(double deg)
		{
		    return (Math.PI * deg / 180.0);
		}

		
		public double distance(double lat,double lon)
		{
			return Math.sqrt((lat-latmid)*(lat-latmid)+(lon-lonmid)*(lon-lonmid));
		}
		
		public void add(double lat,double lon)
		{
			lattotal+=lat;
			lontotal+=lon;
			num++;
			latmid = lattotal/num;
			lonmid = lontotal/num;
			
			
		}
		
	}
		
	/**
	 * Greedy one-pass clustering: each location joins the first cluster whose current mean is
	 * closer than distance (in degrees), otherwise it starts a new one, so the result depends on
	 * input order. With distance 0.01, latitudes 45.000, 45.004 and 45.011 at equal longitude form
	 * one cluster: the mean moves to 45.002, and 45.011 is 0.009 from it.
	 */
	public void createLargeZoom(int zoom,double distance)
	{		
		Vector<ZoomedLocation> zoomlocs = new Vector<ZoomedLocation>();
		
		List<HotSpotLocation> locs = mLocations.getLocationsVec();
		
		// group nearby locations into clusters placed at their mean position
		for(HotSpotLocation loc : locs)
		{
			boolean added = false;
			for(ZoomedLocation zoomloc : zoomlocs)
			{				
				if(zoomloc.distance(loc.mLatitude,loc.mLongitude)<distance)
				{
					zoomloc.add(loc.mLatitude,loc.mLongitude);
					added = true;
					break;
				}				
			}
			
			if(!added)
			{
				ZoomedLocation point = new ZoomedLocation(loc.mLatitude,loc.mLongitude);
				zoomlocs.add(point);
			}
		}
		
		mLocationsLarge = new HotSpotLocations();
		int i=0;
		for(ZoomedLocation zoomloc : zoomlocs)
		{
			mLocationsLarge.addLocation("large" + i,"",zoomloc.latmid,zoomloc.lonmid,"","",0);
			i++;
		}
		
		mZoomLarge = zoom;		
	}
	
	/**
	 * Linear search of the full set by mName. It returns null when nothing matches, and cluster
	 * locations are never searched.
	 */
	public HotSpotLocation getLocation(String id)
	{
		HotSpotLocation ret = null;
	
		
		for(HotSpotLocation loc : mLocations.getLocationsVec())
		{
			if(loc.mName.equals(id))
			{
				ret = loc;
				break;
			}
		}
		
		return ret;
	}
	
	public boolean isLargeZoomActive()
	{
		return mLargeModeActive;
	}
	
	public List<HotSpotLocation> getShownLocations()
	{
		return mStoredLocations;
	}
	
	/**
	 * Sets the mode flag by the same rule as update, but without clearing the overlay's markers.
	 */
	public void setZoom(int zoom)
	{
		if(zoom<mZoomLarge)
		{
			mLargeModeActive = true;
		}
		else
		{			
			mLargeModeActive = false;
		}
	}	
}
