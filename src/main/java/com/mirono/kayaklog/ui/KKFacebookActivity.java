/*
 * Interstitial screen: it shows a banner ad and a ten-second countdown, then finishes with
 * RESULT_OK and an "ad" extra that marks it as completed. The ad request includes the last known
 * location when the location provider has one. The upgrade button opens a sign-in page in the
 * browser without stopping the countdown. onDestroy cancels the timer and destroys the ad view.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class KKFacebookActivity extends Activity implements View.OnClickListener {

	private TextView tvTime;
	private Button btnUpgrade;
	
	private CountDownTimer timer;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);
		
		initView();
		
		adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    
	    LinearLayout adsLayout = (LinearLayout) findViewById(R.id.ad);
	    adsLayout.addView(adView);
	    AdRequest.Builder builder = new AdRequest.Builder();
	    Location location = KKApplication.getLocationProvider().getLastLocation();
	    // Without a known location the ad request is built without one.
	    if (location != null)
	    	builder.setLocation(location);
	    adView.loadAd(builder.build());
	    
	    // The countdown runs 10000 ms and ticks every 1000 ms. Integer division shows whole
	    // seconds left, so a tick at 9500 ms displays 9.
	    timer = new CountDownTimer(10000, 1000) {

		     @Override
		     public void onTick(long millisUntilFinished) {
		    	tvTime.setText(String.valueOf(millisUntilFinished / 1000));
		     }

		     @Override
		     public void onFinish() {
		    	 fin();
		     }
	  };
	  timer.start();
	}

	private void initView(){
		tvTime = (TextView) findViewById(R.id.tvTime);
		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		btnUpgrade.setOnClickListener(this);
	}
	
	private AdView adView;
	
	/**
	 * The "ad" extra with RESULT_OK tells the caller that the full countdown ran.
	 */
	private void fin(){
		Intent intent = new Intent();
		intent.putExtra("ad", "ad");
		setResult(RESULT_OK, intent);
		finish();
	}

	  @Override
	  public void onDestroy() {
		// The timer is cancelled so an early close does not call fin later.
		timer.cancel();
		// Destroying the ad view releases the banner along with the activity.
		adView.destroy();
	    super.onDestroy();
	  }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnUpgrade:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/signin"));
            startActivity(browserIntent);
			break;
		}
	}
	
}
