package hr.t.ht.hotspot;

import com.google.android.maps.MapActivity;

/**
 * Base of the map screen, with the same helpers as BaseActivity.
 */
public abstract class BaseMapActivity extends MapActivity {

	/**
	 * The same delegation as BaseActivity, because this class has to extend MapActivity instead.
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
