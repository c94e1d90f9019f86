/*
 * Shows a fixed authorization screen: on creation the activity only sets its layout and does
 * nothing more.
 */
package hr.t.ht.hotspot;

import android.app.Activity;
import android.os.Bundle;

public class AuthorizationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorization);
	}

}
