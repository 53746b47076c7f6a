/*
 * Home screen: shows lifetime totals summed over every route in the route manager, the current
 * user's name, registration date and picture, and buttons that open the other screens. setValue
 * runs from onStart, so the totals are recomputed each time the screen becomes visible again.
 * onCreate starts the KKTimer service when the EmergencyID setting is on. onBackPressed stops that
 * service and sets the application's EXIT_APP flag. Visible labels pass through LoquellaSDK
 * translation, and a Facebook manager is registered with ManagersService when none exists or when
 * the intent carries fb_login.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKTimer;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.data.KKUser;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.facebook.KKFacebookManager;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public class KKDashboardActivity extends Activity implements View.OnClickListener {
	
	Button btnMap, btnWeather, btnCamera,
		btnNewLog, btnViewLogs, btnSettings;
	TextView tvDuration, tvRegDate, tvName, tvDistance, tvTopSpeed, tvAverageSpeed, tvKm1, tvKmt1, tvKmt2;

	ImageView ivPicture;
	
	/**
	 * Number of logs per free version.
	 */
	public final static int NUM_LOGS_PER_FREE_VERSION = 9999;
	
	private KKSettings settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		
		System.out.println("Here");
		settings = KKApplication.getSettings();
		
		// The timer service starts only when the EmergencyID setting is on; onBackPressed stops
		// it.
		if (settings.EmergencyID)
			startService(new Intent(this, KKTimer.class));
		
		initView();
		setFont();

		// With fb_login set, a new Facebook manager replaces any existing one. The null check
		// below only fills in a missing manager.
		if (getIntent().getBooleanExtra("fb_login", false)) {
			ManagersService.setFacebookManager(new KKFacebookManager(this));
		}
		
		if (ManagersService.getFacebookManager() == null)
			ManagersService.setFacebookManager(new KKFacebookManager(this));
		
		FlurryAgent.logEvent(this.getClass().getSimpleName());		
	}
	
    protected void initView(){
	    btnMap = (Button) findViewById(R.id.btnMap);
	    btnMap.setOnClickListener(this);
	    btnWeather = (Button) findViewById(R.id.btnWeather);
	    btnWeather.setOnClickListener(this);
	    btnNewLog = (Button) findViewById(R.id.btnNewLog);
	    btnNewLog.setOnClickListener(this);
	    btnViewLogs = (Button) findViewById(R.id.btnViewLogs);
	    btnViewLogs.setOnClickListener(this);
	    btnCamera = (Button) findViewById(R.id.btnCamera);
	    btnCamera.setOnClickListener(this);
	    btnSettings = (Button) findViewById(R.id.btnSettings);
	    btnSettings.setOnClickListener(this);
	    
	    tvDuration = (TextView) findViewById(R.id.tvDuration);
	    tvDistance = (TextView) findViewById(R.id.tvDistance);
	    tvAverageSpeed = (TextView) findViewById(R.id.tvAverageSpeed);
	    tvTopSpeed = (TextView) findViewById(R.id.tvTopSpeed);
	    
	    tvName = (TextView) findViewById(R.id.tvName);
	    tvRegDate = (TextView) findViewById(R.id.tvRegDate);
	    
	    ivPicture = (ImageView) findViewById(R.id.ivPicture);
	    
	    tvKm1 = (TextView) findViewById(R.id.tvKm1);
	    tvKmt1 = (TextView) findViewById(R.id.tvKmt1);
	    tvKmt2 = (TextView) findViewById(R.id.tvKmt2);
	    
		btnViewLogs.setText(LoquellaSDK.sharedInstance.translate("VIEW LOGS"));
		btnCamera.setText(LoquellaSDK.sharedInstance.translate("Camera"));
		btnMap.setText(LoquellaSDK.sharedInstance.translate("Map"));
		btnNewLog.setText(LoquellaSDK.sharedInstance.translate("NEW LOG"));
		btnSettings.setText(LoquellaSDK.sharedInstance.translate("Settings"));
		btnWeather.setText(LoquellaSDK.sharedInstance.translate("Weather"));
		
		((TextView) findViewById(R.id.TextView03)).setText(LoquellaSDK.sharedInstance.translate("TOTAL TRAVEL TIME"));
		((TextView) findViewById(R.id.TextView01)).setText(LoquellaSDK.sharedInstance.translate("TOTAL DISTANCE"));
		((TextView) findViewById(R.id.textView7)).setText(LoquellaSDK.sharedInstance.translate("AVERAGE SPEED"));
		((TextView) findViewById(R.id.tvTopSpeedInfo)).setText(LoquellaSDK.sharedInstance.translate("TOP SPEED"));
		((TextView) findViewById(R.id.textView1)).setText(LoquellaSDK.sharedInstance.translate("Logged in as"));
		// This translated placeholder stays only until setValue finds a current user and writes
		// the real name.
		tvName.setText(LoquellaSDK.sharedInstance.translate("User Name"));
    }
    
    private void setFont(){
    	// The typeface is loaded from assets on each creation. The new-log and view-logs buttons
    	// get the bold style.
    	Typeface font = Typeface.createFromAsset(getAssets(), "helr45w.ttf");
    	btnMap.setTypeface(font, Typeface.NORMAL);
    	btnWeather.setTypeface(font, Typeface.NORMAL);
    	btnNewLog.setTypeface(font, Typeface.BOLD);
    	btnViewLogs.setTypeface(font, Typeface.BOLD);
    	btnCamera.setTypeface(font, Typeface.NORMAL);
    	btnSettings.setTypeface(font, Typeface.NORMAL);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Running setValue here rather than in onCreate picks up routes added on other screens
    	// when the user returns.
    	setValue();
    }
    
	protected void setValue(){
		
		Vector<KKRoute> routes = KKApplication.getRouteManager().routes;
		long travelTime = 0;
		double distance = 0;
		float averageSpeed = 0;
		float topSpeed = 0;
		for(KKRoute route : routes){
			distance += route.distance;
			travelTime += route.travelTime;
			// The overall average is the plain mean of the per-route averages, not weighted by
			// time: routes at 4 and 8 give 6, whatever their lengths.
			averageSpeed += route.averageSpeed;
			// topSpeed starts at 0, so the maximum is 0 when there are no routes.
			if(route.topSpeed > topSpeed)
				topSpeed = route.topSpeed;
		}
		
		// With no routes the division is skipped and every total stays zero.
		if(routes.size() > 0){
			averageSpeed = averageSpeed/routes.size();
			// A zero total travel time forces the average to zero even if routes reported speeds.
			if(travelTime == 0)
				averageSpeed = 0;
		}
		
		// The totals are packed into a KKRoute so the converter can format them exactly like a
		// single route.
		KKRoute totals = new KKRoute(travelTime, distance, topSpeed, averageSpeed);
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		// The converter picks units and formats from the USAFormat setting; the same speed unit
		// labels both the average and the top speed.
		KKRouteConverter converter = new KKRouteConverter(totals, usaFormat);
		
		tvKm1.setText(converter.getDistanceUnit());
		tvKmt1.setText(converter.getSpeedUnit());
		tvKmt2.setText(converter.getSpeedUnit());
		
    	tvDuration.setText(converter.getTravelTimeSmall());
    	tvDistance.setText(converter.getDistance());
    	tvAverageSpeed.setText(converter.getAverageSpeed());
    	tvTopSpeed.setText(converter.getTopSpeed());
		
    	
		KKUser currentUser = KKApplication.getCurrentUser();
		if (currentUser != null)
		{
	    	tvName.setText(currentUser.name);
	    	
	    	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	    	sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			String regDate;
			// US format gives month/day/two-digit year, and any other setting gives
			// day.month.two-digit year; regDate must be a type that the %t conversions accept.
			if (KKApplication.getSettings().USAFormat)
				regDate = String.format("%tm/%td/%ty", currentUser.regDate, currentUser.regDate, currentUser.regDate);
			else
				regDate  = String.format("%td.%tm.%ty", currentUser.regDate, currentUser.regDate, currentUser.regDate);

			
			tvRegDate.setText(LoquellaSDK.sharedInstance.translate("Member since") + " " + regDate);
			// Picasso loads the picture asynchronously, and only when a path is set.
			if(currentUser.picturePath != null)
				Picasso.with(this).load(currentUser.picturePath).into(ivPicture);
		}
    }
	
	@Override
	public void onClick(View v) {
		// Each button opens its screen on top of the dashboard, and returning triggers onStart and
		// a fresh set of totals.
		switch (v.getId()) {
		case R.id.btnCamera:
			startActivity(new Intent(this, KKCameraRollActivity.class));
			break;
		case R.id.btnMap:
			startActivity(new Intent(this, KKMapActivity.class));
			break;
		case R.id.btnNewLog:
			startActivity(new Intent(this, KKLogActivity.class));
			break;
		case R.id.btnViewLogs:
			Intent intent = new Intent(this, KKLogYearActivity.class);
			startActivity(intent);
	        break;
		case R.id.btnSettings:
			Intent intentS = new Intent(this, KKSettingsActivity.class);
			startActivity(intentS);
			break;
		case R.id.btnWeather:
			startActivity(new Intent(this, KKWeatherActivity.class));
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    	// Stopping the service and setting EXIT_APP happen after super has started finishing the
    	// activity.
    	stopService(new Intent(this, KKTimer.class));
    	KKApplication.EXIT_APP = true;
    	finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a two-button dialog from dialog_2. Upgrade dismisses the dialog and opens the
	 * vendor's pricing page in a browser, and Cancel only dismisses.
	 */
	private void makeDialogUpgrade(Context context, String message){
		final Dialog dialog = new Dialog(context);
		
		// A transparent window background leaves only the layout's own drawing visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_2);
		
		TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
		tvText.setText(message);
		
		Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
		dialogButton.setText("Upgrade");
		dialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/pricing"));
                startActivity(browserIntent);
			}
		});
		
		Button dialogCancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		dialogCancelButton.setText("Cancel");
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
								    			    			
		dialog.show();
	}
}
