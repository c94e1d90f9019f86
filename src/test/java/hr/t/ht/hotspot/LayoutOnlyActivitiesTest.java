/*
 * Opens each of four activities that have no behaviour under test and checks that the layout
 * inflates with the title text HotSpot. The class's simple name labels a failing assertion.
 */
package hr.t.ht.hotspot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutOnlyActivitiesTest {

	@Test
	public void activitiesWithoutLogicOpenWithTheirLayouts() {
		Class<?>[] activities = { AuthorizationActivity.class, HotSpotListActivity.class, LocNetSettingsActivity.class, StatusActivity.class };
		for (Class<?> activityClass : activities) {
			// The cast is unchecked because the array holds wildcard classes.
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) activityClass).setup().get();
			TextView title = (TextView) activity.findViewById(R.id.titletext);
			assertEquals(activityClass.getSimpleName(), "HotSpot", title.getText().toString());
		}
	}
}
