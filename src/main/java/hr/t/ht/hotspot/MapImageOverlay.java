/*
 * Map layer that shows one image over a geographic rectangle through an ImageOverlay. When the
 * layer is added, the bitmap is loaded if needed, first from the app's private file of that name
 * and then from the assets, and decoded at the given sample size. The overlay is placed among the
 * map's overlays by priority. Removing the layer recycles the bitmap, so the next add decodes it
 * again.
 */
package hr.t.ht.hotspot;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MapImageOverlay extends MapOverlay {
	private String mImageName;
	private int mDecodeSampler;
	private ImageOverlay mOverlay;
	private Bitmap mBitmap;

	public MapImageOverlay(Context context, String  name, String imageName, int[] bounds, int priority, int sampler)
	{
		super(context, name);
		// Passed to inSampleSize: 2 decodes at half width and half height, a quarter of the
		// pixels.
		mDecodeSampler = sampler;
		mImageName = imageName;
		mOverlay = new ImageOverlay(context, bounds, null);
		mOverlay.mPriority = priority;
		
	
	}
	
	@Override
	public void addToMap(MapView mapView) {
		super.addToMap(mapView);
		try
		{
			// The image is decoded again only when there is no bitmap or the current one has been
			// recycled by removeFromMap.
			if ( mBitmap == null || mBitmap.isRecycled() )
			{
				mBitmap = getBitmapFromFile(mImageName);
				if ( mBitmap == null )
					mBitmap = getBitmapFromAsset(mImageName);
				mOverlay.setBitmap(mBitmap);
			}
		}
		catch (IOException e) {
			// A missing asset ends up here, leaving the overlay without a bitmap; it is still
			// added to the map.
			e.printStackTrace();
		}
		
	
			if (!mapView.getOverlays().contains(mOverlay)) {
				List<Overlay> overlays = mapView.getOverlays();
				int i = 0;
				// The image goes in before the first ItemOverlay with a higher priority. If there
				// is none, it is appended at the end, above all the others.
				for (Overlay overlay : overlays) {
					if (overlay instanceof ItemOverlay) {
						ItemOverlay ioverlay = (ItemOverlay) overlay;
						if (ioverlay.mPriority > mOverlay.mPriority) {
							mapView.getOverlays().add(i, mOverlay);
							return;
						}
						i++;
					}
				}
				mapView.getOverlays().add(mOverlay);

			}
		
	}
	
	@Override
	public void removeFromMap(MapView mapView, boolean deactivate)
	{
		super.removeFromMap(mapView, deactivate);
	
			if (mapView.getOverlays().contains(mOverlay)) {
				if( mBitmap != null )
				{
					// The bitmap is recycled only while the overlay is on the map; mBitmap is
					// nulled so addToMap decodes a fresh copy.
					mBitmap.recycle();
					mBitmap = null;
				}
				
				mapView.getOverlays().remove(mOverlay);
			}
		
	
		
	}
	
	private Bitmap getBitmapFromAsset(String strName)
		    throws IOException {
		    AssetManager assetManager = mContext.getAssets();

		    InputStream istr = assetManager.open(strName);
		    BitmapFactory.Options options = new BitmapFactory.Options();
		   options.inSampleSize = mDecodeSampler;
		   // Lets the system free the decoded pixels under memory pressure and decode them again
		   // when needed.
		   options.inPurgeable = true;
		    Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
		    istr.close();

		    return bitmap;
		}
	
	private Bitmap getBitmapFromFile(String strName)
	{
		Bitmap bitmap = null;
		try
		{
			// openFileInput reads from the app's private files and throws FileNotFoundException,
			// an IOException, when the file does not exist.
			FileInputStream istr = mContext.openFileInput(strName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = mDecodeSampler;
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream(istr, null, options);
			istr.close();
		}
		catch (IOException e) {
			// no local file; the caller falls back to the asset
		}
		return bitmap;
	}
}
