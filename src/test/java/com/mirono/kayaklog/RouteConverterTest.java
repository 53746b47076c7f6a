/*
 * Checks KKRouteConverter's text formatting: elapsed seconds shown as clock time, distance and
 * speeds in metric or US units, and a KKRoute built from a database JSON record whose values end
 * up in metres, seconds and metres per second.
 */
package com.mirono.kayaklog;

import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

public class RouteConverterTest {

    @Test
    public void timeIsHoursMinutesAndSeconds() {
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s, giving "01:02:05". Hours do not wrap at
        // 24, so 93600 s shows as 26 hours.
        assertEquals("01:02:05", KKRouteConverter.getTime(3725));
        assertEquals("26:00:00", KKRouteConverter.getTime(93600));
        // The short travel time drops the seconds but still keeps the full 26 hours.
        assertEquals("26:00", new KKRouteConverter(new KKRoute(93600, 0, 0, 0), false).getTravelTimeSmall());
    }

    @Test
    public void metricOrUsUnits() {
        // The expected texts show speeds held in m/s: 10 m/s × 3.6 = 36.0 km/h and 5 m/s = 18.0
        // km/h, or 22.4 and 11.2 mph. 1609.344 m is exactly one mile, so it shows as "1.000 mi"
        // and "1.609 km".
        KKRoute route = new KKRoute(600, 1609.344, 5, 10);
        KKRouteConverter metric = new KKRouteConverter(route, false);
        KKRouteConverter us = new KKRouteConverter(route, true);
        assertEquals("1.609 km 36.0 18.0 km/h", metric.getDistance() + " " + metric.getDistanceUnit() + " "
                + metric.getAverageSpeed() + " " + metric.getTopSpeed() + " " + metric.getSpeedUnit());
        assertEquals("1.000 mi 22.4 11.2 mph", us.getDistance() + " " + us.getDistanceUnit() + " "
                + us.getAverageSpeed() + " " + us.getTopSpeed() + " " + us.getSpeedUnit());
    }

    @Test
    public void aRouteAsTheDatabaseWritesItIsInMetresAndSeconds() throws Exception {
        // The database writes distance in km and speeds in km/h. The asserts below expect 2.5 km
        // as 2500 m, 18 km/h as 5 m/s, and an average of 2500 m / 1000 s = 2.5 m/s. The id and
        // coordinates arrive as strings and must be parsed.
        JSONObject json = new JSONObject().put("route_id", "12").put("route_name", "Bay").put("distance", 2.5).put("time", 1000.0)
                .put("top_speed", 18.0).put("current_speed", 3.6).put("departure_time", "2024-03-07 08:30:00")
                .put("last_update_time", "2024-03-07 08:46:40").put("weather_picture_type", 3).put("wind_direction_name", "SW")
                .put("locations", new JSONArray().put(new JSONObject().put("lat", "59.9").put("long", "10.7")));
        KKRoute route = new KKRoute(json);
        assertEquals(12, route.id);
        assertEquals(2500, route.distance, 1e-9);
        assertEquals(5, route.topSpeed, 1e-6);
        assertEquals(2.5, route.averageSpeed, 1e-6);
        assertEquals(10.7, route.locations.get(0).longitude, 1e-9);
        // The expected value is parsed in the same local zone as the route, so the test does not
        // depend on the machine's time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-07 08:30:00").getTime(), route.departureTime);

        KKRouteConverter metric = new KKRouteConverter(route, false);
        KKRouteConverter us = new KKRouteConverter(route, true);
        // The same date shows day-first with dots in metric format and month-first with slashes in
        // US format.
        assertEquals("07.03.24 03/07/24", metric.getDate() + " " + us.getDate());
        // The stop time comes from last_update_time, 1000 s after departure, and is shown without
        // seconds.
        assertEquals("08:30 08:46 2024", metric.getStartTime() + " " + metric.getStopTime() + " " + metric.getYear());
        assertEquals("SW", route.weather.windDirectionName);
    }
}
