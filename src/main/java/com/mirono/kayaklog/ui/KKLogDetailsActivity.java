/*
 * Shows one logged route: its trip figures, units and weather in text views, and its path drawn on
 * a map. onCreate finds the views and requests the map. It then looks up the route by the "number"
 * extra in the route manager and fills the views through KKRouteConverter, which formats values
 * per the US-format setting. The map arrives asynchronously: its callback stores it in map and
 * calls mapReady. mapReady reads route, so route must be assigned by the time that callback runs.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKLocation;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteConverter;
import com.mirono.kayaklog.data.KKWeatherConvertor;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;

import java.util.Vector;

public class KKLogDetailsActivity extends Activity {

	/**
	 * Looked up in onCreate and read by both setValue and mapReady.
	 */
	private KKRoute route;

	private TextView tvDuration;
	private TextView tvDistance;
	private TextView tvDepartureTime;
	private TextView tvArrivalTime;
	private TextView tvAverageSpeed;
	private TextView tvTopSpeed;
	private TextView tvWindDirection;
    private TextView tvWindSpeed;
    private TextView tvTemperature;
    private TextView tvFellsLike;
    private TextView tvDate;
    private TextView tvLogNr;
    private TextView tvKm1;
    private TextView tvKmt1;
    private TextView tvKmt2;
    private ImageView ivIcon;

	/**
	 * Null until the callback registered in initMap stores the map.
	 */
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_details);
		initView();
		initMap();

		// A missing extra gives 0, which is passed to getRoute as is.
		int number = getIntent().getIntExtra("number", 0);
		route = KKApplication.getRouteManager().getRoute(number);
		setValue();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	protected void initView() {
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvDepartureTime = (TextView) findViewById(R.id.tvDepartureTime);
		tvAverageSpeed = (TextView) findViewById(R.id.tvAverageSpeed);
		tvTopSpeed = (TextView) findViewById(R.id.tvTopSpeed);
		tvWindDirection = (TextView) findViewById(R.id.tvWindDirection);
        tvWindSpeed = (TextView) findViewById(R.id.tvWindSpeed);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        tvFellsLike = (TextView) findViewById(R.id.tvFellsLike);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvArrivalTime = (TextView) findViewById(R.id.tvArrivalTime);
        tvLogNr = (TextView) findViewById(R.id.tvLogNr);
        tvKm1 = (TextView) findViewById(R.id.tvKm1);
        tvKmt1 = (TextView) findViewById(R.id.tvKmt1);
        tvKmt2 = (TextView) findViewById(R.id.tvKmt2);
        //locale
        LoquellaSDK.translate(this, R.id.TextView09, "DATE");
        LoquellaSDK.translate(this, R.id.TextView07, "DEPARTURE");
        LoquellaSDK.translate(this, R.id.TextView05, "ARRIVAL");
        LoquellaSDK.translate(this, R.id.textView1_1, "LOG NR");
        LoquellaSDK.translate(this, R.id.TextView02, "TRAVEL TIME");
        LoquellaSDK.translate(this, R.id.textView1, "TRAVEL DISTANCE");
        LoquellaSDK.translate(this, R.id.textView7, "AVERAGE SPEED");
        LoquellaSDK.translate(this, R.id.tvTopSpeedInfo, "TOP SPEED");
        LoquellaSDK.translate(this, R.id.TextView12, "Feels like");
		LoquellaSDK.translate(this, R.id.textView4, "Wind Direction");
		LoquellaSDK.translate(this, R.id.textView6, "Wind Speed");

	}

	protected void setValue() {
		// One flag feeds the converter, so the unit labels and the numbers below come from the
		// same unit choice.
		boolean usaFormat = KKApplication.getSettings().USAFormat;
		KKRouteConverter rc = new KKRouteConverter(route, usaFormat);
        // Both speed rows show the same speed unit.
        tvKm1.setText(rc.getDistanceUnit());
        tvKmt1.setText(rc.getSpeedUnit());
        tvKmt2.setText(rc.getSpeedUnit());
        tvDate.setText(rc.getDate());
        tvDepartureTime.setText(rc.getStartTime());
        tvArrivalTime.setText(rc.getStopTime());
        tvLogNr.setText(rc.getNr());
		tvDuration.setText(rc.getTravelTime());
		tvDistance.setText(rc.getDistance());
		tvAverageSpeed.setText(rc.getAverageSpeed());
		tvTopSpeed.setText(rc.getTopSpeed());

        // When the converter has no weather, the weather texts and icon keep whatever the layout
        // gave them.
        KKWeatherConvertor weatherConvertor = rc.getWeatherConvertor();
        if(weatherConvertor != null){
            tvWindDirection.setText(weatherConvertor.getWindDirection());
            tvWindSpeed.setText(weatherConvertor.getWindSpeed());
            tvTemperature.setText(weatherConvertor.getTemperature());
            tvFellsLike.setText(weatherConvertor.getFeelsLike());
            ivIcon.setImageResource(weatherConvertor.getMeteoconsId());
        }
	}

	protected void initMap() {
        // Lets the anonymous callback write this activity's map field.
        final KKLogDetailsActivity self = this;
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                self.map = googleMap;
                mapReady();
            }
        });

	}
    private void mapReady()
    {
        // Guards against the callback delivering no map, in which case nothing is drawn.
        if(map != null)
		{
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			Vector<KKLocation> path = route.locations;
			// A route with no points gets neither a camera move nor a line, though the settings
			// made above still apply.
			if (path.size() == 0)
				return;

			KKLocation firstLocation = path.get(0);
			LatLng point = new LatLng(firstLocation.latitude, firstLocation.longitude);
			// Centres on the first recorded point at a fixed zoom of 18 rather than fitting the
			// whole route in view.
			CameraPosition cameraPosition = CameraPosition.builder().target(point).zoom(18).build();
			map.animateCamera
			(
				CameraUpdateFactory.newCameraPosition(cameraPosition)
			);

			// Thin blue line of width 3 with rounded joins, a round cap at the start and a square
			// cap at the end.
			PolylineOptions polyline = new PolylineOptions();
			polyline.width(3);
			polyline.jointType(JointType.ROUND);
			polyline.color(Color.BLUE);
			polyline.startCap(new RoundCap());
			polyline.endCap(new SquareCap());

			// Points are added in stored order, so the line follows the route as it was recorded.
			for (KKLocation location : path)
			{
				LatLng point2 = new LatLng(location.latitude, location.longitude);
				polyline.add(point2);
			}

			map.addPolyline(polyline);
		}
    }
}
