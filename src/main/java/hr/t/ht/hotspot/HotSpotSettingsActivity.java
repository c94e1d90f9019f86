/*
 * Builds the settings screen from the preferences XML and keeps several entries in step with state
 * held elsewhere. The two location checkboxes mirror whether the system network and GPS providers
 * are on, and clicking either opens the system location settings instead of storing a value. The
 * notification melody is picked through the system ringtone picker, saved as a URI string in the
 * default shared preferences and shown by title as the summary. The password field's masking
 * follows the visible_passwords checkbox, and the status title is built from the
 * "free10minregistered" integer read through HotSpotSettings.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

public class HotSpotSettingsActivity extends PreferenceActivity implements OnPreferenceClickListener {

	/**
	 * Default shared preferences, the store that holds the chosen melody URI under
	 * "sound_notification_melody".
	 */
	SharedPreferences appPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	
		
		// findPreference returns null for a key absent from the XML, hence the checks before each
		// listener is attached.
		Preference pref = this.findPreference("use_wifi_networks");
		if ( pref != null )
			pref.setOnPreferenceClickListener(this);
		pref = this.findPreference("use_gps_satellites");
		if ( pref != null )
			pref.setOnPreferenceClickListener(this);
		pref = this.findPreference("sound_notification_melody");
		if ( pref != null )
			pref.setOnPreferenceClickListener(this);
		pref = this.findPreference("visible_passwords");
		if ( pref != null )
			pref.setOnPreferenceClickListener(this);
		
		
		setCurrentValues();
	}
	
	private void setCurrentLocationValues()
	{
		LocationManager locManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		
		CheckBoxPreference chkPref = (CheckBoxPreference) findPreference("use_wifi_networks");
		if ( chkPref != null )
		{
			// The checked state is taken from the system provider, so whatever the checkbox would
			// persist on its own is overwritten here on every call.
			chkPref.setChecked(locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		}
		CheckBoxPreference chkPref1 = (CheckBoxPreference) findPreference("use_gps_satellites");
		if ( chkPref1 != null )
		{
			chkPref1.setChecked( locManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		}
	}
	
	protected void onResume()
	{
		super.onResume();
		// The location providers may have been switched in the system settings meanwhile.
		setCurrentLocationValues();
		
		EditTextPreference pref = (EditTextPreference) this.findPreference( "password" );
		
		// The stored visible_passwords flag is read again on each resume so the password editor's
		// masking matches the checkbox.
		HotSpotSettings settings = new HotSpotSettings(this, "");
	
		settings.open();
		
		boolean val = settings.getBoolean("visible_passwords");
		if ( val == false )
		{
			// TYPE_TEXT_VARIATION_PASSWORD (0x80) masks the text; the else branch ORs in
			// TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90), giving 0x90, the visible variation.
			pref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);

		}
		else
		{
			pref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		settings.close();
	}
	
	private void setCurrentValues()
	{
		setCurrentLocationValues();
		Preference pref = this.findPreference( "sound_notification_melody" );
		if ( pref != null )
		{
			// With nothing stored, the system default notification sound URI is used. If the URI
			// resolves to no ringtone, the summary keeps its previous text.
			Uri uri = Uri.parse( this.appPreferences.getString("sound_notification_melody", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString() ) );
			Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
			if ( ringtone != null )
				pref.setSummary( ringtone.getTitle(this) );
		}
	
		HotSpotSettings settings = new HotSpotSettings( this, "" );
		settings.open();
		int status = settings.getInt("free10minregistered");
		
		Preference stat = this.findPreference("free_10minstatus");
		
		// Status 1 and 2 pick their own strings; any other value, 0 included, falls to the status0
		// string. The title reads "Title:Status" with no space.
		if ( status == 1 )
			stat.setTitle( String.format("%s:%s", getString(R.string.pref_free_10minstatus_title), getString(R.string.sett_free10status1)));
		else if ( status == 2 )
			stat.setTitle( String.format("%s:%s", getString(R.string.pref_free_10minstatus_title), getString(R.string.sett_free10status2)));
		else
			stat.setTitle( String.format("%s:%s", getString(R.string.pref_free_10minstatus_title), getString(R.string.sett_free10status0)));
			
		settings.close();
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
	
		if ( preference.getKey().equals("sound_notification_melody") ) 
		{
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,"");
			
			Uri uri = Uri.parse( this.appPreferences.getString("sound_notification_melody", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString() ) );
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
			// Request code 5 is the one onActivityResult checks for.
			startActivityForResult(intent, 5);
		}
		else if ( preference.getKey().equals("use_wifi_networks")  || preference.getKey().equals("use_gps_satellites") )
		{
			
			Intent gpsOptionsIntent = new Intent(
	                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(gpsOptionsIntent);
			// startActivity does not wait for the settings screen, so this undoes the checkbox's own
			// toggle; onResume reads the state that the user leaves there.
			setCurrentLocationValues();
		}
		else if ( preference.getKey().equals("visible_passwords") )
		{
			CheckBoxPreference cpref = (CheckBoxPreference) preference;
			// The checkbox has already toggled when this listener runs, so val is the new state.
			boolean val = cpref.isChecked();
			
			EditTextPreference pref = (EditTextPreference) this.findPreference( "password" );
			
			if ( val == false )
			{
				pref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
			}
			else
			{
				pref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		}
		// Returning true marks the click as handled for every key, including ones not matched
		// above.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		
	 // A cancelled picker or another request code leaves the stored melody unchanged.
	 if (resultCode == Activity.RESULT_OK && requestCode == 5 ) {
              Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
              
                Editor editor = appPreferences.edit();
              
              // The silent entry gives no URI; an empty one plays nothing.
              String str = uri == null ? "" : uri.toString();
             
              editor.putString("sound_notification_melody", str);
              // commit writes synchronously, so the value is stored before the summary is
              // refreshed.
              editor.commit();
              
             Preference pref = this.findPreference( "sound_notification_melody" );
             
             Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
             
             pref.setSummary(ringtone != null ? ringtone.getTitle(this) : "");
              
              
          }
	}
}
