/*
 * Shows the intro screen with HTML-formatted text and a continue button that opens
 * HotSpotActivity. After creation, a posted task checks the "firstrun" setting. If it is already
 * set, the task jumps straight to HotSpotActivity; if not, it records "true" so later launches
 * skip the intro.
 */
package hr.t.ht.hotspot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		loadComponents();
		
		Handler handler = new Handler();
		
		// Posting to the main thread's queue runs the check after onCreate has returned, not
		// during it.
		handler.post(new Runnable(){

			@Override
			public void run() {
				launchStatusIfNeeded();
				
			}
			
		});
	}

	protected void onStart()
	{
		super.onStart();
		
		
	}
	
	private Button mContinueButton;

	private TextView mIntroText;
	
	private void loadComponents() {
		mContinueButton = (Button) findViewById(R.id.intro_continue);
		mContinueButton.setClickable(true);
		mContinueButton.setOnClickListener(this);
		
		TextView introText = (TextView) findViewById(R.id.intro_text);
		
		String introtext = getResources().getString(R.string.intro_text);
		
		Spanned spanc = Html.fromHtml(introtext);
		introText.setText(spanc);
	
	}

	private void launchStatusIfNeeded()
	{
		HotSpotSettings settings = new HotSpotSettings(this, "hotspot");
		settings.open();
		
		String firstrun = settings.get("firstrun");
		
		// A null or empty value means the intro has not run before; the value is set and saved
		// here so the next launch takes the first branch.
		if ( firstrun != null && firstrun.length() > 0 )
		{
			Intent intent = new Intent(this, HotSpotActivity.class);
			startActivity(intent);
		}
		else
		{
			settings.set("firstrun", "true");
			settings.save();
		}
		settings.close();
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.intro_continue )
		{
			Intent intent = new Intent(this, HotSpotActivity.class);
			startActivity(intent);
		}
		
	}
}
