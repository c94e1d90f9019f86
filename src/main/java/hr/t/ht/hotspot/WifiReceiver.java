/*
 * On every broadcast it receives, forwards a REFRESH_DATA message to HotSpotActivity's handler.
 * When getHandler returns null, the broadcast is dropped.
 */
package hr.t.ht.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class WifiReceiver extends BroadcastReceiver
{
	private static boolean mActive = false;
	private static long mListenerTimeStamp = 0;
	
	public static int REFRESH_DATA = 1011;
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{	
		Handler handler = HotSpotActivity.getHandler();
    	if(handler!=null)
    	{
    		Message message  = new Message();
        	message.what = REFRESH_DATA;
    		handler.sendMessage(message);    		
    	}	
    }

}
