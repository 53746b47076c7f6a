/*
 * Drives the logged-in app through its reading screens against three routes seeded on a
 * StandInServer account before each test: the dashboard totals and its buttons, the switch to US
 * units and dates, the year and month lists down to one route's details and map, and the live map
 * while fixes arrive. Each test logs in through the shared base class, then builds or follows
 * activities by hand, since Robolectric starts none on its own. Map checks read the GoogleMap that
 * the screen's MapFragment hands out, so a screen must be set up before map() is called on it.
 */
package com.mirono.kayaklog;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.mirono.kayaklog.ui.KKCameraRollActivity;
import com.mirono.kayaklog.ui.KKDashboardActivity;
import com.mirono.kayaklog.ui.KKLogActivity;
import com.mirono.kayaklog.ui.KKLogDetailsActivity;
import com.mirono.kayaklog.ui.KKLogMonthActivity;
import com.mirono.kayaklog.ui.KKLogYearActivity;
import com.mirono.kayaklog.ui.KKMapActivity;
import com.mirono.kayaklog.ui.KKSettingsActivity;
import com.mirono.kayaklog.ui.KKWeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogsTest extends KKAppTest {

    /**
     * Seeds three routes over two years and two months, so the lists have more than one group. The
     * tests read the numbers back: route 3 is 1 km in 1800 s with a top of 5, and its details
     * screen shows 1.000, 00:30:00, 2.0 and 5.0.
     */
    @Before
    public void threeLoggedRoutes() throws Exception {
        StandInServer.Account ann = account("ann@kayak.no", "secret", "Ann Paddler");
        ann.logged.put(1, route(1, "Morning", "2024-06-10 08:00:00", 3, 3600, 10));
        ann.logged.put(2, route(2, "", "2024-06-20 09:00:00", 6, 3600, 12));
        ann.logged.put(3, route(3, "Lake", "2023-08-01 18:15:00", 1, 1800, 5));
    }

    /**
     * The callback fills a one-slot array because a lambda cannot assign a local. The looper is
     * idled so the callback has run before the slot is read; without that the result would still
     * be null.
     */
    private static GoogleMap map(android.app.Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        KKHost.idle();
        return map[0];
    }

    /**
     * Robolectric lays out no list rows by itself, so populateItems creates them before a child is
     * taken, and the position doubles as the item id. Positions count rows, not texts: in the year
     * list, row 3 is August, after 2024, June and 2023.
     */
    private static View click(ListView list, int position) {
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        list.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void theDashboardTotalsAllRoutesAndOpensEachScreen() throws Exception {
        KKDashboardActivity dashboard = login("ann@kayak.no", "secret");
        // Expected totals over the three routes: 3 + 6 + 1 = 10.000 km and 3600 + 3600 + 1800 s =
        // 02:30, with top speed the largest of 10, 12 and 5. The 3.7 km/h matches the mean of the
        // per-route averages 3, 6 and 2 km/h, not 10 km over 2.5 h, which would give 4.0.
        assertEquals(Arrays.asList("02:30", "10.000", "km", "3.7", "km/h", "12.0", "km/h"), Arrays.asList(text(dashboard, R.id.tvDuration),
                text(dashboard, R.id.tvDistance), text(dashboard, R.id.tvKm1), text(dashboard, R.id.tvAverageSpeed), text(dashboard, R.id.tvKmt1),
                text(dashboard, R.id.tvTopSpeed), text(dashboard, R.id.tvKmt2)));
        assertEquals("Ann Paddler", text(dashboard, R.id.tvName));

        // The two arrays pair up by index, so a new button needs its screen at the same position;
        // each click is checked against the next started activity in turn.
        int[] buttons = { R.id.btnCamera, R.id.btnMap, R.id.btnNewLog, R.id.btnViewLogs, R.id.btnSettings, R.id.btnWeather };
        Class<?>[] screens = { KKCameraRollActivity.class, KKMapActivity.class, KKLogActivity.class, KKLogYearActivity.class,
                KKSettingsActivity.class, KKWeatherActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), app().getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theUsSettingIsSavedAndSwitchesUnitsAndDates() throws Exception {
        login("ann@kayak.no", "secret").findViewById(R.id.btnSettings).performClick();
        // The settings screen is built from the intent the dashboard started, then paused and
        // stopped; the checks after freshProcess depend on the switch having been kept across it.
        org.robolectric.android.controller.ActivityController<KKSettingsActivity> settings =
                Robolectric.buildActivity(KKSettingsActivity.class, app().getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.tbUsaFormat).performClick();
        settings.pause().stop();

        freshProcess();
        KKDashboardActivity dashboard = login("ann@kayak.no", "secret");
        assertTrue(KKApplication.getSettings().USAFormat);
        // 10 km reads as 6.214 mi (10 / 1.609344), and the distance and speed labels switch to mi
        // and mph.
        assertEquals("6.214 mi mph", text(dashboard, R.id.tvDistance) + " " + text(dashboard, R.id.tvKm1) + " " + text(dashboard, R.id.tvKmt1));
        long since = KKApplication.getCurrentUser().regDate;
        // The expected date uses month/day/two-digit-year formatting of the user's regDate.
        assertEquals("Member since " + String.format("%tm/%td/%ty", since, since, since), text(dashboard, R.id.tvRegDate));

        // After sorting, the details screen opened without extras shows the 2024-06-20 route: 6 km
        // is 3.728 mi, and 12 °C shows as 54 F (12 × 1.8 + 32 = 53.6, rounded).
        KKApplication.getRouteManager().sortRoutes();
        KKLogDetailsActivity details = Robolectric.buildActivity(KKLogDetailsActivity.class).setup().get();
        assertEquals("06/20/24 3.728 mi", text(details, R.id.tvDate) + " " + text(details, R.id.tvDistance) + " " + text(details, R.id.tvKm1));
        assertEquals("54 F", text(details, R.id.tvTemperature));
        KKLogActivity log = Robolectric.buildActivity(KKLogActivity.class).setup().get();
        assertEquals("mi mph", text(log, R.id.tvKm1) + " " + text(log, R.id.tvKmt1));
        // 32 F is what 0 °C converts to.
        assertEquals("32 F", text(log, R.id.tvTemperature));
    }

    @Test
    public void viewLogsListsYearsAndMonthsThenALogAndItsLine() throws Exception {
        login("ann@kayak.no", "secret").findViewById(R.id.btnViewLogs).performClick();
        KKLogYearActivity years = next(KKLogYearActivity.class);
        // Each row gives two texts, a label and its count: 2024 with two routes, June with two,
        // then 2023 and August with one each.
        assertEquals(Arrays.asList("2024", "2", "June", "2", "2023", "1", "August", "1"), KKHost.texts(years.getListView()));

        click(years.getListView(), 3);
        KKLogMonthActivity month = next(KKLogMonthActivity.class);
        // The month screen starts with its month and count, then one row per route with its date
        // and name.
        assertEquals(Arrays.asList("August", "1", "Tue 01.08.23", "Lake"), KKHost.texts(month.getListView()));
        click(years.getListView(), 1);
        KKLogMonthActivity june = next(KKLogMonthActivity.class);
        // Route 2 has an empty name, so its row shows its departure time 09:00; the later route is
        // listed first.
        assertEquals(Arrays.asList("June", "2", "Thu 20.06.24", "09:00", "Mon 10.06.24", "Morning"), KKHost.texts(june.getListView()));

        // Position 1 skips the heading row and opens the Lake route.
        click(month.getListView(), 1);
        KKLogDetailsActivity details = next(KKLogDetailsActivity.class);
        // Route 3 departs at 18:15 and its arrival also reads 18:15; its log number is 3.
        assertEquals(Arrays.asList("01.08.23", "18:15", "18:15", "3", "00:30:00", "1.000", "2.0", "5.0", "225° SW", "4 m/s ", "12 °C"),
                Arrays.asList(text(details, R.id.tvDate), text(details, R.id.tvDepartureTime), text(details, R.id.tvArrivalTime),
                        text(details, R.id.tvLogNr), text(details, R.id.tvDuration), text(details, R.id.tvDistance), text(details, R.id.tvAverageSpeed),
                        text(details, R.id.tvTopSpeed), text(details, R.id.tvWindDirection), text(details, R.id.tvWindSpeed), text(details, R.id.tvTemperature)));
        // The route's line has two points and the camera centres on latitude 59.9.
        GoogleMap map = map(details);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(59.9, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void theMapFollowsTheFixesAndSwitchesItsType() throws Exception {
        login("ann@kayak.no", "secret");
        // A fix delivered before the screen exists still centres the new map on it.
        fix(10, 59.95, 1);
        KKMapActivity screen = Robolectric.buildActivity(KKMapActivity.class).setup().get();
        GoogleMap map = map(screen);
        assertEquals(59.95, map.getCameraPosition().target.latitude, 1e-9);
        // Until the GPS button is pressed, later fixes leave the camera where it is.
        fix(10, 59.96, 1);
        assertEquals(59.95, map.getCameraPosition().target.latitude, 1e-9);

        // The GPS button toggles following: pressed once, each fix moves the camera; pressed
        // again, fixes no longer do.
        screen.findViewById(R.id.btnGps).performClick();
        fix(10, 59.97, 1);
        assertEquals(59.97, map.getCameraPosition().target.latitude, 1e-9);
        fix(10, 59.98, 1);
        assertEquals(59.98, map.getCameraPosition().target.latitude, 1e-9);
        screen.findViewById(R.id.btnGps).performClick();
        fix(10, 59.99, 1);
        assertEquals(59.98, map.getCameraPosition().target.latitude, 1e-9);

        // The type buttons work as a pair: the button for the current type is disabled, so only
        // the other can be clicked.
        screen.findViewById(R.id.btnSatelite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(screen.findViewById(R.id.btnStandard).isEnabled() && !screen.findViewById(R.id.btnSatelite).isEnabled());
        screen.findViewById(R.id.btnStandard).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(!screen.findViewById(R.id.btnStandard).isEnabled() && screen.findViewById(R.id.btnSatelite).isEnabled());

        // The action button toggles its panel between VISIBLE and GONE.
        screen.findViewById(R.id.btnShowAction).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llShowAction).getVisibility());
        screen.findViewById(R.id.btnShowAction).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.llShowAction).getVisibility());
    }

    @Test
    public void theMapDrawsTheRunningRoute() throws Exception {
        // A route is started from the log screen before the map opens, so the map shows the
        // travel-distance panel and hides the GPS button.
        login("ann@kayak.no", "secret").findViewById(R.id.btnNewLog).performClick();
        next(KKLogActivity.class).findViewById(R.id.btnNewLog).performClick();
        fix(10, 59.90, 1);
        fix(10, 59.901, 1);
        KKMapActivity screen = Robolectric.buildActivity(KKMapActivity.class).setup().get();
        GoogleMap map = map(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTravelDistance).getVisibility());
        assertFalse(screen.findViewById(R.id.btnGps).getVisibility() == View.VISIBLE);
        double distance = KKApplication.getRouteManager().getCurrentRoute().distance;
        // The distance label shows metres with one decimal; 0.001° of latitude is about 111 m.
        assertEquals(String.format("%.1f m", distance), text(screen, R.id.tvTravelDistance));

        // A fix while the screen is open extends the one polyline to three points instead of
        // adding a second line, and refreshes the distance label.
        fix(10, 59.902, 1);
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(String.format("%.1f m", KKApplication.getRouteManager().getCurrentRoute().distance), text(screen, R.id.tvTravelDistance));
    }

    @Test
    public void theMapOfARouteWithoutPointsAddsNoneAndItsTypesWaitForTheMap() throws Exception {
        // The fix arrives before start, so the route begins with no points. The satellite click is
        // made after create but before start and resume, while no map has been handed out yet; the
        // map that comes up is still centred on the last fix, 59.95.
        login("ann@kayak.no", "secret").findViewById(R.id.btnNewLog).performClick();
        KKLogActivity log = next(KKLogActivity.class);
        fix(10, 59.95, 1);
        log.findViewById(R.id.btnNewLog).performClick();
        ActivityController<KKMapActivity> controller = Robolectric.buildActivity(KKMapActivity.class).create();
        controller.get().findViewById(R.id.btnSatelite).performClick();
        GoogleMap map = map(controller.start().resume().visible().get());
        assertEquals(59.95, map.getCameraPosition().target.latitude, 1e-9);
        assertTrue(KKApplication.getRouteManager().getCurrentRoute().locations.isEmpty());
    }
}
