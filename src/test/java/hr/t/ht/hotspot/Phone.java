package hr.t.ht.hotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the phone and its user for the tests: WiFi state, networks in range and the one connected
 * to, and waiting while the app's threads and main looper run.
 */
class Phone {

	static final String ON_HOTSPOT = "HotSpot is in range. Log in to use the internet.";
	static final String ONLINE = "You are on the internet through HotSpot.";

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** WiFi on, these networks in range, connected to the first one named (or to none). */
	static void wifi(String connectedTo, String... inRange) {
		wifi().setWifiEnabled(true);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < inRange.length; i++) {
			// The index makes each BSSID distinct only while fewer than ten networks are listed.
			// The falling signal makes the first network the strongest.
			results.add(ShadowScanResult.newInstance(inRange[i], "00:11:22:33:44:5" + i, "", -50 - i, 2412));
		}
		shadowOf(wifi()).setScanResults(results);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With null the WifiInfo keeps no SSID, so the phone is on no network.
		if (connectedTo != null) {
			shadowOf(info).setSSID(connectedTo);
		}
		shadowOf(wifi()).setConnectionInfo(info);
	}

	/** The app's settings, as HotSpotSettings keeps them. */
	static SharedPreferences settings() {
		// The package name plus "_preferences" is the default preferences file that
		// PreferenceManager uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("hr.t.ht.hotspot_preferences", Context.MODE_PRIVATE);
	}

	/** Opens the main screen as the intro's Continue does. */
	static ActivityController<HotSpotActivity> openMainScreen() {
		return Robolectric.buildActivity(HotSpotActivity.class).setup();
	}

	/** The network reports the last SMS that the app sent as sent, or its error code. */
	static ShadowSmsManager.TextSmsParams reportSmsSent(int resultCode) throws Exception {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Firing the PendingIntent with a result code stands for the radio's report. Idling lets
		// the app's receiver run before this returns.
		sms.getSentIntent().send(RuntimeEnvironment.getApplication(), resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		return sms;
	}

	/** The network reports the last SMS that the app sent as delivered, or not. */
	static void reportSmsDelivered(int resultCode) throws Exception {
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(RuntimeEnvironment.getApplication(), resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The network delivers an SMS, as an SMS_RECEIVED broadcast with a real PDU for each of its parts. */
	static void receiveSms(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = smsDeliverPdu(from, parts[i]);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		// The format extra tells the PDU parser which encoding to expect.
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 3GPP SMS-DELIVER PDU in the GSM 7-bit alphabet (ASCII letters, digits and punctuation). */
	private static byte[] smsDeliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// A digit sender's length counts digits, not bytes. An odd count is padded with F, and
		// each pair is written low nibble first: "12345" becomes 0x21 0x43 0xF5.
		if (from.matches("\\d+")) {
			pdu.write(from.length());
			pdu.write(0x81);
			String digits = from.length() % 2 == 1 ? from + "F" : from;
			for (int i = 0; i < digits.length(); i += 2) {
				pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
			}
		} else {
			// An alphanumeric address length counts semi-octets of the packed text, rounded up.
			// For example, 5 characters are 35 bits, so (35 + 3) / 4 = 9.
			pdu.write((from.length() * 7 + 3) / 4);
			pdu.write(0xD0); // alphanumeric sender
			pdu.writeBytes(septets(from));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x43, 0x00, 0x00 }); // 2026-12-12 12:34:00
		// User data length counts septets, that is characters, not bytes.
		pdu.write(text.length());
		pdu.writeBytes(septets(text));
		return pdu.toByteArray();
	}

	/**
	 * Packs 7-bit characters low bit first, carrying leftover bits into the next byte. For
	 * example, "hi" (0x68, 0x69) becomes E8 34. Masking with 0x7F keeps only seven bits, so a
	 * character above 0x7F comes out altered.
	 */
	private static byte[] septets(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int value = 0;
		for (char c : text.toCharArray()) {
			value |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(value & 0xFF);
				value >>>= 8;
				bits -= 8;
			}
		}
		// Bits left after the last full byte become a final partial byte.
		if (bits > 0) {
			out.write(value);
		}
		return out.toByteArray();
	}

	/** Runs what is due on the main looper. */
	static void idleOnce() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going with the real one, for work that shows nothing when it is done. */
	static void idle(long millis) throws Exception {
		// App threads run on real time, so the looper clock is advanced in 20 ms steps alongside
		// real sleeps.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds, or fails after the timeout. */
	static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			// The condition is checked before the deadline, so a condition that holds just after
			// the timeout still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Waits until the main screen shows this status. */
	static void waitForStatus(final Activity activity, final String text) throws Exception {
		waitFor("status " + text, 15000, () -> shown(activity, R.id.main_status_text).equals(text));
	}

	/** The text of the view with this id on the pages that the main screen shows. */
	static String shown(Activity activity, int id) {
		View status = ((ViewFlipper) activity.findViewById(R.id.main_status)).getCurrentView();
		View control = ((ViewFlipper) activity.findViewById(R.id.main_control)).getCurrentView();
		TextView view = (TextView) status.findViewById(id);
		// The status page is searched first, then the control page. An id on neither throws a
		// NullPointerException.
		return (view != null ? view : (TextView) control.findViewById(id)).getText().toString();
	}

	/** Presses a button of the newest dialog, as the user does. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest dialog, if it is a showing alert. */
	static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog, it is not an alert, or it has been dismissed.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			return shadowOf((AlertDialog) dialog).getMessage().toString();
		}
		return null;
	}
}
