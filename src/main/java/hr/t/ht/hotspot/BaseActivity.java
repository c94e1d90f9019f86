package hr.t.ht.hotspot;

import android.app.Activity;

/**
 * Base of the app's screens: keyboard, alert and progress helpers.
 */
public class BaseActivity extends Activity {

	/**
	 * Built with this activity; every helper call goes straight to it.
	 */
	private ActivityDialogs mDialogs = new ActivityDialogs(this);

	protected void hideKeyboard() {
		mDialogs.hideKeyboard();
	}

	protected void showAlert(String title, String message) {
		mDialogs.showAlert(title, message);
	}

	protected void showProgress(boolean show, String message) {
		mDialogs.showProgress(show, message);
	}
}
