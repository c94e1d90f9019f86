/*
 * Base for named map layers that are shown only inside a zoom range. mActive records whether the
 * layer is switched on, and subclasses extend addToMap and removeFromMap.
 */
package hr.t.ht.hotspot;

import android.content.Context;

import com.google.android.maps.MapView;

public class MapOverlay 
{
	
	protected boolean mActive = false;
	protected int mMinZoom = 0;
	protected int mMaxZoom = 256;
	protected Context mContext;
	private String mName;
	
	public MapOverlay(Context context,String name)
	{
		mContext = context;
		mName = name;
	}
	
	public boolean isActive(int zoom)
	{
		if(zoom>=mMinZoom && zoom<=mMaxZoom)
			return mActive;
		return false;
	}
	
	public String getName()
	{
		return mName;
	}
	;
	public void setZoom(int minzoom,int maxzoom)
	{
		mMinZoom = minzoom;
		mMaxZoom = maxzoom;
	}
		
	public void applyZoom(int zoom,MapView mapView)
	{
		if(mActive)
		{
			if(zoom>=mMinZoom && zoom<=mMaxZoom)
			{	
				addToMap(mapView);
			}
			else
			{			
				
				// Passing false keeps mActive set, so zooming back into range re-adds the layer.
				removeFromMap(mapView,false);

			}
		}
	};
	
	
	public void removeFromMap(MapView mapView,boolean deactivate)
	{
		if(deactivate)
			mActive = false;
	};
	
	public void addToMap(MapView mapView)
	{
		mActive = true;
	};
}
