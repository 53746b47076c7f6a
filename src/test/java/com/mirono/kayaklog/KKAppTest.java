/*
 * Base class for app-level tests against a loopback server. One server is started per test class
 * and stopped after it, and its accounts and sessions are emptied before each test. The
 * application's static flags and managers are also reset before each test, since statics outlive a
 * test in the same sandbox. Helpers start the login activity as the app's entry point, wait for
 * the next started activity and build it from its intent, type into and read views, and read the
 * last dialog. Others simulate GPS fixes after moving the main looper's clock, and build route
 * JSON.
 */
package com.mirono.kayaklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.twitter.KKTwitterManager;
import com.mirono.kayaklog.ui.KKDashboardActivity;
import com.mirono.kayaklog.ui.KKLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the stand-in server on loopback, from its start as Android makes it.
 */
public abstract class KKAppTest {

    /**
     * Static, so all tests of a class share it. Tests read and edit its accounts and sessions maps
     * directly.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = KKHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's process state left by an earlier test in the same sandbox. */
    @Before
    public void freshProcess() {
        // AccountTest also calls this mid-test to mimic a new process. Saved files are not
        // touched, so saved settings survive.
        KKApplication.IS_STARTED = false;
        KKApplication.ON_LOADING = true;
        KKApplication.EXIT_APP = false;
        ManagersService.setUser(null);
        ManagersService.setFacebookManager(null);
        ManagersService.setTwitterManager(null);
        KKTwitterManager.twitter = null;
        AccessToken.setTestUser(null);
    }

    @Before
    public void freshServer() {
        server.accounts.clear();
        server.sessions.clear();
    }

    /** Drains the stopped services down to one of the given type. */
    protected static Intent stopped(Class<?> type) {
        // Every stopped-service intent passed over is consumed, so a later call will not see it.
        for (Intent i; (i = app().getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }

    protected static StandInServer.Account account(String login, String password, String name) {
        StandInServer.Account a = new StandInServer.Account();
        a.login = login;
        a.password = password;
        a.username = name;
        // Every account gets profile id "77", which the emergency test expects as user_id.
        a.profileId = "77";
        server.accounts.put(login, a);
        return a;
    }

    /** A GPS fix as the device gives it, after the given seconds. */
    protected static void fix(int afterSeconds, double lat, float speed) {
        // Moving the main looper's clock first puts successive fixes the given seconds apart, and
        // after a route's start. The elapsed-realtime nanos come from that same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(10.7);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Runs the main looper so the fix reaches the listeners.
        KKHost.idle();
    }

    protected static JSONObject route(int id, String name, String departure, double km, double seconds, double topKmh) throws Exception {
        // departure is used for both the departure and the last update time. The weather values
        // are fixed for every route.
        return new JSONObject().put("route_id", id).put("route_name", name).put("departure_time", departure).put("last_update_time", departure)
                .put("distance", km).put("time", seconds).put("top_speed", topKmh).put("weather_picture_type", 3).put("temperature", 12.0)
                .put("wind_direction_name", "SW").put("wind_direction", 225.0).put("wind_speed", 4.0)
                .put("locations", new JSONArray().put(new JSONObject().put("lat", 59.9).put("lng", 10.7)).put(new JSONObject().put("lat", 59.91).put("lng", 10.7)));
    }

    protected static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The app's start: KKLoginActivity, which starts the service. */
    protected static KKLoginActivity start() {
        // setup runs create, start and resume. runServices then runs what the activity started.
        KKLoginActivity login = Robolectric.buildActivity(KKLoginActivity.class).setup().get();
        KKHost.runServices(login);
        return login;
    }

    /** Waits for the activity that the app starts next, and creates it as Android would. */
    protected static <T extends Activity> T next(final Class<T> type) throws Exception {
        KKHost.idleUntil(() -> {
            // Pops started intents until the wanted class is at the head, dropping others,
            // including intents without a component. The wanted one is left for the
            // getNextStartedActivity below.
            for (Intent i; (i = app().peekNextStartedActivity()) != null; app().getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    return true;
            return false;
        });
        // Built from the intent the app started, so its extras arrive as in the app.
        return Robolectric.buildActivity(type, app().getNextStartedActivity()).setup().get();
    }

    protected static KKDashboardActivity login(String mail, String pass) throws Exception {
        KKLoginActivity login = start();
        type(login, R.id.etMail, mail);
        type(login, R.id.etPass, pass);
        login.findViewById(R.id.btnLogin).performClick();
        return next(KKDashboardActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the dialog shown last. */
    protected static String dialog() {
        // null when no dialog was shown or it has no tvText view.
        TextView text = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        return text == null ? null : text.getText().toString();
    }

    protected static void assertDialog(String expected) {
        assertEquals(expected, dialog());
    }
}
