/*
 * Records routes on the new-log screen while fixes arrive and checks what the screen, the local
 * database and the StandInServer account see: the wait for a first fix, distance and speeds, pause
 * and resume, stop and save, discarding by back or delete, and the reset when no fix arrives.
 * Tests start from newLog, which logs in, opens the log screen from the dashboard and keeps the
 * route manager in routes. The server's route records carry a state the tests follow: 1 after
 * start and resume, 2 after pause, 0 after stop.
 */
package com.mirono.kayaklog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.mirono.kayaklog.data.KKDatabaseHelper;
import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKRouteManager;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.ui.KKLogActivity;
import com.mirono.kayaklog.ui.KKSummaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends KKAppTest {

    /**
     * Set before each test.
     */
    private StandInServer.Account ann;
    /**
     * Null until newLog has run.
     */
    private KKRouteManager routes;

    @Before
    public void loggedIn() {
        ann = account("ann@kayak.no", "secret", "Ann Paddler");
    }

    private KKLogActivity newLog() throws Exception {
        login("ann@kayak.no", "secret").findViewById(R.id.btnNewLog).performClick();
        KKLogActivity log = next(KKLogActivity.class);
        routes = KKApplication.getRouteManager();
        return log;
    }

    /**
     * Reads the server's record of the route; -1 means it has no state field.
     */
    private int state(int routeId) {
        return ann.routes.get(routeId).optInt("state", -1);
    }

    @Test
    public void startWaitsForTheFirstFixThenFollowsTheFixes() throws Exception {
        KKLogActivity log = newLog();
        log.findViewById(R.id.btnNewLog).performClick();
        // Start shows the wait panel until a first fix; the route id becomes nonzero once the
        // server has given it one.
        assertEquals(View.VISIBLE, log.findViewById(R.id.llWaitLocation).getVisibility());
        KKHost.idleUntil(() -> routes.getCurrentRoute().id != 0);
        assertEquals(1, state(routes.getCurrentRoute().id));

        fix(1, 59.900, 2);
        KKHost.idleUntil(() -> log.findViewById(R.id.llWaitLocation).getVisibility() == View.GONE);
        // The two fixes are 0.001° of latitude apart, about 111 m, hence the 100–120 m bound. The
        // speeds read 10.8, which is 3 × 3.6, so the third argument acts as metres per second; the
        // average is the distance over 10 s in km/h.
        fix(10, 59.901, 3);
        KKRoute route = routes.getCurrentRoute();
        assertEquals(2, route.locations.size());
        assertTrue(route.distance > 100 && route.distance < 120);
        assertEquals(String.format("%.3f", route.distance / 1000), text(log, R.id.tvDistance));
        assertEquals("km", text(log, R.id.tvKm1));
        assertEquals("10.8", text(log, R.id.tvCurrentSpeed));
        assertEquals("10.8", text(log, R.id.tvTopSpeed));
        assertEquals(String.format("%.1f", route.distance / 10 * 3.6), text(log, R.id.tvAverageSpeed));
        KKHost.idleUntil(() -> "00:00:10".equals(text(log, R.id.tvDuration)));
    }

    @Test
    public void aFixFromBeforeStartIsNotTheNewRoutesFirstPoint() throws Exception {
        KKLogActivity log = newLog();
        fix(1, 60.129, 2);   // the last known fix, from the trip before
        // Starting after that fix leaves the route empty: a fix from before start is not taken as
        // its first point.
        log.findViewById(R.id.btnNewLog).performClick();
        KKRoute route = routes.getCurrentRoute();
        assertTrue(route.locations.isEmpty());
        assertEquals(View.VISIBLE, log.findViewById(R.id.llWaitLocation).getVisibility());

        // Both points come after start, so the route is again about 111 m long.
        fix(1, 60.200, 2);
        fix(25, 60.201, 3);
        assertEquals(2, route.locations.size());
        assertTrue(route.distance > 100 && route.distance < 120);
        KKHost.idleUntil(() -> "00:00:25".equals(text(log, R.id.tvDuration)));
    }

    @Test
    public void aClosedLogScreenIsNoLongerCalledByTheRunningRoute() throws Exception {
        KKLogActivity log = newLog();
        log.findViewById(R.id.btnNewLog).performClick();
        fix(1, 59.900, 2);
        // A second screen is built and destroyed; after the next fix the destroyed one still shows
        // 0.000 while the first shows the new distance.
        ActivityController<KKLogActivity> recreated = Robolectric.buildActivity(KKLogActivity.class).setup();
        recreated.pause().stop().destroy();
        fix(10, 59.901, 3);
        assertEquals("0.000", text(recreated.get(), R.id.tvDistance));
        assertEquals(String.format("%.3f", routes.getCurrentRoute().distance / 1000), text(log, R.id.tvDistance));
    }

    @Test
    public void theDatabaseStoresANewRouteThatLacksAFieldAndListsIt() throws Exception {
        newLog();
        KKDatabaseHelper db = ManagersService.getDatabaseHelper();
        // The record has every field but state and an empty pause_time; getroutes must still
        // return it.
        db.saveroute(route(9001, "Partial", "2026-12-01 10:00:00", 1.5, 600, 9).put("accuracy", "5").put("current_speed", 2)
                .put("feels_temperature", 3).put("overall_distance", 1.5).put("overall_time", "600")
                .put("overall_top_speed", 9).put("pause_time", ""));   // no state
        Cursor c = db.getroutes();
        assertTrue(c.moveToFirst());
        assertEquals("9001 Partial", c.getString(c.getColumnIndex("route_id")) + " " + c.getString(c.getColumnIndex("route_name")));
        c.close();
    }

    @Test
    public void pauseStopsTheClockAndTheFixesUntilResume() throws Exception {
        KKLogActivity log = newLog();
        // US units are set before start: 3 m/s shows as 6.7 mph (3 × 2.237).
        KKApplication.getSettings().USAFormat = true;
        log.findViewById(R.id.btnNewLog).performClick();
        fix(1, 59.900, 2);
        KKHost.idleUntil(() -> routes.getCurrentRoute().id != 0);
        int id = routes.getCurrentRoute().id;
        fix(10, 59.901, 3);
        assertEquals("mi", text(log, R.id.tvKm1));
        assertEquals("mph", text(log, R.id.tvKmt1));
        assertEquals("6.7", text(log, R.id.tvCurrentSpeed));

        // While a route runs, the main button opens the menu; Pause relabels it RESUME.
        log.findViewById(R.id.btnNewLog).performClick();
        assertEquals(View.VISIBLE, log.findViewById(R.id.llMenu).getVisibility());
        log.findViewById(R.id.btnPause).performClick();
        assertEquals("RESUME", text(log, R.id.btnNewLog));
        KKHost.idleUntil(() -> state(id) == 2);
        // travelTime stays at 10 s while paused, and a fix in the pause is not added.
        long paused = routes.getCurrentRoute().travelTime;
        fix(30, 59.902, 3);
        assertEquals(2, routes.getCurrentRoute().locations.size());
        assertEquals(10, paused);

        // Resuming relabels the button back to the pause and stop pair, and the server state
        // returns to 1.
        log.findViewById(R.id.btnNewLog).performClick();
        assertEquals("PAUSE\nSTOP", text(log, R.id.btnNewLog));
        KKHost.idleUntil(() -> state(id) == 1);
        assertEquals(3, routes.getCurrentRoute().locations.size());   // the last known fix, at once
        // Five more seconds on the clock: 10 s before the pause plus 5 after resume gives
        // 00:00:15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        KKHost.idleUntil(() -> "00:00:15".equals(text(log, R.id.tvDuration)));
    }

    @Test
    public void stopKeepsTheRouteAndSaveLogsItOnTheServer() throws Exception {
        KKLogActivity log = newLog();
        log.findViewById(R.id.btnNewLog).performClick();
        fix(1, 59.900, 2);
        fix(10, 59.901, 3);
        KKHost.idleUntil(() -> routes.getCurrentRoute().id != 0);
        int id = routes.getCurrentRoute().id;
        // The menu is opened first because Stop lives in it.
        log.findViewById(R.id.btnNewLog).performClick();
        log.findViewById(R.id.btnStop).performClick();
        KKSummaryActivity summary = next(KKSummaryActivity.class);
        // The summary shows the same distance and the 10 s run; then the server state turns 0 and
        // the local row is marked synced.
        assertEquals(String.format("%.3f", routes.getCurrentRoute().distance / 1000), text(summary, R.id.tvDistance));
        assertEquals("00:00:10", text(summary, R.id.tvDuration));
        KKHost.idleUntil(() -> state(id) == 0);
        KKHost.idleUntil(() -> synced(id) == 1);

        // Saving with a name shows the save toast, closes the summary, renames the last route and
        // sends it to the server's logged routes.
        type(summary, R.id.etName, "Evening paddle");
        summary.findViewById(R.id.btnSave).performClick();
        assertEquals(KKText.ROUTE_SAVE, ShadowToast.getTextOfLatestToast());
        assertTrue(summary.isFinishing());
        assertEquals("Evening paddle", routes.routes.lastElement().name);
        KKHost.idleUntil(() -> ann.logged.containsKey(id));
        assertEquals("Evening paddle", ann.logged.get(id).getString("route_name"));
    }

    /**
     * Opens its own helper on the app's database and reads is_synced for the route, -1 when no row
     * exists; cursor and database are closed on every call.
     */
    private static int synced(int id) {
        SQLiteDatabase db = new KKDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select is_synced from routes where route_id = ?", new String[] { String.valueOf(id) });
        int synced = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        db.close();
        return synced;
    }

    @Test
    public void backAsksFirstAndDiscardsAndDeleteDropsTheRoute() throws Exception {
        KKLogActivity log = newLog();
        log.findViewById(R.id.btnNewLog).performClick();
        fix(1, 59.900, 2);
        KKHost.idleUntil(() -> routes.getCurrentRoute().id != 0);
        int first = routes.getCurrentRoute().id;
        // onKeyDown returns false for back and raises a confirm dialog; OK ends the screen, drops
        // the current route and deletes it on the server.
        assertFalse(log.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(log.isFinishing());
        assertNull(routes.getCurrentRoute());
        KKHost.idleUntil(() -> !ann.routes.containsKey(first));

        // A second route on a new screen is discarded through the summary's Delete button instead.
        KKLogActivity again = Robolectric.buildActivity(KKLogActivity.class).setup().get();
        again.findViewById(R.id.btnNewLog).performClick();
        fix(10, 59.901, 2);
        KKHost.idleUntil(() -> routes.getCurrentRoute().id != 0);
        int second = routes.getCurrentRoute().id;
        again.findViewById(R.id.btnNewLog).performClick();
        again.findViewById(R.id.btnStop).performClick();
        next(KKSummaryActivity.class).findViewById(R.id.btnDelete).performClick();
        assertNull(routes.getCurrentRoute());
        KKHost.idleUntil(() -> !ann.routes.containsKey(second));
    }

    @Test
    public void noFixInTwoMinutesResetsTheRoute() throws Exception {
        KKLogActivity log = newLog();
        log.findViewById(R.id.btnNewLog).performClick();
        // 121 s is just past two minutes without a fix; the route is dropped and the button reads
        // START again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("Unable to get coordinate", dialog());
        assertNull(routes.getCurrentRoute());
        assertEquals("START", text(log, R.id.btnNewLog));
    }
}
