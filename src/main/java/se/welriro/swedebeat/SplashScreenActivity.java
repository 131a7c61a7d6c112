/*
 * Shows a branded splash for five seconds and then opens MainActivity. A CountDownTimer ticking
 * every 200 ms swaps the first brand layout for the second once under two seconds remain, and
 * onFinish starts the main screen and closes the splash. Pausing the activity cancels the timer
 * and finishes it, so the main screen is launched only when the splash stays in front for the
 * whole countdown.
 */
package se.welriro.swedebeat;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import se.welriro.swedebeat.util.Utils;

public class SplashScreenActivity extends AppCompatActivity {

	private LinearLayout brandsplash;
	private LinearLayout brandsplash_sp;
	private CountDownTimer countDownTimer;
	private static final String TAG = "SplashACT:";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// finish when an existing instance was just brought to the front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		// requestWindowFeature must come before setContentView or it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Stores "false" as the playing state on every fresh start, before any screen is shown.
		Utils.savePlaying(getApplicationContext(), "false");

		// Hide the status bar and other OS-level chrome
		getWindow().getDecorView().setSystemUiVisibility(
		        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		        | View.SYSTEM_UI_FLAG_FULLSCREEN
		        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
		        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		setContentView(R.layout.activity_splash);

		brandsplash = findViewById(R.id.brandsplash);
		brandsplash_sp = findViewById(R.id.brandsplash_sp);
		
		brandsplash.setVisibility(View.VISIBLE);
		brandsplash_sp.setVisibility(View.GONE);
				
		// 5000 ms total, with ticks every 200 ms.
		countDownTimer = new CountDownTimer(5000, 200) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Below 2000 ms left, about three seconds in, the views swap; the swap repeats on
				// each later tick, which has no further effect.
				if(millisUntilFinished < 2000) {
					SplashScreenActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							brandsplash.setVisibility(View.GONE);
							brandsplash_sp.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			@Override
			public void onFinish() {
				Intent newIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
				startActivity(newIntent);

				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return here.
				finish();
			}
		}.start();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling stops onFinish from launching MainActivity after the user has left, and
		// finish closes the splash instead of leaving it to resume.
		if(this.countDownTimer != null)
			countDownTimer.cancel();
		finish();
	}
}
