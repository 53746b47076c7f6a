/*
 * Each getter formats one field of the wrapped route with String.format in the default locale, so
 * decimal separators and month and weekday names follow the device. Units are converted from
 * metres and m/s at each call, so a live route shows its current values.
 */
package com.mirono.kayaklog.data;

/**
 * A route's values as text, in metric (km, km/h) or US (mi, mph) units and date forms.
 */
public class KKRouteConverter {

	private static final double M_PER_MILE = 1609.344;

	private final KKRoute route;
	private final boolean usaFormat;

	public KKRouteConverter(KKRoute route, boolean usaFormat) {
		this.route = route;
		this.usaFormat = usaFormat;
	}

	public static String getTime(long seconds) {
		// 3725 s gives "01:02:05". Hours do not wrap at 24, so 90000 s gives "25:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public String getDistance() {
		// 2500 m gives "2.500" km or "1.553" mi.
		return String.format("%.3f", route.distance / (usaFormat ? M_PER_MILE : 1000));
	}

	private String speed(float metersPerSecond) {
		// 3600 / 1609.344 ≈ 2.237, so 2.5 m/s shows as "9.0" km/h or "5.6" mph.
		return String.format("%.1f", metersPerSecond * (usaFormat ? 3600 / M_PER_MILE : 3.6));
	}

	public String getAverageSpeed() {
		return speed(route.averageSpeed);
	}

	public String getTopSpeed() {
		return speed(route.topSpeed);
	}

	public String getCurrentSpeed() {
		return speed(route.currentSpeed);
	}

	public String getDistanceUnit() {
		return usaFormat ? "mi" : "km";
	}

	public String getSpeedUnit() {
		return usaFormat ? "mph" : "km/h";
	}

	public String getTravelTime() {
		return getTime(route.travelTime);
	}

	/**
	 * Hours and minutes, for totals.
	 */
	public String getTravelTimeSmall() {
		return String.format("%02d:%02d", route.travelTime / 3600, route.travelTime / 60 % 60);
	}

	public String getDate() {
		long t = route.departureTime;
		// US order is month/day/year with slashes; otherwise day.month.year with dots. Both use
		// two-digit years.
		return usaFormat ? String.format("%tm/%td/%ty", t, t, t) : String.format("%td.%tm.%ty", t, t, t);
	}

	public String getStartTime() {
		return String.format("%tH:%tM", route.departureTime, route.departureTime);
	}

	public String getStopTime() {
		return String.format("%tH:%tM", route.arrivalTime, route.arrivalTime);
	}

	public String getNr() {
		return String.valueOf(route.number);
	}

	public String getYear() {
		return String.format("%tY", route.departureTime);
	}

	public String getMonth() {
		return String.format("%tB", route.departureTime);
	}

	/**
	 * Weekday and date, for a row of the log list.
	 */
	public String getDateList() {
		return String.format("%ta ", route.departureTime) + getDate();
	}

	public KKWeatherConvertor getWeatherConvertor() {
		// null when the route has no weather, so callers must check.
		return route.weather == null ? null : new KKWeatherConvertor(route.weather, usaFormat);
	}
}
