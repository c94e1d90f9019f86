/*
 * Shows the locnetsettings layout and nothing more.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.os.Bundle;

public class LocNetSettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locnetsettings);
	}
}
