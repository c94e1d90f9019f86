/*
 * Requests hotspot login details by SMS and saves them. The button calls setData, which sends an
 * SMS and shows progress; the send listener then replaces the progress with a waiting dialog or an
 * error alert. A message with what AUTOLOGIN_DATA on the static Handler carries the result to
 * onAutologinSuccess. That method offers a dialog whose two buttons both store the username and
 * password and finish with result 1001. mSubmissionActive tracks whether a send is in progress.
 */
package hr.t.ht.hotspot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hr.t.ht.sms.SmsReceiver;
import hr.t.ht.sms.SmsSender;

public class TMobileAutoLoginActivity extends BaseActivity implements View.OnClickListener
{
		
	private boolean mSubmissionActive = false;
	private String mTitle;
	
	private String mYes;
	private String mNo;
	private String mAlertTitle;
	
	private Button mSendData;
	private TextView mText;
	
	private SmsSender mSender;	
	/**
	 * Static so SMS receiving code can reach the latest instance through getHandler; every
	 * onCreate replaces it, and onDestroy clears it, so a late reply finds no closed screen.
	 */
	private static Handler mMessageHandler;
	private AlertDialog mAlertDialogRecieve;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);               
        
        setContentView(R.layout.tmobileautologin);
    	mMessageHandler = new Handler() 
        {
            public void handleMessage(Message msg) 
            {
            	// Only AUTOLOGIN_DATA is handled, and msg.obj must be a String[] or null. No check
            	// of mSubmissionActive is made here, so a result is shown even after a cancel or
            	// onStop.
            	if(msg.what==SmsReceiver.AUTOLOGIN_DATA)
            	{
            		if(msg.obj==null)
            			onAutologinSuccess(null);
            		else
            			onAutologinSuccess((String[])msg.obj);
            	}
            }
        };
        
    	mSender = new  SmsSender(this);
    
        loadComponents();
	}
		
	private void loadComponents()
	{
		
		mAlertTitle = getResources().getString(R.string.sms_sending_title);
		mYes = getResources().getString(android.R.string.ok);
		mNo = getResources().getString(android.R.string.cancel);
		mTitle = getResources().getString(R.string.autologin_title);
		
		TextView title = (TextView) findViewById(R.id.titletext);
		title.setText(R.string.autologin_title);
		
		mSendData = (Button)findViewById(R.id.autologin_set);
		mSendData.setOnClickListener(this);
		
		mText = (TextView)findViewById(R.id.autologin_text);
		String introtext = getResources().getString(R.string.autologin_text);
        Spanned spanc =  Html.fromHtml(introtext);
        mText.setText(spanc);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Clearing the flag here makes a later send error skip its alert.
		mSubmissionActive = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mMessageHandler = null;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.autologin_set)
		{
			setData();
		}
    }
	
	private void setData()
	{
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the click does nothing: no SMS is sent and no progress is
		// shown.
		if (null!=telephonyMgr)
		{
			SmsSender.SendListener listener = new SmsSender.SendListener()
			{
				protected void onSmsSent(String address,String message)
				{
					mSubmissionActive = false;
					// Dialog changes are posted with runOnUiThread, which runs them at once on the
					// UI thread and queues them from any other thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showProgress(false, "");
						    showSMSWaiting();
						}
					});
				}
				
				protected void onSmsDelivered(String address,String message)
				{}
				
				protected void onSmsError(String address,String message)
				{
					// The alert appears only if no stop, cancel or earlier callback has cleared
					// the flag. onSmsSent clears it too, so an error reported after a successful
					// send stays silent.
					if(mSubmissionActive)
					{
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								showProgress(false, "");
							    showSMSError();
							}
						});
						
					}
					mSubmissionActive = false;
				}
			};
			
			// The flag is set before sendSMS, so callbacks raised from within that call already
			// see it. The body is a single space.
			mSubmissionActive = true;
			mSender.sendSMS(this,HotSpotSettings.mAutoLoginNumber," ",listener);
			showProgress(true,mAlertTitle);
		}
	}
	
	private void showSMSError()
	{
		showAlert(mAlertTitle,getResources().getString(R.string.sms_error));
	}
	
	private void onAutologinSuccess(final String[] message)
	{
		SmsReceiver.activate(false);
		mSubmissionActive = false;
		
		// Closes the waiting dialog from showSMSWaiting, if it is still open, before the result is
		// shown.
		if(mAlertDialogRecieve!=null)
		{
			mAlertDialogRecieve.dismiss();			
			mAlertDialogRecieve = null;
		}
		
		if(message==null)
		{
			showAlert(mTitle,
					getResources().getString(R.string.sms_readerror));
		}
		else
		{
			// The dialog is not cancelable, so the user must pick a button. message[0] is stored
			// as username and message[1] as password, so the array needs at least two entries.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();;
			alertDialog.setCancelable(false);
			alertDialog.setTitle(R.string.sms_sending_title);
			alertDialog.setMessage(getResources().getString(R.string.sms_sending_success));
			alertDialog.setButton(
					AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.sms_configure), 					 
				    new DialogInterface.OnClickListener() 
				    {				    	
				        // Only this button also calls HotSpotActivity.forceAutoLogin.
				        public void onClick(DialogInterface dialog, int which) 
				        {        
				        	alertDialog.dismiss();
				        	storeUserNamePassword(message[0],message[1]);
				        	HotSpotActivity.forceAutoLogin();
				        	TMobileAutoLoginActivity.this.setResult(1001);
				        	TMobileAutoLoginActivity.this.finish();
				   		 
				        }
				    });
			
			alertDialog.setButton(
					AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.sms_later), 					 
				    new DialogInterface.OnClickListener() 
				    {				    	
				        public void onClick(DialogInterface dialog, int which) 
				        {        
				        	alertDialog.dismiss();
	
				        	storeUserNamePassword(message[0],message[1]);
				        	TMobileAutoLoginActivity.this.setResult(1001);
				        	TMobileAutoLoginActivity.this.finish();
				        }
				    });

			alertDialog.show();
		}
	}
	
	private void showSMSWaiting()
    {
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	// Kept so onAutologinSuccess can dismiss this dialog when the result arrives.
    	mAlertDialogRecieve = alertDialog;

    	alertDialog.setCancelable(false);
    	alertDialog.setTitle(R.string.sms_receiving_title);
    	
    	
		alertDialog.setMessage(getResources().getString(R.string.sms_waiting_text_a));

		alertDialog.setButton(
			AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.cancel), 					 
		    new DialogInterface.OnClickListener() 
		    {				    	
		        // Cancel ends the wait by clearing the flag and showing the sms_manual text.
		        public void onClick(DialogInterface dialog, int which) 
		        {        
		        	alertDialog.dismiss();
		        	mAlertDialogRecieve = null;
		        	mSubmissionActive = false;
		        	showAlert(mTitle,
		        			getResources().getString(R.string.sms_manual));
		        }
		    });

		alertDialog.show();
    	
    }
	
	public static Handler getHandler()
	{
		return mMessageHandler;
	}
	
	/**
	 * Overwrites the username and password keys of the "hotspot" settings.
	 */
	private void storeUserNamePassword(String username,String password)
	{
    	HotSpotSettings settings = new HotSpotSettings(this,"hotspot");
    	settings.open();
    	
    	settings.set("username",username);
    	settings.set("password",password);
    	    	
    	settings.save();
    	settings.close();		
	}
}
