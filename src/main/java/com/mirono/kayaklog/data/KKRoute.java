/*
 * A route gets its values either from a logged JSON entry or live, from GPS fixes passed to
 * locationChanged while recording. Recording goes start, then any pause/resume pairs, then stop.
 * The clock and a one-second Timer begin only at the first accepted fix. travelTime is elapsed
 * realtime since that fix minus paused time. Listeners get routeUpdated on each fix, and
 * routeTimeUpdated each second from the Timer's thread. weatherUpdated keeps the first forecast
 * entry.
 */
package com.mirono.kayaklog.data;

import android.location.Location;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A paddling route: the one being recorded, fed by GPS fixes and weather, or a logged one. Distance
 * is in metres, speeds in m/s, times in ms and travelTime in seconds.
 */
public class KKRoute implements KKLocationListener, KKWeatherListener {

	public int id;
	public int number;
	public String name = "";
	public Vector<KKLocation> locations = new Vector<KKLocation>();
	public long departureTime;
	public long arrivalTime;
	public long travelTime;
	public double distance;
	public float topSpeed;
	public float averageSpeed;
	public float currentSpeed;
	public float accuracy;
	public KKWeather weather;

	private final Vector<KKRouteListener> listeners = new Vector<KKRouteListener>();
	private boolean running;
	/**
	 * 0 means no fix yet. pause, resume and stop check it, so nothing is counted before the clock
	 * starts.
	 */
	private long clockStart;
	/**
	 * In nanoseconds, to compare with Location.getElapsedRealtimeNanos. clockStart, pauseStart and
	 * pausedTime are in milliseconds.
	 */
	private long started;
	private long pauseStart;
	private long pausedTime;
	private Location lastLocation;
	private Timer timer;

	public KKRoute() {
	}

	public KKRoute(int number) {
		this.number = number;
	}

	public KKRoute(long travelTime, double distance, float topSpeed, float averageSpeed) {
		this.travelTime = travelTime;
		this.distance = distance;
		this.topSpeed = topSpeed;
		this.averageSpeed = averageSpeed;
	}

	/**
	 * A route as KKDatabaseHelper.getroute() writes it: distance in km, speeds in km/h.
	 */
	public KKRoute(JSONObject json) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		id = json.optInt("route_id");
		name = json.optString("route_name");
		// Example: distance 2.5 and time 1800 give 2500 m and an average of 2500/1800 ≈ 1.39 m/s.
		// top_speed 9 becomes 2.5 m/s. The average is derived here, never read from the JSON.
		distance = json.optDouble("distance", 0) * 1000;
		travelTime = (long) json.optDouble("time", 0);
		topSpeed = (float) (json.optDouble("top_speed", 0) / 3.6);
		currentSpeed = (float) (json.optDouble("current_speed", 0) / 3.6);
		averageSpeed = travelTime == 0 ? 0 : (float) (distance / travelTime);
		accuracy = (float) json.optDouble("accuracy", 0);
		try {
			// A missing key yields "", which fails to parse. If either parse fails, both times
			// become 0.
			departureTime = sdf.parse(json.optString("departure_time")).getTime();
			arrivalTime = sdf.parse(json.optString("last_update_time")).getTime();
		} catch (ParseException e) {
			departureTime = arrivalTime = 0;
		}
		JSONArray points = json.optJSONArray("locations");
		// Without "locations" the list stays empty. Points are read from "lat" and "long", and a
		// missing key gives NaN.
		for (int i = 0; points != null && i < points.length(); i++) {
			JSONObject point = points.optJSONObject(i);
			locations.add(new KKLocation(point.optDouble("lat"), point.optDouble("long")));
		}
		// A weather object is always built, with defaults 0 or "" for absent keys.
		weather = new KKWeather(null, json.optInt("weather_picture_type"), json.optDouble("temperature", 0),
				json.optString("wind_direction_name"), json.optDouble("wind_direction", 0), json.optDouble("wind_speed", 0));
	}

	public void addListener(KKRouteListener l) {
		listeners.add(l);
	}

	public void removeListener(KKRouteListener l) {
		listeners.remove(l);
	}

	/**
	 * Recording begins; the clock starts with the first fix made after this.
	 */
	public void start() {
		running = true;
		started = SystemClock.elapsedRealtimeNanos();
	}

	public void pause() {
		// Before the first fix travelTime stays 0, because there is no clock to freeze.
		if (running && clockStart != 0)
			travelTime = clock();
		running = false;
		pauseStart = SystemClock.elapsedRealtime();
	}

	public void resume() {
		// Example: pause at 100000 ms and resume at 160000 adds 60000 ms, so clock() drops by 60
		// s.
		if (clockStart != 0)
			pausedTime += SystemClock.elapsedRealtime() - pauseStart;
		running = true;
	}

	public void stop() {
		if (running && clockStart != 0)
			travelTime = clock();
		running = false;
		// Ends the per-second routeTimeUpdated calls. There is no timer if no fix came.
		if (timer != null)
			timer.cancel();
	}

	private long clock() {
		// Truncated to whole seconds: 125900 ms since clockStart with 60000 paused gives 65.
		return (SystemClock.elapsedRealtime() - clockStart - pausedTime) / 1000;
	}

	public void locationChanged(Location l) {
		// Drops fixes while paused or stopped, and fixes made before start(), such as a cached fix
		// delivered late.
		if (!running || l.getElapsedRealtimeNanos() < started)
			return;
		long now = System.currentTimeMillis();
		// The first fix sets the departure time and starts the clock, but adds no distance. The
		// Timer fires at once and then every 1000 ms on its own thread, including while paused,
		// when it repeats the frozen value.
		if (clockStart == 0) {
			departureTime = now;
			clockStart = SystemClock.elapsedRealtime();
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (running)
						travelTime = clock();
					for (KKRouteListener listener : new Vector<KKRouteListener>(listeners))
						listener.routeTimeUpdated(travelTime);
				}
			}, 0, 1000);
		} else {
			// distanceTo gives metres, so distance is the sum of the legs between accepted fixes.
			distance += lastLocation.distanceTo(l);
		}
		lastLocation = l;
		locations.add(new KKLocation(l));
		currentSpeed = l.getSpeed();
		if (currentSpeed > topSpeed)
			topSpeed = currentSpeed;
		long seconds = clock();
		// Right after the first fix clock() is 0, so the average is 0 rather than a division by
		// zero. 300 m in 120 s gives 2.5.
		averageSpeed = seconds == 0 ? 0 : (float) (distance / seconds);
		accuracy = l.getAccuracy();
		arrivalTime = now;
		// A copy, so a listener may unregister inside its callback.
		for (KKRouteListener listener : new Vector<KKRouteListener>(listeners))
			listener.routeUpdated(this);
	}

	public void weatherUpdated(Vector<KKWeather> w) {
		// An empty list keeps the previous weather.
		if (w.size() > 0)
			weather = w.get(0);
	}
}
