/*
 * Runs the app's main screen, which shows the current Wi-Fi and hotspot state and offers login,
 * logout, a Wi-Fi toggle, voucher purchase, auto setup and a free ten-minute session. The screen
 * refreshes through refreshStatus. An updater thread calls it about once a second, and onResume,
 * the connectivity receiver and the REFRESH_DATA message handler also call it. The StatusListener
 * it passes to HotSpotActivator posts setupScreen to the UI thread. setupScreen compares the
 * reported status with mCurrentStatus, plays sounds, may start an automatic login, swaps the
 * flipper pages and then calls setupStatusView. The login paths end in HotSpotActivator send calls
 * whose listeners hide progress and force another refresh. Several flags are static, so they
 * outlive a single instance and are shared by all of them.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hr.t.ht.hotspot.HotSpotActivator.STATUS;
import hr.t.ht.hotspot.HotSpotActivator.StatusListener;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The control-page buttons register this activity as their click listener, and onClick dispatches
 * on the clicked view's id.
 */
public class HotSpotActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds the status last rendered by setupScreen. Setting it to NONE makes the next setupScreen
	 * treat any status as changed and rebuild both pages.
	 */
	static STATUS mCurrentStatus = STATUS.NONE;
	HotSpotActivator mActivator;
	private Handler mHandler = new Handler();
	private ViewFlipper mControlFlipper;
	private View mPageControl;
	private View mPageControlActive;
	private View mPageControlEmpty;
	private View mPageStatus;
	private View mPageStatusActive;
	private View mPageStatusEmpty;
	private ViewFlipper mStatusFlipper;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static int VAUCER_RESULT = 1002;
	private static int TMOBILE_RESULT = 1003;
	public static int FREEREG_RESULT = 1004;
	/**
	 * The polling thread. A thread keeps looping only while this field still points at it, so
	 * nulling the field retires it.
	 */
	private volatile Thread mUpdater;
	private volatile boolean mUpdaterActive = true;
	/**
	 * Posted to from outside through getHandler with WifiReceiver.REFRESH_DATA to force a full
	 * status reset.
	 */
	private static Handler mMessageHandler;
	/**
	 * Loaded from the "automatic_login_notification" setting and cleared after an automatic
	 * attempt or a logout. resetAutoLogin re-arms it from the setting.
	 */
	private boolean mDoAutoLogin = false;
	/**
	 * Counts refreshStatus calls since the last reset. It delays automatic login and selects the
	 * periodic refresh flag in refreshStatus.
	 */
	private int mHotSpotConnCounter = 0;
	private String mLastUsername;
	/**
	 * Previous status, compared on a change so the active and connected sounds are tied to
	 * entering those states.
	 */
	private STATUS mLastStatus = STATUS.NONE;
	/**
	 * Status captured when the Wi-Fi toggle is tapped. setupScreen uses it to decide when the
	 * toggle is re-enabled and the progress is hidden.
	 */
	private STATUS mWaitingState = STATUS.NONE;

	private Activity mContext;
	/**
	 * Re-entry guard for checkDoLogin. It stays set while its confirmation dialog is open.
	 */
	private boolean mCheckingLogin = false;
	/**
	 * When false, updateTimeStatus does not arm the free-session message. doLogout clears it and
	 * doFree10MinLogin sets it again.
	 */
	private boolean mResetDisplayMessage = true;

	/**
	 * These flags are static, so their values carry over to later instances in the same process.
	 */
	private static boolean mShowFreePopup = true;
	private static boolean mFree10MinUsed = false;
	private static boolean mFreeDisplayMessage = false;
	private static boolean mShowOnce = true;

	/**
	 * While true, refreshStatus and setupScreen do nothing because the registration activity is in
	 * front. onActivityResult clears it.
	 */
	private boolean mFree10minRegisterShown = false;
	/**
	 * Starts true, so the registration screen cannot open until OK in the free popup clears this
	 * flag.
	 */
	private boolean mFree10minRegisterBlockShow = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		mContext = this;

		// Inflate preferences
		PreferenceManager.setDefaultValues(this, HotSpotSettings.mPrefsName,
				Context.MODE_PRIVATE, R.xml.preferences, false);

		// Load HotSpotActivator instance
		mActivator = new HotSpotActivator(this);
		// Must run after setContentView because it looks up the flippers and title in the inflated
		// layout.
		loadComponents();

		// Handler for notification messages with intent (forced status change)
		mMessageHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == WifiReceiver.REFRESH_DATA) {
					mActivePlayed = false;
					mConnectedPlayed = false;
					mHotSpotConnCounter = 0;
					resetAutoLogin();
					mActivator.resetStatus();
					mCurrentStatus = STATUS.NONE;
					refreshStatus(true);
				}
			}
		};

		// Register network receiver
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Set first show for free 10min popup
		HotSpotSettings settings2 = new HotSpotSettings(this, "hotspot");
		settings2.open();
		// Because mShowOnce is static, the saved "free_10min" choice is read only on the first
		// onCreate in the process. Later instances keep the in-memory mShowFreePopup.
		if (mShowOnce) {
			mShowFreePopup = !settings2.getBoolean("free_10min");
			mShowOnce = false;
		}
		settings2.close();

		HotSpotSettings.refreshFree10MinStatus(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting the status and nulling mUpdater ends the polling thread after its current
		// sleep. onResume then starts a fresh one through setupListener.
		mCurrentStatus = STATUS.NONE;
		mActivator.storeTime(this);
		mUpdaterActive = false;
		mUpdater = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Index 2 is the empty page in both flippers, so nothing stale shows while the activity is
		// in the background.
		mStatusFlipper.setDisplayedChild(2);
		mControlFlipper.setDisplayedChild(2);
		mActivator.storeTime(this);
		mHotSpotConnCounter = 0;
		// Polling is left running while paused. Only onStop retires the thread.
		mUpdaterActive = true;
		mCurrentStatus = STATUS.NONE;
		setupScreen();
		// Saves the typed values under the edit keys, separately from the saved login credentials.
		storeUserNamePasswordFromEdit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refills both fields from the saved credentials, replacing whatever was typed, and
		// reloads the auto-login flag.
		setupUserNamePassword();
		mStatusFlipper.setDisplayedChild(2);
		mControlFlipper.setDisplayedChild(2);
		mHotSpotConnCounter = 0;
		mUpdaterActive = true;
		// With NONE here, the forced refresh below counts as a status change and rebuilds the
		// pages.
		mCurrentStatus = STATUS.NONE;
		mActivator.reset();
		mActivator.readTime(this);
		refreshStatus(true);
		setupListener();
		setupScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mConnReceiver);
		mActivator.close();
		// After this, getHandler returns null, whichever instance set the handler.
		mMessageHandler = null;
	}

	private void setupListener() {
		// Only one updater thread runs at a time. A thread is created only after onStop has nulled
		// the previous one, which then ends even if the flag is set again before it wakes.
		if (mUpdater == null) {
			mUpdater = new Thread(new Runnable() {
				public void run() {
					mHotSpotConnCounter = 0;
					// Exits once onStop clears the flag or the field points at a newer thread.
					while (mUpdaterActive && mUpdater == Thread.currentThread()) {
						// Runs on this background thread. The activator listener moves the
						// resulting setupScreen onto the UI thread.
						refreshStatus(false);
						try {
							// The one-second sleep sets the polling period, so sixty counter ticks
							// are about a minute when no other caller refreshes.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			mUpdater.start();
		}
	}

	private void loadComponents() {
		// Header status views
		mStatusFlipper = (ViewFlipper) findViewById(R.id.main_status);
		mControlFlipper = (ViewFlipper) findViewById(R.id.main_control);
		mPageStatus = getLayoutInflater().inflate(R.layout.main_status, null);

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		// Displays 480 pixels tall or less get the compact login and active layouts.
		if (display.getHeight() <= 480) {
			mPageControl = getLayoutInflater().inflate(
					R.layout.main_controls_login_480, null);
			mPageControlActive = getLayoutInflater().inflate(
					R.layout.main_controls_active_480, null);
		} else {
			mPageControl = getLayoutInflater().inflate(
					R.layout.main_controls_login, null);
			mPageControlActive = getLayoutInflater().inflate(
					R.layout.main_controls_active, null);
		}

		mPageStatusActive = getLayoutInflater().inflate(
				R.layout.main_status_active, null);
		mPageStatusEmpty = getLayoutInflater().inflate(R.layout.empty, null);
		mPageControlEmpty = getLayoutInflater().inflate(R.layout.empty, null);

		// Setup status pages
		mStatusFlipper.addView(mPageStatus);
		mStatusFlipper.addView(mPageStatusActive);
		mStatusFlipper.addView(mPageStatusEmpty);
		// Setup control pages
		mControlFlipper.addView(mPageControl);
		mControlFlipper.addView(mPageControlActive);
		mControlFlipper.addView(mPageControlEmpty);
		// Set current page to empty one
		mStatusFlipper.setDisplayedChild(2); // Empty page, status
		mControlFlipper.setDisplayedChild(2); // Empty page, control

		// Login button
		mLoginButton = (Button) findViewById(R.id.main_control_login);
		mLoginButton.setOnClickListener(this);

		// Setup title
		TextView titletext = (TextView) findViewById(R.id.titletext);
		titletext.setText(R.string.main_title);

		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);

		// Fills the fields from the saved credentials and loads mLastUsername before any status is
		// drawn.
		readUserNamePassword();

		TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable arg0) {
				// Each edit to either field re-styles the login and auto-setup buttons.
				refreshButtons();
			}
		};

		useredit.addTextChangedListener(textWatcher);
		passedit.addTextChangedListener(textWatcher);
	}

	private ImageView mBannerView = null;

	/**
	 * Rebuilds the control and status pages from the activator's status, but only when it differs
	 * from mCurrentStatus. Otherwise it only updates the timer or retries automatic login. It also
	 * handles free-session popups and the Wi-Fi toggle wait state.
	 */
	private void setupScreen() {
		// If free 10min register is shown, do nothing
		if (!mFree10minRegisterShown) {
			// Get current status
			STATUS status = mActivator.getStatus();

			// If in pending state, don't process nor update interface
			if (status == STATUS.PENDING) {
				return;
			}

			// If we're not in hotspot active stat reset our displayed free 10
			// min message
			if (status == STATUS.HOTSPOT_ACTIVE || status == STATUS.PENDING) {
				// NOP
			} else {
				// Turning Wi-Fi off discards a pending free-session message.
				if (status == STATUS.WIFI_OFF) {
					mFreeDisplayMessage = false;
				}
				// Shows the free-session message once, on the first poll after leaving the active
				// state, when updateTimeStatus armed it during a free session. Clearing both flags
				// keeps it from repeating.
				if (mFreeDisplayMessage && mCurrentStatus != STATUS.NONE) {
					mFree10MinUsed = false;
					mFreeDisplayMessage = false;
					// Display free 10min message
					displayFree10Message();
				}
			}

			// Show free 10 min message
			if (status == STATUS.HOTSPOT_CONNECTED && mActivator.hasFree10Min()) {
				if (mActivator.requiresFree10MinRegister()) {
					showFree10MinRegister();
				} else {
					if (mShowFreePopup) {
						showFree10MinPopup(true);
					}
				}
			}

			// Update UI based on status
			if (status == STATUS.NONE) {
				// An unknown status is shown as no hotspot found. After a reset to NONE, this also
				// makes the status differ from mCurrentStatus, which forces a rebuild.
				status = STATUS.HOTSPOT_NONE;
			}

			boolean statuschanged = true;

			// If the toggle was tapped while Wi-Fi was off, it stays disabled until the status
			// leaves WIFI_OFF. For example, a tap from HOTSPOT_ACTIVE stores that state, and the
			// else branch re-enables the toggle once WIFI_OFF is reported.
			if (mWaitingState == STATUS.WIFI_OFF) {
				if (status != STATUS.WIFI_OFF) {
					mWaitingState = STATUS.NONE;
					enableWifiButton(true);
					showProgress(false, "");
				}
			} else if (status == STATUS.WIFI_OFF) {
				mWaitingState = STATUS.NONE;
				enableWifiButton(true);
				showProgress(false, "");
			}

			// Set status of free 10 min button
			// (STATUS_HOTSPOT_CONNECTED AND HAS FREE 10MIN)
			if (status == STATUS.HOTSPOT_CONNECTED) {
				View control = (View) mControlFlipper
						.findViewById(R.id.main_control_free10min);
				if (control != null) {
					if (status == STATUS.HOTSPOT_CONNECTED
							&& mActivator.hasFree10Min()) {
						control.setVisibility(View.VISIBLE);
						control.setOnClickListener(this);
					} else {
						control.setVisibility(View.GONE);
					}
				}
			} else {
				View control = (View) mControlFlipper
						.findViewById(R.id.main_control_free10min);
				if (control != null) {
					control.setVisibility(View.GONE);
				}
			}

			if (status == mCurrentStatus) {
				statuschanged = false;
				// An unchanged active status only advances and redraws the connection timer.
				if (status == STATUS.HOTSPOT_ACTIVE) {
					updateTimeStatus();
					mLastStatus = status;
				} else {
					// Push auto login if forced status change not pending
					if (mCurrentStatus == STATUS.HOTSPOT_CONNECTED
							&& mDoAutoLogin && mHotSpotConnCounter > 2) {
						checkDoLogin(false, true);
					}
				}
			} else {
				// Play sound on hotspot active
				if (status == STATUS.HOTSPOT_ACTIVE
						&& mLastStatus != STATUS.HOTSPOT_ACTIVE) {
					playSoundActive();

				} else if (status == STATUS.HOTSPOT_CONNECTED
						&& mLastStatus != STATUS.HOTSPOT_CONNECTED) {
					playSoundConnected();
				} else if (mActivator.hotspotFound()
						&& status != STATUS.WIFI_OFF) {
					playSoundConnected();
				}

				mCurrentStatus = status;
				// A request made through forceAutoLogin is consumed on the first change into
				// HOTSPOT_CONNECTED, whether or not mDoAutoLogin is set, and logs in with the
				// saved credentials.
				if (mForceAutoLogin
						&& mCurrentStatus == STATUS.HOTSPOT_CONNECTED) {
					doAutoLogin(true);
					mForceAutoLogin = false;
				} else if (mCurrentStatus == STATUS.HOTSPOT_CONNECTED
						&& mDoAutoLogin && mHotSpotConnCounter > 2) {
					checkDoLogin(false, true);
				}
				mLastStatus = mCurrentStatus;
			}

			// Pages are only rebuilt when the status changed
			if (!statuschanged) {
				return;
			}

			// If we're in brand new state, change control page
			if (status == STATUS.HOTSPOT_ACTIVE) {
				if (mControlFlipper.getCurrentView() != mPageControlActive) {
					mControlFlipper.setDisplayedChild(1);
					mControlFlipper.requestLayout();
				}

				Button button;
				button = (Button) mPageControlActive
						.findViewById(R.id.main_control_openb);
				button.setOnClickListener(this);

				button = (Button) mPageControlActive
						.findViewById(R.id.main_control_logout);
				button.setOnClickListener(this);

				button = (Button) mPageControlActive
						.findViewById(R.id.main_control_turnwifi);
				if (button != null) {
					button.setOnClickListener(this);
					button.setVisibility(View.VISIBLE);
					if (status == STATUS.WIFI_OFF) {
						button.setText(R.string.turn_wifi_on);
					} else {
						button.setText(R.string.turn_wifi_off);
					}
				}

				button = (Button) mPageControlActive
						.findViewById(R.id.main_control_findhotspot);
				if (button != null)
					button.setOnClickListener(this);
			} else {
				// Every non-active state shows login page 0. Its buttons are styled from the
				// current field contents.
				mControlFlipper.setDisplayedChild(0);

				EditText useredit = (EditText) mPageControl
						.findViewById(R.id.main_control_useredit);
				EditText passedit = (EditText) mPageControl
						.findViewById(R.id.main_control_passedit);
				String username = useredit.getEditableText().toString();
				String password = passedit.getEditableText().toString();

				Button button;
				button = (Button) mPageControl
						.findViewById(R.id.main_control_findhotspot);
				if (button != null)
					button.setOnClickListener(this);

				button = (Button) mPageControl
						.findViewById(R.id.main_control_buy);
				if (button != null)
					button.setOnClickListener(this);

				button = (Button) mPageControl
						.findViewById(R.id.main_control_turnwifi);
				if (button != null) {
					button.setOnClickListener(this);
					if (status == STATUS.WIFI_OFF) {
						button.setText(R.string.turn_wifi_on);
					} else {
						button.setText(R.string.turn_wifi_off);
					}
				}

				button = (Button) mPageControl
						.findViewById(R.id.main_control_autosetup);
				if (button != null) {
					button.setOnClickListener(this);
					// Auto setup gets the inverse style when either field is empty.
					if (username == null || username.length() <= 0
							|| password == null || password.length() <= 0) {
						button.setBackgroundResource(R.drawable.button_med_arrow_inv);
						button.setTextColor(getResources().getColorStateList(
								R.color.button_next_color_inv));
					} else {
						button.setBackgroundResource(R.drawable.button_med_arrow);
						button.setTextColor(getResources().getColorStateList(
								R.color.button_next_color));
					}
				}

				Button login = (Button) mPageControl
						.findViewById(R.id.main_control_login);
				mPageControl.findViewById(R.id.main_control_useredit);
				mPageControl.findViewById(R.id.main_control_passedit);
				mPageControl.findViewById(R.id.main_control_usertext);

				// Login stays disabled in states that have no hotspot connection. Otherwise it is
				// enabled only when both fields are filled.
				if (status == STATUS.WIFI_OFF || status == STATUS.WIFI_CONNECTED
						|| status == STATUS.HOTSPOT_NONE
						|| status == STATUS.HOTSPOT_NOTCONNECTED) {
					login.setEnabled(false);
				} else {
					if (username == null || username.length() <= 0
							|| password == null || password.length() <= 0) {
						login.setBackgroundResource(R.drawable.button_norm);
						login.setTextColor(getResources()
								.getColorStateList(R.color.button_next_color));
						login.setEnabled(false);
					} else {
						login
								.setBackgroundResource(R.drawable.button_norm_inv);
						login.setTextColor(getResources()
								.getColorStateList(
										R.color.button_next_color_inv));
						login.setEnabled(true);
					}
				}

				View view = mControlFlipper
						.findViewById(R.id.main_control_foundconn);
				if (view != null) {
					// The found-connection prompt appears only when plain Wi-Fi is connected and
					// the activator has found a hotspot. Tapping it calls forceToHotSpot.
					if (status == STATUS.WIFI_CONNECTED
							&& mActivator.hotspotFound()) {
						view.setVisibility(View.VISIBLE);
						view.setOnClickListener(this);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}

			// Setup status page
			setupStatusView();
		}
	}

	/**
	 * Chooses status page 1 for active and page 0 otherwise from mCurrentStatus, then sets the
	 * icon and text. Statuses not listed, such as PENDING, leave the previous icon and text.
	 */
	private void setupStatusView() {
		STATUS status = mCurrentStatus;
		TextView textstatus;
		ImageView imagestatus;
		if (status == STATUS.HOTSPOT_ACTIVE) {
			if (mStatusFlipper.getCurrentView() != mPageStatusActive) {
				mStatusFlipper.setDisplayedChild(1);
				mStatusFlipper.requestLayout();
			}

			textstatus = (TextView) mPageStatusActive
					.findViewById(R.id.main_status_text);
			imagestatus = (ImageView) mPageStatusActive
					.findViewById(R.id.main_status_image);
		} else {
			mStatusFlipper.setDisplayedChild(0);

			textstatus = (TextView) mPageStatus
					.findViewById(R.id.main_status_text);
			imagestatus = (ImageView) mPageStatus
					.findViewById(R.id.main_status_image);
		}

		if (status == STATUS.WIFI_OFF) {
			imagestatus.setImageResource(R.drawable.wifi_standard);
			textstatus.setText(R.string.wifi_off);
		} else if (status == STATUS.HOTSPOT_NONE) {
			imagestatus.setImageResource(R.drawable.wifi_active);
			textstatus.setText(R.string.main_hotspot_not_f);
		} else if (status == STATUS.WIFI_CONNECTED) {
			imagestatus.setImageResource(R.drawable.wifi_active);
			String str = getResources().getString(R.string.main_connected_to_w);
			// The current network name is appended directly after the resource text.
			str = str + mActivator.getCurrentNetName();
			textstatus.setText(str);
		} else if (status == STATUS.HOTSPOT_NOTCONNECTED) {
			imagestatus.setImageResource(R.drawable.wifi_hover);
			textstatus.setText(R.string.main_hotspot_f);
		} else if (status == STATUS.HOTSPOT_CONNECTED) {
			imagestatus.setImageResource(R.drawable.wifi_hover);
			textstatus.setText(R.string.main_hotspot_f);
		} else if (status == STATUS.HOTSPOT_ACTIVE) {
			imagestatus.setImageResource(R.drawable.wifi_connected);
			textstatus.setText(R.string.main_hotspot_c);
			updateTimeStatus();
		}
	}

	private void updateTimeStatus() {
		// The timer is advanced first, so the time shown below includes this poll.
		mActivator.countTime();
		// If no last username was ever stored, mLastUsername is "", as HotSpotSettings.get gives
		// for a missing key. The "$freeuser$" marker shows a free session.
		if (mFree10MinUsed || mLastUsername.equals("$freeuser$")) {
			((TextView) mPageControlActive
					.findViewById(R.id.main_status_loginas_text)).setText("");
			if (mResetDisplayMessage) {
				mFreeDisplayMessage = true;
			}
			TextView text = (TextView) mPageControlActive
					.findViewById(R.id.main_status_loginas_title);
			String title = getResources().getString(R.string.main_status_free);
			text.setText(title);
		} else {
			// Set as login as status view
			TextView text = (TextView) mPageControlActive
					.findViewById(R.id.main_status_loginas_text);
			String message = "";
			message = getResources().getString(R.string.main_status_loginas);
			text.setText(mLastUsername);

			text = (TextView) mPageControlActive
					.findViewById(R.id.main_status_loginas_title);
			String title = getResources().getString(
					R.string.main_status_loginas);
			text.setText(title);
			// A named session disarms the free message, so ending it shows no free notice.
			mFreeDisplayMessage = false;
		}

		TextView text = (TextView) mPageControlActive
				.findViewById(R.id.main_status_time_text);
		text.setText(mActivator.getConnectedTime());
		// The time is stored on every active poll, and onResume reads it back with readTime.
		mActivator.storeTime(this);
	}

	/**
	 * On each connectivity broadcast, clears the counter and the activator's status. Resetting
	 * mCurrentStatus to NONE makes the forced refresh rebuild the pages.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			mHotSpotConnCounter = 0;
			mActivator.resetStatus();
			mCurrentStatus = STATUS.NONE;
			refreshStatus(true);
		};
	};

	public void onClick(View v) {
		// The soft keyboard is hidden first, whichever control was tapped.
		hideKeyboard();

		if (v.getId() == R.id.main_control_findhotspot) {
			showHotSpotMap();
		} else if (v.getId() == R.id.main_control_logout) {
			doLogout();
		} else if (v.getId() == R.id.main_control_buy) {
			Intent intent = new Intent(this, VaucerSubmissionActivity.class);
			startActivityForResult(intent, VAUCER_RESULT);
		} else if (v.getId() == R.id.main_control_turnwifi) {
			// The current status is recorded before toggling so setupScreen knows which transition
			// to wait for. Detaching the listener makes repeat taps do nothing until then.
			mWaitingState = mCurrentStatus;
			mHotSpotConnCounter = 0;
			mActivator.toggleWifi();
			enableWifiButton(false);
			// The progress text follows the captured state: "turning on" when Wi-Fi was off,
			// "turning off" otherwise.
			if (mWaitingState == STATUS.WIFI_OFF) {
				showProgress(true,
						getResources().getString(R.string.turn_wifi_on_));
			} else {
				showProgress(true,
						getResources().getString(R.string.turn_wifi_off_));
			}
		} else if (v.getId() == R.id.main_control_autosetup) {
			Intent intent = new Intent(this, TMobileAutoLoginActivity.class);
			startActivityForResult(intent, TMOBILE_RESULT);
		} else if (v.getId() == R.id.main_control_login) {
			checkDoLogin(false, false);
		} else if (v.getId() == R.id.main_control_openb) {
			String uri = HotSpotSettings.getBannerUri(this);
			// Uses the banner address stored in settings, and a fixed default when none is stored
			// or it is empty.
			if (uri == null || uri.length() == 0) {
				uri = "http://www.operator.example/";
			}
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(goToMarket);
		} else if (v.getId() == R.id.main_control_foundconn) {
			// Refreshes only when forceToHotSpot reports success.
			if (mActivator.forceToHotSpot()) {
				refreshStatus(false);
			}
		} else if (v.getId() == R.id.main_control_free10min) {
			showFree10MinPopup(false);
		}
	}

	private void showHotSpotMap() {
		try {
			// Probes for the Google Maps library before opening the map. Without it the class
			// lookup or its linking fails, and an alert is shown instead.
			Class.forName("com.google.android.maps.MapActivity");
			Intent intent = new Intent(this, HotSpotMapActivity.class);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			showAlert("HotSpot", getResources().getString(
					R.string.google_maps_not_found));
		} catch (LinkageError e) {
			e.printStackTrace();
			showAlert("HotSpot", getResources().getString(
					R.string.google_maps_not_found));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.main_menu_settings:
			Intent i = new Intent(this, HotSpotSettingsActivity.class);
			startActivity(i);
			break;
		case R.id.main_menu_locations:
			showHotSpotMap();
			break;
		case R.id.main_menu_buy:
			Intent i2 = new Intent(this, VaucerSubmissionActivity.class);
			startActivityForResult(i2, VAUCER_RESULT);
			break;
		case R.id.main_menu_about:
			Intent i3 = new Intent(this, FaqActivity.class);
			startActivity(i3);
			break;
		default:
			// Menu items not listed fall through to the base activity, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Decides how a manual or automatic login proceeds by comparing the typed credentials with the
	 * saved ones. For example, typed "a"/"b" against saved "a"/"b", or nothing saved, logs in at
	 * once. Saved "c"/"b" asks for confirmation first. Every exit clears mCheckingLogin.
	 */
	private void checkDoLogin(boolean silent, boolean autologin) {
		if (mCheckingLogin == false) {
			mCheckingLogin = true;
		} else {
			// Return on check already started
			return;
		}

		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		String username = useredit.getEditableText().toString();
		String password = passedit.getEditableText().toString();
		// With a field empty, an automatic request falls back to the saved credentials, and a
		// manual one shows an alert unless silent.
		if (username.length() == 0 || password.length() == 0) {
			if (autologin) {
				doAutoLogin(true);
				mDoAutoLogin = false;
				mCheckingLogin = false;
			} else {
				if (silent == false) {
					showAlert("HotSpot", getResources().getString(
							R.string.main_moredata));
				}
				mCheckingLogin = false;
			}
			return;
		}

		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		String setusername = settings.get("username");
		String setpassword = settings.get("password");
		settings.close();
		if (setusername == null || setusername.length() == 0
				|| setpassword == null || setpassword.length() == 0) {
			if (autologin) {
				mDoAutoLogin = false;
				doAutoLogin(true);
			} else {
				doLogin(silent);
			}
			mCheckingLogin = false;
			return;
		}
		if (setpassword.equals(password) && setusername.equals(username)) {
			if (autologin) {
				mDoAutoLogin = false;
				doAutoLogin(true);
			} else {
				doLogin(silent);
			}
			mCheckingLogin = false;
			return;
		}

		String yes = getResources().getString(android.R.string.ok);
		String no = getResources().getString(android.R.string.cancel);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Non-cancelable, so only the two buttons close it. Both clear mCheckingLogin, so the
		// guard cannot stay set.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(R.string.main_login_title);
		alertDialog.setMessage(getResources().getString(
				R.string.main_login_question));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						mCheckingLogin = false;
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						// After confirming, automatic login uses the typed values rather than the
						// saved ones.
						if (autologin) {
							mDoAutoLogin = false;
							doAutoLogin(false);
						} else {
							doLogin(silent);
						}
						mCheckingLogin = false;
					}
				});
		alertDialog.show();

	}

	/**
	 * Sends a login with the typed credentials only when online and a hotspot is connected but not
	 * yet active. The listener may be called off the UI thread, so UI work is posted with
	 * runOnUiThread.
	 */
	private void doLogin(boolean silent) {
		if (mActivator.isOnline(this) == false) {
			return;
		}
		if (mCurrentStatus != STATUS.HOTSPOT_CONNECTED) {
			return;
		}

		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		String username = useredit.getEditableText().toString();
		String password = passedit.getEditableText().toString();

		if (username.length() == 0 || password.length() == 0) {
			if (silent == false) {
				showAlert("HotSpot", getResources().getString(
						R.string.main_moredata));
			}
			return;
		}

		StatusListener listener = new StatusListener(this) {
			@Override
			protected void onSuccess(STATUS status, String username) {
				// The username reported by the activator is kept for the active page and
				// persisted.
				if (username != null) {
					mLastUsername = username;
					storeLastUserName(mLastUsername);
				}
				HotSpotSettings.resetBannerUri(mContext);
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false, "");
						refreshStatus(true);
					}
				});
			}

			@Override
			protected void onError(STATUS status) {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false, "");
						// No failure alert is shown if polling has already reached the active
						// state.
						if (mCurrentStatus != STATUS.HOTSPOT_ACTIVE) {
							showAlert("HotSpot", getResources().getString(
									R.string.main_faileda));
						}
					}
				});
			}

			@Override
			protected void onBannerUpdated() {
				mActivator.bannerDownloaded(true);
				setBannerImage();
			}
		};
		// A named login ends any free-session state and suppresses the free popup.
		mFree10MinUsed = false;
		mShowFreePopup = false;

		showProgress(true, getResources().getString(R.string.main_logging));
		mActivator.sendLogin(username, password, listener);
	}

	private boolean mHotSpotConnecting = false;

	/**
	 * Logs in with either the saved credentials (fromsetting) or the typed ones. The login is sent
	 * only when they match the current fields. It returns true when skipped because a login is
	 * running, the hotspot is not connected or the values differ. It returns false when offline or
	 * a credential is empty.
	 */
	private boolean doAutoLogin(boolean fromsetting) {
		if (mHotSpotConnecting) {
			// Only one login at a time
			return true;
		}
		if (mCurrentStatus != STATUS.HOTSPOT_CONNECTED) {
			return true;
		}
		if (mActivator.isOnline(this) == false) {
			return false;
		}

		String username;
		String password;

		if (fromsetting) {
			HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
			settings.open();
			username = settings.get("username");
			password = settings.get("password");
			settings.close();
		} else {
			EditText useredit = (EditText) mPageControl
					.findViewById(R.id.main_control_useredit);
			EditText passedit = (EditText) mPageControl
					.findViewById(R.id.main_control_passedit);
			username = useredit.getEditableText().toString();
			password = passedit.getEditableText().toString();
		}

		// Missing settings come back as "", so an unsaved credential ends here.
		if (username.length() == 0 || password.length() == 0) {
			return false;
		}

		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		String lusername = useredit.getEditableText().toString();
		String lpassword = passedit.getEditableText().toString();

		// With saved credentials, a login is sent only if the fields still hold the same values.
		// For example, saved "a"/"b" with typed "a"/"c" sends nothing.
		if (username.equals(lusername) && password.equals(lpassword)) {
			StatusListener listener = new StatusListener(this) {
				@Override
				protected void onSuccess(STATUS status, String username) {
					if (username != null) {
						mLastUsername = username;
						storeLastUserName(mLastUsername);
					}
					HotSpotSettings.resetBannerUri(mContext);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cleared on the UI thread in both callbacks, so the next automatic
							// login can proceed.
							mHotSpotConnecting = false;
							showProgress(false, "");
							refreshStatus(true);
						}
					});
				}

				@Override
				protected void onError(STATUS status) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mHotSpotConnecting = false;
							showProgress(false, "");
							if (mCurrentStatus != STATUS.HOTSPOT_ACTIVE) {
								showAlert(
										"HotSpot",
										getResources()
												.getString(
														R.string.main_faileda));
							}
						}
					});
				}
			};

			// Set before sending so polls that arrive while the request is out return early.
			mHotSpotConnecting = true;
			mShowFreePopup = false;
			showProgress(true, getResources().getString(R.string.main_logging));
			mFree10MinUsed = false;
			mActivator.sendLogin(username, password, listener);
		}
		return true;
	}

	/**
	 * Re-reads the auto-login setting. Because an attempt clears mDoAutoLogin, calling this every
	 * sixty refreshes lets automatic login retry about once a minute.
	 */
	private void resetAutoLogin() {
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		mDoAutoLogin = settings.getBoolean("automatic_login_notification");
		settings.close();
	}

	private void setupUserNamePassword() {
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		String username = settings.get("username");
		String password = settings.get("password");
		boolean vispasswords = settings.getBoolean("visible_passwords");
		mDoAutoLogin = settings.getBoolean("automatic_login_notification");
		settings.close();

		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);

		// Visible passwords keep the password class but add the visible variation, so the text is
		// not masked.
		if (vispasswords) {
			passedit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passedit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		useredit.setText(username);
		passedit.setText(password);

		// Button states are recomputed once the restored values are in place.
		refreshButtons();
	}

	/**
	 * Saves the typed credentials under "editusername"/"editpassword". checkDoLogin and
	 * doAutoLogin compare against "username"/"password", so those stay untouched.
	 */
	private void storeUserNamePasswordFromEdit() {
		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		String username = useredit.getEditableText().toString();
		String password = passedit.getEditableText().toString();

		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		settings.set("editusername", username);
		settings.set("editpassword", password);
		settings.save();
		settings.close();
	}

	/**
	 * Restores the typed values saved on pause and reloads the last username.
	 */
	private void readUserNamePasswordFromEdit() {
		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		String username = settings.get("editusername");
		String password = settings.get("editpassword");
		useredit.setText(username);
		passedit.setText(password);
		mLastUsername = settings.get("last_username");
		settings.close();
	}

	/**
	 * Persisted so readUserNamePassword can restore mLastUsername on the next onCreate.
	 */
	private void storeLastUserName(String username) {
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		settings.set("last_username", username);
		settings.save();
		settings.close();
	}

	/**
	 * Loads the saved login credentials into the fields, along with the last logged-in username
	 * used on the active page.
	 */
	private void readUserNamePassword() {
		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		String username = settings.get("username");
		String password = settings.get("password");
		useredit.setText(username);
		passedit.setText(password);
		mLastUsername = settings.get("last_username");
		settings.close();
	}

	/**
	 * Asks the activator for the status and redraws on success. Nothing happens while the
	 * registration screen is open. The force argument is not passed on.
	 */
	private void refreshStatus(boolean force) {
		if (!mFree10minRegisterShown) {
			mActivator.refreshStatus(
					this,
					new StatusListener(this) {
						@Override
						protected void onSuccess(STATUS status, String username) {
							if (username != null) {
								mLastUsername = username;
								storeLastUserName(mLastUsername);
							}
							// The activator may call back off the UI thread, so setupScreen is
							// posted to it.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setupScreen();
								}
							});
						}

						@Override
						protected void onBannerUpdated() {
							mActivator.bannerDownloaded(true);
							setBannerImage();
						}
					}, mHotSpotConnCounter % 60 == 0
							|| mHotSpotConnCounter % 60 == 2);
			// Every sixtieth call after the first also reloads the auto-login setting. Count 0 is
			// skipped, since the callers that reset the counter load the setting themselves.
			if (mHotSpotConnCounter % 60 == 0 && mHotSpotConnCounter > 0) {
				resetAutoLogin();
			}
			// Incremented after the request is issued, so the flag above uses the count from
			// before this call.
			mHotSpotConnCounter++;
		}
	}

	/**
	 * Returns whichever instance's handler was created most recently. It is null before the first
	 * onCreate and after onDestroy.
	 */
	public static Handler getHandler() {
		return mMessageHandler;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// For the voucher and auto-setup screens, a 1001 result while Wi-Fi is off shows a warning
		// 100 ms later through mHandler.
		if (requestCode == TMOBILE_RESULT || requestCode == VAUCER_RESULT) {
			if (resultCode == 1001) {
				if (mLastStatus == STATUS.WIFI_OFF
						|| mCurrentStatus == STATUS.WIFI_OFF) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							showAlert(
									"HotSpot",
									getResources().getString(
											R.string.main_no_wifi_warning));
						}
					}, 100L);
				}
			}
		} else if (requestCode == FREEREG_RESULT) {
			// Clearing the flag resumes polling and screen updates.
			mFree10minRegisterShown = false;
			if (resultCode == 1001) {
				// The status is forced to connected before the forced free login, so the activator
				// and later polls treat the hotspot as connected.
				mActivator.forceStatus(STATUS.HOTSPOT_CONNECTED);
				doFree10MinLogin(true);
			}
		}
	}

	/**
	 * Static, so each sound plays once per process until the REFRESH_DATA handler clears the
	 * flags.
	 */
	private static boolean mActivePlayed = false;
	private static boolean mConnectedPlayed = false;

	/**
	 * Posts a sound-only notification the first time the active state is reached, if sound
	 * notifications are enabled in the default preferences. It uses the chosen melody, or the
	 * default notification sound.
	 */
	private void playSoundActive() {
		if (mActivePlayed == false) {
			mActivePlayed = true;
			SharedPreferences appPreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean pushNotification = appPreferences.getBoolean(
					"sound_notification", false);
			if (pushNotification) {
				String yourRingtone = appPreferences.getString(
						"sound_notification_melody", RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				Uri notificationSound = Uri.parse(yourRingtone);
				if (notificationSound == null) {
					notificationSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}

				if (notificationSound != null) {
					NotificationManager nManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
					Notification n = new Notification();
					boolean vibrateOn = appPreferences.getBoolean(
							"sound_notification_vibrate", false);
					if (vibrateOn) {
						// Vibration pattern: no delay, 100 ms on, 50 ms off, 100 ms on.
						n.vibrate = new long[] { 0, 100, 50, 100 };
					}
					n.sound = notificationSound;
					// Posted under its own id, so it does not replace the connected-state
					// notification.
					nManager.notify(1308, n);
				}
			}
		}
	}

	/**
	 * Same as playSoundActive, but for reaching the connected state. It uses its own played flag
	 * and notification id.
	 */
	private void playSoundConnected() {
		if (mConnectedPlayed == false) {
			mConnectedPlayed = true;
			SharedPreferences appPreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean pushNotification = appPreferences.getBoolean(
					"sound_notification", false);
			if (pushNotification) {
				String yourRingtone = appPreferences.getString(
						"sound_notification_melody", RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				Uri notificationSound = Uri.parse(yourRingtone);
				if (notificationSound == null) {
					notificationSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}

				if (notificationSound != null) {
					NotificationManager nManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
					Notification n = new Notification();
					boolean vibrateOn = appPreferences.getBoolean(
							"sound_notification_vibrate", false);
					if (vibrateOn) {
						n.vibrate = new long[] { 0, 100, 50, 100 };
					}
					n.sound = notificationSound;
					nManager.notify(2008, n);
				}
			}
		}
	}

	/**
	 * Targets the toggle on the active page when active, otherwise the one found in the flipper.
	 * Disabling detaches the click listener, so the button looks the same but ignores taps.
	 */
	private void enableWifiButton(boolean enabled) {
		if (mCurrentStatus == STATUS.HOTSPOT_ACTIVE) {
			Button button = (Button) mPageControlActive
					.findViewById(R.id.main_control_turnwifi);
			if (button != null) {
				if (enabled) {
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(this);
				} else {
					button.setOnClickListener(null);
				}
			}
		} else {
			Button button = (Button) mControlFlipper
					.findViewById(R.id.main_control_turnwifi);
			if (button != null) {
				if (enabled) {
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(this);
				} else {
					button.setOnClickListener(null);
				}
			}
		}
	}

	/**
	 * Sets a static flag, so whichever instance next sees a change into HOTSPOT_CONNECTED performs
	 * the login.
	 */
	public static void forceAutoLogin() {
		HotSpotActivity.mForceAutoLogin = true;
	}

	/**
	 * Restyles the login and auto-setup buttons from the field contents. Login is enabled only
	 * when both fields are filled and the status is not one without a hotspot connection.
	 */
	private void refreshButtons() {
		EditText useredit = (EditText) mPageControl
				.findViewById(R.id.main_control_useredit);
		EditText passedit = (EditText) mPageControl
				.findViewById(R.id.main_control_passedit);
		String username = useredit.getEditableText().toString();
		String password = passedit.getEditableText().toString();

		Button autologin = (Button) mPageControl
				.findViewById(R.id.main_control_autosetup);
		Button login = (Button) mPageControl.findViewById(R.id.main_control_login);

		if (username.length() != 0 && password.length() != 0) {
			autologin.setTextColor(getResources().getColorStateList(
					R.color.button_next_color));
			autologin.setBackgroundResource(R.drawable.button_med_arrow);
			
			login.setTextColor(getResources().getColorStateList(R.color.button_next_color_inv));
			login.setBackgroundResource(R.drawable.button_med_inv);
			login.setOnClickListener(this);
			
			if (mCurrentStatus == STATUS.WIFI_OFF
					|| mCurrentStatus == STATUS.WIFI_CONNECTED
					|| mCurrentStatus == STATUS.HOTSPOT_NONE
					|| mCurrentStatus == STATUS.HOTSPOT_NOTCONNECTED) {
				login.setEnabled(false);
			} else {
				login.setEnabled(true);
			}
		} else {
			autologin.setTextColor(getResources().getColorStateList(
					R.color.button_next_color_inv));
			autologin.setBackgroundResource(R.drawable.button_med_arrow_inv);
			
			login.setEnabled(false);
			login.setTextColor(getResources().getColorStateList(
					R.color.button_next_color));
			login.setBackgroundResource(R.drawable.button_med);
		}
	}

	/**
	 * Logs out only from the active state. Auto login and the free-session message are cleared
	 * first, so the next polls neither log back in nor show the free notice.
	 */
	private void doLogout() {
		if (mCurrentStatus == STATUS.HOTSPOT_ACTIVE) {
			StatusListener listener = new StatusListener(this) {
				@Override
				protected void onSuccess(STATUS status, String username) {
					if (username != null) {
						mLastUsername = username;
						storeLastUserName(mLastUsername);
					}
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false, "");
							// The auto-login flag is cleared again and the counter restarted, so
							// auto login stays off until resetAutoLogin reloads it.
							mDoAutoLogin = false;
							mHotSpotConnCounter = 0;
							refreshStatus(true);
						}
					});
				}

				@Override
				protected void onError(STATUS status) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false, "");
						}
					});
				}

				@Override
				protected void onBannerUpdated() {
					mActivator.bannerDownloaded(true);
					setBannerImage();
				}
			};

			mDoAutoLogin = false;
			mFreeDisplayMessage = false;
			mFree10MinUsed = false;
			mResetDisplayMessage = false;
			showProgress(true, getResources()
					.getString(R.string.main_loggingout));
			// PENDING differs from every polled status, so the first status after logout rebuilds
			// the pages.
			mCurrentStatus = STATUS.PENDING;
			mActivator.sendLogout(listener);
		}
	}

	/**
	 * Logs out and, on success, logs in again with the saved credentials. mCurrentStatus is set to
	 * connected first because doAutoLogin refuses any other status.
	 */
	private void doLogoutLogin() {
		if (mCurrentStatus == STATUS.HOTSPOT_ACTIVE) {
			StatusListener listener = new StatusListener(this) {
				@Override
				protected void onSuccess(STATUS status, String username) {
					if (username != null) {
						mLastUsername = username;
						storeLastUserName(mLastUsername);
					}
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false, "");
							mCurrentStatus = STATUS.HOTSPOT_CONNECTED;
							doAutoLogin(true);
						}
					});
				}

				@Override
				protected void onError(STATUS status) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(false, "");
							// A failed logout falls back to a forced refresh so the screen matches
							// the real state.
							refreshStatus(true);
						}
					});
				}

				@Override
				protected void onBannerUpdated() {
					mActivator.bannerDownloaded(true);
					setBannerImage();
				}
			};

			mDoAutoLogin = false;
			mFreeDisplayMessage = false;
			showProgress(true, getResources()
					.getString(R.string.main_loggingout));
			mActivator.sendLogout(listener);
		}
	}

	/**
	 * Static, so it also blocks a second popup from another instance.
	 */
	private static boolean mFreePopupShown = false;

	private Button mLoginButton;

	private static boolean mForceAutoLogin = false;

	private void showFree10MinPopup(boolean doask) {
		// The static flag allows only one popup at a time. Both dialog buttons and the back key
		// clear it.
		if (mFreePopupShown) {
			return;
		}
		HotSpotSettings settings2 = new HotSpotSettings(this, "hotspot");
		settings2.open();
		String setusername = settings2.get("username");
		String setpassword = settings2.get("password");
		settings2.close();
		// Skipped when auto login is on and saved credentials exist. Missing settings are "", so
		// length checks suffice.
		if (mDoAutoLogin && setusername.length() > 0
				&& setpassword.length() > 0) {
			return;
		}

		mFreePopupShown = true;

		// This settings instance stays open while the dialog is up and is closed by whichever
		// button is pressed, or by the back key.
		final HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();

		View bannerview = getLayoutInflater().inflate(R.layout.freespot_login,
				null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CheckBox checkbox = (CheckBox) bannerview
				.findViewById(R.id.freespot_check);
		if (doask == false) {
			checkbox.setVisibility(View.INVISIBLE);
		}

		checkbox.setVisibility(View.GONE);
		mBannerView = (ImageView) bannerview.findViewById(R.id.freespot_banner);
		// Loads the stored banner into the popup. Later banner updates redraw it through
		// mBannerView.
		setBannerImage();

		builder.setView(bannerview);
		TextView free10message = (TextView) bannerview
				.findViewById(R.id.freespot_message);
		free10message.setText(R.string.main_free10_popup_message);

		final boolean dask = doask;
		builder.setPositiveButton(
				getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dask) {
							if (checkbox.isChecked()) {
								// Storing "free_10min" hides the popup after the next process
								// start and stops displayFree10Message from showing.
								settings.setBoolean("free_10min", true);
								settings.save();
							}
						}
						settings.close();

						// Login
						doFree10MinLogin(false);

						// Dismiss popup and set back flags
						dialog.dismiss();
						mFreePopupShown = false;
						mShowFreePopup = false;
						// Only OK lifts the block, so the registration screen can open on a later
						// poll if the activator requires it.
						mFree10minRegisterBlockShow = false;
					}
				});
		builder.setNegativeButton(getResources().getString(
				android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dask) {
							if (checkbox.isChecked()) {
								settings.setBoolean("free_10min", true);
								settings.save();
							}
						}
						settings.close();

						// Dismiss popup and set back flags
						dialog.dismiss();
						mShowFreePopup = false;
						mFreePopupShown = false;
					}
				});
		// The back key closes the popup as Cancel does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				settings.close();
				mShowFreePopup = false;
				mFreePopupShown = false;
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Requests a free session. Without force it requires HOTSPOT_CONNECTED. Force skips that check
	 * after registration, but an offline device still returns early.
	 */
	private void doFree10MinLogin(boolean force) {
		if (mActivator.isOnline(this) == false) {
			return;
		}
		if (force == false && mCurrentStatus != STATUS.HOTSPOT_CONNECTED) {
			return;
		}
		StatusListener listener = new StatusListener(this) {
			@Override
			protected void onSuccess(STATUS status, String username) {
				// Only a success that reaches the active state marks the session as free and arms
				// the end-of-session message.
				if (status == STATUS.HOTSPOT_ACTIVE) {
					mFree10MinUsed = true;
					mFreeDisplayMessage = true;
					if (username != null) {
						mLastUsername = username;
						storeLastUserName(mLastUsername);
					}
				}
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false, "");
						refreshStatus(true);
					}
				});
			}

			@Override
			protected void onError(STATUS status) {
				mFree10MinUsed = false;
				mFreeDisplayMessage = false;
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false, "");
						if (mCurrentStatus != HotSpotActivator.STATUS.HOTSPOT_ACTIVE) {
							showAlert(
									"HotSpot",
									getResources().getString(
											R.string.main_faileda));
						}
					}
				});
			}

			@Override
			protected void onBannerUpdated() {
				mActivator.bannerDownloaded(true);
				setBannerImage();
			}
		};

		// Re-enables arming of the free message after an earlier logout cleared it.
		mResetDisplayMessage = true;
		mShowFreePopup = false;
		showProgress(true, getResources().getString(R.string.main_logging));
		mActivator.sendFreeSpotLogin(listener);
	}

	private void displayFree10Message() {
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		// Once the user has stored "free_10min", the end-of-session message is no longer shown.
		boolean hide = settings.getBoolean("free_10min");
		settings.close();
		if (hide == false) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getResources().getString(
					R.string.main_free10_title));
			alertDialog.setMessage(getResources().getString(
					R.string.main_free10_message));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Decodes an app-private file at full size. The purgeable option lets the system reclaim the
	 * pixel memory. Decoding gives null when the data is not an image, and a missing file throws.
	 */
	private Bitmap getBitmap(String fname) throws IOException {
		FileInputStream fs = openFileInput(fname);
		Options options = new Options();
		options.inSampleSize = 1;
		options.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeStream(fs, null, options);
		fs.close();
		return bitmap;
	}

	/**
	 * Updates the popup banner from the stored file when a popup view exists. A missing or
	 * undecodable file leaves the current image.
	 */
	private void setBannerImage() {
		if (mBannerView != null) {
			try {
				Bitmap banner = getBitmap("banner.jpg");
				if (banner != null) {
					mBannerView.setImageBitmap(banner);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Opens registration only when it is not already open and the popup's OK has lifted the block.
	 * Both flags are set afterwards, so it opens once per OK.
	 */
	private void showFree10MinRegister() {
		if (!mFree10minRegisterShown && !mFree10minRegisterBlockShow) {
			Intent intent = new Intent(this, FreespotRegisterActivity.class);
			startActivityForResult(intent, FREEREG_RESULT);
			mFree10minRegisterShown = true;
			mFree10minRegisterBlockShow = true;
		}
	}
}
