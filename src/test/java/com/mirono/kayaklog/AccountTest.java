/*
 * Tests account flows end to end. They cover form checks at register and login, server rejections,
 * automatic login from saved credentials, an unreachable server, the GPS-off prompt, logout,
 * requests saved at exit and sent at the next login, session renewal and the emergency report.
 * Each test clicks real views and waits with KKHost.idleUntil for asynchronous replies. It then
 * checks dialogs, started activities and services, saved files, and the server's accounts and
 * sessions.
 */
package com.mirono.kayaklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import com.mirono.kayaklog.data.KKRoute;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.network.KKRequest;
import com.mirono.kayaklog.network.KKRequestError;
import com.mirono.kayaklog.network.KKRequestType;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.ui.KKDashboardActivity;
import com.mirono.kayaklog.ui.KKLoginActivity;
import com.mirono.kayaklog.ui.KKRegisterActivity;
import com.mirono.kayaklog.ui.KKSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Vector;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends KKAppTest {

    @Test
    public void registerChecksEachFieldThenOpensTheDashboard() throws Exception {
        account("taken@kayak.no", "secret", "Taken");
        KKLoginActivity login = start();
        login.findViewById(R.id.btnRegister).performClick();
        KKRegisterActivity register = next(KKRegisterActivity.class);

        register.findViewById(R.id.btnCreate).performClick();
        // With everything empty, only the country message appears, so country is checked before
        // the other fields.
        assertDialog(KKText.ENTER_COUNTRY);
        type(register, R.id.etCountry, "Norway");
        register.findViewById(R.id.btnCreate).performClick();
        // The other missing fields come together in one dialog, so the expected text is the
        // messages joined.
        assertDialog(KKText.ENTER_NAME + KKText.ENTER_EMAIL + KKText.ENTER_PASS + KKText.ACCEPT_TERMS);
        type(register, R.id.etMail, "new@kayak.no");
        register.findViewById(R.id.btnCreate).performClick();
        // Once the e-mail is filled, only the name message remains, although password and terms
        // are still empty.
        assertDialog(KKText.ENTER_NAME);
        type(register, R.id.etName, "Nora Paddler");
        // "new@" fails the form's address check, giving ENTER_EMAIL alone.
        type(register, R.id.etMail, "new@");
        register.findViewById(R.id.btnCreate).performClick();
        assertDialog(KKText.ENTER_EMAIL);
        // An address already registered passes the form; only the server rejects it later.
        type(register, R.id.etMail, "taken@kayak.no");
        register.findViewById(R.id.btnCreate).performClick();
        assertDialog(KKText.ENTER_PASS);
        type(register, R.id.etPass, "oar");
        // A three-letter password passes the form. A differing confirmation gives
        // ENTER_PASS_CORRECTLY.
        type(register, R.id.etPassConfirm, "oars");
        register.findViewById(R.id.btnCreate).performClick();
        assertDialog(KKText.ENTER_PASS_CORRECTLY);
        type(register, R.id.etPassConfirm, "oar");
        register.findViewById(R.id.btnCreate).performClick();
        assertDialog(KKText.ACCEPT_TERMS);

        ((ToggleButton) register.findViewById(R.id.tbRegister)).setChecked(true);
        register.findViewById(R.id.btnCreate).performClick();
        KKHost.idleUntil(() -> "Such user is already exists. ".equals(dialog()));

        // A new address succeeds. The dashboard shows the typed name, and the server stored the
        // country as the account's place.
        type(register, R.id.etMail, "new@kayak.no");
        register.findViewById(R.id.btnCreate).performClick();
        KKDashboardActivity dashboard = next(KKDashboardActivity.class);
        assertEquals("Nora Paddler", text(dashboard, R.id.tvName));
        assertEquals("Norway", server.accounts.get("new@kayak.no").place);
    }

    @Test
    public void loginChecksTheFormAndTheServerThenOpensTheDashboard() throws Exception {
        account("ann@kayak.no", "secret", "Ann Paddler");
        KKLoginActivity login = start();
        type(login, R.id.etMail, "ann@");
        login.findViewById(R.id.btnLogin).performClick();
        // The login form shows the same combined text for a malformed address and, below, for a
        // missing password.
        assertDialog(KKText.ENTER_NAME + KKText.ENTER_EMAIL);
        type(login, R.id.etMail, "ann@kayak.no");
        login.findViewById(R.id.btnLogin).performClick();
        assertDialog(KKText.ENTER_NAME + KKText.ENTER_EMAIL);

        type(login, R.id.etPass, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password passes the form, and the server's rejection text is shown.
        KKHost.idleUntil(() -> "Wrong login or password. ".equals(dialog()));

        type(login, R.id.etPass, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        KKDashboardActivity dashboard = next(KKDashboardActivity.class);
        assertEquals("Ann Paddler", text(dashboard, R.id.tvName));
        // Truncated to whole seconds, then formatted as the day-first date that the dashboard line
        // expects.
        long since = server.accounts.get("ann@kayak.no").registerDate.getTime() / 1000 * 1000;
        assertEquals("Member since " + String.format("%td.%tm.%ty", since, since, since), text(dashboard, R.id.tvRegDate));
        // The password is kept in settings, which is what lets the next start log in by itself.
        assertEquals("secret", KKApplication.getSettings().pass);

        // the next start logs in by itself with the saved credentials
        freshProcess();
        // freshProcess resets the static flags but leaves the saved files, so the settings from
        // this login remain.
        start();
        assertEquals("Ann Paddler", text(next(KKDashboardActivity.class), R.id.tvName));
    }

    @Test
    public void aServerOutOfReachIsToldAfterTheRetries() throws Exception {
        KKLoginActivity login = start();
        type(login, R.id.etMail, "ann@kayak.no");
        type(login, R.id.etPass, "secret");
        // Port 1 on loopback refuses connections. The test relies on the address being taken
        // during performClick, and restores it at once so later requests reach the server.
        System.setProperty("kayaklog.server", "http://127.0.0.1:1");
        try {
            login.findViewById(R.id.btnLogin).performClick();
        } finally {
            System.setProperty("kayaklog.server", server.url());
        }
        // After the retries, NETWORK_ERROR's text is shown and the login form stays hidden.
        KKHost.idleUntil(() -> KKRequestError.NETWORK_ERROR.toString().equals(dialog()));
        assertEquals(View.GONE, login.findViewById(R.id.llLogin).getVisibility());
    }

    @Test
    public void gpsOffAsksForTheLocationSettingsAndCancelStartsTheService() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, start shows GPS_DISABLED and no service starts. OK then opens
        // the location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertNull(app().getNextStartedService());
        assertDialog(KKText.GPS_DISABLED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app().getNextStartedActivity().getAction());

        start();
        // A second start whose dialog is cancelled instead starts ManagersService.
        ShadowDialog.getLatestDialog().cancel();
        KKHost.idle();
        assertEquals(ManagersService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutTellsTheServerClearsTheCredentialsAndShowsTheLogin() throws Exception {
        account("ann@kayak.no", "secret", "Ann Paddler");
        login("ann@kayak.no", "secret").findViewById(R.id.btnSettings).performClick();
        KKSettingsActivity settings = next(KKSettingsActivity.class);
        // Exactly one server session exists after the login.
        assertEquals(1, server.sessions.size());
        Thread.sleep(600);   // the login's last request is done while the user reads the screen
        KKHost.idle();
        settings.findViewById(R.id.llProfile).performClick();
        assertDialog(KKText.APP_DISCONNECT);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        // Logout stops ManagersService, saves settings with null mail and password, and returns to
        // login. The server session ends asynchronously.
        assertNotNull(stopped(ManagersService.class));
        KKSettings saved = (KKSettings) KKUtils.readObject(settings, "settings");
        assertTrue(saved.mail == null && saved.pass == null);
        next(KKLoginActivity.class);
        KKHost.idleUntil(() -> server.sessions.isEmpty());
    }

    @Test
    public void backOnTheDashboardEndsTheAppAndTheNextLoginSendsTheSavedRequests() throws Exception {
        StandInServer.Account ann = account("ann@kayak.no", "secret", "Ann Paddler");
        // Built with its controller, so the test can pause, stop and restart it as Android would.
        ActivityController<KKLoginActivity> controller = Robolectric.buildActivity(KKLoginActivity.class).setup();
        KKLoginActivity login = controller.get();
        KKHost.runServices(login);
        type(login, R.id.etMail, "ann@kayak.no");
        type(login, R.id.etPass, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        KKDashboardActivity dashboard = next(KKDashboardActivity.class);
        controller.pause().stop();

        KKRoute route = new KKRoute(1);
        route.name = "Fjord";
        // Two calls are made just before exiting. The test then checks that the saved queue's
        // first entry is the completed route.
        KKApplication.getServerApi().getRoutesList(null);
        KKApplication.getServerApi().sendCompletedRoute(route, null);
        dashboard.onBackPressed();
        // Back on the dashboard sets EXIT_APP. When restarted, the login activity sees the flag
        // and finishes.
        assertTrue(KKApplication.EXIT_APP);
        controller.restart();   // the login screen, back in front, ends the app

        assertTrue(login.isFinishing());
        assertNotNull(stopped(ManagersService.class));
        @SuppressWarnings("unchecked")
        Vector<KKRequest> saved = (Vector<KKRequest>) KKUtils.readObject(login, "fast_ann@kayak.no");
        assertEquals(KKRequestType.SEND_COMPLETED_ROUTE, saved.get(0).type);
        // Nothing was logged on the server before exit.
        assertTrue(ann.logged.isEmpty());
        KKHost.idleUntil(() -> server.sessions.isEmpty());   // the logout after the cancelled task

        freshProcess();
        start();
        next(KKDashboardActivity.class);
        // After a fresh start and automatic login, the saved request is sent, and exactly one
        // route with the given name arrives.
        KKHost.idleUntil(() -> ann.logged.size() == 1);
        assertEquals("Fjord", ann.logged.values().iterator().next().getString("route_name"));
    }

    @Test
    public void anExpiredSessionLogsInAgainAndSendsTheCallAgain() throws Exception {
        // The account starts with a route logged under id 5. Logging out on the server ends the
        // app's session, so getRoutesList must log in again before it can succeed.
        account("ann@kayak.no", "secret", "Ann Paddler").logged.put(5, new org.json.JSONObject());
        login("ann@kayak.no", "secret");
        KKApplication.getServerApi().logout();
        KKHost.idleUntil(() -> server.sessions.isEmpty());
        // A one-element array lets the anonymous listener set a flag that the lambda can read.
        final boolean[] got = new boolean[1];
        KKApplication.getServerApi().getRoutesList(new com.mirono.kayaklog.network.listener.KKGetRoutesListener() {
            public void onGetRoutes() {
                got[0] = true;
            }

            public void requestError(com.mirono.kayaklog.network.KKRequestError error) {
            }
        });
        KKHost.idleUntil(() -> got[0]);
        // A single new session shows that the re-login happened once.
        assertEquals(1, server.sessions.size());
    }

    @Test
    public void theEmergencySettingSendsTheLastFixWithTheProfileId() throws Exception {
        StandInServer.Account ann = account("ann@kayak.no", "secret", "Ann Paddler");
        // Settings are written before start, so the app reads the credentials and EmergencyID at
        // launch.
        KKSettings settings = new KKSettings();
        settings.setUser("ann@kayak.no", "secret");
        settings.EmergencyID = true;
        KKUtils.writeObject(RuntimeEnvironment.getApplication(), "settings", settings);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9);
        fix.setLongitude(10.7);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This fix becomes the last known GPS location that the emergency report sends.
        shadowOf(lm).simulateLocation(fix);

        start();
        KKDashboardActivity dashboard = next(KKDashboardActivity.class);
        KKHost.runServices(dashboard);
        KKHost.idleUntil(() -> ann.emergency.size() == 1);
        // Latitude and longitude are joined by a comma. user_id is the profile id that account()
        // gives every account.
        assertEquals("59.9,10.7", ann.emergency.get(0).getString("gps_coordinate"));
        assertEquals("77", ann.emergency.get(0).getString("user_id"));
    }
}
