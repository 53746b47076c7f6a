/*
 * Shows the live paddling log screen with the current route's duration, distance and speeds plus
 * the latest weather, and drives starting, pausing, resuming and stopping a route through the
 * shared route manager. The activity registers as a weather listener in onCreate, and as a route
 * listener whenever a route is active or newly started, so routeUpdated, routeTimeUpdated and
 * weatherUpdated repaint the views; onDestroy unregisters both. The single main button changes
 * role according to the manager's isActive and isPaused flags. A countdown started with each new
 * route keeps the controls disabled until the first time update arrives or the wait runs out.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.mirono.kayaklog.data.KKRouteListener;
import com.mirono.kayaklog.data.KKRouteManager;
import com.mirono.kayaklog.data.KKWeather;
import com.mirono.kayaklog.data.KKWeatherConvertor;
import com.mirono.kayaklog.data.KKWeatherListener;
import com.mirono.kayaklog.service.ManagersService;
import com.flurry.android.FlurryAgent;

import java.util.Vector;

public class KKLogActivity extends Activity implements View.OnClickListener, KKRouteListener, KKWeatherListener{
	
	private TextView tvDuration;
	private TextView tvDistance;
	private TextView tvAverageSpeed;
	private TextView tvTopSpeed;
	private TextView tvCurrentSpeed;
	private TextView tvWindDirection;
	private TextView tvWindSpeed;
	private TextView tvTemperature;
	private TextView tvFellsLike;
	private TextView tvWaitTime;
	private FrameLayout llNewLog;
	private FrameLayout llMenu;
	private FrameLayout llWaitLocation;
	private Button btnMap;
	private Button btnWeather;
	private Button btnNewLog;
	private Button btnCamera;
	private Button btnSettings;
	private Button btnBack;
	private ImageView ivIcon;
	private ImageView ivCompas;
	private ImageView ivArrow;
	private RelativeLayout llWindColor;
	/**
	 * Non-null only while waiting for the first location; routeTimeUpdated and onDestroy cancel it
	 * and set it back to null, which is how the code tells whether that wait is still running.
	 */
	private CountDownTimer timer;
	private TextView tvKm1;
	private TextView tvKmt1;
	private TextView tvKmt2;
	private TextView tvKmt3;
	
	private KKRouteManager routeManager = null;
	/**
	 * Most recent route passed to routeUpdated; onStart replays it so a return to this screen
	 * redraws the values with the current unit setting.
	 */
	private KKRoute lastRoute;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * routeTimeUpdated run on the UI thread.
	 */
	private final Handler handler = new Handler();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
        
		initView();
		setFont();
		setStartValue();
        
        // Must be assigned before the checks below, since onClick, onKeyDown and onDestroy all
        // dereference routeManager.
        routeManager = KKApplication.getRouteManager();

        KKApplication.getWeatherProvider().addListener(this);
        // When the screen is recreated during a running route, it re-attaches to that route and
        // labels the main button by its paused state; otherwise the button reads START.
        if(routeManager.isActive){
        	routeManager.getCurrentRoute().addListener(this);
        	if(routeManager.isPaused)
        		btnNewLog.setText(LoquellaSDK.sharedInstance.translate("RESUME"));
        	else	
        		btnNewLog.setText(LoquellaSDK.sharedInstance.translate("PAUSE\nSTOP"));
        }	
        else
        	btnNewLog.setText(LoquellaSDK.sharedInstance.translate("START"));
	
    	
    	// Logs one analytics event per screen creation, named by the class's simple name.
    	FlurryAgent.logEvent(getClass().getSimpleName());
	}
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// Before any route update has arrived, an empty KKRoute is shown so the unit labels and
		// zero values still follow the current settings.
		if(lastRoute != null)
			routeUpdated(lastRoute);
		else
			routeUpdated(new KKRoute());
		
		// Also redraws weather from the provider's current list, which weatherUpdated handles even
		// when it is empty.
		weatherUpdated(KKApplication.getWeatherProvider().getWeatherList());
		
	}
	
	/**
	 * Binds every view field and sets this activity as click listener; it must run before setFont,
	 * setStartValue or anything else that touches these fields.
	 */
	protected void initView() {
		
		Log.d("KAYAK", "initView");
		llNewLog = (FrameLayout)findViewById(R.id.llNewLog);
		llMenu = (FrameLayout)findViewById(R.id.llMenu);
		llWaitLocation = (FrameLayout)findViewById(R.id.llWaitLocation);
		tvWaitTime = (TextView)findViewById(R.id.tvWaitTime);
		
		Button btnPause = (Button)findViewById(R.id.btnPause);
		btnPause.setOnClickListener(this);
		Button btnStop = (Button)findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		
		btnMap = (Button)findViewById(R.id.btnMap);
		btnMap.setOnClickListener(this);
		
		btnWeather = (Button)findViewById(R.id.btnWeather);
		btnWeather.setOnClickListener(this);
		
		btnNewLog = (Button)findViewById(R.id.btnNewLog);
		btnNewLog.setOnClickListener(this);
		
		btnCamera = (Button)findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);
		
		btnSettings = (Button)findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(this);
		
		tvDuration = (TextView)findViewById(R.id.tvDuration);
		tvDistance = (TextView)findViewById(R.id.tvDistance);
		tvAverageSpeed = (TextView)findViewById(R.id.tvAverageSpeed);
		tvTopSpeed = (TextView)findViewById(R.id.tvTopSpeed);
		tvCurrentSpeed = (TextView)findViewById(R.id.tvCurrentSpeed);

		tvWindDirection = (TextView)findViewById(R.id.tvWindDirection);
		tvWindSpeed = (TextView)findViewById(R.id.tvWindSpeed);
		tvTemperature = (TextView)findViewById(R.id.tvTemperature);
		tvFellsLike = (TextView)findViewById(R.id.tvFellsLike);
		ivIcon = (ImageView)findViewById(R.id.ivIcon);
		ivCompas = (ImageView)findViewById(R.id.ivCompas);
		llWindColor = (RelativeLayout)findViewById(R.id.llWindColor);
		
		tvKm1 = (TextView)findViewById(R.id.tvKm1);
		tvKmt1 = (TextView)findViewById(R.id.tvKmt1);
		tvKmt2 = (TextView)findViewById(R.id.tvKmt2);
		tvKmt3 = (TextView)findViewById(R.id.tvKmt3);
		
		 // Static labels are translated by view id through LoquellaSDK, while the bottom buttons
		 // below get their text from the shared instance's translate.
		 LoquellaSDK.translate(this, R.id.TextView12, "Feels like");
		 LoquellaSDK.translate(this, R.id.tvTopSpeedInfo, "TOP SPEED");
		 LoquellaSDK.translate(this, R.id.TextView07, "AV. SPEED");
		 LoquellaSDK.translate(this, R.id.TextView01, "CUR. SPEED");
		 LoquellaSDK.translate(this, R.id.TextView12, "Feels like");
		 LoquellaSDK.translate(this, R.id.TextView04, "Getting coordinates");
		 LoquellaSDK.translate(this, R.id.textView4, "Wind direction");
		 LoquellaSDK.translate(this, R.id.textView6, "Wind speed");
		 LoquellaSDK.translate(this, R.id.TextView02, "DURATION");
		 LoquellaSDK.translate(this, R.id.textView1, "DISTANCE");
		 LoquellaSDK.translate(this, R.id.btnPause, "Pause");
		 LoquellaSDK.translate(this, R.id.btnStop, "Stop");
		 LoquellaSDK.translate(this, R.id.btnCancel, "Cancel");
		 
		 btnCamera.setText(LoquellaSDK.sharedInstance.translate("Camera"));
		 btnMap.setText(LoquellaSDK.sharedInstance.translate("Map"));
		 // This START label is overwritten in onCreate when a route is already active.
		 btnNewLog.setText(LoquellaSDK.sharedInstance.translate("START"));
		 btnSettings.setText(LoquellaSDK.sharedInstance.translate("Settings"));
		 btnWeather.setText(LoquellaSDK.sharedInstance.translate("Weather"));
		 
		 // The log panel is clickable too; having no case of its own in onClick, its clicks fall
		 // to the default branch, which toggles the back button while no route is active.
		 LinearLayout ll = (LinearLayout) findViewById(R.id.llLog);
		 ll.setOnClickListener(this);
		 
		 btnBack = (Button) findViewById(R.id.btnBack);
		 btnBack.setOnClickListener(this);
		 
		 ivArrow  = (ImageView) findViewById(R.id.ivArrow);
		 

		 Log.d("KAYAK", "initView2");
	}
	
	/**
	 * Loads the font from assets once and applies it to the five bottom buttons, with the main
	 * button in bold.
	 */
	private void setFont(){
		Typeface tf = Typeface.createFromAsset(getAssets(), "helr45w.ttf");
		btnMap.setTypeface(tf, Typeface.NORMAL);
		
		btnWeather.setTypeface(tf, Typeface.NORMAL);
		
		btnNewLog.setTypeface(tf, Typeface.BOLD);
		
		btnCamera.setTypeface(tf, Typeface.NORMAL);

		btnSettings.setTypeface(tf, Typeface.NORMAL);
	}

	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btnWeather:
			Intent intent = new Intent (this, KKWeatherActivity.class);
			startActivity(intent);
			
			break;
			
		case R.id.btnMap:
			Intent intent2 = new Intent (this, KKMapActivity.class);
			startActivity(intent2);
			break;
			
		case R.id.btnCamera:
			Intent intentCamera = new Intent (this, KKCameraRollActivity.class);
			startActivity(intentCamera);
			break;
			
		case R.id.btnNewLog:
			// Pressing the main button always hides the back button and restores the plain arrow,
			// so it cannot stay visible once a route runs.
			if(btnBack.getVisibility() == View.VISIBLE){
				btnBack.setVisibility(View.GONE);
				ivArrow.setImageResource(R.drawable.arrow);
			}
			
			// Three states: no active route starts one, a paused route resumes, and a running
			// route opens the pause/stop menu with the buttons disabled until Pause or Cancel
			// closes it.
			if(!routeManager.isActive)
				startRoute();
			else if(routeManager.isPaused){
				routeManager.resumeCurrentRoute();
				btnNewLog.setText(LoquellaSDK.sharedInstance.translate("PAUSE\nSTOP"));
			}
			else{	
				llMenu.setVisibility(View.VISIBLE);
				
				setEnabled(false);
			}
			
			break;
			
		
		case R.id.btnCancel:
			llMenu.setVisibility(View.GONE);
			setEnabled(true);
			break;
			
		case R.id.btnStop:

			// The stopPressed marker is written with commit, which saves synchronously, before the
			// route is stopped and the summary screen opens.
			SharedPreferences sharedPreferences = ManagersService.getAppContext().getSharedPreferences("com.mirono.kayaklog", Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.putString("stopPressed", "wasPressed");
			editor.commit();
			
			stopRoute();
			Intent intent4 = new Intent (this, KKSummaryActivity.class);
			startActivity(intent4);
			break;

		case R.id.btnSettings:
			Intent intent3 = new Intent (this, KKSettingsActivity.class);
			startActivity(intent3);
			break;
			
		case R.id.btnPause:
			routeManager.pauseCurrentRoute();
			btnNewLog.setText(LoquellaSDK.sharedInstance.translate("RESUME"));
			llMenu.setVisibility(View.GONE);
			setEnabled(true);
			break;
		case R.id.btnBack:
			finish();
			break;

		default:
			if(!routeManager.isActive)
			{
				if(btnBack.getVisibility() == View.GONE){
					btnBack.setVisibility(View.VISIBLE);
					ivArrow.setImageResource(R.drawable.arrow_state2);
				}
				else{
					btnBack.setVisibility(View.GONE);
					ivArrow.setImageResource(R.drawable.arrow);
				}
			}
			break;
		}	
	}
	/**
	 * The wait countdown starts and buttons are disabled first; then this activity is registered
	 * on the new route before the manager starts it.
	 */
	private void startRoute() {
		setEnabled(false);
		waitLocationStart();	
		routeManager.newRoute().addListener(this);
		routeManager.startCurrentRoute();
		btnNewLog.setText(LoquellaSDK.sharedInstance.translate("PAUSE\nSTOP"));
		llNewLog.setBackgroundResource(R.drawable.menu_ring_state_02);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a RESULT_OK result for request code 13 starts a route; every other result is
		// ignored.
		if(resultCode == RESULT_OK && requestCode == 13)
			startRoute();
		
	}
	
	/**
	 * Останавливаем запись. Задаем значения в полях по умолчанию. Убираем listener<br>
	 * <i>Stop record. Set default values in fields. Remove listener</i>
	 */
	public void stopRoute(){
		
		// getCurrentRoute is dereferenced, so this must only run while a route exists; the
		// listener is removed before the manager stops the route.
		routeManager.getCurrentRoute().removeListener(this);
		routeManager.stopCurrentRoute();
		btnNewLog.setText(LoquellaSDK.sharedInstance.translate("START"));
		llNewLog.setBackgroundResource(R.drawable.menu_ring_state_01);
		llMenu.setVisibility(View.GONE);
		setEnabled(true);
		
		// Only the route fields are reset; unit labels and weather keep their values.
		setStartValue();
	}
	/**
	 * Waits up to 120 seconds for the first location; on timeout the route is reset.
	 */
	public void waitLocationStart(){
		llWaitLocation.setVisibility(View.VISIBLE);
		setEnabled(false);
		// Ticks every 1000 ms over 120000 ms and shows whole seconds left by integer division,
		// e.g. 45300 ms remaining reads as 45 sec.
		timer = new CountDownTimer(120000, 1000) {
		     public void onTick(long millisUntilFinished) {
		   	    tvWaitTime.setText(String.valueOf(millisUntilFinished / 1000)+" "+LoquellaSDK.sharedInstance.translate("sec"));
		       }
		     // Reached only if routeTimeUpdated never cancelled the timer: it restores the idle
		     // screen, shows a message, then detaches from the route and resets it instead of
		     // stopping it.
		     public void onFinish() {
		   	  		llWaitLocation.setVisibility(View.GONE);
		    	  	setEnabled(true);
		    	  	makeDialog(LoquellaSDK.sharedInstance.translate("Unable to get coordinate"));
		    	  	btnNewLog.setText(LoquellaSDK.sharedInstance.translate("START"));
		    	  	llNewLog.setBackgroundResource(R.drawable.menu_ring_state_01);
		    	  	llMenu.setVisibility(View.GONE);
		    	  	setEnabled(true);
		    	  	setStartValue();
		    	  	routeManager.getCurrentRoute().removeListener(KKLogActivity.this);
		    	  	routeManager.resetCurrentRoute();		      
		   }
		}; 
		 timer.start();
	}
	/**
	 * Shows a one-button message dialog on a transparent window background; OK only dismisses it.
	 */
	protected void makeDialog(String text){
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);
		TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
		tvText.setText(text);
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Задаем состояние кнопок. Или доступны, или нет<br>
	 * <i>Set buttons states. All available or not</i>
	 */
	private void setEnabled(boolean state){
		
		btnMap.setEnabled(state);
		btnWeather.setEnabled(state);
		btnNewLog.setEnabled(state);
		btnCamera.setEnabled(state);
		btnSettings.setEnabled(state);
	}
	/**
	 * Задаем значения полей по умолчанию<br>
	 * <i> set default values in fields </i>
	 */
	public void setStartValue(){
		
		tvDuration.setText("00:00:00");
		tvDistance.setText("0.000");
		tvAverageSpeed.setText("0.0");
		tvTopSpeed.setText("0.0");
		tvCurrentSpeed.setText("0.0");
		
	}
	
	
	public void routeUpdated(KKRoute route) {
		/**
		 * Обновление полей при изменении маршрута. Читаем настроечнные паремтры и выводим в правильных единицах измерения расстояния
		 * <i>Update fields when the route changes. Read setting and set distance and speed in correct uints</i>
		 */
		lastRoute = route;
		
		// The unit flag is read on every update, so a settings change shows on the next call;
		// views are set directly here, unlike routeTimeUpdated, which posts through handler.
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		
		KKRouteConverter conv = new KKRouteConverter(route, usaFormat);
		
		// All three speed labels share one unit from the converter.
		tvKm1.setText(conv.getDistanceUnit());
		tvKmt1.setText(conv.getSpeedUnit());
		tvKmt2.setText(conv.getSpeedUnit());
		tvKmt3.setText(conv.getSpeedUnit());
		
		tvDistance.setText(conv.getDistance());
		tvAverageSpeed.setText(conv.getAverageSpeed());
		tvTopSpeed.setText(conv.getTopSpeed());
		tvCurrentSpeed.setText(conv.getCurrentSpeed());
		
	}
	
	/**
	 * The duration text is built on the calling thread and only the view work is posted. The first
	 * time update doubles as the sign that tracking began: it cancels a pending wait countdown,
	 * hides the waiting overlay and re-enables the buttons.
	 */
	public void routeTimeUpdated(long time) {
		
		final String duration = KKRouteConverter.getTime(time);
		
		handler.post(	new Runnable() {
			public void run() {
				if(timer != null){
					timer.cancel();
					timer = null;
					llWaitLocation.setVisibility(View.GONE);
					setEnabled(true);
				}
				tvDuration.setText(duration);
			}
		} );
		
				
	}
	
	public void weatherUpdated(Vector<KKWeather> weatherList) {
		Log.d("KAYAK", "weatherUpdated");
		float rotate;
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		
		KKWeatherConvertor conv;
		
		// Only the first element of the list is shown; an empty list falls back to a default
		// KKWeather so every view still gets a value.
		if(weatherList.size() == 0)
			conv = new KKWeatherConvertor(new KKWeather(), usaFormat);
		else	
			conv = new KKWeatherConvertor(weatherList.get(0), usaFormat);
		
		tvWindDirection.setText(conv.getWindDirection());
		tvWindSpeed.setText(conv.getWindSpeed());
		tvTemperature.setText(conv.getTemperature());
		tvFellsLike.setText(conv.getFeelsLike());
		ivIcon.setImageResource(conv.getMeteoconsId());
		
		// The compass arrow is redrawn into a new bitmap of the same size, rotated about its
		// centre by the converter's degrees, e.g. a 100×100 image turned 90 degrees around (50,
		// 50); parts rotated past the bounds are cropped.
		Bitmap bm    = BitmapFactory.decodeResource(getResources(), R.drawable.compas_arrow);
	    Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
	    rotate = conv.getDegrees();
	    canvas.rotate(rotate, bm.getWidth()/2, bm.getHeight()/2);
	    canvas.drawBitmap(bm, 0, 0, null);
		ivCompas.setImageBitmap(result);
		
		// Any wind colour not listed leaves the previous background in place.
		switch (conv.getWindColor()){
		case GREEN:
			llWindColor.setBackgroundResource(R.drawable.weather_green_alert);
			break;
		case YELLOW:
			llWindColor.setBackgroundResource(R.drawable.weather_blue_alert);
			break;
		case RED:
			llWindColor.setBackgroundResource(R.drawable.weather_red_alert);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		
		// The weather and route listeners are removed so neither calls back into a destroyed
		// activity. A pending countdown is cancelled so its onFinish cannot touch dead views.
		super.onDestroy();
		KKApplication.getWeatherProvider().removeListener(this);
		if(routeManager.getCurrentRoute() != null)
			routeManager.getCurrentRoute().removeListener(this);
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * Two-button dialog: Upgrade dismisses it and opens a web page through an ACTION_VIEW intent,
	 * while Cancel only dismisses.
	 */
	private void makeDialogUpgrade(Context context, String text){
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_2);
		TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
		tvText.setText(text);
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
		btnOk.setText(LoquellaSDK.sharedInstance.translate("Upgrade"));
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://paddle-app.example/pricing"));
	        	startActivity(intent);
			}
		});
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		btnCancel.setText(LoquellaSDK.sharedInstance.translate("Cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during an active route asks for confirmation instead of leaving. Confirm detaches
		// this activity, resets the route, which discards it, and finishes; Cancel only closes the
		// dialog. super.onKeyDown is skipped for this case.
		if (keyCode == KeyEvent.KEYCODE_BACK  && routeManager.isActive) {
		    final Dialog dialog = new Dialog(this);
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    dialog.setContentView(R.layout.dialog_2);
			TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
			tvText.setText(LoquellaSDK.sharedInstance.translate("You are about to leave you log all data will be lost"));
			Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
			btnOk.setText(LoquellaSDK.sharedInstance.translate("Confirm"));
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					routeManager.getCurrentRoute().removeListener(KKLogActivity.this);
		    		routeManager.resetCurrentRoute();
		    		dialog.dismiss();
		    		finish();
				}
			});
			Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
			btnCancel.setText(LoquellaSDK.sharedInstance.translate("Cancel"));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
	        return false;
	    }
	    // Any other key, or Back with no active route, gets the default handling.
	    return super.onKeyDown(keyCode, event);
	}

}
