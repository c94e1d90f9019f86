/*
 * Wraps one SharedPreferences file for the app's settings. Each static helper creates an instance,
 * opens it, reads or stages values, commits with save and then closes. Puts are only staged on the
 * editor until save. After close, get returns null and getInt returns -1. The free 10-minute
 * status is stored as an int and mirrored as a display string under "free10min_status". The banner
 * URI is also cached in a static field.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/*
 * This class realizes global settings.
 */
public class HotSpotSettings {

	SharedPreferences mSettings;
	SharedPreferences.Editor mEditor;
	Context mContext;
	
	static String mPrefsName;

	/**
	 * The file name is the same for every instance, whatever appname is passed.
	 */
	protected HotSpotSettings(Context context, String appname) {
		
		mPrefsName = "hr.t.ht.hotspot_preferences";
		
		mContext = context;
		open();
	}

	protected void open() {
		// Opening twice reuses the same preferences and editor; only close allows a fresh open.
		if (mSettings == null) {
			mSettings = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
			mEditor = mSettings.edit();
		}
	}

	/**
	 * commit writes synchronously, so a new instance created right after this reads the saved
	 * values.
	 */
	protected void save() {
		if ((mSettings != null) && (mEditor != null))
			mEditor.commit();
	}

	/**
	 * A missing key yields "", which getBannerUri treats the same as absent.
	 */
	protected String get(String id) {
		if ((mSettings != null) && (mEditor != null)) {
			return mSettings.getString(id, "");
		}
		return null;
	}
	
	
	protected boolean getBoolean(String id)
	{
		if ((mSettings != null) && (mEditor != null)) {
			return mSettings.getBoolean(id, false);
		}
		return true;
	}
	
	protected int getInt(String id)
	{
		if ((mSettings != null) && (mEditor != null)) {
			return mSettings.getInt(id, -1);
		}
		return -1;
	}

	protected void set(String key, String data) {
		if ((mSettings != null) && (mEditor != null)) {
			mEditor.putString(key, data);
		}
	}
	

	protected void setBoolean(String key, boolean data) {
		if ((mSettings != null) && (mEditor != null)) {
			mEditor.putBoolean(key, data);
		}
	}
	

	protected void setInt(String key, int data) {
		if ((mSettings != null) && (mEditor != null)) {
			mEditor.putInt(key, data);
		}
	}
	
	protected void close() {
		mSettings = null;
		mEditor = null;
	}
	

	/**
	 * The int is committed before refreshFree10MinStatus runs, because that method reads it back
	 * through a new instance.
	 */
	public static void setFree10MinStatus(Activity parent, int value) {
		
		HotSpotSettings settings = new HotSpotSettings(parent, "hotspot");
		settings.open();
		settings.setInt("free10minregistered", value);
		
		settings.save();
		settings.close();
		
		refreshFree10MinStatus(parent);
	}
	
	public static void refreshFree10MinStatus(Activity parent) {

		HotSpotSettings settings = new HotSpotSettings(parent, "hotspot");
		settings.open();
		
		String value;
		// A missing key gives -1 and falls to status0, as does any value other than 1 or 2.
		int status = settings.getInt("free10minregistered");
		
		if (status == 1) {
			value = parent.getString(R.string.sett_free10status1);
		} else if (status == 2) {
			value = parent.getString(R.string.sett_free10status2);
		} else {
			value = parent.getString(R.string.sett_free10status0);
		}
			
		settings.set("free10min_status", value);
		
		settings.save();
		settings.close();
	}		
	
	public static String mAutoLoginNumber = "13526";
	public static String mVaucerNumber = "818901";
	public static String mVaucerNumberRec = "HotSpot";
	
	public static String mBannerUri = null;
	
	
	public static void storeBannerUri(Activity parent, String banner) {

		HotSpotSettings settings = new HotSpotSettings(parent, "hotspot");
		settings.open();
		settings.set("free10min_banneruri", banner);
		
		settings.save();
		settings.close();
	}	
	
	/**
	 * An empty or missing stored value returns null and is not cached, so the next call reads the
	 * preferences again.
	 */
	public static String getBannerUri(Activity parent) {
		
		String res;
		
		// Kept in memory after the first non-empty read, until resetBannerUri.
		if (HotSpotSettings.mBannerUri != null) {
			return HotSpotSettings.mBannerUri;
		}
		
		HotSpotSettings settings = new HotSpotSettings(parent, "hotspot");
		settings.open();
		res = settings.get("free10min_banneruri");
		
		settings.close();
		
		if (res != null && res.length() > 0) {
			HotSpotSettings.mBannerUri = res;
			return HotSpotSettings.mBannerUri;
		} else {
			return null;
		}
		
	}	
	
	/**
	 * Storing "" and clearing the cache makes the next getBannerUri return null.
	 */
	public static void resetBannerUri(Activity parent) 
	{
		storeBannerUri(parent, "");
		HotSpotSettings.mBannerUri = null;
	}
	
}
