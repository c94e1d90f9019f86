package hr.t.ht.hotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the phone and its user for the tests: WiFi state, networks in range and the one connected
 * to, and waiting while the app's threads and main looper run.
 */
class Phone {

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** WiFi on, these networks in range, connected to the first one named (or to none). */
	static void wifi(String connectedTo, String... inRange) {
		wifi().setWifiEnabled(true);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < inRange.length; i++) {
			results.add(ShadowScanResult.newInstance(inRange[i], "00:11:22:33:44:5" + i, "", -50 - i, 2412));
		}
		shadowOf(wifi()).setScanResults(results);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (connectedTo != null) {
			shadowOf(info).setSSID(connectedTo);
		}
		shadowOf(wifi()).setConnectionInfo(info);
	}

	/** The app's settings, as HotSpotSettings keeps them. */
	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("hr.t.ht.hotspot_preferences", Context.MODE_PRIVATE);
	}

	/** Opens the main screen as the intro's Continue does. */
	static ActivityController<HotSpotActivity> openMainScreen() {
		return Robolectric.buildActivity(HotSpotActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The text of the view with this id on the pages that the main screen shows. */
	static String shown(Activity activity, int id) {
		View status = ((ViewFlipper) activity.findViewById(R.id.main_status)).getCurrentView();
		View control = ((ViewFlipper) activity.findViewById(R.id.main_control)).getCurrentView();
		TextView view = (TextView) status.findViewById(id);
		return (view != null ? view : (TextView) control.findViewById(id)).getText().toString();
	}

	/** The message of the newest dialog, if it is a showing alert. */
	static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			return shadowOf((AlertDialog) dialog).getMessage().toString();
		}
		return null;
	}
}
