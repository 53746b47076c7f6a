/*
 * Checks start-up paths: start() reaching the login form through the service and its managers, the
 * service's foreground notification opening a screen that finishes at once, and the ad screen's
 * upgrade link and ten-second countdown.
 */
package com.mirono.kayaklog;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.ui.KKFacebookActivity;
import com.mirono.kayaklog.ui.KKLoginActivity;
import com.mirono.kayaklog.ui.KKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends KKAppTest {

    @Test
    public void theAppStartsThroughTheServiceToTheLoginForm() throws Exception {
        KKLoginActivity login = start();
        assertTrue(KKApplication.IS_STARTED);
        assertTrue(ManagersService.getRouteManager() != null && ManagersService.getPhotoManager() != null);
        // After three seconds of main-looper time the loading panel must be hidden and the login
        // form's English texts shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, login.findViewById(R.id.llLoading).getVisibility());
        assertTrue(KKHost.texts(login).containsAll(java.util.Arrays.asList("Login", "Create account", "E-mail", "Password")));
    }

    @Test
    public void theServiceNotificationOpensAScreenThatClosesAtOnce() {
        // Starting the service (flags 0, start id 1) puts it in the foreground. Its notification's
        // content intent is read back through the shadow.
        ManagersService service = Robolectric.buildService(ManagersService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KKServiceActivity.class.getName(), opened.getComponent().getClassName());
        // KKServiceActivity must already be finishing once setup() returns.
        assertTrue(Robolectric.buildActivity(KKServiceActivity.class, opened).setup().get().isFinishing());
    }

    @Test
    public void theAdScreenCountsDownTenSecondsThenReturnsOk() {
        start();
        KKFacebookActivity ad = Robolectric.buildActivity(KKFacebookActivity.class).setup().get();
        // Upgrade opens a VIEW intent for the sign-in page.
        ad.findViewById(R.id.btnUpgrade).performClick();
        Intent browser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://vendor.example/signin", browser.getAction() + " " + browser.getDataString());

        // After 3.5 s the counter reads 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("6", text(ad, R.id.tvTime));
        // After a further 7 s (10.5 s in all), the screen has finished with RESULT_OK and an "ad"
        // extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals("ad", shadowOf(ad).getResultIntent().getStringExtra("ad"));
    }
}
