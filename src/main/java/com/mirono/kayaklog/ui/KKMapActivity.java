/*
 * Shows a map centred on the current position or, while a route is being recorded, on the route's
 * newest point, with the whole route drawn as a blue line and its distance in a label. In route
 * mode onCreate registers with the current route, and routeUpdated keeps the locations list, the
 * camera and the line up to date. Otherwise onStart subscribes to the location provider, and
 * locationChanged recentres the map. The map arrives later through getMapAsync, so every step that
 * touches it checks map for null, and onMapReady repeats mapReady and routeUpdated once it exists.
 * onDestroy unregisters from both sources.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKLocation;
import com.mirono.kayaklog.data.KKLocationListener;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteListener;
import com.mirono.kayaklog.data.KKRouteManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.SquareCap;

import java.util.Vector;

public class KKMapActivity extends Activity implements KKRouteListener, View.OnClickListener, KKLocationListener {

	private Button btnGps;

	/**
	 * While true, locationChanged keeps the location subscription alive; while false, the first
	 * fix unsubscribes, so the map centres only once.
	 */
	boolean followGps = false;

	/**
	 * Either a single current position or, after routeUpdated, a copy of the route's list, so a
	 * position added here never lands in the route.
	 */
	private Vector<KKLocation> locations = new Vector<KKLocation>();

	private LinearLayout llTravelDistance;
	private TextView tvTravelDistance;

	private Button btnSatellite;
	private Button btnStandard;
	/**
	 * Copied once from the route manager in onCreate; when true, the route rather than the
	 * location provider moves the camera.
	 */
	boolean isActive;
	private LinearLayout llShowAction;
	private ImageButton btnShowAction;
	private Button btnCloseAction;

	private GoogleMap map;
	/**
	 * The one drawn route line; it is replaced whole on each route update and removed when the
	 * route becomes empty.
	 */
	Polyline mPolyline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		initMap();

		final KKRouteManager manager = KKApplication.getRouteManager();

		isActive = manager.isActive;

		if (isActive) {
			KKRoute route = manager.getCurrentRoute();
			route.addListener(this);

			llTravelDistance.setVisibility(View.VISIBLE);

			// Shows the route that already exists at once; onMapReady draws its line.
			routeUpdated(route);
		} else {
			btnGps.setVisibility(View.VISIBLE);
		}

		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A position already stored, for example by routeUpdated during onCreate, keeps the
		// current centre; returning here also skips the subscription below.
		if(locations.size() > 0){
			return;
		}

		// The provider's last fix gives an immediate centre; mapReady does nothing with it until
		// the map callback has set map.
		Location l = KKApplication.getLocationProvider().getLastLocation();
		if (l != null) {
			KKLocation location = new KKLocation(l);

			locations.add(location);
			
			mapReady();
		}

		if (!isActive) {
			KKApplication.getLocationProvider().addListener(this);
		}
	}

	protected void initMap() {
		llTravelDistance = (LinearLayout) findViewById(R.id.llTravelDistance);
		llShowAction = (LinearLayout) findViewById(R.id.llShowAction);
		tvTravelDistance = (TextView) findViewById(R.id.tvTravelDistance);

		btnStandard = (Button) findViewById(R.id.btnStandard);
		btnSatellite = (Button) findViewById(R.id.btnSatelite);

		btnGps = (Button) findViewById(R.id.btnGps);

		btnShowAction = (ImageButton) findViewById(R.id.btnShowAction);
		btnCloseAction = (Button) findViewById(R.id.btnCloseAction);

		btnStandard.setOnClickListener(this);
		btnSatellite.setOnClickListener(this);
		btnGps.setOnClickListener(this);
		btnShowAction.setOnClickListener(this);
		btnCloseAction.setOnClickListener(this);

		// getMapAsync hands over the map later, so until then map stays null and the camera code
		// elsewhere skips its map calls.
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				mapReady();
				// The route must be drawn again here, because the routeUpdated call in onCreate
				// ran before map was set and drew no line.
				if (isActive)
					routeUpdated(KKApplication.getRouteManager().getCurrentRoute());
			}
		});

		LoquellaSDK.translate(this, R.id.textView1, "Travel Distance");
	}
	
	/**
	 * Turns on the location dot, hides the built-in location button, sets the normal map type and
	 * centres at zoom 18 on the first stored position. If the list is still empty, it falls back
	 * to the system LocationManager's last known fix from the best provider; the false argument
	 * lets that provider be a disabled one.
	 */
	private void mapReady(){
		if (map != null) {
			map.setMyLocationEnabled(true);
			UiSettings settings = map.getUiSettings();
			settings.setMyLocationButtonEnabled(false);

			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locations.size() == 0) {
				Criteria criteria = new Criteria();
				Location l = manager.getLastKnownLocation(manager.getBestProvider(criteria, false));
				if (l != null) {
					KKLocation loc = new KKLocation(l);
					locations.add(loc);
				}
			}

			if (locations.size() > 0) {
				// In route mode the first element is the route's start, while routeUpdated centres
				// on the route's last point.
				KKLocation location = locations.get(0);
				LatLng latLng = new LatLng(location.latitude, location.longitude);
				CameraPosition cameraPosition = CameraPosition.builder().target(latLng).zoom(18).build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * In route mode fixes are ignored. Otherwise the list is cut down to this one fix and the
	 * camera moves there at zoom 18. Without follow mode the listener is removed on this first
	 * fix, so only one recentring happens.
	 */
	public void locationChanged(Location l) {
		if (isActive) {
			return;
		}

		if (!followGps) {
			KKApplication.getLocationProvider().removeListener(this);
		}

		locations.removeAllElements();

		KKLocation location = new KKLocation(l);
		locations.add(location);

		LatLng latLng = new LatLng(l.getLatitude(), l.getLongitude());
		CameraPosition cameraPosition = CameraPosition.builder().target(latLng).zoom(18).build();

		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Replaces the list with a copy of the route's list. An empty route clears the drawn line and
	 * leaves the distance text unchanged.
	 */
	public void routeUpdated(KKRoute route) {
		locations = new Vector<KKLocation>(route.locations);

		if (locations.size() == 0) {
			if (map != null && mPolyline != null) {
				mPolyline.remove();
				mPolyline = null;
			}

			return;
		}

		// The newest point becomes the camera target. A route distance of 120.46 gives the label
		// "120.5 m", formatted to one decimal place in the default locale.
		KKLocation location = locations.lastElement();

		double distance = route.distance;
		tvTravelDistance.setText(String.format("%.1f m", distance));

		final LatLng latLng = new LatLng(location.latitude, location.longitude);
		CameraPosition cameraPosition = CameraPosition.builder().target(latLng).zoom(18).build();

		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			if (locations.size() == 0) {
				return;
			}

			// The line is 3 screen pixels wide, with round joints, a round start cap and a square
			// end cap, and it takes every route point in list order.
			PolylineOptions rectOptions = new PolylineOptions();

			rectOptions.width(3);

			rectOptions.jointType(JointType.ROUND);
			rectOptions.color(Color.BLUE);
			rectOptions.startCap(new RoundCap());
			rectOptions.endCap(new SquareCap());

			for (KKLocation loc : locations) {
				rectOptions.add(new LatLng(loc.latitude, loc.longitude));
			}

			// the new line holds the whole route, so the previous one is replaced
			if (mPolyline != null) {
				mPolyline.remove();
			}
			mPolyline = map.addPolyline(rectOptions);
		}
	}

	/**
	 * The map type buttons do nothing until onMapReady has run.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStandard:
			if (map == null)
				break;
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			btnStandard.setEnabled(false);
			btnSatellite.setEnabled(true);
			break;
		case R.id.btnSatelite:
			if (map == null)
				break;
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			btnStandard.setEnabled(true);
			btnSatellite.setEnabled(false);
			break;
		// Switches follow mode and the button background. In route mode only the flag and the
		// background change, because locationChanged returns early there anyway.
		case R.id.btnGps:
			if (followGps) {
				btnGps.setBackgroundResource(R.drawable.map_box);
				if (!isActive) {
					KKApplication.getLocationProvider().removeListener(this);
				}
				followGps = false;
			} else {
				btnGps.setBackgroundResource(R.drawable.map_box_on);
				// set before subscribing: the last fix comes at once and must not unsubscribe
				followGps = true;
				if (!isActive) {
					KKApplication.getLocationProvider().addListener(this);
				}
			}

			break;

		// The close button always hides the action panel and resets the arrow to point down.
		case R.id.btnCloseAction:
			btnShowAction.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_arrow_down));
			llShowAction.setVisibility(View.GONE);
			break;
		// The show button toggles the panel; the arrow points up while the panel is visible and
		// down while it is hidden.
		case R.id.btnShowAction:
			if (llShowAction.getVisibility() == View.GONE) {
				btnShowAction.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_arrow_up));
				llShowAction.setVisibility(View.VISIBLE);
			} else {
				btnShowAction.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_arrow_down));
				llShowAction.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes this screen from the current route, if there is one, and from the location
		// provider, whichever mode the screen ran in.
		KKRoute route = KKApplication.getRouteManager().getCurrentRoute();
		if (route != null) {
			route.removeListener(this);
		}

		KKApplication.getLocationProvider().removeListener(this);
	}

	/**
	 * This screen shows no elapsed time, so time updates are ignored.
	 */
	@Override
	public void routeTimeUpdated(long time) {

	}
}
