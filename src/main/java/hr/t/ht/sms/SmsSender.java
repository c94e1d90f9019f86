/*
 * Sends one SMS and reports its fate to a SendListener through two receivers registered for each
 * send, one for the sent result and one for the delivery report. Each send first drops the
 * previous receivers and arms SmsReceiver so the reply can be caught. The receivers unregister
 * themselves once their outcome is known.
 */
package hr.t.ht.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SmsSender {

	private Activity mContext;

	private BroadcastReceiver mSMSSent;

	private BroadcastReceiver mSMSDelivered;

	/**
	 * The callbacks are empty, so a caller overrides only the ones it needs; a null listener is
	 * allowed.
	 */
	public static class SendListener {
		protected void onSmsSent(String phoneNumber, String message) {

		}

		protected void onSmsDelivered(String phoneNumber, String message) {

		}

		protected void onSmsError(String phoneNumber, String message) {

		}
	}

	public SmsSender(Activity context) {
		mContext = context;
	}

	/**
	 * Unregisters and forgets each receiver still held, so calling it twice is harmless.
	 */
	public void clear() {
		if (mSMSSent != null) {
			mContext.unregisterReceiver(mSMSSent);
			mSMSSent = null;
		}

		if (mSMSDelivered != null) {
			mContext.unregisterReceiver(mSMSDelivered);
			mSMSDelivered = null;
		}
	}

	public void sendSMS(Activity context, final String phoneNumber, final String message, final SendListener listener) {

		// Drops receivers left from an earlier send, whose intents share these actions.
		clear();

		SmsReceiver.resetTimeStamp();
		SmsReceiver.activate(true);

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

		mSMSSent = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// A code outside these cases calls no listener method.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (listener != null) {
						listener.onSmsSent(phoneNumber, message);
					}
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					if (listener != null) {
						listener.onSmsError(phoneNumber, message);
					}
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					if (listener != null) {
						listener.onSmsError(phoneNumber, message);
					}
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					if (listener != null) {
						listener.onSmsError(phoneNumber, message);
					}
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (listener != null) {
						listener.onSmsError(phoneNumber, message);
					}
					break;
				}
				// A sent message still has its delivery report to come.
				if (getResultCode() == Activity.RESULT_OK) {
					mContext.unregisterReceiver(mSMSSent);
					mSMSSent = null;
				} else {
					// A failure, or any code the switch ignores, also drops the delivery receiver.
					clear();
				}
			}
		};

		context.registerReceiver(mSMSSent, new IntentFilter(SENT));

		mSMSDelivered = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (listener != null) {
						listener.onSmsDelivered(phoneNumber, message);
					}
					break;
				case Activity.RESULT_CANCELED:
					if (listener != null) {
						listener.onSmsError(phoneNumber, message);
					}
					break;
				}
				// Delivery ends the exchange whatever its code, so both receivers are released.
				clear();
			}
		};

		context.registerReceiver(mSMSDelivered, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		try {
			sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		} catch (IllegalArgumentException e) {
			// For an argument the platform rejects, the error is only printed and the receivers
			// stay registered until the next clear.
			System.out.println(e.toString());
		}

	}
}
