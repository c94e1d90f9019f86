/*
 * Runs a Google Maps screen that draws hotspot markers and selectable 2G/3G/4G coverage images,
 * with a map page, a list page and a detail page held in one ViewFlipper. onCreate builds the
 * three pages hidden and calls firstRun, which, after an optional consent dialog, calls
 * showElements to set up the map, load both kinds of overlay from ini files, restore the saved
 * view and wire the spinners. From onResume a background updater thread polls every 500 ms:
 * prepareUpdate, on that thread, stores the zoom and padded bounds in shared fields, and
 * updateLocations then applies them to the overlays on the UI thread. Setting mOldBounds to null
 * forces the next poll to count as a change, and mDoMapUpdate pauses that work while the list or
 * detail page is shown. Routes are fetched on a separate thread and handed back through
 * mRouteHandler, and a page history vector drives the back button.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import hr.t.ht.route.CustomLocationOverlay;
import hr.t.ht.route.MapRouteOverlay;
import hr.t.ht.route.Road;
import hr.t.ht.route.RoadProvider;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts as its own click listener, for the center button and the hotspot list rows, and its own
 * spinner listener, for the coverage layer and the map type.
 */
public class HotSpotMapActivity extends BaseMapActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	// this is my UI
	private Button mCenterButton;
	private Spinner mSelection;
	private Spinner mMapType;
	private MapController mMapController;
	private MapView mMapView;
	private ViewFlipper mViewFlipper;
	Geocoder mLocationGeoCoder;
	private Activity mContext;
	
	private View mViewPage1;
	private View mViewPage2;
	private View mViewPage3;
	private ToggleButton mViewPage1Btn;
	private ToggleButton mViewPage2Btn;
	
	private CustomLocationOverlay mMyLocationOverlay;
	
	private MapRouteOverlay mRouteOverlay;	
	private Road mRoad;
	
	private LocationManager mLocationManager;
	
	private Vector<MapImageOverlay> mImageOverlays = new Vector<MapImageOverlay>();
	private Vector<MapItemsOverlay> mItemOverlays = new Vector<MapItemsOverlay>();

	// this is my updater
	private Handler mHandler = new Handler();
	/**
	 * The running poll thread; each loop pass compares it with Thread.currentThread(), so
	 * replacing or nulling this field retires the older thread. Volatile because both threads read
	 * it.
	 */
	private volatile Thread mUpdater;
	
	/**
	 * -1 marks an unknown own position; other methods test for -1 or for values not above 0 to
	 * detect this, and findMyLocation overwrites both fields on a fix.
	 */
	private double mCurrentLong = -1;
	private double mCurrentLat = -1;
	
	private int mZoom = 15;
	/**
	 * Padded view bounds in degrees, ordered left, right, bottom, top; written by getMapBounds on
	 * the updater thread and passed to the item overlays.
	 */
	private double mMapBounds[] = new double[4];
	/**
	 * Bounds from the previous poll; null means there is nothing to compare with, so the next
	 * getMapBounds call reports a change.
	 */
	private double mOldBounds[];
	
	/**
	 * Result of the latest bounds comparison in prepareUpdate; updateHotspotList reads it.
	 */
	private boolean mBoundsChanged = false;
	/**
	 * Cleared by onStop to end the updater loop; volatile because the updater thread reads it.
	 */
	private volatile boolean mUpdaterActive = true;
	/**
	 * False while the list or detail page is shown, which makes both prepareUpdate and
	 * updateLocations do nothing.
	 */
	private boolean mDoMapUpdate = true;

	private int RESET_MYLOCATION = 1000;
	
	/**
	 * Stays false until updateLocations has run once; until then prepareUpdate skips the bounds
	 * comparison and asks for an update on every poll.
	 */
	private boolean mInitDraw = false;
	
	private String mTitle;
	private String mYes;
	private String mNo;
	
	//back button pages history
	private Vector<Integer> mPagesHist = new Vector<Integer>();

	/**
	 * Only builds and hides the pages; map setup waits for firstRun, which may hold it behind the
	 * consent dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspotmap);
		
		mContext = this;
		
		mTitle = getResources().getString(R.string.map_title);
		mYes = getResources().getString(android.R.string.ok);
		mNo = getResources().getString(android.R.string.cancel);
		
		mViewPage1Btn = (ToggleButton)findViewById(R.id.mapbar_page1);
		// Touch listeners switch pages, and returning true consumes the event, so the toggle
		// button never flips its own checked state; showPage sets both buttons instead. It runs
		// for every touch event of a gesture, and repeat calls for the page already shown change
		// nothing.
		mViewPage1Btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				showPage(0);
				return true;
			}			
		});
		mViewPage2Btn = (ToggleButton)findViewById(R.id.mapbar_page2);
		mViewPage2Btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				showPage(1);
				return true;
			}			
		});
		mViewPage1Btn.setChecked(true);
		mViewPage2Btn.setChecked(false);

		mViewFlipper = (ViewFlipper) findViewById(R.id.map_viewswitch);
		// Interval 0 and no auto start keep the flipper still; pages change only through
		// setDisplayedChild in showPage.
		mViewFlipper.setFlipInterval(0);
		mViewFlipper.setAutoStart(false);
		
		mViewPage1 = getLayoutInflater().inflate(R.layout.map_view_tab, null);
		mViewPage2 = getLayoutInflater().inflate(R.layout.hotspot_list_tab, null);
		mViewPage3 = getLayoutInflater().inflate(R.layout.hotspot_detail_tab, null);

		// The order of these three calls defines the indexes used by showPage and mPagesHist: 0
		// map, 1 list, 2 detail.
		mViewFlipper.addView(mViewPage1);
		mViewFlipper.addView(mViewPage2);
		mViewFlipper.addView(mViewPage3);
		
		//hide elements for now,
		//display only after mapactivity has been loaded
		mViewFlipper.setVisibility(View.INVISIBLE);

		firstRun();
	}

	/**
	 * Runs once, from firstRun, and must come before any map work: mMapView, mMyLocationOverlay
	 * and mLocationGeoCoder are only assigned here. The map view starts invisible and is shown by
	 * the first updateLocations call.
	 */
	private void showElements() {
		
		mViewFlipper.setVisibility(View.VISIBLE);
			
		//start on the map page
		showPage(0);

		mLocationGeoCoder = new Geocoder(this);

		mMapView = (MapView) mViewPage1.findViewById(R.id.mapview);
		
		mMapView.displayZoomControls(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setVisibility(View.INVISIBLE);

		mMapView.setStreetView(true);
		
		// obtain controller for the mapView
		mMapController = mMapView.getController();
		// Interim zoom; readMapLocation below replaces the view with the saved or default span.
		mMapController.setZoom(6);

		//ask the user to enable GPS if it is disabled
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// With GPS off, the settings prompt is posted through a Handler 100 ms later, so it opens
		// after the rest of this setup has run.
		if (!enabled) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					showSourceSettings();
				}
			}, 100);
		}
			
		// Must exist before findMyLocation and addOverlays use it; setMapSelection in addOverlays
		// moves it to the end of the overlay list.
		mMyLocationOverlay = new CustomLocationOverlay(this, mMapView);
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.enableCompass();
		
		findMyLocation();
		
		addOverlays();
		readMapLocation(mMapView);
		// Spinners report their initial selection after layout, which calls setMapSelection with
		// an empty name and removes any coverage image; that needs mMapView already assigned
		// above.
		loadComponents();
		
	}

	/**
	 * What we do here: store map location, stop updater
	 * 
	 */
	@Override
	protected void onStop() {
		// Saves the view so the next start restores it; with mMapView still null, because setup
		// never ran, nothing is stored.
		storeMapLocation(mMapView);
		
		// Both steps are needed: the flag ends the running thread's loop, and the null lets
		// initUpdater create a new thread on the next resume.
		mUpdaterActive = false;
		mUpdater = null;
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both calls run 200 ms after resume on the UI thread. Before setup the updater still
		// starts but does nothing while mMapView is null, and reloadLocation skips its work while
		// the location overlay is null.
		mHandler.postDelayed(new Runnable() {
		    public void run() {

				// start updater
				initUpdater();				
				reloadLocation();
				
		    }
		}, 200);
	}

	/**
	 * Add prepared images and items overlays to the map view (but not visible yet)
	 */
	private void addOverlays() {
		
	  	//bitmap scale index - 1 = full resolution, higher values = smaller image
	  	int scindex;
	  	// Narrower screens get a larger scale index, so coverage bitmaps load at lower resolution:
	  	// a 320 px wide display uses 4, a 480 px one 2, anything wider 1.
	  	DisplayMetrics metrics = new DisplayMetrics();
	  	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	  	if(metrics.widthPixels <= 320) {
	  		scindex = 4;
	  	} else if(metrics.widthPixels <= 480) {
	  		scindex = 2;
	  	} else {
	  		scindex = 1;
	  	}
	  	
		// Coverage images are only loaded here; none goes on the map until the coverage spinner
		// selects one.
		loadImageOverlays("coverage.ini", scindex);

		//load hotspots = items overlay
		loadItemOverlay("HotSpot", "hotspots.ini");

		//set something to display later on initialization
		setMapSelection("HotSpot", false, true);
	}

	/**
	 * Read hotspot locations from an ini file into an items overlay.
	 */
	private void loadItemOverlay(String name, String inifile) {
		// Each line is tab separated: an id optionally followed by -type, latitude, longitude,
		// description, then any number of address parts and a final phone token.
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = null;
		try {

			try {
				// A file of this name in the app's private storage takes precedence; the bundled
				// asset is read only when that file doesn't exist.
				istr = openFileInput(inifile);
			} catch (FileNotFoundException e1) {
				//load default values
				istr = assetManager.open(inifile);
			}
					
			BufferedReader reader = new BufferedReader(new InputStreamReader(istr));
			String line;

			// Near and far marker drawables are both handed to the overlay, each sized to half its
			// intrinsic width and height.
			final Drawable defmarker = this.getResources().getDrawable(R.drawable.hotspot_map_icon);
            int defmarkerWidth = defmarker.getIntrinsicWidth()/2;
            int defmarkerHeight = defmarker.getIntrinsicHeight()/2;
            
            defmarker.setBounds(0, defmarkerHeight, defmarkerWidth, 0);
            
            final Drawable defmarker2 = this.getResources().getDrawable(R.drawable.hotspot_map_icon_far);
            int defmarker2Width = defmarker2.getIntrinsicWidth()/2;
            int defmarker2Height = defmarker2.getIntrinsicHeight()/2;
            
            defmarker2.setBounds(0, defmarker2Height, defmarker2Width, 0);
            
            int numLocs = 0;
			
            MapItemsOverlay ov = new MapItemsOverlay(this, name, defmarker, defmarker2, 1000);
            
			while ((line = reader.readLine()) != null) {
				StringTokenizer tok1 = new StringTokenizer(line, "\t");
				
				// format name-type
				String id = tok1.nextToken().trim();
				// The type stays 0 when the id has no dash or nothing follows it: "x" and "x-"
				// give 0, "x-3" gives 3.
				int type = 0;
				if (id.contains("-")) {
					String sub = id.substring(id.indexOf('-') + 1);
					if (sub.length() > 0)
						type = Integer.parseInt(sub);
				}

				double lat = Double.parseDouble(tok1.nextToken());
				double lon = Double.parseDouble(tok1.nextToken());
				String desc = tok1.nextToken();

				// Names come from line order, hotspot0, hotspot1 and so on, not from the id
				// column, which only supplies the type.
				String name1 = "hotspot" + numLocs;
				numLocs++;
				
				String address = "";
				String phone = "";
				
				// all remaining tokens are address parts, the last one is the phone
				while (tok1.hasMoreTokens()) {
					// Example: after the description, tokens "Main", "5", "0123" give the address
					// "Main 5 " and the phone "0123"; a single token becomes the phone and the
					// address stays empty.
					String adresa = tok1.nextToken();

					if (tok1.hasMoreTokens()) {
						// Any token containing "null" is dropped, so an address part or phone
						// written that way adds nothing and the phone keeps its empty default.
						if (adresa != null && !adresa.contains("null")) {
							address += adresa;
							address += " ";
						}
					} else {
						if (adresa != null && !adresa.contains("null")) {
							phone = adresa;
						}
					}
				}

				ov.addLocation(name1, desc, lat, lon, address, phone, type);
			}
			reader.close();

			ov.setZoom(5, 256);
			ov.createLargeZoom(13, 0.12);
			
			//add a click listener
			ov.setListner(new MapItemsOverlay.ItemClickListner() {
				@Override
				protected void onClick(String id) {
					showHotSpotDialog(id);
				}
			});

			// Added only after the whole file parsed. updateHotspotList, showRouteTo and
			// showHotSpotDialog all use element 0, which is this overlay.
			mItemOverlays.add(ov);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read the coverage image overlays (2G, 3G, 4G) from an ini file.
	 * 
	 * @param inifile
	 * @param scindex bitmap scale index
	 */
	private void loadImageOverlays(String inifile, int scindex) {

		AssetManager assetManager = mContext.getAssets();
		InputStream istr = null;

		try {
			try {
				// Same lookup order as loadItemOverlay: private file first, bundled asset second.
				istr = openFileInput(inifile);
			} catch (FileNotFoundException fe) {
				//load default values
				istr = assetManager.open(inifile);
			}
					
			BufferedReader input = new BufferedReader(new InputStreamReader(istr));
			String line;

			while ((line = input.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, "\t");

				// Only lines with exactly seven tab separated tokens count: name, zoom, top, left,
				// right, bottom, file. Other lines, and names other than 2G, 3G and 4G, are
				// skipped silently.
				if (st.countTokens() == 7) {
					String name = st.nextToken();
					
					if (name.equals("2G") || name.equals("3G") || name.equals("4G")) {
						int zoom = Integer.parseInt(st.nextToken());

						// Degrees become truncated microdegrees: 45.5 becomes 45500000. The array
						// is then built in the order bottom, right, left, top and passed to
						// MapImageOverlay in that order.
						int top = (int) (Double.parseDouble(st.nextToken()) * 1e6);
						int left = (int) (Double.parseDouble(st.nextToken()) * 1e6);
						int right = (int) (Double.parseDouble(st.nextToken()) * 1e6);
						int bottom = (int) (Double.parseDouble(st.nextToken()) * 1e6);
						int[] bounds = { bottom, right, left, top };

						String filename = st.nextToken();
						// Only the lowercased last path segment is kept: "maps/Net_3G.PNG" becomes
						// "net_3g.png".
						filename = filename.substring(filename.lastIndexOf('/') + 1).toLowerCase();

						MapImageOverlay overlay = new MapImageOverlay(this, name, filename, bounds, 0, scindex);
						overlay.setZoom(zoom, 256);

						mImageOverlays.add(overlay);
					}
				}
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null until showElements runs; reloadLocation, called from onResume, turns location and
		// compass back on.
		if(mMyLocationOverlay != null) {
			mMyLocationOverlay.disableMyLocation();
			mMyLocationOverlay.disableCompass();
		}
	}

	/**
	 * Prepare and run updates when the map BOUNDS and ZOOM change. The bounds
	 * used are larger than the visible ones.
	 * 
	 * @return true is an update will be operated
	 */
	private boolean prepareUpdate() {
		// Runs on the updater thread and only fills the shared fields and asks active item
		// overlays to prepare; drawing is left to updateLocations on the UI thread. Returns false
		// when updates are paused, when the map isn't set up, or, after the first draw, when the
		// padded bounds moved less than the threshold in getMapBounds.
		boolean doUpdate = false;
		
		if (mDoMapUpdate && mMapView != null) {			
			if (mInitDraw) {
				mZoom = mMapView.getZoomLevel();
				mBoundsChanged = getMapBounds();
				if (!mBoundsChanged) {
					return doUpdate;
				}
			} else {
				// Before the first draw the bounds aren't recomputed, so every poll asks for an
				// update until updateLocations has run once.
				mZoom = mMapView.getZoomLevel();
			}

			// get the items needed
			for (MapItemsOverlay ov : mItemOverlays) {
				if (ov.isActive(mZoom)) {
					ov.prepareUpdate(mZoom, mMapView, mMapBounds);
				}
			}

			doUpdate = true;
		}
		return doUpdate;
	}

	/**
	 * Update/hide items on the map
	 */
	private void updateLocations() {
		// Runs on the UI thread after a positive prepareUpdate, using the zoom and bounds it
		// stored.
		if (mDoMapUpdate && mMapView != null) {
			
			if (mMapView.getVisibility() == View.INVISIBLE) {
				mMapView.setVisibility(View.VISIBLE);
			}
			
			// From now on prepareUpdate compares bounds instead of updating on every poll.
			mInitDraw = true;
			
			for (MapImageOverlay ov : mImageOverlays) {
				ov.applyZoom(mZoom, mMapView);
			}			
			// set zoom levels of items
			for (MapItemsOverlay ov : mItemOverlays) {
				//zoom before active check, we use this for large zoom
				ov.setZoom(mZoom);
				
				if (ov.isActive(mZoom)) {
					ov.update(mZoom, mMapView, mMapBounds);
				} else {
					// Inactive overlays are removed with false as the second argument;
					// setMapSelection and clearOverlays may pass true instead.
					ov.removeFromMap(mMapView, false);
				}
			}
			
			//validates previous changes
			mMapView.invalidate();
		}
	}

	/**
	 * Calculates map bounds
	 * 
	 * @return true if the bounds changed since the last call
	 */
	private boolean getMapBounds() {
		// Each half-width is the span times 1.1 divided by 1.6, so the padded box is about 1.375
		// times the visible span. Example: a visible longitude span of 100000 microdegrees (0.1
		// degree) centered on 15.3 gives xspan 0.11 and a half-width of 0.06875, so left 15.23125
		// and right 15.36875.
		GeoPoint p = mMapView.getMapCenter();
		double xscale = 1.1;
		double xspan = mMapView.getLongitudeSpan() / 1e6 * xscale;
		double yspan = mMapView.getLatitudeSpan() / 1e6 * xscale;

		double a = p.getLongitudeE6() / 1e6 - xspan / 1.6;
		double b = xspan / 1.6 + p.getLongitudeE6() / 1e6;

		double d = p.getLatitudeE6() / 1e6 - yspan / 1.6;
		double c = yspan / 1.6 + p.getLatitudeE6() / 1e6;

		mMapBounds[0] = a; // left
		mMapBounds[1] = b; // right
		mMapBounds[2] = d; // bottom
		mMapBounds[3] = c; // top

		boolean changed = true;
		// Read once: the UI thread may set mOldBounds to null meanwhile.
		double[] oldBounds = mOldBounds;
		
		if (oldBounds == null) {
			oldBounds = new double[4];			
		} else {
			// Sums how far all four edges moved, in degrees; a total under 0.0001 counts as
			// unchanged, so tiny scrolls don't start an update.
			double diff = Math.abs(oldBounds[0] - mMapBounds[0]);
			diff += Math.abs(oldBounds[1] - mMapBounds[1]);
			diff += Math.abs(oldBounds[2] - mMapBounds[2]);
			diff += Math.abs(oldBounds[3] - mMapBounds[3]);

			if (diff < 0.0001) {
				changed = false;
			}
		}
		// Values are copied rather than sharing the array, so the next poll can rewrite mMapBounds
		// without moving the comparison base.
		oldBounds[0] = mMapBounds[0];
		oldBounds[1] = mMapBounds[1];
		oldBounds[2] = mMapBounds[2];
		oldBounds[3] = mMapBounds[3];
		mOldBounds = oldBounds;
		return changed;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts the background thread that checks for map changes every 500 ms.
	 */
	void initUpdater() {
		// onStop sets mUpdater to null, so onResume starts a new thread. The old thread ends after
		// its current 500 ms sleep, once it sees mUpdaterActive set to false or a newer thread.
		if (mUpdater == null) {

			// Setting the flag true would also keep an older thread looping, but that thread exits
			// because mUpdater no longer refers to it.
			mUpdaterActive = true;
			mUpdater = new Thread(new Runnable() {
				public void run() {
					while (mUpdaterActive && mUpdater == Thread.currentThread()) {
						
						// prepareUpdate runs here on the background thread; only updateLocations,
						// which touches views, is posted to the UI thread.
						if (prepareUpdate()) {
							mContext.runOnUiThread(new Runnable() {								
								public void run() {
									updateLocations();
								}
							});
						}
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// An interrupt only ends the current sleep; the loop conditions still
							// decide whether the thread stops.
							e.printStackTrace();
						}
					}
				}
			});
			mUpdater.start();
		}
	}

	/**
	 * What we do here: Set listener on all components
	 */
	private void loadComponents() {
		mCenterButton = (Button) findViewById(R.id.map_center);
		mCenterButton.setOnClickListener(this);

		mSelection = (Spinner) findViewById(R.id.map_select);
		mSelection.setOnItemSelectedListener(this);
		
		// Index order matters: onItemSelected maps positions 0 to 3 to no layer, 2G, 3G and 4G.
		String[] filterStrings = { getResources().getString(R.string.map_nolayers), "2G/GSM/GPRS/EDGE", "3G/UMTS/HSPA", "4G/LTE" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item3, filterStrings);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
		mSelection.setAdapter(adapter);

		mMapType = (Spinner) findViewById(R.id.map_type);
		mMapType.setOnItemSelectedListener(this);

		// onItemSelected treats positions 0, 1 and 2 as street, satellite and combined.
		String[] typeStrings = { getResources().getString(R.string.map_street),
				getResources().getString(R.string.map_satellite), getResources().getString(R.string.map_combined) };
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item3, typeStrings);
		adapter2.setDropDownViewResource(R.layout.simple_spinner_item2);
		mMapType.setAdapter(adapter2);
				
		((TextView)findViewById(R.id.titletext)).setText(R.string.map_title); 
	}

	/**
	 * Receives clicks from the center button and from the list rows built in updateHotspotList,
	 * whose tag is the HotSpotLocation they show.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.mapbar_page1 || v.getId() == R.id.mapbar_page2) {
			//handled separately
		} else if (v.getId() == R.id.map_center) {
			
			//clear out boundaries, to force update
			mOldBounds = null;
			
			// -1 means no position was found or restored, so the map goes back to the default view
			// instead of waiting for a fix.
			if(mCurrentLat == -1) { 
				resetToLocation();
			} else {
				findMyLocation();
			}
		} else if (v.getTag() instanceof HotSpotLocation) {
			showLocationView((HotSpotLocation) v.getTag());
		}
	}

	private void findMyLocation() {
		// The runnable runs when the location overlay gets a fix, records the position in degrees
		// and animates there. showElements, the center button and reloadLocation each register
		// another one.
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint myPoint = mMyLocationOverlay.getMyLocation();
				mCurrentLong = myPoint.getLongitudeE6() / 1e6;
				mCurrentLat = myPoint.getLatitudeE6() / 1e6;
				mMapView.getController().animateTo(myPoint);
			}
		});	
	}

	public void clearOverlays(boolean clearLargeZoom) {
		// Removes every items overlay and clears mOldBounds so the next poll redraws; coverage
		// images and the route stay.
		for (MapItemsOverlay ov : mItemOverlays) {
			ov.removeFromMap(mMapView, clearLargeZoom);
		}
		mOldBounds = null;
	}
	
	/**
	 * Remove all overlays and add the active ones again, with the route
	 * and the user location on top.
	 */
	public void reinsertOverlays() {
		// Rebuilds the list in drawing order: only the first active coverage image, then every
		// active items overlay, then the route, then the own-location marker last, so it draws
		// above the rest.
		mMapView.getOverlays().clear();
		
		for (MapImageOverlay ov : mImageOverlays) {
			if (ov.isActive(mMapView.getZoomLevel())) {
				ov.addToMap(mMapView);
				break;
			}
		}
		for (MapItemsOverlay ov : mItemOverlays) {
			if (ov.isActive(mMapView.getZoomLevel())) {
				ov.addToMap(mMapView);
			}
		}
		
		addRouteOverlay();
		
		mMapView.getOverlays().add(mMyLocationOverlay);

		//force update on bounds	
		mOldBounds = null;
	}
	
	/**
	 * With itemOverlays false it swaps coverage images: all are removed and the first with a
	 * matching name is added, so the empty name used for no layers leaves none. With itemOverlays
	 * true it toggles: if an items overlay has mActive set, the first such is removed and nothing
	 * is added; only when none is active is the named one added. Either way the route and then the
	 * own-location overlay are moved to the end.
	 */
	private void setMapSelection(String name, boolean invalidate, boolean itemOverlays) {
		//force update on bounds		
		mOldBounds = null;
		
		if (!itemOverlays) {
			// remove images
			for (MapImageOverlay ov : mImageOverlays) {
				ov.removeFromMap(mMapView, true);
			}
			MapImageOverlay ovadd = null;
			for (MapImageOverlay ov : mImageOverlays) {
				if (ov.getName().equals(name)) {
					ovadd = ov;
					break;
				}
			}
			if (ovadd != null) {
				ovadd.addToMap(mMapView);
			}
		} else {
			// remove items
			boolean removed = false;
			for (MapItemsOverlay ov : mItemOverlays) {
				if (ov.mActive) {
					ov.removeFromMap(mMapView, true);
					removed = true;
					break;
				}
			}
			if (!removed) {
				MapItemsOverlay ovadd = null;
				for (MapItemsOverlay ov : mItemOverlays) {
					if (ov.getName().equals(name)) {
						ovadd = ov;
						break;
					}
				}
				if (ovadd != null) {
					ovadd.addToMap(mMapView);
				}
			}
		}
		
		addRouteOverlay();
		
		//reset user overlay on top
		mMapView.getOverlays().remove(mMyLocationOverlay);
		mMapView.getOverlays().add(mMyLocationOverlay);		
		
		if (invalidate)
			mMapView.invalidate();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent == mSelection) {
			// The spinner also reports its initial selection, so position 0 runs once during
			// setup.
			switch (position) {
			case 0:
				setMapSelection("", true, false);
				break;
			case 1:
				setMapSelection("2G", true, false);
				break;
			case 2:
				setMapSelection("3G", true, false);
				break;
			case 3:
				setMapSelection("4G", true, false);
				break;
			}			
		} else if(parent == mMapType && parent != null && parent.getChildAt(0) != null && mMapView != null) {		
			((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
			// The recolor targets the selected view shown in the spinner; the earlier check on
			// child 0 skips all of this before the spinner has a child or the map exists.
			switch (position) {
			case 0: //street - show traffic 
				mMapView.setSatellite(false);				
				mMapView.setTraffic(true);
				mMapView.setStreetView(true);
				mMapView.invalidate();
				break;
			case 1: //satellite
				mMapView.setStreetView(false);
				mMapView.setSatellite(true);
				mMapView.setTraffic(false);
				mMapView.setStreetView(false);
				mMapView.invalidate();
				break;
			case 2: //combined - traffic shown plus images
				mMapView.setStreetView(true);
				mMapView.setSatellite(true);
				mMapView.setTraffic(true);
				mMapView.invalidate();
				break;			
			}
		}
	}	
	
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Save map center, span and the last own position to the settings.
	 * 
	 * @param mpview
	 */
	private void storeMapLocation(MapView mpview) {
		// Spans and center are stored as microdegree integers and the own position in degrees; an
		// unknown position is saved as -1.0, which readMapLocation ignores.
		if (mpview != null) {
			GeoPoint center = mpview.getMapCenter();
			HotSpotSettings s = new HotSpotSettings(this, "hotspot");
			s.open();
			s.set("maplatSpan", String.valueOf(mpview.getLatitudeSpan()));
			s.set("maplonSpan", String.valueOf(mpview.getLongitudeSpan()));
			s.set("maplat", String.valueOf(center.getLatitudeE6()));
			s.set("maplon", String.valueOf(center.getLongitudeE6()));
			s.set("mylat", String.valueOf(mCurrentLat));
			s.set("mylon", String.valueOf(mCurrentLong));
			s.save();
			s.close();
		}
	}

	private void resetToLocation() {
		// Zooms to a span of 6000000 microdegrees, 6 degrees each way, and animates to 45.1 N,
		// 15.3 E, the same default readMapLocation uses.
		mMapView.getController().zoomToSpan(6000000, 6000000);
		
        GeoPoint myPoint = new GeoPoint(45100000, 15300000);
        mMapView.getController().animateTo(myPoint);		
	}

	/**
	 * Restore map center, span and the last own position from the settings.
	 * 
	 * @param mpview
	 */
	private void readMapLocation(MapView mpview) {
		// Reads what storeMapLocation wrote; span and center are parsed as integers to match it.
		HotSpotSettings s = new HotSpotSettings(this, "hotspot");
		s.open();
		String strspan1 = s.get("maplatSpan");
		String strspan2 = s.get("maplonSpan");
		String p1 = s.get("maplat");
		String p2 = s.get("maplon");
		String flat = s.get("mylat");
		String flon = s.get("mylon");
		s.close();

		// current position
		if(flat != null && flat.length() > 0) {
			double dlat = Double.parseDouble(flat);
			// Only values above 0 are taken, so a stored -1.0 keeps the position unknown.
			if(dlat > 0) {
				mCurrentLat = dlat;
			}
		}
		if(flon != null && flon.length() > 0) {
			double dlon = Double.parseDouble(flon);
			if(dlon > 0) {
				mCurrentLong = dlon;
			}
		}
		
		//zoom level
		if (strspan1 != null && strspan1.length() > 0 && strspan2 != null && strspan2.length() > 0) {
			int s1 = Integer.parseInt(strspan1);
			int s2 = Integer.parseInt(strspan2);
			mpview.getController().zoomToSpan(s1, s2);
		} else {
			// A missing span falls back to 6 degrees each way, and a missing center to the default
			// point below.
			mpview.getController().zoomToSpan(6000000, 6000000);
		}
		
		if (p1 != null && p1.length() > 0 && p2 != null && p2.length() > 0) {
			int i1 = Integer.parseInt(p1);
			int i2 = Integer.parseInt(p2);
			GeoPoint gp = new GeoPoint(i1, i2);
			mpview.getController().animateTo(gp);
		} else {
            GeoPoint myPoint = new GeoPoint(45100000, 15300000);
            mpview.getController().animateTo(myPoint);
		}
	}

	/**
	 * Tracks back navigation in mPagesHist: going to the list pushes the current page unless it is
	 * the detail page, going to the detail page pushes the current page, and going to the map
	 * clears the history. Example: map to list pushes 0, a row opens the detail page and pushes 1,
	 * back pops 1 and shows the list without pushing, back pops 0 and shows the map, and back on
	 * an empty history finishes. The list and detail pages set mDoMapUpdate false, the map sets it
	 * true.
	 */
	private void showPage(int num) {
		//0 base
		if(num == 0) {
			if(mViewFlipper.getDisplayedChild() != 0) {			
				mViewFlipper.setDisplayedChild(0);
				mDoMapUpdate = true;
			}
			
			mViewPage1Btn.setChecked(true);
			mViewPage2Btn.setChecked(false);

			//reset hist
			mPagesHist.removeAllElements();
			
		} else if(num == 1) {
			
			if(mViewFlipper.getDisplayedChild() != 1) {			
				
				if(mViewFlipper.getDisplayedChild() != 2)
					mPagesHist.add(mViewFlipper.getDisplayedChild());
				
				// The list is rebuilt before it is shown, from the locations the items overlay
				// currently shows.
				updateHotspotList();
				mViewFlipper.setDisplayedChild(1);
				
				mDoMapUpdate = false;
			}
			
			mViewPage1Btn.setChecked(false);
			mViewPage2Btn.setChecked(true);
			
		} else {		

			//not part of the normal flow, called from onclick
			if(mViewFlipper.getDisplayedChild() != 2) {

				mPagesHist.add(mViewFlipper.getDisplayedChild());
				
				mViewFlipper.setDisplayedChild(2);		
				
				mDoMapUpdate = false;
			}

			mViewPage1Btn.setChecked(false);
			// The detail page has no toggle button of its own, so the list button stays checked.
			mViewPage2Btn.setChecked(true);			
		}
	}
	
	/**
	 * Update hotspot list when new data comes
	 */
	private void updateHotspotList() {
		// Uses only the first items overlay. With its large zoom active only a button back to the
		// map is shown; otherwise rows are sorted by HotSpotLocations.sort relative to the own
		// position or, when that is unknown, the map center.
		LinearLayout scroller = (LinearLayout)mViewPage2.findViewById(R.id.map_list_scroll);
		
		if(!mBoundsChanged) {
			scroller.getChildCount();
		}
		
		MapItemsOverlay ov = mItemOverlays.elementAt(0);
		
		//clean up scroller
		scroller.removeAllViews();
		
		if (ov.isLargeZoomActive()) {
			
			final View view2 = getLayoutInflater().inflate(R.layout.hotspot_list_back, null);
			final Button buttshow = (Button)view2.findViewById(R.id.hotspot_button_map);
			buttshow.setText(getResources().getString(R.string.notification_zoom));
			buttshow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showPage(0);
				}
			});
			scroller.addView(view2);
			
		} else {
		
			List<HotSpotLocation> locs = ov.getShownLocations();
			if(locs != null && locs.size() != 0) {
				//sort them based on position
				if(mCurrentLat < 0) {
					//sort by map center
					GeoPoint gp = mMapView.getMapCenter();
					double lat = gp.getLatitudeE6() / 1e6;
			  		double lon = gp.getLongitudeE6() / 1e6;
			  				  		
					HotSpotLocations.sort(locs, lat, lon);
				} else {
					//sort by position
					HotSpotLocations.sort(locs, mCurrentLat, mCurrentLong);
				}
				
	  			for(HotSpotLocation loc : locs) {

	  				// Distance is recomputed only when the own position is known.
	  				if(mCurrentLat > 0) {
	  					loc.calcDist(mCurrentLat, mCurrentLong);
	  				}
					
					View view = getLayoutInflater().inflate(R.layout.hotspot_list_tab_item, null);
					
					//text1
					TextView text = (TextView)view.findViewById(R.id.item_text1);
					text.setText(loc.mDescription);
					//text2
					TextView text2 = (TextView)view.findViewById(R.id.item_text2);
					text2.setText(loc.mAddress);

					scroller.addView(view);
					
					TextView dist = (TextView)view.findViewById(R.id.item_dist);
					dist.setText(loc.getDistString());
					
					// The row carries its location as tag; onClick opens the detail page for it.
					view.setClickable(true);
					view.setOnClickListener(this);
					view.setTag(loc);
				}
				
			} else {
				// A null or empty list shows a single notification row instead.
				View view = getLayoutInflater().inflate(R.layout.inview_notification, null);
				TextView text = (TextView)view.findViewById(R.id.item_text1);
				text.setText(getResources().getString(R.string.notification_noitems));
				scroller.addView(view);
			}
		}
	}

	/**
	 * Show detail description for a specific location on page 3.
	 * 
	 * @param loc
	 */
	private void showLocationView(final HotSpotLocation loc) {

		// Fills the detail page and rebinds its two buttons to this location on each call, then
		// shows page 2. A type other than the three checked below leaves the type text unchanged.
		TextView text1 = (TextView)mViewPage3.findViewById(R.id.hotspot_detail_title_text);
		TextView text2 = (TextView)mViewPage3.findViewById(R.id.hotspot_detail_adresa_text);
		TextView text3 = (TextView)mViewPage3.findViewById(R.id.hotspot_detail_phone_text);
		TextView text4 = (TextView)mViewPage3.findViewById(R.id.hotspot_detail_dist_text);
		TextView text5 = (TextView)mViewPage3.findViewById(R.id.hotspot_detail_type_text);
		
		text1.setText(loc.mDescription);
		text2.setText(loc.mAddress);
		text3.setText(loc.mPhone);
		
		if(loc.mType == HotSpotLocation.Type.HOTSPOT) {
			text5.setText(getResources().getString(R.string.map_hotspot_type_hotspot));
		} else if(loc.mType == HotSpotLocation.Type.FREEWIFI) {
			text5.setText(getResources().getString(R.string.map_hotspot_type_freespot));
		} else if(loc.mType == HotSpotLocation.Type.FREE10MIN) {
			text5.setText(getResources().getString(R.string.map_hotspot_type_10min));
		}

		if(mCurrentLat > 0) {
			loc.calcDist(mCurrentLat, mCurrentLong);
			text4.setText(loc.getDistString());
		} else {
			text4.setText("");
		}
		
		Button buttshow = (Button)mViewPage3.findViewById(R.id.hotspot_detail_show);
		buttshow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// showRouteTo returns at once and fetches in the background, so the map page is
				// shown and centered right away; coordinates become truncated microdegrees.
				showRouteTo(loc);
				
				//center map to loc
				int lat = (int)(loc.mLatitude * 1e6);
				int lon = (int)(loc.mLongitude * 1e6);
				
				GeoPoint p = new GeoPoint(lat, lon);
				
				showPage(0);
				mMapView.getController().animateTo(p);
			}
		});
		
		Button buttback = (Button)mViewPage3.findViewById(R.id.hotspot_detail_back);
		buttback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				//reset hist
				mPagesHist.removeAllElements();
				// History becomes just the map, so back from the list goes to the map; showPage(1)
				// from the detail page pushes nothing more.
				mPagesHist.add(0);
				
				//result list
				showPage(1);
			}
		});
		
		showPage(2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.map_menu_find:
			findLocation();
			break;		
		case R.id.map_menu_update:
			updateLocation();
			break;
		case R.id.map_menu_settings:
			Intent i = new Intent(this, HotSpotSettingsActivity.class);
			startActivity(i);
			break;
		case R.id.map_menu_buy:
			Intent i2 = new Intent(this, VaucerSubmissionActivity.class);
			startActivity(i2);
			break;
		default:
			handled = super.onOptionsItemSelected(item);			
		}
		return handled;
	}

	/**
	 * Adds the route overlay to the map view on top of the other overlays.
	 */
	public void addRouteOverlay() {
		// Removing and then adding moves the route to the end of the overlay list, above earlier
		// overlays; callers add the own-location overlay after it.
		if (mRouteOverlay != null) {
			mMapView.getOverlays().remove(mRouteOverlay);
			mMapView.getOverlays().add(mRouteOverlay);
		}
	}

	/**
	 * Remove route from map
	 */
	private void hideRouteOverlay() {
		// Nulling the field keeps later addRouteOverlay calls from putting the old route back.
		if (mRouteOverlay != null) {
			mMapView.getOverlays().remove(mRouteOverlay);
			mRouteOverlay = null;
		}
	}

	/**
	 * Returns the response stream, or null on a malformed URL or any I/O failure; it blocks, so it
	 * is only called from the route thread.
	 */
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Returns without routing when the own position is unknown or the first items overlay's large
	 * zoom is active. The old route is removed first, then a new thread fetches the route, stores
	 * it in mRoad and signals mRouteHandler; if the connection fails no message is sent and no
	 * route is shown.
	 */
	private void showRouteTo(final HotSpotLocation loc) {
		//needs a known own position and no large zoom
		if(mCurrentLat == -1 || mItemOverlays.get(0).isLargeZoomActive())
			return;
		
		hideRouteOverlay();

		new Thread() {
			@Override
			public void run() {
				
				double fromLat = mCurrentLat;
				double fromLon = mCurrentLong;
				
				double toLat = loc.mLatitude;
				double toLon = loc.mLongitude;
				
				String url = RoadProvider.getUrl(fromLat, fromLon, toLat, toLon);
				InputStream is = getConnection(url);
				if (is != null) {
					mRoad = RoadProvider.getRoute(is);
					mRouteHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * map; it wraps mRoad in a route overlay and rebuilds all overlays so the route sits below the
	 * own-location marker.
	 */
	Handler mRouteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideRouteOverlay();
			
			mRouteOverlay = new MapRouteOverlay(mRoad, mMapView);
			
			reinsertOverlays();
		}
	};
	
	/**
	 * Geocodes the entered text on the UI thread when the button is pressed, takes the first of at
	 * most five results and centers it at zoom 15; no result or an IOException leaves the map
	 * unchanged.
	 */
	private void findLocation() {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setHint(R.string.find_location_hint);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setTitle(getString(R.string.find_location));
		builder.setPositiveButton(getString(R.string.find_location), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String location = input.getText().toString().trim();
				List<Address> addressList = null;
				try {
					addressList = mLocationGeoCoder.getFromLocationName(location, 5);
					if (addressList != null && addressList.size() > 0) {
						int lat = (int) (addressList.get(0).getLatitude() * 1e6);
						int lng = (int) (addressList.get(0).getLongitude() * 1e6);
						GeoPoint pt = new GeoPoint(lat, lng);
						mMapView.getController().setZoom(15);
						mMapView.getController().setCenter(pt);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(mNo, null);
		
		builder.show();		
	}
	
	private void firstRun() {		
		// Without connectivity the user is warned and the map is still set up. With it, the
		// consent dialog appears until map_firstrun is stored; declining finishes the activity,
		// accepting stores "1" and sets up the map. The settings object stays open until a button
		// closes it.
		if(new HotSpotActivator(this).checkConnectivity(null)) {
			final HotSpotSettings s = new HotSpotSettings(this, "hotspot");
			s.open();
			String firstrun = s.get("map_firstrun");
			
			if (firstrun == null || firstrun.length() == 0) {
				final AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				// Not cancelable, so only one of the two buttons can close it.
				alertDialog.setCancelable(false);
				alertDialog.setTitle(mTitle);
				alertDialog.setMessage(getResources().getString(R.string.map_warning));
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
								s.close();
								finish();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mYes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
								s.set("map_firstrun", "1");
								s.save();
								s.close();
								
								showElements();
								
								if(mMapView != null) {
									mMapView.invalidate();
								}
							}
						});
				alertDialog.show();
			} else {
				s.close();
				showElements();
			}
		} else {
			showAlert("HotSpot", getResources().getString(R.string.map_no_net));
			showElements();
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	protected boolean checkNetworkState() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Asks before each data update until the user ticks the checkbox, which stores map_update as
	 * "1" from either button and skips the question afterwards. Only the positive button runs the
	 * update.
	 */
	private void updateLocation() {
		final HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();

		final String mapupdate = settings.get("map_update");
		
		if(mapupdate == null || mapupdate.length() == 0) {
			
			final CheckBox check = new CheckBox(this);
			check.setTextColor(Color.WHITE);
			check.setText(getResources().getString(R.string.map_question));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setView(check);
			builder.setMessage(getResources().getString(R.string.map_updatewarning));
			builder.setTitle(getResources().getString(R.string.map_update_title));
			builder.setPositiveButton(mYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					if(check.isChecked()) {
						settings.set("map_update", "1");
						settings.save();
					}
					settings.close();
	
					//update
					doUpdateLocations();
				}
			});
			builder.setNegativeButton(mNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(check.isChecked()) {
						settings.set("map_update", "1");
						settings.save();
					}
					settings.close();
				}
			});
			
			builder.show();		
		} else {
			settings.close();
			doUpdateLocations();
		}
	}

	/**
	 * Called by the items overlay's click listener with the clicked item's name; a name the
	 * overlay doesn't know does nothing.
	 */
	protected void showHotSpotDialog(String name) {
		
		MapItemsOverlay ov = mItemOverlays.get(0);
		
		HotSpotLocation loc = ov.getLocation(name);
				
		if(loc != null) {
			//open view
			showLocationView(loc);			
		}
	}		

	/**
	 * Shows progress and starts DataUpdater, whose callbacks are moved to the UI thread. On error
	 * the progress is hidden and an alert shown. On success the view is saved, and the activity
	 * finishes and starts a fresh instance, which reloads the ini files and restores that view.
	 */
	private void doUpdateLocations() {
		showProgress(true, getResources().getString(R.string.map_update_mess));

		DataUpdater.UpdateListener listener = new DataUpdater.UpdateListener() {
			@Override
			protected void onError() {
				runOnUiThread(new Runnable() {

					public void run() {
						showProgress(false, "");
						showAlert(mTitle, getResources().getString(R.string.map_updateerror));
					}
				});
			}

			@Override
			protected void onSuccess() {
				runOnUiThread(new Runnable() {

					public void run() {
						showProgress(false, "");
						storeMapLocation(mMapView);
						finish();
						
						// reopen
						Intent intent = new Intent(mContext, HotSpotMapActivity.class);
						startActivity(intent);
					}
				});
			}
		};
		DataUpdater updater = new DataUpdater();
		updater.doUpdateLocations(this, listener);

	}

	/**
	 * One button, no cancel: the dialog only closes by opening the system location source
	 * settings.
	 */
	private void showSourceSettings() {
		final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle(mTitle);
		alertDialog.setMessage(getResources().getString(R.string.map_warning_gps));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						Intent intent2 = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(intent2);
					}
				});
		alertDialog.show();
	}

	/**
	 * Re-enables what onPause disabled and registers another first-fix runnable; does nothing
	 * before showElements.
	 */
	protected void reloadLocation() {
		if(mMyLocationOverlay != null) {
			mMyLocationOverlay.enableMyLocation();
			mMyLocationOverlay.enableCompass();			
		
			findMyLocation();
		}
	}

	/**
	 * Go back through the page history, or finish when it is empty.
	 */
	@Override
	public void onBackPressed() {		
		// Pops the latest page and shows it; because showPage(0) clears the history and
		// showPage(1) from the detail page pushes nothing, each back press moves one step.
		if (mPagesHist.size() == 0) {
			finish();
		} else {
			Integer pageid = mPagesHist.remove(mPagesHist.size() - 1);
			showPage(pageid);
		}
	}
}
