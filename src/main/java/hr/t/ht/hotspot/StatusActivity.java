/*
 * Shows the hotspot status layout and does nothing else.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.os.Bundle;

public class StatusActivity extends Activity
{
		
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);               
        setContentView(R.layout.hotspotstatus);
	}
}
