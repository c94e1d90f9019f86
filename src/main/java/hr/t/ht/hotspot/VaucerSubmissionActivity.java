/*
 * Offers two ways to buy a hotspot voucher: the card button opens a web page, and the SMS button
 * sends an SMS and waits for login details to come back. The SMS path shows progress while
 * sending, then a waiting dialog once the message is sent. A VAUCHER_DATA message on the static
 * Handler then leads to onVaucherSuccess, which stores the username and password and finishes with
 * result 1001. mSubmissionActive stays set from the send until a result, a cancel or onStop, and
 * both the error alert and the handler check it.
 */
package hr.t.ht.hotspot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hr.t.ht.sms.SmsReceiver;
import hr.t.ht.sms.SmsSender;

public class VaucerSubmissionActivity extends BaseActivity implements View.OnClickListener
{
	public static int SMS_SENT = 100;			
	public static int SMS_DELIVERED = 101;
	public static int SMS_RECEIVED = 102;
	
	private boolean mSubmissionActive = false;
	private String mTitle;
	
	private String mYes;
	private String mNo;
	private String mAlertTitle;
	
	private SmsSender mSender;	
	/**
	 * Static so SMS receiving code can reach the latest instance; each onCreate replaces it, and
	 * onDestroy clears it.
	 */
	private static Handler mMessageHandler;

	private AlertDialog mAlertDialogRecieve;
	private AlertDialog mWaitingDialog;


	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);               
        
        setContentView(R.layout.vaucersubmission);
    	mMessageHandler = new Handler() 
        {
            public void handleMessage(Message msg) 
            {
            	if(msg.what==SmsReceiver.VAUCHER_DATA)
            	{
            		// Results that arrive after a cancel, onStop or an earlier result are dropped,
            		// since each of those clears the flag.
            		if(mSubmissionActive)
            		{
            			if(msg.obj==null)
	                		onVaucherSuccess(null);
	                	else
	                		onVaucherSuccess((String[])msg.obj);
	                	mSubmissionActive = false;
            		}
            	}
            }
        };
        
    	mSender = new  SmsSender(this);
    
        loadComponents();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaving the screen ends the wait, so a voucher result arriving later is ignored by the
		// handler.
		mSubmissionActive = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mMessageHandler = null;
	}
	
	private void loadComponents()
	{
		
		mAlertTitle = getResources().getString(R.string.sms_sending_title);
		mYes = getResources().getString(android.R.string.ok);
		mNo = getResources().getString(android.R.string.cancel);
		mTitle = getResources().getString(R.string.vaucer_title);
		
		TextView textview = (TextView)findViewById(R.id.vaucer_text);
		String text = getResources().getString(R.string.vaucer_text);
        Spanned spanc =  Html.fromHtml(text);
        textview.setText(spanc);
        
        TextView textview2 = (TextView)findViewById(R.id.vaucer_nap);
		String text2 = getResources().getString(R.string.vaucer_nap);
        Spanned spanc2 =  Html.fromHtml(text2);
        textview2.setText(spanc2);
        
        TextView title = (TextView) findViewById(R.id.titletext);
		title.setText(R.string.vaucer_title);

		Button paycard = (Button)findViewById(R.id.vaucer_paycard);
		paycard.setOnClickListener(this);
		Button buy = (Button)findViewById(R.id.vaucer_buy);
		buy.setOnClickListener(this);
	}
	
	public static Handler getHandler()
	{
		return mMessageHandler;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.vaucer_paycard)
		{
			openPayWithCard();
		}
		else if(v.getId()==R.id.vaucer_buy)
		{
			openBuyWithSms();
		}
    }
	
	private void openPayWithCard()
	{
		// Opens the card payment page with ACTION_VIEW, so whichever app handles web links shows
		// it.
		Uri uri = Uri.parse("https://hotspot.operator.example/?showCard#maincontent"); 
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	private void openBuyWithSms()
	{
		startSMSBuy();
	}
	
	private void startSMSBuy()
	{
		SmsSender.SendListener listener = new SmsSender.SendListener()
		{
			// The flag is left set here, because it must stay true for the handler to accept the
			// reply.
			protected void onSmsSent(String address,String message)
			{				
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
				// The alert is shown only while the flag is set. Since onSmsSent leaves the flag
				// set, an error reported after a successful send still shows the alert.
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
		
		// The flag is set before sendSMS, so callbacks raised within that call already see it. The
		// single-space body goes to HotSpotSettings.mVaucerNumber.
		mSubmissionActive = true;
		mSender.sendSMS(this,HotSpotSettings.mVaucerNumber," ",listener);
		showProgress(true,mAlertTitle);
	}
	
	private void showSMSError()
	{
		showAlert(mAlertTitle,getResources().getString(R.string.sms_error));
	}
	
	private void onVaucherSuccess(final String[] message)
	{
		SmsReceiver.activate(false);
		mSubmissionActive = false;
		// Closes the waiting dialog before the result is shown.
		if(mAlertDialogRecieve!=null)
		{
			mAlertDialogRecieve.dismiss();			
			mAlertDialogRecieve = null;
		}
		
		// A null array leads to the sms_readerror alert instead of the store dialog.
		if(message==null)
		{
			showAlert(mTitle,
					getResources().getString(R.string.sms_readerror));
		}
		else
		{
			// message[0] is saved as username and message[1] as password, so the array needs two
			// entries. The dialog is not cancelable, so one of its buttons must be pressed.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();;
			alertDialog.setCancelable(false);
			alertDialog.setTitle(R.string.sms_sending_title);
			alertDialog.setMessage(getResources().getString(R.string.sms_sending_success));
			alertDialog.setButton(
					AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.sms_configure), 					 
				    new DialogInterface.OnClickListener() 
				    {				    	
				        // Both buttons store the details and finish with result 1001; only this
				        // one also calls HotSpotActivity.forceAutoLogin.
				        public void onClick(DialogInterface dialog, int which) 
				        {        
				        	alertDialog.dismiss();
				        	storeUserNamePassword(message[0],message[1]);
				        	HotSpotActivity.forceAutoLogin();
				        	VaucerSubmissionActivity.this.setResult(1001);
				        	VaucerSubmissionActivity.this.finish();
				    	   	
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
				        	VaucerSubmissionActivity.this.setResult(1001);
				        	VaucerSubmissionActivity.this.finish();
				        }
				    });

			alertDialog.show();
		}
	}
	
	private void showSMSWaiting()
    {
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	// Kept so onVaucherSuccess can dismiss this dialog when the result arrives.
    	mAlertDialogRecieve = alertDialog;

    	alertDialog.setCancelable(false);
    	alertDialog.setTitle(R.string.sms_receiving_title);
    	
    	
		alertDialog.setMessage(getResources().getString(R.string.sms_waiting_text_a));

		alertDialog.setButton(
			AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.cancel), 					 
		    new DialogInterface.OnClickListener() 
		    {				    	
		        // Cancel clears mSubmissionActive, so the handler then ignores any reply that
		        // still comes in.
		        public void onClick(DialogInterface dialog, int which) 
		        {        
		        	alertDialog.dismiss();
		        	mAlertDialogRecieve = null;
		        	mSubmissionActive = false;
		        	showAlert(
		        			mTitle,
		        			getResources().getString(R.string.sms_manual)
		        	);
		        }
		    });

		alertDialog.show();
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
