/*
 * Drives the settings screen, the FAQ screen and the main menu as a user would, using the Phone
 * helper for WiFi state, stored preferences and dialog presses. The settings are checked for their
 * defaults, the location-provider and ringtone-picker handoffs, password visibility, and whether
 * credentials typed there appear on the main screen. The FAQ is checked for its groups, expand
 * signs and support link, and the menu for the activity each item starts. Started activities are
 * read back from the Robolectric shadow queue in the order they were launched.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsFaqMenuTest {

	/** Taps a preference's row, as the user does. */
	private static void tap(HotSpotSettingsActivity settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// Finds the preference's row by identity among the adapter's items and clicks it by
		// position with a null view; idling the main looper lets any dialog or activity the click
		// opens appear before the caller looks for it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
				Phone.idleOnce();
				return;
			}
		}
		// A key whose preference has no row in the list fails the test here instead of silently
		// doing nothing.
		throw new AssertionError("no row for " + key);
	}

	private static String nextStarted(Activity activity) {
		// Explicit intents name a component class and implicit ones an action, so either comes
		// back as one comparable string; each call takes the next intent off the shadow's queue.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}

	@Test
	public void settingsShowDefaultsProvidersMelodyPasswordsRegistrationAndTheCredentials() throws Exception {
		Phone.wifi(null);
		Phone.openMainScreen().pause().stop().destroy();
		// A stored value of 2 for free10minregistered is what the status title below reads as
		// registration needed.
		Phone.settings().edit().putInt("free10minregistered", 2).commit();
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HotSpotSettingsActivity settings = Robolectric.setupActivity(HotSpotSettingsActivity.class);

		assertTrue(((CheckBoxPreference) settings.findPreference("sound_notification")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("automatic_login_notification")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("use_wifi_networks")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("use_gps_satellites")).isChecked());
		assertEquals("Free 10 minutes:registration needed", settings.findPreference("free_10minstatus").getTitle().toString());

		tap(settings, "use_wifi_networks");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(settings));

		tap(settings, "sound_notification_melody");
		// The melody row starts the ringtone picker for a result; the test answers it with
		// receiveResult instead of a real picker.
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri melody = Uri.parse("content://media/internal/audio/media/7");
		// the phone has this melody
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, melody), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, melody));
		assertEquals(melody.toString(), Phone.settings().getString("sound_notification_melody", null));
		// The summary is expected to be the ringtone's own title, which resolves only because the
		// media info for that URI was registered above.
		assertEquals(RingtoneManager.getRingtone(settings, melody).getTitle(settings), settings.findPreference("sound_notification_melody").getSummary());
		// the picker's silent entry picks no melody
		tap(settings, "sound_notification_melody");
		// An OK result with no picked URI is stored as the empty string, so reading with a null
		// default returns "" rather than null.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("", Phone.settings().getString("sound_notification_melody", null));

		EditText password = ((EditTextPreference) settings.findPreference("password")).getEditText();
		tap(settings, "visible_passwords");
		// The first tap adds the visible-password variation to the field's input type; the second
		// tap must restore exactly text plus password.
		assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		tap(settings, "visible_passwords");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		tap(settings, "username");
		((EditTextPreference) settings.findPreference("username")).getEditText().setText("pw20002");
		// Each edit dialog stores its text only on the positive button, which Phone.press clicks
		// on the newest dialog.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		tap(settings, "password");
		password.setText("blue-river");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// A fresh main screen is expected to load the saved username and password into its edit
		// fields.
		ActivityController<HotSpotActivity> main = Phone.openMainScreen();
		assertEquals("pw20002", ((TextView) main.get().findViewById(R.id.main_control_useredit)).getText().toString());
		assertEquals("blue-river", ((TextView) main.get().findViewById(R.id.main_control_passedit)).getText().toString());
		main.pause().stop().destroy();
	}

	@Test
	public void faqListsTheQuestionsOpensAnswersWithTheirSignsAndTheSupportPage() {
		FaqActivity faq = Robolectric.setupActivity(FaqActivity.class);
		ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.faq_list);
		// There are five question groups, all collapsed, so the first row's sign is the plus
		// drawable.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		assertEquals("plus", sign(list));

		// Clicking the first row expands group 0; after idling, its sign switches to minus and its
		// answer appears as the next row.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Phone.idleOnce();
		assertTrue(list.isGroupExpanded(0));
		assertEquals("minus", sign(list));
		TextView question = (TextView) list.getChildAt(0).findViewById(R.id.faq_txt_question);
		assertEquals("What is HotSpot?", question.getText().toString());
		// Index 1 is the answer row, a plain TextView, because group 0 is expanded directly above
		// it.
		assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("A WiFi network of the operator"));

		faq.findViewById(R.id.faq_btn_call_support).performClick();
		Intent page = shadowOf(faq).getNextStartedActivity();
		// The support button is expected to open this page by its data URI.
		assertEquals("http://www.operator.example/internet/hot-spot", page.getDataString());
	}

	private static String sign(ExpandableListView list) {
		// Maps the sign's drawable back to its resource entry name, such as plus or minus, through
		// the resource id Robolectric recorded when it loaded the drawable.
		ImageView sign = (ImageView) list.getChildAt(0).findViewById(R.id.faq_txt_sign);
		int resource = shadowOf(sign.getDrawable()).getCreatedFromResId();
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resource);
	}

	@Test
	public void mainMenuOpensSettingsTheMapVoucherPurchaseAndHelp() {
		Phone.wifi(null);
		ActivityController<HotSpotActivity> controller = Phone.openMainScreen();
		HotSpotActivity main = controller.get();
		// Each menu item starts one activity; nextStarted consumes that intent, so the following
		// check sees only the next item's intent.
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		assertEquals(HotSpotSettingsActivity.class.getName(), nextStarted(main));
		shadowOf(main).clickMenuItem(R.id.main_menu_locations);
		assertEquals(HotSpotMapActivity.class.getName(), nextStarted(main));
		shadowOf(main).clickMenuItem(R.id.main_menu_buy);
		assertEquals(VaucerSubmissionActivity.class.getName(), nextStarted(main));
		shadowOf(main).clickMenuItem(R.id.main_menu_about);
		assertEquals(FaqActivity.class.getName(), nextStarted(main));
		controller.pause().stop().destroy();
	}
}
