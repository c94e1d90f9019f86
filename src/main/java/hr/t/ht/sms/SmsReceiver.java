/*
 * Catches incoming SMS only while armed by activate(true), which SmsSender.sendSMS calls before it
 * sends a request. The parts of each message are joined and the sender address is matched by
 * prefix. The body then goes as a Message to the Handler of one of three activities: raw text for
 * short replies, or a username and password pair parsed by getUserNamePassword. A null Handler
 * means the reply is dropped.
 */
package hr.t.ht.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import hr.t.ht.hotspot.FreespotRegisterActivity;
import hr.t.ht.hotspot.HotSpotSettings;
import hr.t.ht.hotspot.TMobileAutoLoginActivity;
import hr.t.ht.hotspot.VaucerSubmissionActivity;

public class SmsReceiver extends BroadcastReceiver {

	/**
	 * Message.what codes that tell the receiving Handler which kind of reply it got.
	 */
	public static int VAUCHER_DATA = 1001;
	public static int AUTOLOGIN_DATA = 1002;
	public static int FREE10_DATA = 1003;

	private static long mListenerTimeStamp = 0;

	private static boolean mActive = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;

		// Only while a request waits for its reply.
		if (bundle != null && mActive) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus != null && pdus.length != 0) {
				msgs = new SmsMessage[pdus.length];
				// The PDUs are the parts of one message: their bodies are read as one.
				String str = "";
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					if (msgs[i] != null) {
						str += msgs[i].getMessageBody();
					}
				}
				if (msgs[0] != null) {
					String address = msgs[0].getOriginatingAddress();
					// The address is lowercased first, so a sender named in any case matches the
					// lowercase prefix hotspot.
					address = address.toLowerCase();
					if (address.startsWith(HotSpotSettings.mAutoLoginNumber)) {
						parseLoginData(str);
					} else if (address.startsWith(HotSpotSettings.mVaucerNumber) || address.startsWith("hotspot")) {
						// Bodies shorter than 15 characters are sent on as they are; longer ones
						// are parsed for credentials.
						if(str.length()<15){
							parseFreeSpotLogin(str);
						}else{
							parseUsernamePassword(str);
						}
					}
				}
			}
		}
	}
	
	private void parseFreeSpotLogin(String str){
		Handler handler = FreespotRegisterActivity.getHandler();
		if (handler != null) {
			Message message = new Message();
			message.what = SmsReceiver.FREE10_DATA;
			message.obj = str;
			handler.sendMessage(message);
		}
	}

	private void parseUsernamePassword(String str) {
		Handler handler = VaucerSubmissionActivity.getHandler();
		if (handler != null) {
			String[] ss = SmsReceiver.getUserNamePassword(str);
			Message message = new Message();
			message.what = SmsReceiver.VAUCHER_DATA;
			message.obj = ss;
			handler.sendMessage(message);
		}
	}

	private void parseLoginData(String str) {

		Handler handler = TMobileAutoLoginActivity.getHandler();
		if (handler != null) {
			String[] ss = SmsReceiver.getUserNamePassword(str);
			Message message = new Message();
			message.what = SmsReceiver.AUTOLOGIN_DATA;
			message.obj = ss;
			handler.sendMessage(message);
		}
	}

	/**
	 * The username is the word after the first ': ', up to the next space. The password is the
	 * text after the next ': ', up to a space or the end, so 'User: abc Pass: xyz' gives {abc,
	 * xyz}. Returns null when either ': ' is missing or ends the text, or when no space follows
	 * the username.
	 */
	public static String[] getUserNamePassword(String str) {
		String[] ss = null;
		int indexime = str.indexOf(": ", 0);
		if (indexime >= 0 && indexime < str.length() - 2) {

			indexime += 2;
			int indeximeend = str.indexOf(' ', indexime);
			if (indeximeend >= 0) {
				String username = str.substring(indexime, indeximeend);
				int indexloz = str.indexOf(": ", indexime);
				if (indexloz >= 0 && indexloz < str.length() - 2) {
					indexloz += 2;
					int indexlozend = str.indexOf(' ', indexloz);
					String password;
					if (indexlozend < 0) {
						password = str.substring(indexloz);
					} else {
						password = str.substring(indexloz, indexlozend);
					}
					ss = new String[2];
					ss[0] = username;
					ss[1] = password;
				}
			}
		}

		return ss;
	}

	private static boolean afterTimeStamp(long timestamp) {
		return mListenerTimeStamp <= timestamp;
	}

	/**
	 * Stamps the current time; SmsSender calls this just before each send.
	 */
	public static void resetTimeStamp() {
		mListenerTimeStamp = System.currentTimeMillis();
	}
	
	public static void activate(boolean active){
		mActive = active;
	}
}
