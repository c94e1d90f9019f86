/*
 * Activity that only shows the hotspotlist layout.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.os.Bundle;

public class HotSpotListActivity extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotspotlist);
        
    }
    
}
