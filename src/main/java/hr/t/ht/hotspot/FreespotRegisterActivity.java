/*
 * Lets the user register for the free 10-minute hotspot service, either by typing a code they
 * already have or by giving a phone number that should receive a code by SMS. The SMS path runs
 * sendSMSCode, then HotSpotActivator.sendFreeSpotSMS, with replies coming back through
 * mListenerCode.onFreeSpotSMS. When SmsManager is available, the activity then waits for a
 * FREE10_DATA message on the static handler from getHandler, and onSMSSuccess sends that text as
 * the code. Both paths end in HotSpotActivator.sendFreeSpotCode and onFreeSpotCode. On success,
 * showSuccessAlert returns result 1001 and finishes. mSubmissionActive is the flag shared by the
 * handler, the listener and the dialogs.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hr.t.ht.sms.SmsReceiver;
import hr.t.ht.sms.SmsSender;

public class FreespotRegisterActivity extends BaseActivity implements View.OnClickListener {
	public static int SMS_SENT = 100;
	public static int SMS_DELIVERED = 101;
	public static int SMS_RECEIVED = 102;
	/**
	 * True only while waiting for the incoming SMS. showSMSWaiting sets it; the handler,
	 * onSMSSuccess, the cancel button, a rejected number and onStop clear it.
	 */
	private boolean mSubmissionActive = false;
	Activity mContext;
	/**
	 * Static so getHandler() can reach it without an instance; each onCreate replaces it, so only
	 * the newest instance receives messages, and onDestroy clears it.
	 */
	private static Handler mMessageHandler;
	private String mPhoneNum;
	private boolean mHasPhoneNum = false;
	private boolean mHasSms = false;
	private String mAlertTitle;
	private String mYes;
	private String mNo;
	private String mTitle;
	private EditText mCodeEdit;
	private EditText mSMSEdit;
	private Button mSendCode;
	private Button mSendSMS;
	private SmsSender mSender;
	private AlertDialog mAlertDialogRecieve;
	private AlertDialog mWaitingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.freespot_register);

		// The handler is built on the UI thread, so handleMessage runs there and may touch views
		// directly.
		mMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages are ignored unless a wait is active; clearing the flag afterwards means
				// a second FREE10_DATA message is dropped.
				if (msg.what == SmsReceiver.FREE10_DATA && mSubmissionActive) {
					// A missing payload is passed on as null, which onSMSSuccess reports as an
					// unreadable SMS.
					if (msg.obj == null) {
						onSMSSuccess(null);
					} else {
						onSMSSuccess((String) msg.obj);
					}
					mSubmissionActive = false;
				}
			}
		};

		mContext = this;
		mSender = new SmsSender(this);

		// setup must run before loadComponents, which reads the mPhoneNum and mHasPhoneNum values
		// that setup fills in.
		setup();
		loadComponents();

	}

	protected void onStop() {
		super.onStop();
		// An SMS that arrives after the activity leaves the screen is then ignored by the handler.
		mSubmissionActive = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMessageHandler = null;
	}

	private void loadComponents() {

		mAlertTitle = getResources().getString(R.string.sms_sending_title);
		mYes = getResources().getString(android.R.string.ok);
		mNo = getResources().getString(android.R.string.cancel);
		mTitle = getResources().getString(R.string.main_free10_title);

		((TextView) findViewById(R.id.titletext)).setText(R.string.hotspot_free10min);

		mCodeEdit = (EditText) findViewById(R.id.freespot_regcode);
		mSMSEdit = (EditText) findViewById(R.id.freespot_mobilephone);

		// Prefills the number field with the normalized device number, for example "385911234567".
		if (mPhoneNum != null && mPhoneNum.length() > 0) {
			mSMSEdit.setText(mPhoneNum);
		}

		mSendCode = (Button) findViewById(R.id.freespot_sendcode);
		mSendCode.setOnClickListener(this);
		mSendSMS = (Button) findViewById(R.id.freespot_sendsms);
		mSendSMS.setOnClickListener(this);
		mSendSMS = (Button) findViewById(R.id.freespot_sendsms2);
		mSendSMS.setOnClickListener(this);

		View text;
		View auto;
		if (mHasPhoneNum) {
			text = findViewById(R.id.freespot_manual1);
			text = findViewById(R.id.freespot_manual2);
			auto = findViewById(R.id.freespot_auto);
			auto.setVisibility(View.GONE);
		} else {
			auto = findViewById(R.id.freespot_auto);
			auto.setVisibility(View.GONE);
		}
	}

	public static Handler getHandler() {
		return mMessageHandler;
	}

	public void onClick(View v) {

		hideKeyboard();

		// Both SMS buttons share one path; only freespot_sendsms2 asks to use the detected device
		// number.
		if (v.getId() == R.id.freespot_sendcode) {
			sendRegCode();
		} else if (v.getId() == R.id.freespot_sendsms || v.getId() == R.id.freespot_sendsms2) {
			sendSMSCode(v.getId() == R.id.freespot_sendsms2);
		}
	}

	private void showSMSError() {
		showAlert(mAlertTitle, getResources().getString(R.string.sms_error));
	}

	private void onSMSSuccess(final String message) {

		// Stops SMS capture and closes the waiting dialog before acting on the message.
		SmsReceiver.activate(false);
		mSubmissionActive = false;

		if (mAlertDialogRecieve != null) {
			mAlertDialogRecieve.dismiss();
			mAlertDialogRecieve = null;
		}

		// A non-null message is sent as the registration code, just as a typed code is in
		// sendRegCode.
		if (message == null) {
			showAlert(mTitle, getResources().getString(R.string.sms_readerror));
		} else {
			showProgress(true, getResources().getString(R.string.main_free10code_sendcode));
			HotSpotActivator.sendFreeSpotCode(message, mListenerCode);
		}
	}

	/**
	 * The callbacks run on the request's thread, so every UI change is posted through
	 * mContext.runOnUiThread.
	 */
	HotSpotActivator.StatusListener mListenerCode = new HotSpotActivator.StatusListener(this) {

		protected void onFreeSpotCode(final boolean result) {
			try {
				// The progress dialog stays 2 seconds more; this waits on the request's thread.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					showProgress(false, "");
					if (result) {
						showSuccessAlert();
					} else {
						showAlert(mAlertTitle, getResources().getString(R.string.main_free10regsend_error));
					}

				}
			});
		}

		protected void onFreeSpotSMS(final boolean result) {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					showProgress(false, "");
					if (result) {
						// While the SMS waiting dialog is open, success shows nothing, and the
						// dialog stays until the SMS arrives or the user cancels. Otherwise the
						// user is told the code was sent, and the two buttons swap styles.
						if (!mSubmissionActive) {
							showAlert(mAlertTitle, getResources().getString(R.string.main_free10regsend_text));
							mSendSMS.setTextColor(getResources().getColorStateList(R.color.button_next_color));
							mSendSMS.setBackgroundResource(R.drawable.button_med);
							mSendCode.setTextColor(getResources().getColorStateList(R.color.button_next_color_inv));
							mSendCode.setBackgroundResource(R.drawable.button_med_inv);
						}
					} else {
						// The rejected number gets no SMS, so the wait ends here.
						if (mAlertDialogRecieve != null) {
							mAlertDialogRecieve.dismiss();
							mAlertDialogRecieve = null;
						}
						mSubmissionActive = false;
						showAlert(mAlertTitle, getResources().getString(R.string.main_free10reg_error));
					}

				}
			});

		}

	};
	
	/**
	 * The flag and SmsReceiver are switched on before sendSMSCode starts the request, so a reply
	 * that arrives quickly is not dropped by the handler.
	 */
	private void showSMSWaiting() {
		mSubmissionActive = true;
		SmsReceiver.activate(true);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		mAlertDialogRecieve = alertDialog;
		// Not cancelable, so only its button can end the wait; that button clears the flag and
		// shows manual instructions.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(R.string.sms_receiving_title);
		alertDialog.setMessage(getResources().getString(R.string.main_free10_smssend1));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				mAlertDialogRecieve = null;
				mSubmissionActive = false;
				showAlert(mTitle, getResources().getString(R.string.sms_free10manual));
			}
		});
		alertDialog.show();
	}

	private void sendSMSCode(boolean auto) {
		String num;
		if (mHasPhoneNum && auto) {
			num = mPhoneNum;
		} else {
			num = mSMSEdit.getText().toString();
		}

		// The length counts the digits alone; "12-34-56" has 8 characters but only 6 digits.
		if (num.replaceAll("[^0-9]", "").length() <= 7) {
			showAlert(mAlertTitle, getResources().getString(R.string.main_free10sms_editerror));
		} else {

			// For example, "091 123-4567" has 10 digits, so it passes the check above and becomes
			// "385911234567".
			num = buildPhoneNumFromText(num);

			// With SmsManager the user waits for the SMS in a dialog; without it a progress
			// spinner shows until onFreeSpotSMS closes it.
			if (mHasSms) {
				showSMSWaiting();
			} else {
				showProgress(true, getResources().getString(R.string.main_free10code_sendsms));
			}

			HotSpotActivator.sendFreeSpotSMS(num, mListenerCode);
		}
	}

	private void sendRegCode() {
		String code = mCodeEdit.getText().toString();
		// Only the character count is checked, so "1234" is rejected, while "12 34" (5 characters)
		// is sent as is.
		if (code.length() < 5) {
			showAlert(mAlertTitle, getResources().getString(R.string.main_free10code_editerror));
		} else {
			showProgress(true, getResources().getString(R.string.main_free10code_sendcode));
			HotSpotActivator.sendFreeSpotCode(code, mListenerCode);
		}
	}

	/**
	 * The dialog is not cancelable, so only OK closes it, and that hands result 1001 to the caller
	 * before finishing.
	 */
	private void showSuccessAlert() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setTitle(R.string.main_free10reg_title);
		alertDialog.setMessage(getResources().getString(R.string.main_free10regsend_success));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				setResult(1001); // send activation response
				finish();
			}
		});
		alertDialog.show();
	}

	// Keeps only digits; a leading 0 is replaced by the Croatian country code 385
	private String buildPhoneNumFromText(String num) {

		// For example, "+385 91 123" keeps its digits as "38591123" and has no leading 0, so it is
		// returned unchanged.
		String outstr = "";
		for (int i = 0; i < num.length(); i++) {
			if (num.charAt(i) >= '0' && num.charAt(i) <= '9') {
				outstr += String.format("%c", num.charAt(i));
			}
		}

		// "0911234567" becomes "385911234567".
		if (outstr.startsWith("0")) {
			outstr = String.format("385%s", outstr.substring(1));
		}

		return outstr;

	}

	/**
	 * mHasPhoneNum becomes true only if the line number has at least one digit; a null or
	 * digit-free number leaves it false.
	 */
	private void setup() {

		TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telman != null) {
			mPhoneNum = telman.getLine1Number();
			if (mPhoneNum != null) {
				mPhoneNum = buildPhoneNumFromText(mPhoneNum);
			}

			if (mPhoneNum != null && mPhoneNum.length() > 0) {
				mHasPhoneNum = true;
			}
		}

		// Any non-null default SmsManager counts as SMS support.
		SmsManager sms = SmsManager.getDefault();
		if (sms != null) {
			mHasSms = true;
		}

	}

}
