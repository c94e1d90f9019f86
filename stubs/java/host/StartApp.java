/*
 * The start: launches the app under Robolectric as the phone's launcher would, and plays the
 * host's part only: it starts the stand-in servers and puts the phone at a hotspot. Run it with
 * the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hr.t.ht.hotspot.IntroActivity;
import hr.t.ht.hotspot.R;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIns.start();
		// the phone is at a hotspot: HotSpot in range and connected to
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HotSpot", "00:11:22:33:44:55", "", -50, 2412)));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HotSpot");
		shadowOf(wifi).setConnectionInfo(info);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), IntroActivity.class);
		Activity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		settle(500);
		show(intro, "target/start-intro.png");

		System.out.println("> the user taps Continue");
		intro.findViewById(R.id.intro_continue).performClick();
		Intent next = shadowOf(intro).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<Activity> nextClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
		ActivityController<Activity> main = Robolectric.buildActivity(nextClass, next).setup();
		settle(3000);
		show(main.get(), "target/start-main.png");
		main.pause().stop().destroy();
	}

	/** Runs the main looper for a while, as the phone's UI thread would. */
	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void show(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(screen written to " + png + ")");
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("[" + (edit.length() > 0 ? edit.getText() : edit.getHint()) + "]");
		} else if (view instanceof Button) {
			System.out.println("[ " + ((Button) view).getText() + " ]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
