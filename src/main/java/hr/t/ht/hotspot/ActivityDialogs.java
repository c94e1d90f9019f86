/*
 * Wraps one Activity to hide its soft keyboard, show a plain OK alert, and keep a single
 * indeterminate, non-cancellable progress dialog. The progress dialog is created on the first show
 * and reused with a new message while it is showing. Hiding it drops it, so the next show builds a
 * fresh one.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard, alert and progress handling shared by BaseActivity and BaseMapActivity, which extend
 * different activity classes.
 */
class ActivityDialogs {

	private Activity mActivity;
	private ProgressDialog mProgress;

	ActivityDialogs(Activity activity) {
		mActivity = activity;
	}

	void hideKeyboard() {
		View view = mActivity.getCurrentFocus();
		// With nothing focused, the decor view still supplies a window token for
		// hideSoftInputFromWindow.
		if (view == null) {
			view = mActivity.getWindow().getDecorView();
		}
		InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	void showAlert(String title, String message) {
		new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Shows the progress dialog with the message, or dismisses it.
	 */
	void showProgress(boolean show, String message) {
		if (show) {
			if (mProgress == null) {
				mProgress = new ProgressDialog(mActivity);
				mProgress.setIndeterminate(true);
				mProgress.setCancelable(false);
			}
			mProgress.setMessage(message);
			mProgress.show();
		} else if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
